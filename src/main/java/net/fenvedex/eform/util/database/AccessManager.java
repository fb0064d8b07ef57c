package net.fenvedex.eform.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ServerDataBean;

/**
 * Stores per server and user deny flags for forms and brochures in the AccessManage table. The
 * database file is shared with the other helpers under the same name.
 */
public class AccessManager extends SQLiteOpenHelper {
    private Context context;

    public AccessManager(Context context) {
        super(context, context.getString(R.string.sql_database_name), null, 1);
        this.context = context;

        // The framework runs onCreate only once per database file. Because other helpers share
        // this file, calling it here makes sure this table exists, so the create query must
        // tolerate an existing table. Failures are only printed.
        init();
    }

    /**
     * DB 초기화
     */
    private void init() {
        try {
            onCreate(getWritableDatabase());
            getWritableDatabase().close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(context.getString(R.string.sql_query_create_access_manage));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(context.getString(R.string.sql_query_drop_access_manage));
        onCreate(db);
    }

    /**
     * 서버와 유저 정보에 해당하는 엑세스 거부 여부 정보 설정 함수
     * @param serverBean 서버 정보
     * @param userId     유저 아이디
     * @param denyForm   폼 엑세스 거부 여부
     * @param denyBCURI  브로슈어 엑세스 거부 여부
     * @param denyAll    모든 리소스 엑세스 거부 여부
     */
    public void setAccessDeniedValue(ServerDataBean serverBean, String userId, boolean denyForm, boolean denyBCURI, boolean denyAll) {
        int fDeny = 0;
        // denyAll forces both flags on. The flags are stored as 0 or 1.
        if(denyAll || denyForm)
            fDeny = 1;
        int bDeny = 0;
        if(denyAll || denyBCURI)
            bDeny = 1;

        ContentValues insertValue =  new ContentValues();
        insertValue.put("name", serverBean.name);
        insertValue.put("address", serverBean.address);
        insertValue.put("workspace", serverBean.workspace);
        insertValue.put("userId", userId);
        insertValue.put("formAccess", fDeny);
        insertValue.put("brochureAccess", bDeny);

        // A new row is inserted on every call. Use hasAccessDeniedValue to decide between this and
        // update. insertOrThrow raises SQLException if the insert fails.
        getWritableDatabase().insertOrThrow("AccessManage", null, insertValue);
        // Each method opens and closes the database itself.
        getWritableDatabase().close();
    }

    /**
     * 서버와 유저에 해당하는 폼 엑세스 거부 여부 반환 함수
     * @param serverBean 서버 정보
     * @param userId     유저 아이디
     * @return 폼 엑세스 거부 여부
     */
    public boolean getFormAccessDeniedValue(ServerDataBean serverBean, String userId) {
        // The escaped values fill the template in the order name, address, workspace, userId. The
        // string resource must use the same order.
        Cursor cursor = getReadableDatabase().rawQuery(String.format(context.getString(R.string.sql_query_get_form_access_denied_value), UserManager.escapeSqlText(serverBean.name), UserManager.escapeSqlText(serverBean.address), UserManager.escapeSqlText(serverBean.workspace), UserManager.escapeSqlText(userId)), null);

        boolean result = false;

        // Only the first row is read. No row means not denied.
        while(cursor.moveToNext()) {
            if(cursor.getInt(0) == 1)
                result = true;
            break;
        }
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    /**
     * 서버와 유저에 해당하는 브로슈어 엑세스 거부 여부 반환
     * @param serverBean 서버 정보
     * @param userId     유저 아이디
     * @return 브로슈어 엑세스 거부 여부
     */
    public boolean getBrochureAccessDeniedValue(ServerDataBean serverBean, String userId) {
        Cursor cursor = getReadableDatabase().rawQuery(String.format(context.getString(R.string.sql_query_get_brochure_access_denied_value), UserManager.escapeSqlText(serverBean.name), UserManager.escapeSqlText(serverBean.address), UserManager.escapeSqlText(serverBean.workspace), UserManager.escapeSqlText(userId)), null);

        boolean result = false;

        while(cursor.moveToNext()) {
            if(cursor.getInt(0) == 1)
                result = true;
            break;
        }
        cursor.close();
        getReadableDatabase().close();
        return result;
    }

    /**
     * 액세스 거부 여부 값 업데이트
     * @param serverBean 서버 정보
     * @param userId     유저 아이디
     * @param denyForm   폼 엑세스 거부 여부
     * @param denyBCURI  브로슈어 엑세스 거부 여부
     * @param denyAll    모든 리소스 엑세스 거부 여부
     */
    public void update(ServerDataBean serverBean, String userId, boolean denyForm, boolean denyBCURI, boolean denyAll) {
        int fDeny = 0;
        if(denyAll || denyForm)
            fDeny = 1;
        int bDeny = 0;
        if(denyAll || denyBCURI)
            bDeny = 1;

        // The template takes the form flag and brochure flag first, then the four key values.
        getWritableDatabase().execSQL(String.format(context.getString(R.string.sql_query_update_access_manage), fDeny, bDeny, UserManager.escapeSqlText(serverBean.name), UserManager.escapeSqlText(serverBean.address), UserManager.escapeSqlText(serverBean.workspace), UserManager.escapeSqlText(userId)));
        getWritableDatabase().close();
    }

    /**
     * 서버와 유저정보에 맞는 액세스 거부 값 여부 반환
     * @param serverBean 서버 정보
     * @param userId     유저 아이디
     * @return 해당 서버의 액세스 값 여부
     */
    public boolean hasAccessDeniedValue(ServerDataBean serverBean, String userId) {
        Cursor cursor = getReadableDatabase().rawQuery(String.format(context.getString(R.string.sql_query_get_server_access_denied_data), UserManager.escapeSqlText(serverBean.name), UserManager.escapeSqlText(serverBean.address), UserManager.escapeSqlText(serverBean.workspace), UserManager.escapeSqlText(userId)), null);

        boolean returnValue;
        // True when at least one row exists for the key.
        returnValue = cursor.moveToNext();

        cursor.close();
        getReadableDatabase().close();

        return returnValue;
    }
}
