/*
 * Declares offline servers with add, delete, existence checks, a full list, and integer index
 * lookup by whole bean or by address and workspace.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.ServerDataBean;

public interface OfflineSupportServerManagerInterface {
    void add(ServerDataBean serverData);
    void delete(ServerDataBean serverData);
    void deleteAll();

    int getServerIndex(ServerDataBean serverData);
    int getServerIndexWithAddressWorkspace(ServerDataBean serverData);
    boolean hasServerData(ServerDataBean serverData);

    List<ServerDataBean> getServerList();
}
