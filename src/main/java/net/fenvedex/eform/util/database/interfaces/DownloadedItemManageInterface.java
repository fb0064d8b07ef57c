/*
 * Declares per-server tracking of downloaded cover items: adding items or their info, updating,
 * deleting, existence checks and listing. add and addInfo are declared to throw Throwable, so
 * callers must catch or rethrow it.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.ServerDataBean;

public interface DownloadedItemManageInterface {
    void add(ServerDataBean serverData, BaseCoverBean coverBean) throws Throwable;
    void addInfo(ServerDataBean serverData, BaseCoverBean coverBean) throws Throwable;
    void update(ServerDataBean serverData, BaseCoverBean coverBean);
    void delete(ServerDataBean serverData, BaseCoverBean coverBean);
    void deleteItems(ServerDataBean serverData);
    void deleteAll();

    boolean hasItem(ServerDataBean serverData, BaseCoverBean coverBean);
    List<BaseCoverBean> getDownloadedItems(ServerDataBean serverData);

    void test();
}
