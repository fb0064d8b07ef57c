/*
 * Declares offline item records per server and user ID, with clearing by server and ID or by
 * integer user index.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.ServerDataBean;

public interface OfflineItemManageInterface {
    void add(ServerDataBean serverData, String userID, BaseCoverBean coverBean);
    void deleteCurrentUserItems(ServerDataBean serverData, String userID);
    void deleteCurrentUserItems(int userIdIndex);
    void deleteAll();

    List<String> getCurrentUserItems(ServerDataBean serverData, String userID);
}
