/*
 * Detects a server reply saying the login token is no longer valid and runs the forced logout.
 * isValidToken cancels every pending request and shows a dialog that cannot be cancelled. Its OK
 * button can autosave the open form, then wipes the in-memory form and record state and opens the
 * login screen. The helpers work on the shared EFormApplication data, AppData's static maps and
 * PublicDataContainer.
 */
package net.fenvedex.eform.util.network;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.draft.TempStoreManager;

public class DuplicateLoginUtil {

    /**
     * Matched as a substring of the error text, not as the whole text.
     */
    public static final String TOKEN_IS_NOT_VALID = "Token is not valid";
    private static final String TAG = "DuplicateLoginUtil";



    /**
     * Returns false and starts the logout flow when the text contains the token phrase; null or
     * any other text returns true with no side effect. Showing the dialog does not wait for the
     * user, so the method returns before the user answers.
     */
    public static boolean isValidToken(final Context context, String errorCode) {

        if (errorCode != null && errorCode.contains(TOKEN_IS_NOT_VALID)) {
            Log.i(context.getPackageName(), errorCode);

            // 중복 로그인 처리하는 부분에서 모든 로그인 정보 clear 시키는 부분 있지만, 추가로 진행중인 모든 Volley Request 를 더 종료시킨다.
            RequestUtil.cancelAllRequests();

            // Session 종료 + 중복 로그인
            CustomAlertDialog dialog = new CustomAlertDialog(context)
                    .setTitle(R.string.title_of_session_end_or_duplicate_login)
                    .setMessage(R.string.msg_of_session_end_or_duplicate_login)
                    .setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {

                            // Autosave runs only when a positive temporary-save interval is set;
                            // zero or a negative value skips it.
                            boolean tempSave = (new PreferenceUtil(context)).getPreferenceData().tempSaveInterval > 0;

                            if (tempSave) {
                                // Fragments are reset before saving, and both steps catch and log
                                // their own exceptions, so a failed save still goes on to the wipe
                                // and the login screen.
                                initFragmentOfField(context);
                                tempSaveContract(context);
                            }
                            // The form name for the save was read before this wipe replaces the
                            // form bean.
                            clearWriteFormData(context);

                            Intent i = new Intent(context, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();


            return false;
        }
        return true;
    }


    /**
     * Stops at the first field that throws, leaving the rest as they were, and only a log line
     * records it.
     */
    private static void initFragmentOfField(Context context) {

        try {
            EFormApplication appData = EFormApplicationCaster.getApplicationData(context);
            FormBean fb = appData.formBean;

            for (ResourceBean r : fb.resources) {
                for(AbstractField f : r.fieldList) {
                    f.initFragment();
                }
            }
        } catch(NullPointerException e) {
            e.getMessage();
            Log.e(context.getPackageName(), "DuplicateLoginUtil- initFragmentOfField()" + " " + NullPointerException.class.getSimpleName() + ".");
        } catch( Exception e ) {
            e.getMessage();
            Log.e(context.getPackageName(), "DuplicateLoginUtil- initFragmentOfField()" + " " + Exception.class.getSimpleName() + ".");
        }
    }


    private final static void tempSaveContract(final Context context) {
        try {
            EFormApplication appData = EFormApplicationCaster.getApplicationData(context);
            FormBean fb = appData.formBean;
            final SaveContractDataWorker saveContractDataWorker = new SaveContractDataWorker(context);
            // Saved under the AUTO_SAVE slot with the current form name; the result only reaches
            // the log, and the logout goes on either way.
            saveContractDataWorker.saveContract(TempStoreManager.AUTO_SAVE, fb.name, true, true, new SaveContractDataWorker.SaveContractListener() {
                @Override
                public void onSavedContract(boolean isSuccess, String errorMessage) {
                    if (!isSuccess)
                        Log.e(context.getPackageName(), "failed to temporary saving contract.");
                }
            });
        } catch(NullPointerException e) {
            e.printStackTrace();
            Log.e(context.getPackageName(), "DuplicateLoginUtil- tempSaveContract()" + " " + NullPointerException.class.getSimpleName() + ".");
        } catch( Exception e ) {
            e.printStackTrace();
            Log.e(context.getPackageName(), "DuplicateLoginUtil- tempSaveContract()" + " " + Exception.class.getSimpleName() + ".");
        }
    }

    private final static void clearWriteFormData(Context context) {
        // Unlike the helpers above, this has no exception handling, so a null application data
        // object or list throws out of the button handler.
        final EFormApplication appData = EFormApplicationCaster.getApplicationData(context);
        // The form gets a new empty FormBean, not null, while the original, temp, attachment and
        // image field data become null.
        appData.formBean = new FormBean();
        appData.originalFormBean = null;
        appData.tempFormBean = null;
        appData.attachmentData = null;
        appData.imageFieldData = null;
        // The lists are emptied in place, so anyone holding them sees the change. The static maps
        // below are replaced with new ones instead, so references held elsewhere keep their old
        // contents.
        appData.signList.clear();
        appData.imageList.clear();
        AppData.fieldListMap = new HashMap<>();
        AppData.checkBaseGroupMap = new HashMap<>();

        PublicDataContainer.clearRecordDataList();
        VoiceRecordUtil.deleteRecordFiles(context, false);
    }
}
