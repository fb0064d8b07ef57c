/*
 * Stores each user's favorite items in a shared SQLite database. Rows are keyed by a user index
 * that UserManager works out from a server and a user id. Each public method gets that index,
 * fills a SQL template from string resources with String.format, runs it, and closes the
 * connection before returning, so no connection stays open between calls. Building an instance
 * first makes sure the favorites table exists.
 */
package net.fenvedex.eform.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.interfaces.FavoritesInterface;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager.FavoritesData;

public class FavoritesLocalManager extends SQLiteOpenHelper implements FavoritesInterface {

    private Context mContext;
    private UserManager mUserManager;

    public FavoritesLocalManager(Context context) {
        // The database name and version are the same as in the other helpers here, so they all
        // open one file. The framework calls onCreate only when that file is first made, which is
        // why init creates this helper's table itself.
        super(context, context.getString(R.string.sql_database_name), null, 1);
        mContext = context;
        mUserManager = new UserManager(mContext);
        init();
    }

    private void init() {
        try {
            // Calls onCreate by hand because the framework runs it only for a new file, and
            // another helper may already have made that file. Any failure is printed and
            // swallowed, so the constructor still returns.
            onCreate(getWritableDatabase());
            // getWritableDatabase returns the cached open instance, so this closes the same
            // connection used just above.
            getWritableDatabase().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.sql_query_create_favorites));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and re-creates only the favorites table, so every stored favorite is lost.
        db.execSQL(mContext.getString(R.string.sql_query_drop_favorites));
        onCreate(db);
    }

    @Override
    public void add(ServerDataBean aServer, String aUserId, FavoritesData aFavorites) throws SQLiteException {
        // The index is passed as text while order is passed as an int. The template's placeholders
        // must take them in this order: index, escaped id, order.
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_insert_favorites), Integer.toString(userIndex), UserManager.escapeSqlText(aFavorites.id), aFavorites.order));
        getWritableDatabase().close();
    }

    @Override
    public List<FavoritesData> getFavorites(ServerDataBean aServer, String aUserId) {
        final List<FavoritesData> result = new ArrayList<FavoritesData>();
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        // Column 0 is read as the id and column 1 as the order. An index with no rows gives an
        // empty list, not null.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_favorites), Integer.toString(userIndex)), null);
        while (cursor.moveToNext()) {
            final FavoritesData favorites = new FavoritesData();
            favorites.id = cursor.getString(0);
            favorites.order = cursor.getInt(1);
            result.add(favorites);
        }
        cursor.close();
        // The favorites were filled from the cursor before this close, so the returned list is
        // still usable afterwards.
        getReadableDatabase().close();
        return result;
    }

    @Override
    public void update(ServerDataBean aServer, String aUserId, FavoritesData aFavorites) {
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        // The argument order here is order, index, id, which differs from add. The update template
        // must use them in that order, so the row is picked by user index and id.
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_update_favorite), aFavorites.order, Integer.toString(userIndex), UserManager.escapeSqlText(aFavorites.id)));
        getWritableDatabase().close();
    }

    @Override
    public void delete(ServerDataBean aServer, String aUserId, FavoritesData aFavorites) {
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_delete_favorite), Integer.toString(userIndex), UserManager.escapeSqlText(aFavorites.id)));
        getWritableDatabase().close();
    }

    @Override
    public void deleteItems(ServerDataBean aServer, String aUserId) {
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        // Resolves the index, then delegates, so both overloads run the same delete.
        deleteItems(userIndex);
    }

    @Override
    public void deleteItems(int aUserIndex) {
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_delete_favorite_with_user_index), Integer.toString(aUserIndex)));
        getWritableDatabase().close();
    }

    @Override
    public void deleteAll() {
        // Removes favorites for every user, not only the one current user.
        getWritableDatabase().execSQL(mContext.getString(R.string.sql_query_clear_favorites));
        getWritableDatabase().close();
    }
}
