/*
 * Stores named server entries in a table called Server in the shared SQLite database, with a name,
 * address and workspace in each row. Writes use ContentValues or escaped string-resource SQL
 * templates, and reads map cursor columns back onto ServerDataBean objects. Index lookups find a
 * row by name, by address and workspace, or by all three, and return -1 when nothing comes back.
 * Each method uses the cached connection, runs one statement and closes it before returning, so an
 * instance keeps no connection between calls.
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
import net.fenvedex.eform.util.database.interfaces.ServerInterface;

public class ServerManager extends SQLiteOpenHelper implements ServerInterface {

    private Context mContext;

    public ServerManager(Context context) {
        super(context, context.getString(R.string.sql_database_name), null, 1);
        mContext = context;
        init();
    }

    private void init() {
        try {
            // Follows the same pattern as the other helpers. The framework runs onCreate only for
            // a newly made file, so this table is created here, and any exception is printed while
            // the constructor continues.
            onCreate(getWritableDatabase());
            getWritableDatabase().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.sql_query_create_server));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table removes every stored server.
        db.execSQL(mContext.getString(R.string.sql_query_drop_server));
        onCreate(db);
    }

    @Override
    public void add(ServerDataBean aServer) throws NullPointerException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", aServer.name);
        contentValues.put("address", aServer.address);
        contentValues.put("workspace", aServer.workspace);
        // The table name is written literally here, so it must match the table used in the create,
        // query and delete templates. insertOrThrow throws SQLException when the insert fails, and
        // a null aServer has already thrown NullPointerException at the first put.
        getWritableDatabase().insertOrThrow("Server", null, contentValues);
        getWritableDatabase().close();
    }

    @Override
    public List<ServerDataBean> getServerList() {
        ArrayList<ServerDataBean> result = new ArrayList<ServerDataBean>();
        // Asking for columns in the order name, address, workspace fixes the cursor indexes 0, 1
        // and 2 read below. Rows come back in ascending _index order.
        final Cursor cursor = getReadableDatabase().query("Server", new String[]{"name", "address", "workspace"}, null, null, null, null, "_index ASC");
        while (cursor.moveToNext()) {
            final ServerDataBean serverData = new ServerDataBean();
            serverData.name = cursor.getString(0);
            serverData.address = cursor.getString(1);
            serverData.workspace = cursor.getString(2);
            result.add(serverData);
        }
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public int getServerIndex(ServerDataBean aServer) {
        // Passes the escaped name, address and workspace to the template in that order. It returns
        // column 0 of the first row, or -1 below if there is none.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_server_index), UserManager.escapeSqlText(aServer.name), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)), null);
        if (cursor.moveToNext()) {
            final int index = cursor.getInt(0);
            cursor.close();
            getReadableDatabase().close();
            return index;
        }
        cursor.close();
        getReadableDatabase().close();
        // -1 is the not-found value shared by all three index lookups in this class.
        return -1;
    }

    @Override
    public int getServerIndexWithAddressWorkspace(ServerDataBean aServer) {
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_server_index_with_address_workspace), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)), null);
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
    public int getServerIndexWithName(ServerDataBean aServer) {
        // Looks up by name alone. If several rows come back, only the first is used.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_server_index_with_name), UserManager.escapeSqlText(aServer.name)), null);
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
    public boolean hasServerName(ServerDataBean aServer) {
        // True if the name query returns any row, which lets a caller test a name without reading
        // an index.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_server_name_from_name), UserManager.escapeSqlText(aServer.name)), null);
        final boolean result = cursor.moveToNext();
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public boolean hasServerData(ServerDataBean aServer) {
        // Only address and workspace are passed here; the bean's name is not used.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_server_data), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)), null);
        final boolean result = cursor.moveToNext();
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public void update(ServerDataBean aOldServer, ServerDataBean aNewServer) {
        // There are five arguments: the new name, address and workspace, then the old address and
        // workspace. The old row is therefore picked by address and workspace, and the old bean's
        // name plays no part. For example, a rename keeps the same address and workspace in both
        // beans, and only the name changes.
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_update_server_data), UserManager.escapeSqlText(aNewServer.name), UserManager.escapeSqlText(aNewServer.address), UserManager.escapeSqlText(aNewServer.workspace), UserManager.escapeSqlText(aOldServer.address), UserManager.escapeSqlText(aOldServer.workspace)));
        getWritableDatabase().close();
    }

    @Override
    public void delete(ServerDataBean aServer) {
        // Only address and workspace are passed, so the bean's name is not part of the match.
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_delete_current_server), UserManager.escapeSqlText(aServer.address), UserManager.escapeSqlText(aServer.workspace)));
        getWritableDatabase().close();
    }

    @Override
    public void deleteAll() {
        // Clears every server row.
        getWritableDatabase().execSQL(mContext.getString(R.string.sql_query_clear_server));
        getWritableDatabase().close();
    }
}
