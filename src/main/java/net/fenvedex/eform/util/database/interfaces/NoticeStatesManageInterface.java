/*
 * Declares notice item states stored per server, with adding, per-server or full removal, and
 * listing.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.main.content.notice.NoticeItem;

public interface NoticeStatesManageInterface {
    void add(ServerDataBean serverData, NoticeItem noticeItem);
    void delete(ServerDataBean serverData);
    void deleteAll();

    List<NoticeItem> getNoticeStates(ServerDataBean serverData);
}
