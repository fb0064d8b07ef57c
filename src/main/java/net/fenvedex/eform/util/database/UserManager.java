/*
 * Keeps a local SQLite table of users per server, where each row ties a server index to a user ID
 * and an offline password. Methods that take a server bean first turn it into an index through
 * OfflineSupportServerManager. They then rewrite "@" in the user ID to "_AT_" and read or write
 * the rows that match that pair. Passwords pass through UserOfflinePasswordEncryptor, keyed on the
 * user ID as given. Each method opens the helper's database and closes it again before returning.
 */
package net.fenvedex.eform.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.interfaces.UserManageInterface;

public class UserManager extends SQLiteOpenHelper implements UserManageInterface {

    /**
     * Held for the helper's lifetime to load the database name and SQL text from string resources
     * and to build OfflineSupportServerManager instances.
     */
    private Context context;

    public UserManager(Context context) {
        // Schema version 1 is passed here; raising it makes SQLiteOpenHelper call onUpgrade on the
        // existing file.
        super(context, context.getString(R.string.sql_database_name), null, 1);
        this.context = context;

        init();
    }

    /**
     * Runs the create statement each time the helper is built, not only when SQLiteOpenHelper
     * first creates the file; any exception from opening the database or running the statement is
     * printed and construction goes on.
     */
    private void init(){
        try {
            onCreate(getWritableDatabase());
            // SQLiteOpenHelper hands back the same database instance while it is open, so this
            // closes the one onCreate just used.
            getWritableDatabase().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(context.getString(R.string.sql_query_create_user_manage));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL(context.getString(R.string.sql_query_drop_user_manage));
        onCreate(sqLiteDatabase);
    }

    /**
     * User IDs are stored with every "@" replaced by this marker, so "x@y" becomes "x_AT_y"; each
     * lookup applies the same replacement so it matches stored rows.
     */
    private static final String REPLACE_CHAR_AT_MARK = "_AT_";

    @Override
    public void add(ServerDataBean serverData, String userID) {
        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        ContentValues cv = new ContentValues();
        cv.put("server_index", serverIndex);
        cv.put("userId", userID.replace("@", REPLACE_CHAR_AT_MARK));
        // New rows start with an empty password, and setOfflinePassword only updates existing
        // rows, so add must run first.
        cv.put("offlinePassword", "");

        // insertOrThrow throws SQLException instead of returning -1 when the insert fails.
        getWritableDatabase().insertOrThrow(
                "UserManage",
                null,
                cv);

        getWritableDatabase().close();
    }

    @Override
    public int getUserIndex(ServerDataBean serverData, String userId) {
        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        // The user ID is placed into a format string from resources rather than bound, so single
        // quotes are doubled first, e.g. it's becomes it''s.
        String query = String.format(
                context.getString(R.string.sql_query_get_user_index),
                serverIndex,
                escapeSqlText(userId.replace("@", REPLACE_CHAR_AT_MARK)));
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        // Only the first matching row is read; with no match the result is -1, which callers must
        // treat as not found.
        if (cursor.moveToNext()) {
            int index = cursor.getInt(0);
            cursor.close();
            getReadableDatabase().close();

            return index;
        } else {
            cursor.close();
            getReadableDatabase().close();

            return -1;
        }
    }

    @Override
    public List<Integer> getUserIndexes(ServerDataBean serverData) {
        List<Integer> userIndexList = new ArrayList<>();
        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        String query = String.format(
                context.getString(R.string.sql_query_get_user_indexes),
                serverIndex);
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            userIndexList.add(cursor.getInt(0));
        }

        cursor.close();

        getReadableDatabase().close();

        return userIndexList;
    }

    @Override
    public void setOfflinePassword(ServerDataBean serverData, String userID, String password) {
        try {
            // The key seed is the user ID before the "@" replacement, so getOfflinePassword must
            // pass the same string for decryption to use the same key.
            password = UserOfflinePasswordEncryptor.encrypt(userID, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        String where = "server_index=? AND userId=?";
        String userIdWithReplace = userID.replace("@", REPLACE_CHAR_AT_MARK);

        ContentValues cv = new ContentValues();
        cv.put("offlinePassword", password);

        // Changes only a row that already exists for this server index and rewritten user ID; if
        // no such row exists, nothing is written.
        getWritableDatabase().update(
                "UserManage",
                cv,
                where,
                new String[]{serverIndex, userIdWithReplace});

        getWritableDatabase().close();
    }

    @Override
    public String getOfflinePassword(ServerDataBean serverData, String userId) {
        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        // Arguments are bound here, so only the "@" replacement is applied and escapeSqlText is
        // not needed.
        Cursor cursor = getReadableDatabase().query(
                "UserManage",
                new String[]{"offlinePassword"},
                "server_index=? AND userId=?",
                new String[]{serverIndex, userId.replace("@", REPLACE_CHAR_AT_MARK)},
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            String password = cursor.getString(0);
            cursor.close();
            // The database is closed before decrypting, since only the fetched string is used from
            // here on.
            getReadableDatabase().close();
            try {
                return UserOfflinePasswordEncryptor.decrypt(userId, password);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }

            return password;
        }else{
            cursor.close();
            getReadableDatabase().close();

            // An empty string is returned when no row exists for this server and user.
            return "";
        }
    }

    @Override
    public void deleteUser(ServerDataBean serverData, String userID) {
        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        getWritableDatabase().delete(
                "UserManage",
                "userId=? AND server_index=?",
                new String[]{userID.replace("@", REPLACE_CHAR_AT_MARK), serverIndex});
        getWritableDatabase().close();
    }

    /**
     * Returns null for null and otherwise doubles each single quote, which is how SQL writes a
     * quote inside a single-quoted literal; in this class only getUserIndex uses it, because the
     * other lookups bind their arguments.
     */
    static String escapeSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void deleteCurrentServerDataUsers(ServerDataBean serverData) {
        String serverIndex = Integer.toString(new OfflineSupportServerManager(context).getServerIndex(serverData));

        // The server index is the text of an integer, so it goes into the resource query without
        // escaping.
        getWritableDatabase().execSQL(String.format(
                context.getString(R.string.sql_query_delete_users_with_server_index),
                serverIndex));
        getWritableDatabase().close();
    }

    @Override
    public void deleteAll() {
        // Runs the clear statement from resources with no server filter.
        getWritableDatabase().execSQL(context.getString(R.string.sql_query_clear_user_manage));
        getWritableDatabase().close();
    }
}
