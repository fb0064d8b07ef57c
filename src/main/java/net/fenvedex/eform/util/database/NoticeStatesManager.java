/*
 * Stores, per server, which notices are known and their last-modified time, in a SQLite table
 * whose rows are keyed by the server's index from ServerManager. Each public method first resolves
 * that index. It then formats it into a query string taken from resources, runs the query and
 * closes the database before returning. add calls hasNoticeId first, so a given notice id is
 * inserted at most once per server.
 */
package net.fenvedex.eform.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.main.content.notice.NoticeItem;
import net.fenvedex.eform.util.database.interfaces.NoticeStatesManageInterface;

public class NoticeStatesManager extends SQLiteOpenHelper implements NoticeStatesManageInterface {

    private Context mContext;
    private ServerManager mServerManager;

    public NoticeStatesManager(Context context) {
        // Database name comes from resources at version 1; raising the version runs onUpgrade,
        // which drops and recreates the table and loses every stored state.
        super(context, context.getString(R.string.sql_database_name), null, 1);
        mContext = context;
        mServerManager = new ServerManager(mContext);
        init();
    }

    private void init() {
        try {
            // The create statement runs on every construction, not only when the database file is
            // first made; any exception is printed and swallowed so the constructor still
            // completes.
            onCreate(getWritableDatabase());
            getWritableDatabase().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.sql_query_create_notice_states));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(mContext.getString(R.string.sql_query_drop_notice_states));
        onCreate(db);
    }

    @Override
    public void add(ServerDataBean aServer, NoticeItem aItem) {
        if (!hasNoticeId(aServer, aItem)) {
            final int serverIndex = mServerManager.getServerIndex(aServer);
            // Server index and lastModified are formatted into the statement text, while the
            // notice id is passed as a bind argument.
            getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_insert_notice_state), Integer.toString(serverIndex), aItem.lastModified), new Object[]{aItem.noticeId});
            getWritableDatabase().close();
        }
    }

    @Override
    public List<NoticeItem> getNoticeStates(ServerDataBean aServer) {
        final List<NoticeItem> result = new ArrayList<NoticeItem>();
        final int serverIndex = mServerManager.getServerIndex(aServer);
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_notice_states), Integer.toString(serverIndex)), null);
        // Column 0 is read as the notice id and column 1 as lastModified; with no matching rows
        // the returned list is empty.
        while (cursor.moveToNext()) {
            final NoticeItem item = new NoticeItem();
            item.noticeId = cursor.getString(0);
            item.lastModified = cursor.getLong(1);
            result.add(item);
        }
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    private boolean hasNoticeId(ServerDataBean aServer, NoticeItem aItem) {
        final int serverIndex = mServerManager.getServerIndex(aServer);
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_has_notice_id), Integer.toString(serverIndex)), new String[]{aItem.noticeId});
        // True as soon as one matching row exists; the row's contents are never read.
        final boolean result = cursor.moveToNext();
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public void delete(ServerDataBean aServer) {
        final int serverIndex = mServerManager.getServerIndex(aServer);
        // Removes only this server's rows, whereas deleteAll clears the whole table.
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_delete_notice_states_with_server_index), Integer.toString(serverIndex)));
        getWritableDatabase().close();
    }

    @Override
    public void deleteAll() {
        getWritableDatabase().execSQL(mContext.getString(R.string.sql_query_clear_notice_states));
        getWritableDatabase().close();
    }
}
