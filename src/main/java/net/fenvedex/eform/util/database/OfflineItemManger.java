/*
 * Records which form or brochure items each user keeps offline. Each row pairs a user index from
 * UserManager with an item id in the shared SQLite database. Items are added one at a time and
 * read back as a list of id strings per user. Removal works per user or for the whole table. Every
 * method runs one statement from a string-resource template and then closes the cached connection.
 */
package net.fenvedex.eform.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.interfaces.OfflineItemManageInterface;

public class OfflineItemManger extends SQLiteOpenHelper implements OfflineItemManageInterface {

    private Context mContext;
    private UserManager mUserManager;

    public OfflineItemManger(Context context) {
        super(context, context.getString(R.string.sql_database_name), null, 1);
        mContext = context;
        mUserManager = new UserManager(mContext);
        init();
    }

    private void init() {
        try {
            // Like the other helpers on this database, it creates its table by hand, because the
            // framework's onCreate runs only for a new file. Errors are printed and ignored.
            onCreate(getWritableDatabase());
            getWritableDatabase().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.sql_query_create_offline_user_items_manage));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and re-creating the table wipes every stored offline item.
        db.execSQL(mContext.getString(R.string.sql_query_drop_offline_user_item_manage));
        onCreate(db);
    }

    @Override
    public void add(ServerDataBean aServer, String aUserId, BaseCoverBean aItem) throws ClassCastException {
        final String itemId;
        // Only these two subtypes supply an id here. A null aItem fails both instanceof tests and
        // ends in the ClassCastException below, not a NullPointerException.
        if(aItem instanceof FormCoverBean) {
            final FormCoverBean formItem = (FormCoverBean) aItem;
            itemId = formItem.id;
        }
        else if(aItem instanceof BrochureCoverBean) {
            final BrochureCoverBean brochureItem = (BrochureCoverBean) aItem;
            itemId = brochureItem.id;
        }
        else {
            throw new ClassCastException("This object is not instance from FormCoverBean or BrochureCoverBean.");
        }
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);

        // The index and the escaped item id fill the template in that order. Nothing here checks
        // for an existing row, so what a repeated add does depends on the table and the statement.
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_insert_offline_user_item), Integer.toString(userIndex), UserManager.escapeSqlText(itemId)));
        getWritableDatabase().close();
    }

    @Override
    public List<String> getCurrentUserItems(ServerDataBean aServer, String aUserId) {
        final List<String> result = new ArrayList<String>();
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        // Only column 0, the item id, is read. A user with no items gets an empty list.
        final Cursor cursor = getReadableDatabase().rawQuery(String.format(mContext.getString(R.string.sql_query_get_offline_user_items), Integer.toString(userIndex)), null);
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    @Override
    public void deleteCurrentUserItems(ServerDataBean aServer, String aUserId) {
        final int userIndex = mUserManager.getUserIndex(aServer, aUserId);
        // Resolves the index, then reuses the index-based overload, so both paths run the same
        // delete.
        deleteCurrentUserItems(userIndex);
    }

    @Override
    public void deleteCurrentUserItems(int aUserIndex) {
        getWritableDatabase().execSQL(String.format(mContext.getString(R.string.sql_query_delete_offline_user_items_with_user_index), Integer.toString(aUserIndex)));
        getWritableDatabase().close();
    }

    @Override
    public void deleteAll() {
        // Clears offline items for all users at once.
        getWritableDatabase().execSQL(mContext.getString(R.string.sql_query_clear_offline_user_item));
        getWritableDatabase().close();
    }
}
