/*
 * Records which forms and brochures have been downloaded for each server, using two SQLite tables
 * whose SQL text comes from string resources. One table holds an item's id, last-modified time and
 * type; the other holds its name and description. Every method keys rows by the server's index
 * from ServerManager, turned into text. add and update write the item row first and then call
 * addInfo for the text row. getDownloadedItems reads the text rows into per-type maps and then
 * joins them onto the item rows.
 */
package net.fenvedex.eform.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.interfaces.DownloadedItemManageInterface;

/**
 * 다운로드된 아이템에 대한 관리 클래스
 */
public class DownloadedItemManager extends SQLiteOpenHelper implements DownloadedItemManageInterface {
    //  DB 적용 시 참조할 컨텍스트
    private Context context;

    /**
     * 다운로드된 아이템 목록을 관리하는 클래스
     * @param context DB 접근을 위한 컨텍스트
     */
    public DownloadedItemManager(Context context) {
        // Uses the same database name resource as AccessManager, at version 1, so the tables of
        // both helpers live in one database file.
        super(context, context.getString(R.string.sql_database_name), null, 1);
        this.context = context;
        // Runs the create statements on every construction, not only when the file is first made.
        init();
    }

    /**
     * 다운로드된 아이템 관리 클래스 초기화 함수
     */
    private void init() {
        // onCreate is called directly here, even when the tables already exist. Any exception it
        // throws, such as one from an existing table, is only printed, so the constructor still
        // succeeds.
        try {
            // 초기 설정 정보 기록
            onCreate(getWritableDatabase());
            // SQLiteOpenHelper hands back its cached database, so this closes the connection that
            // was just used; the next getWritableDatabase call reopens it.
            getWritableDatabase().close();
        } catch (Exception ignored) { ignored.printStackTrace(); }
    }

    /**
     * Creates the item table and the name/description table, in that order.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(context.getString(R.string.sql_query_create_downloaded_item_manage));
        db.execSQL(context.getString(R.string.sql_query_create_downloaded_info_item_manage));
    }

    /**
     * A version change drops both tables and rebuilds them, so every download record is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(context.getString(R.string.sql_query_drop_downloaded_items_manage));
        db.execSQL(context.getString(R.string.sql_query_drop_downloaded_info_items_manage));
        onCreate(db);
    }




    /**
     * 서버 및 다운로드된 아이템 정보 추가
     * @param serverBean 해당 서버 정보
     * @param coverBean  다운로드된 아이템 커버 정보
     * @throws ClassCastException
     */
    @Override
    public void add(ServerDataBean serverBean, BaseCoverBean coverBean) throws ClassCastException {
        // The key is the server's index as text, such as "2" for index 2, not the bean's workspace
        // field. All other methods here use the same key.
        String workspace  = Integer.toString(new ServerManager(context).getServerIndex(serverBean));

        // Forms are stored with the literal type "form" and brochures with BrochureCoverBean.TYPE.
        // getDownloadedItems reads any type other than "form" back as a brochure.
        if(coverBean instanceof FormCoverBean) {
            FormCoverBean formCoverBean = (FormCoverBean) coverBean;
            // lastModified must be non-null here, or building the query throws before anything is
            // written.
            getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_insert_downloaded_item_data), workspace, formCoverBean.id, formCoverBean.lastModified.time, "form"));
            getWritableDatabase().close();
        } else if(coverBean instanceof BrochureCoverBean) {
            BrochureCoverBean brochureCoverBean = (BrochureCoverBean) coverBean;
            getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_insert_downloaded_item_data), workspace, brochureCoverBean.id, brochureCoverBean.lastModified.time, BrochureCoverBean.TYPE));
            getWritableDatabase().close();
        } else throw new ClassCastException("This object is not instance from FormCoverBean or BrochureCoverBean.");

        // This runs only after the item row was inserted. A bean of any other type has already
        // thrown, so neither table is touched in that case.
        addInfo(serverBean, coverBean);
    }



    /**
     * 다운로드된 아이템의 이름/설명 정보 추가
     * @param serverBean 해당 서버 정보
     * @param coverBean  다운로드된 아이템 커버 정보
     */
    @Override
    public void addInfo(ServerDataBean serverBean, BaseCoverBean coverBean) {
        // Every exception in this block is printed and swallowed, including the ClassCastException
        // below, so add and update never learn that the name/description write failed.
        try {
            String workspace = Integer.toString(new ServerManager(context).getServerIndex(serverBean));

            if (coverBean instanceof FormCoverBean) {
                FormCoverBean formCoverBean = (FormCoverBean) coverBean;
                // A null name or description is stored as an empty string. Both values pass
                // through UserManager.escapeSqlText because they are formatted into the SQL text.
                getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_insert_downloaded_info_item_data), workspace, formCoverBean.id, UserManager.escapeSqlText(formCoverBean.name != null ? formCoverBean.name : ""), UserManager.escapeSqlText(formCoverBean.desc != null ? formCoverBean.desc : ""), "form"));
                getWritableDatabase().close();
            } else if (coverBean instanceof BrochureCoverBean) {
                BrochureCoverBean brochureCoverBean = (BrochureCoverBean) coverBean;
                getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_insert_downloaded_info_item_data), workspace, brochureCoverBean.id, UserManager.escapeSqlText(brochureCoverBean.name != null ? brochureCoverBean.name : ""), UserManager.escapeSqlText(brochureCoverBean.desc != null ? brochureCoverBean.desc : ""), BrochureCoverBean.TYPE));
                getWritableDatabase().close();
            } else
                throw new ClassCastException("This object is not instance from FormCoverBean or BrochureCoverBean.");
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 서버에 다운로드된 아이템 커버 목록을 불러오는 함수
     * @param serverBean 해당 서버의 정보
     * @return 다운로드되어 있는 아이템 정보
     */
    @Override
    public List<BaseCoverBean> getDownloadedItems(ServerDataBean serverBean) {
        String workspace  = Integer.toString(new ServerManager(context).getServerIndex(serverBean));
        List<BaseCoverBean> result = new ArrayList<>();

        // First pass: reads the name/description rows as column 0 id, 1 name, 2 description and 3
        // type.
        Cursor cursor = getReadableDatabase().rawQuery(String.format(context.getString(R.string.sql_query_get_downloaded_info_items), workspace), null);

        // Forms and brochures get separate maps, so a form and a brochure with the same id keep
        // their own text.
        Map<String, DownloadedInfo> formInfoMap = new HashMap<>();
        Map<String, DownloadedInfo> brochureInfoMap = new HashMap<>();

        while (cursor.moveToNext()) {
            String id   = cursor.getString(0);
            // Rows with a null or empty id are skipped and never reach a map.
            if(id == null || id.isEmpty())
                continue;

            String name = cursor.getString(1);
            String desc = cursor.getString(2);

            DownloadedInfo info = new DownloadedInfo();
            info.name = (name != null ? name : "");
            info.desc = (desc != null ? desc : "");

            if(cursor.getString(3).equals("form"))
                formInfoMap.put(id, info);
            else brochureInfoMap.put(id, info);
        }
        cursor.close();

        // Second pass: reads the item rows as column 0 id, 1 last-modified time and 2 type.
        cursor = getReadableDatabase().rawQuery(String.format(context.getString(R.string.sql_query_get_downloaded_items), workspace), null);

        while(cursor.moveToNext()) {
            boolean isForm = cursor.getString(2).equals("form");
            BaseCoverBean            coverBean = isForm ? new FormCoverBean() : new BrochureCoverBean();
            DownloadedInfo           info;
            if (isForm) {
                FormCoverBean temp = (FormCoverBean) coverBean;
                temp.id            = cursor.getString(0);
                info               = formInfoMap.get(temp.id);
            } else {
                BrochureCoverBean temp = (BrochureCoverBean) coverBean;
                temp.id                = cursor.getString(0);
                info                   = brochureInfoMap.get(temp.id);
            }
            // An item with no matching text row keeps the default name and description of a new
            // bean.
            if (info != null) {
                coverBean.name = info.name;
                coverBean.desc = info.desc;
            }
            // Each bean gets a fresh LastModifiedTime holding the stored time in milliseconds as a
            // long.
            coverBean.lastModified = new BaseCoverBean.LastModifiedTime();
            coverBean.lastModified.time = cursor.getLong(1);

            result.add(coverBean);
        }

        cursor.close();
        getReadableDatabase().close();

        return result;
    }

    /**
     * 서버에 다운로드된 아이템 존재 여부
     * @param serverBean 서버 정보
     * @param coverBean  아이템 커버 정보
     * @return 아이템 보유 여부
     */
    @Override
    public boolean hasItem(ServerDataBean serverBean, BaseCoverBean coverBean) {
        String serverIndex = Integer.toString(new ServerManager(context).getServerIndex(serverBean));
        // The id is read as a brochure id when the bean is a BrochureCoverBean; otherwise it is
        // cast to FormCoverBean, so any other subtype throws ClassCastException.
        Cursor cursor      = getReadableDatabase().rawQuery(String.format(context.getString(R.string.sql_query_has_downloaded_item), serverIndex, (coverBean instanceof BrochureCoverBean) ? ((BrochureCoverBean) coverBean).id : ((FormCoverBean) coverBean).id), null);

        // Finding at least one row means the item exists; the cursor is closed on both paths.
        if(cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 다운로드된 아이템을 업데이트하는 함수
     * @param serverBean        서버 정보
     * @param downloadedCoverBean   업데이트 대상 아이템 커버
     * @throws NullPointerException 서버 정보가 잘못되었을경우
     * @throws ClassCastException   타입이 다운로드된 아이템이 아닌경우
     */
    @Override
    public void update(ServerDataBean serverBean, BaseCoverBean downloadedCoverBean) throws NullPointerException, ClassCastException {
        // The same cast rule as hasItem applies to choose the id.
        String uuid      = (downloadedCoverBean instanceof FormCoverBean) ? ((FormCoverBean) downloadedCoverBean).id : ((BrochureCoverBean) downloadedCoverBean).id;
        String workspace = Integer.toString(new ServerManager(context).getServerIndex(serverBean));

        // Only the last-modified time is rewritten here; name and description are written again
        // through addInfo below.
        getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_update_downloaded_item), Long.toString(downloadedCoverBean.lastModified.time), workspace, uuid));
        getWritableDatabase().close();

        addInfo(serverBean, downloadedCoverBean);
    }

    /**
     * 서버와 다운로드된 아이템에 해당하는 레코드를 제거
     * @param serverBean        제거할 아이템을 지닌 서버 정보
     * @param downloadedCoverBean   다운로드된 아이템 커버 정보
     * @throws NullPointerException 서버 정보가 잘못되었을경우
     * @throws ClassCastException   타입이 다운로드된 아이템이 아닌경우
     */
    @Override
    public void delete(ServerDataBean serverBean, BaseCoverBean downloadedCoverBean) throws NullPointerException, ClassCastException {
        String uuid;
        if(downloadedCoverBean instanceof FormCoverBean)
            uuid = ((FormCoverBean) downloadedCoverBean).id;
        else uuid = ((BrochureCoverBean) downloadedCoverBean).id;

        String workspace = Integer.toString(new ServerManager(context).getServerIndex(serverBean));
        // Removes the item row first and then its text row, both matched by server index and id.
        getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_delete_downloaded_item_data), workspace, uuid));
        getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_delete_downloaded_info_item_data), workspace, uuid));
        getWritableDatabase().close();
    }

    /**
     * 해당 서버내부 다운로드된 아이템 목록 데이터 삭제 함수
     * @param serverBean 해당 서버 정보
     */
    @Override
    public void deleteItems(ServerDataBean serverBean) {
        String workspace = Integer.toString(new ServerManager(context).getServerIndex(serverBean));
        // Removes every item and text row stored under this server's index.
        getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_delete_downloaded_items_from_server_data), workspace));
        getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_delete_downloaded_info_items_from_server_data), workspace));
        getWritableDatabase().close();
    }

    /**
     * 다운로드된 아이템 정보를 모두 비우는 함수
     */
    @Override
    public void deleteAll() {
        // Empties both tables for all servers.
        getWritableDatabase().execSQL(context.getString(R.string.sql_query_clear_downloaded_items));
        getWritableDatabase().execSQL(context.getString(R.string.sql_query_clear_downloaded_info_items));
        getWritableDatabase().close();
    }

    @Override
    public void test() {

    }

    /**
     * Holds one text row's name and description while getDownloadedItems joins the two tables by
     * id. Null values were already replaced with empty strings.
     */
    static class DownloadedInfo {
        String name;
        String desc;
    }
}
