/*
 * Runs the main screen in offline mode. onCreate sets the global offline flag and then adds the
 * offline content frame to mainContentFrame. The cover-item hooks hide or ignore bookmark and
 * download controls. Most manager getters return null; OfflineItemManger and the progress
 * indicator are the only objects supplied. Going online takes a password, from a dialog on tablets
 * or from InputOnlinePasswordActivity with request code 0 on phones. It then shows a logging-in
 * dialog and calls the subclass's login, and the handler from getLoginHandler opens
 * OnlineMainActivity on success. A draft saved for the current server can be restored into the
 * eFormApplication fields before the form screen opens.
 */
package net.fenvedex.eform.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.CommonLoginCallBack;
import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.main.content.ManagersConnector;
import net.fenvedex.eform.main.content.browser.CoverItemAdapter;
import net.fenvedex.eform.phone.InputOnlinePasswordActivity;
import net.fenvedex.eform.phone.OfflinePreViewActivity;
import net.fenvedex.eform.re.activities.ReOfflineFillFormActt;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.database.DownloadedItemManager;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.database.OfflineItemManger;
import net.fenvedex.eform.util.database.UserManager;
import net.fenvedex.eform.util.draft.DraftsRecordFileContainer;
import net.fenvedex.eform.util.draft.SimpleCryptoUtil;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;
import net.fenvedex.eform.util.network.mainitem.ContentDownloader;

/**
 * 오프라인모드용 MainFrame
 */
public abstract class BaseOfflineMainActivity extends AbstractMainActivity implements CoverItemAdapter.CoverItemViewHandler, ManagersConnector {
    /**
     * Created on first use by showLoggingInDlg and reused after that. The login handler dismisses
     * it when the callback asks to hide it.
     */
    protected ProgressDialog loggingInDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that anything the parent's onCreate reads from
        // AppData.isOfflineMode already sees true.
        AppData.isOfflineMode = true;

        super.onCreate(savedInstanceState);

        View contentFrame = View.inflate(this, R.layout.eform_offline_main_right_frame, null);

        mainContentFrame.addView(contentFrame);

        // Only phone layouts change the background and toggle texts here; tablets keep what the
        // parent set. The label offers "on line" because the toggle switches to online mode.
        if (!AppData.isTabletDevice) {
            setMainBackgroundResource(R.drawable.background_offline_main);
            onOfflineDirectionTextView.setText(R.string.description_change_online_mode);
            onOfflineTextView.setText(R.string.on_line);
        }
    }

    /**
     * Offline, the bookmark and download actions do nothing, and final stops subclasses from
     * turning them back on.
     */
    @Override
    public final void bookmarkExecute(BaseCoverBean coverBean, View bookmarkView) {}

    @Override
    public final void downloadExecute(BaseCoverBean coverBean, View downloadView) {}

    /**
     * Hides the per-item bookmark control, so offline rows show no bookmark button.
     */
    @Override
    public final void bookmarkButtonHandler(BaseCoverBean coverBean, View bookmarkView) {
        bookmarkView.setVisibility(View.GONE);
    }

    @Override
    public final void downloadButtonHandler(BaseCoverBean coverBean, View downloadView) {
        downloadView.setVisibility(View.GONE);
    }

    @Override
    public final void initBookmarkButton(BaseCoverBean coverBean, SwipeMenuItem bookmarkItem) {}

    @Override
    public final void initDownloadButton(BaseCoverBean coverBean, SwipeMenuItem downloadItem) {}

    @Override
    public final void initDownloadButton(BaseCoverBean coverBean, View downloadView) {}

    /**
     * Returns null here, like the download, favorites and content-download getters. Callers using
     * ManagersConnector in offline mode get no manager object from these.
     */
    @Override
    public final UserManager getUserManager() {
        return null;
    }

    @Override
    public final DownloadedItemManager getDownloadedItemManager() {
        return null;
    }

    @Override
    public final FavoritesNetworkManager getFavoritesNetworkManager() {
        return null;
    }

    @Override
    public final FavoritesLocalManager getFavoritesLocalManager() {
        return null;
    }

    @Override
    public final View getIndicator(String mode) {
        // Ignores the mode argument and returns the same common progress layout for every mode.
        return findViewById(R.id.commonProgressBarLayout);
    }

    @Override
    public final OfflineItemManger getOfflineItemManger() {
        // Builds a new OfflineItemManger on every call; no instance is cached in this activity.
        return new OfflineItemManger(this);
    }

    @Override
    public final ContentDownloader getContentDownloader() {
        return null;
    }

    @Override
    protected final void handleTempSavedContract(final TempStoreManager tempStoreManager, final TemporaryContractData contractData) {
        // The draft is offered only when its server data equals the current server. Otherwise no
        // dialog appears and the draft is left in the store.
        if (contractData.serverDataBean.equals(PublicDataContainer.currentServerData)) { // 현재 서버의 임시저장 데이터만 사용.
            dialog = new CustomAlertDialog(this)
                    .setTitle(R.string.temporary_data_saving_exists)
                    .setMessage(R.string.temporary_data_saving_exists_description)
                    .setPositiveButton(R.string.go_to_form, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            try {
                                // 저장된 양식 데이터 가져와서 전역변수에 삽입
                                eFormApplication.formBean = (FormBean) SimpleCryptoUtil.byteDecrypt(contractData.contractForm);

                                // 저장된 첨부 리스트 가져와서 전역변수에 삽입
                                if (eFormApplication.attachmentData == null) {
                                    eFormApplication.attachmentData = new AttachmentDataBean();
                                }

                                eFormApplication.attachmentData.attachmentList = (ArrayList) SimpleCryptoUtil.byteDecrypt(contractData.attachments);

                                // 저장된 레코드 리스트 가져와서 파일로 기록
                                if (contractData.records != null) {
                                    DraftsRecordFileContainer tempFileContainer = new DraftsRecordFileContainer(BaseOfflineMainActivity.this);
                                    tempFileContainer.writeDataListToFiles(eFormApplication.formBean.recordList,
                                            (List) SimpleCryptoUtil.byteDecrypt(contractData.records), DraftsRecordFileContainer.DraftOpener.TEMPORARY_SAVE);
                                }
                                // 임시저장 데이터 복원 후 양식 화면으로 전환.
                                Intent intent = new Intent(BaseOfflineMainActivity.this, AppData.isTabletDevice ? ReOfflineFillFormActt.class : OfflinePreViewActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.delete_form, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            // Choosing delete removes the AUTO_SAVE entry from the store.
                            tempStoreManager.remove(TempStoreManager.AUTO_SAVE);
                        }
                    })
                    .setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Back press asks for confirmation before exit(). Choosing "no" only closes the dialog.
     */
    @Override
    protected final void customOnBackPressed() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.close_eform);
        dialog.setMessage(R.string.do_you_want_close_eform);
        dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                exit();
            }
        });
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    /**
     * Passed to CommonLoginCallBack. A true flag shows the logging-in dialog; a false flag
     * dismisses it, but only if it exists and is showing.
     */
    protected final CommonLoginCallBack.Handle getLoginHandler() {
        return new CommonLoginCallBack.Handle() {
            @Override
            public void commonActionBeforeCallback(boolean setVisible) {
                if (setVisible) {
                    showLoggingInDlg();
                }
                else {
                    if (loggingInDialog != null && loggingInDialog.isShowing()) {
                        loggingInDialog.dismiss();
                    }
                }
            }

            @Override
            public void successLogin() {
                startActivity(new Intent(BaseOfflineMainActivity.this, OnlineMainActivity.class));
                finish();
                // Clears loginProcess after the online screen is started and this activity is
                // finishing.
                loginProcess = null;
            }
        };
    }

    /**
     * Password prompt used on tablets. An empty entry shows an error whose button reopens this
     * prompt. A non-empty entry shows the logging-in dialog and calls login.
     */
    public final void showEnterPasswordDlg() {
        OnOffSwitchDlgCollection.createEnterOnlinePasswordDialog(this, new OnOffSwitchDlgCollection.HandleInputPassword() {
            @Override
            public void inputPassword(String password) {
                if (password.length() <= 0) {
                    emptyPasswordDlg();
                }
                else {
                    showLoggingInDlg();
                    login(password);
                }
            }
        }).show();
    }

    private void emptyPasswordDlg() {
        OnOffSwitchDlgCollection.emptyOnlinePassword(this, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                showEnterPasswordDlg();
            }
        }).show();
    }

    /**
     * Reuses one dialog and resets its message before each show, so repeated attempts never stack
     * dialogs.
     */
    private void showLoggingInDlg() {
        if (loggingInDialog == null) {
            loggingInDialog = OnOffSwitchDlgCollection.createLoggingInDialog(this);
        }

        loggingInDialog.setMessage(getString(R.string.logging_in));
        loggingInDialog.show();
    }

    @Override
    public final MainMenuListAdapter getMenuList() {
        // Builds the menu from the offline menu set on each call.
        return new MainMenuListAdapter(this, MenuContainUtil.getOfflineMainMenu());
    }

    @Override
    public final View.OnClickListener getLogoutClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen and then calls exit() to leave this screen.
                startActivity(new Intent(BaseOfflineMainActivity.this, LoginActivity.class));
                exit();
            }
        };
    }

    @Override
    public final View.OnClickListener getOnOfflineToggleBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.isTabletDevice) {
                    showEnterPasswordDlg();
                }
                else {
                    hideMainMoreLayout();
                    // Request code 0 is the value onActivityResult checks to read the returned
                    // password.
                    startActivityForResult(new Intent(BaseOfflineMainActivity.this, InputOnlinePasswordActivity.class), 0);
                }
            }
        };
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK starts a login, using the "PASSWORD" extra. A
        // cancelled result does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            showLoggingInDlg();
            login(data.getStringExtra("PASSWORD"));
        }
    }

    /**
     * Performs the online login. Both callers show the logging-in dialog before calling it.
     */
    public abstract void login(String password);
}
