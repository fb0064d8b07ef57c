/*
 * Declares a stored server list with updates from an old bean to a new one. It has existence
 * checks by data or by name, and integer index lookups by whole bean, by name, or by address and
 * workspace.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.ServerDataBean;

public interface ServerInterface {
    void add(ServerDataBean serverData);
    void update(ServerDataBean oldData, ServerDataBean newData);
    void delete(ServerDataBean serverData);
    void deleteAll();

    boolean hasServerData(ServerDataBean serverData);
    boolean hasServerName(ServerDataBean serverData);

    List<ServerDataBean> getServerList();

    int getServerIndex(ServerDataBean serverData);
    int getServerIndexWithName(ServerDataBean serverData);
    int getServerIndexWithAddressWorkspace(ServerDataBean serverData);
}
