/*
 * Declares per-server user records: adding a user ID, reading indexes, setting and reading an
 * offline password, and deleting one user, a server's users or all of them.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.ServerDataBean;

public interface UserManageInterface {
    void add(ServerDataBean serverData, String userID);

    /**
     * UserManager returns -1 from this method when no row matches.
     */
    int getUserIndex(ServerDataBean serverData, String userId);
    List<Integer> getUserIndexes(ServerDataBean serverData);
    void setOfflinePassword(ServerDataBean serverData, String userID, String password);
    String getOfflinePassword(ServerDataBean serverData, String userID);

    void deleteUser(ServerDataBean serverData, String userID);
    void deleteCurrentServerDataUsers(ServerDataBean serverData);
    void deleteAll();
}
