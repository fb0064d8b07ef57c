/*
 * Keeps a list of servers in its own table of the shared SQLite database, each identified by
 * address and workspace. Rows are inserted through ContentValues and listed in _index order.
 * Lookups, existence checks and deletes fill string-resource SQL templates with escaped address
 * and workspace text. Index lookups return column 0 of the first matching row, or -1 when nothing
 * matches. Every method closes the cached connection before it returns, so callers need no open or
 * close step.
 */
package net.fenvedex.eform.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.interfaces.OfflineSupportServerManagerInterface;

public class OfflineSupportServerManager extends SQLiteOpenHelper implements OfflineSupportServerManagerInterface {

    private Context mContext;

    public OfflineSupportServerManager(Context context) {
        super(context, context.getString(R.string.sql_database_name), null, 1);
        mContext = context;
        init();
    }

    private void init() {
        try {
            // Creates this helper's table explicitly, because the framework calls onCreate only
            // when the shared file is first made, possibly by another helper. Failures are printed
            // and swallowed.
            onCreate(getWritableDatabase());
            getWritableDatabase().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.sql_query_create_off_server));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only this table, discarding every stored server.
        db.execSQL(mContext.getString(R.string.sql_query_drop_off_server));
        onCreate(db);
    }

    @Override
    public void add(ServerDataBean aServer) throws NullPointerException {
        ContentValues contentValues = new ContentValues();
        // Only address and workspace are stored; any name on the bean is not kept in this table.
        contentValues.put("address", aServer.address);
        contentValues.put("workspace", aServer.workspace);
        // insertOrThrow raises an SQLException instead of returning -1 when the insert fails. A
        // null aServer has already thrown NullPointerException at the first put above.
        getWritableDatabase().insertOrThrow(mContext.getString(R.string.sql_table_name_off_server), null, contentValues);
        getWritableDatabase().close();
    }

    @Override
    public List<ServerDataBean> getServerList() {
        ArrayList<ServerDataBean> result = new ArrayList<ServerDataBean>();
        // Rows are sorted by _index ascending. The beans come back with only address and workspace
        // set.
        final Cursor cursor = getReadableDatabase().query(mContext.getString(R.string.sql_table_name_off_server), new String[]{"address", "workspace"}, null, null, null, null, "_index ASC");
        while (cursor.moveToNext()) {
            final ServerDataBean serverData = new ServerDataBean();
            serverData.address = cursor.getString(0);
            serverData.workspace = cursor.getString(1);
            result.add(serverData);
        }
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public int getServerIndex(ServerDataBean aServer) {
        // Both text values are escaped before being put into the template. Only column 0 of the
        // first row is read, so any further matching rows are ignored.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_off_server_index), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)), null);
        if (cursor.moveToNext()) {
            final int index = cursor.getInt(0);
            cursor.close();
            getReadableDatabase().close();
            return index;
        }
        cursor.close();
        getReadableDatabase().close();
        // -1 means no row matched, so callers must check for it before using the value as an
        // index.
        return -1;
    }

    @Override
    public int getServerIndexWithAddressWorkspace(ServerDataBean aServer) {
        // Takes the same two inputs as getServerIndex, in the same order, but fills a different
        // template.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_off_server_index_with_address_workspace), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)), null);
        if (cursor.moveToNext()) {
            final int index = cursor.getInt(0);
            cursor.close();
            getReadableDatabase().close();
            return index;
        }
        cursor.close();
        getReadableDatabase().close();
        return -1;
    }

    @Override
    public boolean hasServerData(ServerDataBean aServer) {
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_off_server_data), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)), null);
        // True when the query returns at least one row; the row's contents are never read.
        final boolean result = cursor.moveToNext();
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public void delete(ServerDataBean aServer) {
        // Deletes the rows found by the escaped address and workspace, in that order.
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_delete_current_off_server), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)));
        getWritableDatabase().close();
    }

    @Override
    public void deleteAll() {
        // Empties the table for all servers.
        getWritableDatabase().execSQL(mContext.getString(R.string.sql_query_clear_off_server));
        getWritableDatabase().close();
    }
}
