/*
 * Shows the filled form's pages in a swipeable pager and sends the contract from this screen.
 * Subclasses supply the record layout, the send-button text and the SMS certification step. A send
 * click passes guest-mode, SMS and GPS checks and a confirmation dialog, then sendContract hands
 * the form, attachments, record files and optional GPS data to a ContractSender. Its result
 * arrives in callBack, where a failed send can be retried or saved through SaveContractDataWorker,
 * which reports in onSavedContract. The sender and the SMS and in-flight flags survive recreation,
 * so a pending send keeps its progress dialog and its result across rotation.
 */
package net.fenvedex.eform.fillform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.CustomViewPager;
import net.fenvedex.eform.customviews.MultiTouchImageView;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.PlayUtil;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.gps.GPSModule;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

public abstract class AbstractResultViewerActivity extends Activity implements SaveContractDataWorker.SaveContractListener,
        BaseNetworkModule.ResponseCallBack, GPSModule.Delegate {

    /**
     * Bundle keys for the two flags written in onSaveInstanceState and read back in onCreate.
     */
    private static final String IS_SMS_COMPLETED = "IS_SMS_COMPLETED";
    private static final String IS_TRYING_SEND_CONTRACT = "IS_TRYING_SEND_CONTRACT";

    public static final int CONTRACT_RESULT_VIEWER=20;

    protected EFormApplication eFormApplication;
    private ContractSender contractSender;

    protected TextView recordTimeTextView;
    protected TextView pageCountTextView;
    protected CustomViewPager resourceViewPager;
    protected View mSendButton;

    private ProgressDialog progressDialog;
    /**
     * Taken from the SAVED_INDEX extra, 0 when absent; a nonzero value is removed from the temp
     * store after a successful send and is passed along when a failed send is saved.
     */
    private long savedIndex;
    protected int pageCount;
    protected boolean mIsSMSCompleted;
    /**
     * True from sendContract until callBack handles a result; onResume reshows the progress dialog
     * while it is set.
     */
    private boolean isTryingSendContract;

    protected RecordUtil.OnStopRecordCompletionListener mOnStopRecordCompletionListener;
    protected PlayUtil.OnStopPlayCompletionListener mOnStopPlayCompletionListener;
    protected TimerUtil.OnTimeChangeListener mOnRecordTimeChangeListener;

    protected VoiceRecordUtil mVoiceRecordUtil;

    private CustomAlertDialog mTurnOnGPSDlg;
    /**
     * Static, so one module is shared by every instance. It is assigned in onResume and
     * gpsDataCheck when GPS is required, and gpsDataCheck and sendContract dereference it.
     */
    private static GPSModule gpsModule;


    protected abstract void performStopRecordLayout();
    protected abstract void performStartRecordLayout();
    protected abstract void executeSMSCertification();
    protected abstract void setTextOfSendButton();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contract_result_viewer_layout);

        // A sender handed over by onRetainNonConfigurationInstance of the previous instance is
        // reused, and its callback is pointed at this instance, so a send started before rotation
        // reports here.
        contractSender = (ContractSender) getLastNonConfigurationInstance();

        if (contractSender == null) {
            contractSender = new ContractSender(this);
        } else {
            contractSender.setCallBack(this);
        }

        mVoiceRecordUtil = VoiceRecordUtil.getInstance();
        mVoiceRecordUtil.init(this);

        eFormApplication = EFormApplicationCaster.getApplicationData(this);

        savedIndex=getIntent().getLongExtra("SAVED_INDEX",0);

        final ArrayList<ResourceBean> resources = eFormApplication.formBean.resources;
        pageCount = resources.size();

        // Only the SMS flag gets an explicit default; the sending flag keeps its field default of
        // false on a fresh start.
        if (savedInstanceState != null) {
            mIsSMSCompleted = savedInstanceState.getBoolean(IS_SMS_COMPLETED, false);
            isTryingSendContract = savedInstanceState.getBoolean(IS_TRYING_SEND_CONTRACT, false);
        } else {
            mIsSMSCompleted = false;
        }

        mOnStopRecordCompletionListener = new RecordUtil.OnStopRecordCompletionListener() {

            @Override
            public void onCompletion(boolean isSucceed, String path) {
                // A failed stop leaves the record layout as it is.
                if(!isSucceed)
                    return;

                performStopRecordLayout();
            }
        };

        recordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);
        resourceViewPager = (CustomViewPager) findViewById(R.id.resourceViewPager);
        // Pages call back through this to switch the pager's touch handling and scrolling, for
        // example while an image is being zoomed.
        CustomViewPager.ViewPagerInterface viewPagerInterface = new CustomViewPager.ViewPagerInterface() {
            @Override
            public void setTouchEvent(boolean useTouchEvent, boolean useScrolling) {
                resourceViewPager.setUseTouchEvent(useTouchEvent);
                resourceViewPager.setUseScrolling(useScrolling);
            }
        };
        resourceViewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a new MultiTouchImageView built for the resource at that position
                // and is removed again in destroyItem, so the pager keeps only the pages it
                // currently holds.
                MultiTouchImageView pageItem = new MultiTouchImageView(AbstractResultViewerActivity.this, viewPagerInterface, resources.get(position));
                pageItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                container.addView(pageItem);
                return pageItem;

            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((MultiTouchImageView) object);
            }
        });

        resourceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Calls sizeInit on every page attached to the pager, not only the selected one.
                for (int i = 0; i < resourceViewPager.getChildCount(); i++) {
                    ((MultiTouchImageView) resourceViewPager.getChildAt(i)).sizeInit();
                }
                // Example: the first of 12 pages (position 0) is shown as " 1 / 12", since %2d
                // pads to two digits.
                pageCountTextView.setText(String.format("%2d / %2d", position + 1, pageCount));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        pageCountTextView = (TextView) findViewById(R.id.pageCountTextView);
        pageCountTextView.setText(String.format("%2d / %2d", (resourceViewPager.getCurrentItem() + 1), pageCount));

        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guest mode only shows a toast; nothing is sent.
                if(GuestModeManager.getInstance().isGuestMode)

                    Toast.makeText(AbstractResultViewerActivity.this, R.string.send_button_limited_function, Toast.LENGTH_SHORT).show();
                else {
                    // When the form requires authentication, the subclass's SMS certification runs
                    // first, and sending is offered only once mIsSMSCompleted is true.
                    if (eFormApplication.formBean.useAuthCheck && !mIsSMSCompleted)
                        executeSMSCertification();
                    else if (gpsDataCheck()) {
                        new CustomAlertDialog(AbstractResultViewerActivity.this)
                                .setTitle(R.string.dialog_title_contract_send)
                                .setMessage(R.string.dialog_message_contract_send)
                                .setPositiveButton(R.string.transfer, new CustomAlertDialog.ButtonClickListener() {
                                    @Override
                                    public void buttonClick() {
                                        sendContract();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null).show();
                    }
                }
            }
        });

    }

    /**
     * Returns true when the form does not require GPS or a GPS fix is already held. Returns false
     * after asking to turn GPS on, or after starting the shared module and telling the user that
     * data is still being fetched, so the caller can retry later.
     */
    protected boolean gpsDataCheck() {

        if (eFormApplication.formBean.requiredGPS) {
            if (!GPSModule.isProviderEnabled(AbstractResultViewerActivity.this)) {
                showTurnOnGPSDialog();
                return false;
            }

            gpsModule = GPSModule.getInstance();
            if(!gpsModule.isRunning()) {
                gpsModule.start(AbstractResultViewerActivity.this);
            }

            if(!gpsModule.hasGPSData())
            {
                new CustomAlertDialog(AbstractResultViewerActivity.this)
                        .setTitle(R.string.not_yet_contain_gps_data)
                        .setMessage(R.string.getting_now_gps_data)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return false;
            }
        }

        return true;
    }

    private final void showTurnOnGPSDialog() {
        // Keeps a second turn-on dialog from stacking over one that is already showing, as
        // provider-disabled callbacks and resumes can both ask for it.
        if(mTurnOnGPSDlg != null && mTurnOnGPSDlg.isShowing()) {
            return;
        }

        mTurnOnGPSDlg = GPSModule.getTurnOnGPSDlg(this);
        mTurnOnGPSDlg.show();
    }

    private final void hideTurnOnGPSDialog() {
        if(mTurnOnGPSDlg != null) {
            mTurnOnGPSDlg.cancel();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        setTextOfSendButton();

        // The old dialog is dismissed before a new one replaces the field, so it does not stay on
        // screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        initProgressDialog();
        // Restores the progress dialog after recreation while a send is still in flight.
        if (isTryingSendContract) {
            progressDialog.show();
        }

        mVoiceRecordUtil.setOnStopCompletionListeners(mOnStopRecordCompletionListener, mOnStopPlayCompletionListener);



        mVoiceRecordUtil.setOnRecordTimeChangeListener(mOnRecordTimeChangeListener);
        // Syncs the record layout with the recorder, which can still be recording when the
        // activity returns.
        if(mVoiceRecordUtil.isRecording()) {
            performStartRecordLayout();
        } else {
            performStopRecordLayout();
        }

        // Starts the shared GPS module again, since onPause stops it.
        if (eFormApplication.formBean.requiredGPS) {
            if(!GPSModule.isProviderEnabled(AbstractResultViewerActivity.this)) {
                showTurnOnGPSDialog();
                return;
            }
            gpsModule = GPSModule.getInstance();
            if(!gpsModule.isRunning()) {
                gpsModule.start(AbstractResultViewerActivity.this);
            }
        }
    }

    // GPSModule.Delegate
    @Override
    public void onProviderEnabled(String provider) {
        hideTurnOnGPSDialog();
    }

    @Override
    public void onProviderDisabled(String provider) {
        showTurnOnGPSDialog();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the sender to the next instance and clears the field.
        ContractSender contractSender = this.contractSender;
        this.contractSender = null;
        return contractSender;
    }

    protected void sendContract() {
        progressDialog.show();
        isTryingSendContract = true;

        // An ongoing recording is stopped before the record files are collected for sending.
        if (mVoiceRecordUtil.isRecording()) {
            mVoiceRecordUtil.stopRecord(mOnStopRecordCompletionListener);
        }

        final boolean gpsUse = eFormApplication.formBean.requiredGPS;
        contractSender.sendContract(eFormApplication.formBean,
                eFormApplication.attachmentData.attachmentList,
                generateRecordFileList(PublicDataContainer.recordDataList),
                gpsUse ? gpsModule.getGPSDataBean() : null,
                mIsSMSCompleted,
                this );
    }

    /**
     * Offered after the user declines a retry; saving stores the contract so it can be sent again
     * later.
     */
    private void saveToRetransferQuestionDlg() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.saved_contract_trasfer_failed);
        dialog.setMessage(R.string.do_you_want_save_transfer_failed_form);
        dialog.setPositiveButton(R.string.save, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                saveFailedTransferringContract();
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.show();
    }

    @Override
    public void onSavedContract(boolean successFlag, String targetFilePath) {
        // A save failure asks again and, on yes, repeats the save, which reports back here.
        if (!successFlag) {
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setTitle(R.string.saving_contract_error);
            dialog.setMessage(R.string.failed_to_saving_contract);
            dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    saveFailedTransferringContract();
                }
            });
            dialog.setNegativeButton(android.R.string.no, null);
            dialog.show();
            return;
        }

        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void saveFailedTransferringContract() {
        // The worker reports to onSavedContract through this listener; the current time is stored
        // with the saved contract.
        SaveContractDataWorker worker = new SaveContractDataWorker(this);

        worker.saveFailedSendingContract(savedIndex,eFormApplication.formBean.name,
                eFormApplication.formBean,
                eFormApplication.attachmentData.attachmentList,
                generateRecordFileList(PublicDataContainer.recordDataList), System.currentTimeMillis(),
                mIsSMSCompleted,this);
    }

    private void initProgressDialog() {
        // Not cancelable by back or an outside touch, so it stays up until callBack dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.controact_register_chater));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_SMS_COMPLETED, mIsSMSCompleted);
        outState.putBoolean(IS_TRYING_SEND_CONTRACT, isTryingSendContract);
    }

    @Override
    protected void onPause() {
        mVoiceRecordUtil.setOnRecordTimeChangeListener(null);
        // The module is static and shared, so stopping it here stops GPS for every instance until
        // onResume starts it again.
        if (gpsModule != null) {
            gpsModule.stop();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void callBack(boolean isSuccess, String result) {
        // Results that arrive when no send is in progress are ignored.
        if (!progressDialog.isShowing() && !isTryingSendContract) {
            return;
        }

        isTryingSendContract = false;
        progressDialog.dismiss();

        if (isSuccess) {

            try {
                // Removes the temp-store entry the form was opened from; the NullPointerException
                // catch keeps a missing store from blocking the finish.
                if (savedIndex != 0)
                    eFormApplication.getTempStoreManager().remove(savedIndex);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            // The result string "removed" gets its own dialog, after which the activity still
            // finishes with RESULT_OK.
            if (result.equals("removed")) {

                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setTitle(R.string.transfer_failed);
                dialog.setMessage(R.string.not_exist_form_on_sever);
                dialog.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
                    @Override
                    public void buttonClick() {
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                });
                dialog.show();
                return;
            }
            final CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setTitle(R.string.transfer_failed);
            dialog.setMessage(R.string.transfer_failed_try_again);
            // Yes retries the whole send; no leads to the offer to save for a later transfer.
            dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    sendContract();
                }
            });
            dialog.setNegativeButton(R.string.no, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    saveToRetransferQuestionDlg();
                }
            });
            dialog.show();
        }
    }

    /**
     * Collects the files of the non-null records marked for use, keeping list order, and renumbers
     * those records' recordOrder from 0 to match. Example: [A used, null, B unused, C used]
     * returns the files of A and C, with A.recordOrder = 0 and C.recordOrder = 1; B keeps its old
     * order.
     */
    private static List<File> generateRecordFileList(final List<RecordDataBean> recordDataList)
    {
        final List<RecordDataBean> usedRecordDataList = new ArrayList<>();
        final List<File> recordFileList = new ArrayList<>();

        for (RecordDataBean recordDataBean : recordDataList) {
            if(recordDataBean != null && recordDataBean.isUseRecordFile) {
                final File recordFile = new File(recordDataBean.recordFilePath);
                recordFileList.add(recordFile);
                usedRecordDataList.add(recordDataBean);
            }
        }

        int recordFileCount = usedRecordDataList.size();
        for (int i = 0; i < recordFileCount; ++i) {
            RecordDataBean recordDataBean = usedRecordDataList.get(i);
            if(recordDataBean != null && recordDataBean.isUseRecordFile) {
                recordDataBean.recordOrder = i;
            }
        }

        return recordFileList;
    }
}
