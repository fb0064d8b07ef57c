/*
 * Shows a completed form's pages in a swipeable pager under a title bar that has four attachment
 * buttons (photo, voice, email, pen), and sends the result as a contract. onCreate builds the
 * progress, title, attachment, info, overlay and content layers in that order, then hands over to
 * the subclass through absOnCreate. A main-thread poll waits until both the attachment panels and
 * the content container are measured before it reopens a restored attachment panel.
 * AttachButtonClickListener.execute is where panels slide and content shifts, and it reads and
 * writes attachSelectIndex. Sending goes through a ContractSender kept across configuration
 * changes; a failed send leads through dialogs to saving the contract for a later resend.
 */
package net.fenvedex.eform.re.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.re.customviews.AttachmentBadgeTextView;
import net.fenvedex.eform.re.customviews.FormPageView;
import net.fenvedex.eform.re.customviews.TransformablePagePager;
import net.fenvedex.eform.re.customviews.TransformablePagePagerAdapter;
import net.fenvedex.eform.re.customviews.var.FormPageDelegate;
import net.fenvedex.eform.re.customviews.var.PictureResultDelegate;
import net.fenvedex.eform.re.customviews.var.SignResultDelegate;
import net.fenvedex.eform.re.util.AttachLayoutControllerEmail;
import net.fenvedex.eform.re.util.AttachLayoutControllerPen;
import net.fenvedex.eform.re.util.AttachLayoutControllerPhoto;
import net.fenvedex.eform.re.util.AttachLayoutControllerVoice;
import net.fenvedex.eform.re.util.JUtil;
import net.fenvedex.eform.re.util.VisibleViewPropertyAnimatorListener;
import net.fenvedex.eform.re.var.FormFillMode;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.gps.GPSModule;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

/**
 * T is the concrete subclass type, so self() can hand that type to controllers and dialogs.
 * GPSModule.Delegate callbacks show or hide the turn-on-GPS dialog when the location provider
 * changes.
 */
public abstract class ReAbsFillFormResultActt<T extends ReAbsFillFormResultActt>
        extends Activity
        implements GPSModule.Delegate {
    private static final String TAG = ReAbsFillFormResultActt.class.getSimpleName();

    public static final int MY_REQUEST_CODE = 20;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; they are protected, so
     * subclasses can use the same names in their own save and restore hooks.
     */
    protected static final String SAVED_INSTANCE_PAGER_PAGE_INDEX = "SAVED_INSTANCE_PAGER_PAGE_INDEX";
    protected static final String SAVED_INSTANCE_ATTACH_INDEX = "SAVED_INSTANCE_ATTACH_INDEX";
    protected static final String SAVED_INSTANCE_IS_REQUIRE_SMS_CERTIFY = "SAVED_INSTANCE_IS_REQUIRE_SMS_CERTIFY";
    protected static final String SAVED_INSTANCE_IS_SENDING_CONTRACT = "SAVED_INSTANCE_IS_SENDING_CONTRACT";

    /**
     * Identifies the open attachment panel. NONE (0) means no panel is open, and
     * attachLayerToggleByIndex returns false for it. onBackPressed relies on that result to tell
     * whether a panel was closed or the activity should finish.
     */
    private static final int ATTACH_INDEX_NONE = 0;
    private static final int ATTACH_INDEX_PHOTO = 1;
    private static final int ATTACH_INDEX_VOICE = 2;
    private static final int ATTACH_INDEX_EMAIL = 3;
    private static final int ATTACH_INDEX_PEN = 4;

    /**
     * Groups decide how content moves in execute. SLIDE panels push the content, overlay and info
     * layers down and show the dim layer. OVERLAY leaves content in place and moves only the info
     * layer. NONE puts every layer back at rest.
     */
    private static final int ATTACH_GROUPID_NONE = 10;
    private static final int ATTACH_GROUPID_SLIDE = 11;
    private static final int ATTACH_GROUPID_OVERLAY = 12;

    /**
     * Used both as the length of every panel and dim animation and as the polling interval in
     * onCreate, so a restored panel can open no earlier than 300 ms after creation.
     */
    private static final long ATTACH_ANI_DURATION = 300L;

    protected EFormApplication eFormApplication;
    /**
     * Key of a stored draft. A nonzero value makes a successful send remove that draft from the
     * temp store, and the same key is passed when a failed send is saved for resending. onCreate
     * resets it to 0, so only a subclass can give it another value.
     */
    protected long savedIndex;
    /**
     * True only when onCreate ran without saved state. contentContainerMeasured passes its
     * negation to setInfoPagerPage.
     */
    protected boolean isCreated;
    private CustomAlertDialog mTurnOnGPSDlg;
    /**
     * Static, so one GPS module reference is shared by every instance. It is assigned only when
     * the form requires GPS and the provider is on, and onPause stops it whenever it is non-null.
     */
    private static GPSModule gpsModule;

    private ViewGroup vAttachLayoutWrapper;
    private View vContentDim;
    private FrameLayout vContentLayout;
    private FrameLayout vContentOverlayLayout;

    private AttachmentBadgeTextView vAttachButtonPhoto;
    private AttachmentBadgeTextView vAttachButtonVoice;
    private AttachmentBadgeTextView vAttachButtonEmail;
    private AttachmentBadgeTextView vAttachButtonPen;

    /**
     * One listener instance is reconfigured with the target visibility each time the dim layer
     * fades, instead of a new listener per animation.
     */
    private final VisibleViewPropertyAnimatorListener dimAnimatorListener;
    /**
     * Currently open attachment panel. It is saved with the instance state, but onCreate only
     * restores the number; the delayed poll in onCreate replays it through execute so the panel
     * actually opens.
     */
    private int attachSelectIndex;
    private final AttachButtonClickListener attachButtonClickListenerPhoto;
    private final AttachButtonClickListener attachButtonClickListenerVoice;
    private final AttachButtonClickListener attachButtonClickListenerEmail;
    private final AttachButtonClickListener attachButtonClickListenerPen;

    private ViewGroup vAttachLayoutPhoto;
    private ViewGroup vAttachLayoutVoice;
    private ViewGroup vAttachLayoutEmail;
    private ViewGroup vAttachLayoutPen;
    private final AttachLayoutControllerPhoto attachCtlPhoto;
    private final AttachLayoutControllerVoice attachCtlVoice;
    private final AttachLayoutControllerEmail attachCtlEmail;
    private final AttachLayoutControllerPen attachCtlPen;
    private final AttachLayoutControllerPhotoDelegate attachCtlPhotoListener;
    private final AttachLayoutControllerVoiceDelegate attachCtlVoiceListener;
    private final AttachLayoutControllerEmailDelegate attachCtlEmailListener;
    private final AttachLayoutControllerPenDelegate attachCtlPenListener;
    /**
     * These two flags gate the startup sequence. The attachment layout listener waits for
     * measuredContent, and the onCreate poll waits for both flags before it reopens a panel.
     */
    private boolean measuredAttachLayout;
    private boolean measuredContent;

    private View vProgressLayout;
    private TextView vProgressMessage;
    private FrameLayout vContentInfoLayout;
    private TextView vRecordingTime;
    private TextView vPageCounter;
    protected Button vSendButton;

    private TransformablePagePager<FormPageView, ResourceBean> vResourcePager;

    /**
     * Passed to the next instance by onRetainNonConfigurationInstance, so a send in progress keeps
     * its sender across rotation instead of starting over.
     */
    private ContractSender contractSender;

    /**
     * isRequireSmsCertify starts from the form's useAuthCheck and is sent negated to the sender
     * and to the saved draft. isSendingContract mirrors the sending progress, so a recreated
     * activity can show the progress again in onResume.
     */
    protected boolean isRequireSmsCertify;
    protected boolean isSendingContract;

    /**
     * Only plain fields and controllers are built here. Every view reference stays null until
     * onCreate, so nothing that touches views may run before it.
     */
    public ReAbsFillFormResultActt() {
        isCreated = true;
        savedIndex = 0L;
        eFormApplication = null;
        mTurnOnGPSDlg = null;

        dimAnimatorListener = new VisibleViewPropertyAnimatorListener();
        attachSelectIndex = ATTACH_INDEX_NONE;
        attachButtonClickListenerPhoto = new AttachButtonClickListener();
        attachButtonClickListenerVoice = new AttachButtonClickListener();
        attachButtonClickListenerEmail = new AttachButtonClickListener();
        attachButtonClickListenerPen = new AttachButtonClickListener();

        attachCtlPhoto = new AttachLayoutControllerPhoto(TAG);
        attachCtlVoice = new AttachLayoutControllerVoice(TAG);
        attachCtlEmail = new AttachLayoutControllerEmail(TAG);
        attachCtlPen = new AttachLayoutControllerPen(TAG);

        attachCtlPhotoListener = new AttachLayoutControllerPhotoDelegate();
        attachCtlVoiceListener = new AttachLayoutControllerVoiceDelegate();
        attachCtlEmailListener = new AttachLayoutControllerEmailDelegate();
        attachCtlPenListener = new AttachLayoutControllerPenDelegate();
        measuredAttachLayout = false;
        measuredContent = false;

        contractSender = null;

        isRequireSmsCertify = false;
        isSendingContract = false;
    }

    /**
     * Subclasses override this to change the mode. The attachment delegates and formPageDelegate
     * both read it through self().getFillMode(), so one override reaches controllers and pages
     * alike.
     */
    protected FormFillMode getFillMode() {
        return FormFillMode.RESULT;
    }

    /**
     * Unchecked cast; it returns the right type only when the subclass declares itself as T.
     */
    protected T self() {
        return (T)this;
    }

    @Override
    protected void onDestroy() {
        if (vResourcePager != null) {
            vResourcePager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isProgressShowing()) {
            return;
        }
        if (attachLayerToggleByIndex(attachSelectIndex, true)) {
            return;
        }
        finish();
    }

    @Override
    public void finish() {
        attachCtlPhoto.destroy();
        attachCtlVoice.destroy(false);
        attachCtlEmail.destroy();
        attachCtlPen.destroy();
        super.finish();
    }

    @Override
    protected void onStop() {
        // Voice playback is paused when the activity stops; onResume calls resume on the same
        // controller.
        attachCtlVoice.pausePlay();
        super.onStop();
    }

    @Override
    protected void onPause() {
        clearPageControlInput();

        if (gpsModule != null) gpsModule.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachCtlVoice.resume();
        if (vSendButton == null) vSendButton = (Button)findViewById(R.id.titleLayout).findViewById(R.id.sendButton);
        absSetButtonSendOrCerify();

        if (isSendingContract) showProgressSendingContract();

        if (eFormApplication.formBean.requiredGPS) {
            if (!GPSModule.isProviderEnabled(this)) {
                showTurnOnGPSDialog();
                return;
            } else {
                gpsModule = GPSModule.getInstance();
                if (!gpsModule.isRunning()) gpsModule.start(this);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        hideTurnOnGPSDialog();
    }

    @Override
    public void onProviderDisabled(String provider) {
        showTurnOnGPSDialog();
    }

    /**
     * Returns early while a dialog is already showing, so repeated provider-disabled callbacks
     * never stack dialogs. Otherwise a fresh dialog is built on each call.
     */
    private void showTurnOnGPSDialog() {
        if (mTurnOnGPSDlg != null && mTurnOnGPSDlg.isShowing()) return;
        mTurnOnGPSDlg = GPSModule.getTurnOnGPSDlg(this);
        mTurnOnGPSDlg.show();
    }

    private void hideTurnOnGPSDialog() {
        if (mTurnOnGPSDlg != null) mTurnOnGPSDlg.cancel();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        ContractSender _contractSender = contractSender;
        contractSender = null;
        return _contractSender;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_INSTANCE_PAGER_PAGE_INDEX, vResourcePager.getCurrentItem());
        outState.putInt(SAVED_INSTANCE_ATTACH_INDEX, attachSelectIndex);
        attachCtlVoice.saveInitialSetting(outState);
        attachCtlPen.saveInitialSetting(outState);
        absOnSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_IS_REQUIRE_SMS_CERTIFY, isRequireSmsCertify);
        outState.putBoolean(SAVED_INSTANCE_IS_SENDING_CONTRACT, isSendingContract);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        setContentView(R.layout.re_fill_form_result_actt);
        // Fresh start versus recreation. Later this decides the isInitialize argument for the
        // first page-counter update.
        isCreated = savedInstanceState == null;
        savedIndex = 0L;
        eFormApplication = EFormApplicationCaster.getApplicationData(this);
        // Creates the shared attachment, signature and image containers when absent, so later code
        // can call size() and get() on them without null checks.
        if (eFormApplication.attachmentData == null) eFormApplication.attachmentData = new AttachmentDataBean();
        if (eFormApplication.signList == null) eFormApplication.signList = new ArrayList<>();
        if (eFormApplication.imageList == null) eFormApplication.imageList = new ArrayList<>();

        // On a fresh start the SMS requirement comes from the form. On recreation the saved value
        // wins, with the form value as fallback when the key is missing.
        if (savedInstanceState == null) {
            attachSelectIndex = ATTACH_INDEX_NONE;
            isRequireSmsCertify = eFormApplication.formBean.useAuthCheck;
            isSendingContract = false;
        } else {
            attachSelectIndex = savedInstanceState.getInt(SAVED_INSTANCE_ATTACH_INDEX, ATTACH_INDEX_NONE);
            isRequireSmsCertify = savedInstanceState.getBoolean(
                    SAVED_INSTANCE_IS_REQUIRE_SMS_CERTIFY, eFormApplication.formBean.useAuthCheck);
            isSendingContract = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_SENDING_CONTRACT, false);
        }

        // Catches a ClassCastException if the retained object is not a ContractSender. On a fresh
        // start the retained object is null, so both cases end with a new sender.
        try {
            contractSender = (ContractSender)getLastNonConfigurationInstance();
        } catch (Exception e) {
            e.printStackTrace();
            contractSender = null;
        }
        if (contractSender == null) contractSender = new ContractSender(this, true);

        // Progress comes first, so later code can call isProgressShowing and showProgress. Content
        // info is set up before the pager, so vPageCounter exists when setInfoPagerPage runs.
        // absOnCreate runs last, so subclasses see every view ready, including the pager that
        // setLayoutContent needs.
        initializeLayoutProgress();
        initializeLayoutTitle();
        initializeLayoutAttachment(savedInstanceState);
        initializeLayoutContentInfo();
        initializeLayoutContentOverlay();
        initializeLayoutContent();

        absOnCreate(savedInstanceState);

        // Polls every 300 ms until both layouts are measured, then replays the restored panel
        // without animation. Example: restored VOICE (2) makes index 2, then attachSelectIndex is
        // reset to NONE, so execute sees a change from NONE to VOICE and slides the voice panel
        // in. With NONE restored, the toggle returns false and nothing moves.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (measuredAttachLayout && measuredContent) {
                    int index = attachSelectIndex;
                    attachSelectIndex = ATTACH_INDEX_NONE;
                    attachLayerToggleByIndex(index, false);
                } else {
                    handler.postDelayed(this, ATTACH_ANI_DURATION);
                }
            }
        }, ATTACH_ANI_DURATION);
    }

    /**
     * The empty click handler on the progress layout takes taps, so while progress is visible
     * touches do not reach the views beneath it.
     */
    private void initializeLayoutProgress() {
        vProgressLayout = findViewById(R.id.commonProgressBarLayout);
        vProgressMessage = (TextView)vProgressLayout.findViewById(R.id.commonProgressBarText);
        vProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });
    }

    /**
     * Exit always finishes; the subclass then receives both title buttons to configure them,
     * including what the send button does.
     */
    private void initializeLayoutTitle() {
        View title = findViewById(R.id.titleLayout);
        Button exitButton = (Button)title.findViewById(R.id.exitButton);
        vSendButton = (Button)title.findViewById(R.id.sendButton);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        absSetButtonsInTitleLayout(exitButton, vSendButton);
    }

    /**
     * All four panels are made visible but sit inside a wrapper kept invisible until each panel
     * has been moved above its slot. The buttons get their click listeners only after that, so
     * taps before measurement do nothing. The email, voice and pen controllers are then seeded
     * from the form and the saved bundle.
     */
    private void initializeLayoutAttachment(Bundle savedInstanceState) {
        View title = findViewById(R.id.titleLayout);
        vAttachButtonPhoto = (AttachmentBadgeTextView)title.findViewById(R.id.attachButtonPhoto);
        vAttachButtonVoice = (AttachmentBadgeTextView)title.findViewById(R.id.attachButtonVoice);
        vAttachButtonEmail = (AttachmentBadgeTextView)title.findViewById(R.id.attachButtonEmail);
        vAttachButtonPen = (AttachmentBadgeTextView)title.findViewById(R.id.attachButtonPen);

        vAttachLayoutWrapper = (ViewGroup)findViewById(R.id.attachLayoutWrapper);
        vAttachLayoutPhoto = (ViewGroup)findViewById(R.id.attachLayoutPhoto);
        vAttachLayoutVoice = (ViewGroup)findViewById(R.id.attachLayoutVoice);
        vAttachLayoutEmail = (ViewGroup)findViewById(R.id.attachLayoutEmail);
        vAttachLayoutPen = (ViewGroup)findViewById(R.id.attachLayoutPen);

        vAttachButtonPhoto.setSelected(false);
        vAttachButtonVoice.setSelected(false);
        vAttachButtonEmail.setSelected(false);
        vAttachButtonPen.setSelected(false);

        vAttachLayoutPhoto.setVisibility(View.VISIBLE);
        vAttachLayoutVoice.setVisibility(View.VISIBLE);
        vAttachLayoutEmail.setVisibility(View.VISIBLE);
        vAttachLayoutPen.setVisibility(View.VISIBLE);
        vAttachLayoutWrapper.setVisibility(View.INVISIBLE);

        attachCtlPhoto.initialize(self(), attachCtlPhotoListener, vAttachLayoutPhoto);
        attachCtlVoice.initialize(self(), attachCtlVoiceListener, vAttachLayoutVoice);
        attachCtlEmail.initialize(self(), attachCtlEmailListener, vAttachLayoutEmail);
        attachCtlPen.initialize(self(), attachCtlPenListener, vAttachLayoutPen);

        // restore email data: single
        attachCtlEmail.setInitialEmail(eFormApplication.formBean.sendingTargetEmail);
        // restore voice data: multiple
        attachCtlVoice.setInitialSetting(savedInstanceState);
        // drawing init
        attachCtlPen.setInitialSetting(eFormApplication.isUseDraw, savedInstanceState);

        vAttachLayoutWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on each layout and re-adds itself while the content
                // container is still unmeasured. This makes the panel setup wait for
                // contentContainerMeasured.
                JUtil.removeViewGlobalLayoutListener(vAttachLayoutWrapper, this);
                if (!measuredContent) {
                    vAttachLayoutWrapper.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    return;
                }

                // Moving each panel up by its own measured height is the closed position; execute
                // uses the same value when it hides a panel.
                ViewCompat.setTranslationY(vAttachLayoutPhoto, -vAttachLayoutPhoto.getMeasuredHeight());
                ViewCompat.setTranslationY(vAttachLayoutVoice, -vAttachLayoutVoice.getMeasuredHeight());
                ViewCompat.setTranslationY(vAttachLayoutEmail, -vAttachLayoutEmail.getMeasuredHeight());
                ViewCompat.setTranslationY(vAttachLayoutPen, -vAttachLayoutPen.getMeasuredHeight());

                vAttachLayoutWrapper.setVisibility(View.VISIBLE);

                vAttachButtonPhoto.setOnClickListener(attachButtonClickListenerPhoto);
                vAttachButtonVoice.setOnClickListener(attachButtonClickListenerVoice);
                vAttachButtonEmail.setOnClickListener(attachButtonClickListenerEmail);
                vAttachButtonPen.setOnClickListener(attachButtonClickListenerPen);

                measuredAttachLayout = true;
            }
        });

        // Tapping the dim area toggles the open panel's index, which closes that panel because its
        // button is currently selected.
        vContentDim = findViewById(R.id.contentDimLayout);
        vContentDim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachLayerToggleByIndex(attachSelectIndex, true);
            }
        });
    }

    /**
     * The recording time starts hidden with empty text; voice delegate callbacks later update it.
     */
    private void initializeLayoutContentInfo() {
        vContentInfoLayout = (FrameLayout)findViewById(R.id.contentInfoLayout);
        vRecordingTime = (TextView)vContentInfoLayout.findViewById(R.id.recordTimeTextView);
        vPageCounter = (TextView)vContentInfoLayout.findViewById(R.id.pageCountTextView);
        setInfoRecordingTime(false, 0L, "");
    }

    /**
     * The empty click listener makes the overlay clickable, so taps on it are consumed there.
     */
    private void initializeLayoutContentOverlay() {
        vContentOverlayLayout = (FrameLayout)findViewById(R.id.contentOverlayLayout);

        vContentOverlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The pager is created empty with the application context. Its adapter builds each page with
     * formPageDelegate and reports the total from the form's resources. Page data, size and
     * padding come later, in contentContainerMeasured.
     */
    private void initializeLayoutContent() {
        vContentLayout = (FrameLayout)findViewById(R.id.contentLayout);

        vResourcePager = new TransformablePagePager<>(getApplicationContext());
        vResourcePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes the current resource id, the page's focus and the
                // counter text.
                setInfoPagerPage(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        vResourcePager.setAdapter(new TransformablePagePagerAdapter<FormPageView, ResourceBean>(getApplicationContext()) {
            @Override
            public FormPageView makeNewView(Context context) {
                return new FormPageView(context, formPageDelegate) {
                    @Override
                    public int totalPageCount() {
                        return eFormApplication.formBean.resources.size();
                    }
                };
            }
        });
        vContentLayout.addView(vResourcePager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Hooks for subclasses in this package. absOnCreate runs at the end of onCreate,
     * absOnSaveInstanceState runs inside onSaveInstanceState before the two flags are written,
     * absSetButtonsInTitleLayout receives the title buttons, and absSetButtonSendOrCerify runs on
     * every onResume.
     */
    abstract void absOnCreate(Bundle savedInstanceState);

    abstract void absOnSaveInstanceState(Bundle outState);

    abstract void absSetButtonsInTitleLayout(Button exitBtn, Button sendBtn);

    abstract void absSetButtonSendOrCerify();

    abstract void absExecuteSmsCertify();

    /**
     * Stops recording or playback first, so the record file list reflects finished files, then
     * sets the sending flag and shows progress. It sends the form, photo attachments, used
     * recordings and, when the form requires GPS, the module's data; gpsModule must then be
     * non-null, which gpsDataCheck or onResume ensure. The callback returns early when neither
     * progress nor the flag is active. Otherwise success removes a nonzero draft key and finishes
     * with RESULT_OK, and failure opens dialogSendFail.
     */
    protected void executeSend() {
        attachCtlVoice.stopRecordOrPlay();
        showProgressSendingContract();

        contractSender.sendContract(eFormApplication.formBean,
                eFormApplication.attachmentData.attachmentList,
                generateRecordFileList(PublicDataContainer.recordDataList),
                eFormApplication.formBean.requiredGPS? gpsModule.getGPSDataBean(): null,
                !isRequireSmsCertify,
                new BaseNetworkModule.ResponseCallBack() {
                    @Override
                    public void callBack(boolean result, String message) {
                        if (!isProgressShowing() && !isSendingContract) return;
                        hideProgressSendingContract();
                        if (result) {
                            try {
                                if (savedIndex != 0L) {
                                    eFormApplication
                                            .getTempStoreManager()
                                            .remove(savedIndex);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            setResult(RESULT_OK, getIntent());
                            ReAbsFillFormResultActt.this.finish();
                        } else {
                            dialogSendFail(message).show();
                        }
                    }
                });
    }

    /**
     * Stores the form, attachments, used recordings, the current time and the pen draw, undo and
     * redo maps from AppData under savedIndex. Success finishes with RESULT_OK; failure opens a
     * dialog that can retry this same save.
     */
    private void saveFailedSendingContract() {
        new SaveContractDataWorker(this).saveFailedSendingContractWithPen(
                savedIndex,
                eFormApplication.formBean.name,
                eFormApplication.formBean,
                eFormApplication.attachmentData.attachmentList,
                generateRecordFileList(PublicDataContainer.recordDataList),
                System.currentTimeMillis(),
                !isRequireSmsCertify,
                AppData.drawMap,
                AppData.drawUndoMap,
                AppData.drawRedoMap,
                new SaveContractDataWorker.SaveContractListener() {
                    @Override
                    public void onSavedContract(final boolean success, final String message) {
                        if (!success) {
                            dialogSaveToResendFail().show();
                            return;
                        }
                        setResult(RESULT_OK, getIntent());
                        ReAbsFillFormResultActt.this.finish();
                    }
                });
    }

    /**
     * Runs the check once right away and re-registers it on the next layout until the container
     * has a nonzero size and fills most of the screen height. The threshold is a quarter of the
     * screen height in portrait and half in landscape. Example: portrait with heightPixels 1920
     * gives 480, so a container of 1200 (gap 720) waits and one of 1700 (gap 220) proceeds.
     * Landscape with 1080 gives 540.
     */
    protected void setLayoutContent(final int firstIndex) {
        ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JUtil.removeViewGlobalLayoutListener(vContentLayout, this);

                int heightPixels = getResources().getDisplayMetrics().heightPixels;
                int width = vContentLayout.getMeasuredWidth();
                int height = vContentLayout.getMeasuredHeight();
                int threshold = heightPixels / (getResources().getConfiguration().orientation !=
                        Configuration.ORIENTATION_LANDSCAPE? 4: 2);

                if (width < 1 || height < 1) {
                    vContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    return;
                }

                if (heightPixels - height > threshold) {
                    vContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    return;
                }

                contentContainerMeasured(firstIndex, width, height);
            }
        };
        l.onGlobalLayout();
    }

    /**
     * Size and padding go to the adapter before the data, so pages are built at the container's
     * size. Setting measuredContent at the end unblocks both the attachment layout listener and
     * the onCreate poll.
     */
    private void contentContainerMeasured(int firstIndex, int width, int height) {
        vResourcePager.getAdapter().setParentSize(width, height);
        vResourcePager.getAdapter().setParentPadding(
                vContentLayout.getPaddingLeft(), vContentLayout.getPaddingTop(),
                vContentLayout.getPaddingRight(), vContentLayout.getPaddingBottom());
        vResourcePager.getAdapter().setDatas(eFormApplication.formBean.resources);
        vResourcePager.getAdapter().notifyDataSetChanged();
        vResourcePager.setCurrentItem(firstIndex);

        setInfoPagerPage(firstIndex, !isCreated);

        measuredContent = true;
    }

    /**
     * The time is hidden while the voice panel is open or when show is false; the text is still
     * updated in both cases.
     */
    private void setInfoRecordingTime(boolean show, long time, String formatString) {
        if (vRecordingTime == null) return;
        vRecordingTime.setVisibility(
                attachSelectIndex == ATTACH_INDEX_VOICE || !show? View.GONE: View.VISIBLE);
        vRecordingTime.setText(formatString);
    }

    /**
     * Updates the current page's resource id and focus, then shows a 1-based counter. Example:
     * page 2 with 5 pages shows "3 / 5". An empty adapter, or a page index past the count, leaves
     * the counter blank.
     */
    private void setInfoPagerPage(int page, boolean isInitialize) {
        FormPageView pageView = vResourcePager.getCurrentView();
        if (pageView != null) {
            CurrentResource.setResourceId(pageView.getPageResourceId());
            pageView.onGotFocus();
        }

        if (vPageCounter == null) return;
        int pageCnt = vResourcePager.getAdapter().getCount();
        int actualPageIndex = page + 1;
        if (pageCnt < 1) {
            vPageCounter.setText("");
        } else if (actualPageIndex > pageCnt) {
            vPageCounter.setText("");
        } else {
            vPageCounter.setText(String.format("%d / %d", actualPageIndex, pageCnt));
        }
    }

    /**
     * Called when the activity pauses and each time an attachment panel opens, so input on the
     * current page is cleared before another layer covers it.
     */
    protected void clearPageControlInput() {
        FormPageView pageView = vResourcePager.getCurrentView();
        if (pageView != null) pageView.controlInputClear();
    }

    /**
     * The flag and the progress change together, so onResume and the send callback can tell that a
     * send is in flight.
     */
    protected void showProgressSendingContract() {
        isSendingContract = true;
        showProgress(R.string.controact_register_chater);
    }

    protected void hideProgressSendingContract() {
        isSendingContract = false;
        hideProgress();
    }

    protected void showProgress() {
        showProgress("");
    }

    protected void showProgress(final int strResId) {
        showProgress(getResources().getString(strResId));
    }

    /**
     * Runs directly on the UI thread or posts to the progress view from any other thread. A null
     * or empty message hides the text line and leaves only the spinner area.
     */
    protected void showProgress(final String message) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                vProgressMessage.setVisibility(message != null && !message.isEmpty()?
                        View.VISIBLE: View.GONE);
                vProgressMessage.setText(message);
                vProgressLayout.setVisibility(View.VISIBLE);
            }
        };
        if (JUtil.isUiThread()) {
            run.run();
        } else {
            vProgressLayout.post(run);
        }
    }

    protected void hideProgress() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                vProgressLayout.setVisibility(View.GONE);
            }
        };
        if (JUtil.isUiThread()) {
            run.run();
        } else {
            vProgressLayout.post(run);
        }
    }

    /**
     * Returns false before onCreate has found the layout, so onBackPressed and the send callback
     * work even before the views exist.
     */
    protected boolean isProgressShowing() {
        if (vProgressLayout == null) return false;
        return vProgressLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true at once when GPS is not required. Otherwise it does the same provider check and
     * start as onResume, and also returns false with an info dialog while no fix exists yet.
     * Subclasses call it before sending, so gpsModule is set when executeSend reads it.
     */
    protected final boolean gpsDataCheck() {
        if (eFormApplication.formBean.requiredGPS) {
            if (!GPSModule.isProviderEnabled(this)) {
                showTurnOnGPSDialog();
                return false;
            } else {
                gpsModule = GPSModule.getInstance();
                if (!gpsModule.isRunning()) gpsModule.start(this);
            }

            if (!gpsModule.hasGPSData()) {
                new CustomAlertDialog(this)
                        .setTitle(R.string.not_yet_contain_gps_data)
                        .setMessage(R.string.getting_now_gps_data)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only non-null entries marked used, in list order, and renumbers their recordOrder by
     * position among those kept. Example: [A used, B unused, C used] gives files [A, C] with
     * A.recordOrder 0 and C.recordOrder 1; B is left unchanged. Both send and save call this, so
     * the order is assigned again each time.
     */
    private static List<File> generateRecordFileList(List<RecordDataBean> recordDataBeanList) {
        List<File> recordFileList = new ArrayList<>();
        List<RecordDataBean> usedRecordDataBean = new ArrayList<>();
        for (RecordDataBean dataBean : recordDataBeanList) {
            if (dataBean == null || !dataBean.isUseRecordFile) continue;
            recordFileList.add(new File(dataBean.recordFilePath));
            usedRecordDataBean.add(dataBean);
        }
        for (int i = 0; i < usedRecordDataBean.size(); ++i) {
            RecordDataBean dataBean = usedRecordDataBean.get(i);
            if (dataBean == null || !dataBean.isUseRecordFile) continue;
            dataBean.recordOrder = i;
        }
        return recordFileList;
    }

    /**
     * Confirm dialog for subclasses to show; the transfer button starts executeSend, and cancel
     * closes it.
     */
    protected CustomAlertDialog dialogSendConfirm() {
        CustomAlertDialog dlg = new CustomAlertDialog(self());
        dlg.setTitle(R.string.dialog_title_contract_send);
        dlg.setMessage(R.string.dialog_message_contract_send);
        dlg.setPositiveButton(R.string.transfer, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                executeSend();
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, null);
        return dlg;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must choose. A null
     * message is treated as empty so equals cannot throw. A "removed" message means the form is
     * gone from the server and ends with RESULT_OK. Any other failure offers a retry through
     * executeSend, or saving the contract for a later resend.
     */
    protected CustomAlertDialog dialogSendFail(String message) {
        if (message == null) message = "";
        CustomAlertDialog dlg = new CustomAlertDialog(self());
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        if (message.equals("removed")) {
            dlg.setTitle(R.string.transfer_failed);
            dlg.setMessage(R.string.not_exist_form_on_sever);
            dlg.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            });
        } else {
            dlg.setTitle(R.string.transfer_failed);
            dlg.setMessage(R.string.transfer_failed_try_again);
            dlg.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    executeSend();
                }
            });
            dlg.setNegativeButton(R.string.no, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    dialogSaveToResend().show();
                }
            });
        }
        return dlg;
    }

    /**
     * The save button persists the failed contract through saveFailedSendingContract; choosing no
     * only closes the dialog and leaves the activity open.
     */
    protected CustomAlertDialog dialogSaveToResend() {
        CustomAlertDialog dlg = new CustomAlertDialog(self());
        dlg.setTitle(R.string.saved_contract_trasfer_failed);
        dlg.setMessage(R.string.do_you_want_save_transfer_failed_form);
        dlg.setPositiveButton(R.string.save, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                saveFailedSendingContract();
            }
        });
        dlg.setNegativeButton(R.string.no, null);
        return dlg;
    }

    /**
     * Yes retries the same save, so a failing save can be retried until it succeeds or the user
     * declines.
     */
    protected CustomAlertDialog dialogSaveToResendFail() {
        CustomAlertDialog dlg = new CustomAlertDialog(self());
        dlg.setTitle(R.string.saving_contract_error);
        dlg.setMessage(R.string.failed_to_saving_contract);
        dlg.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                saveFailedSendingContract();
            }
        });
        dlg.setNegativeButton(R.string.no, null);
        return dlg;
    }

    /**
     * Shown by execute whenever the pen button would open its panel on this screen.
     */
    protected CustomAlertDialog dialogPenNotEnabled() {
        CustomAlertDialog dlg = new CustomAlertDialog(self());
        dlg.setTitle(R.string.dialog_title_not_use);
        dlg.setMessage(R.string.dialog_message_only_available_when_writing);
        dlg.setPositiveButton(android.R.string.ok, null);
        return dlg;
    }

    /**
     * Uses the same listener as the button's click, so passing the open index closes that panel.
     * It returns true for all four panel indices whatever the toggle did, and false for NONE or
     * any other value.
     */
    private boolean attachLayerToggleByIndex(int index, boolean withAnimation) {
        switch (index) {
            case ATTACH_INDEX_PHOTO:
                attachButtonClickListenerPhoto.execute(vAttachButtonPhoto, withAnimation);
                return true;
            case ATTACH_INDEX_VOICE:
                attachButtonClickListenerVoice.execute(vAttachButtonVoice, withAnimation);
                return true;
            case ATTACH_INDEX_EMAIL:
                attachButtonClickListenerEmail.execute(vAttachButtonEmail, withAnimation);
                return true;
            case ATTACH_INDEX_PEN:
                attachButtonClickListenerPen.execute(vAttachButtonPen, withAnimation);
                return true;
            default:
                return false;
        }
    }

    /**
     * Shared base for the controller delegates; each reports the activity's fill mode through
     * self().
     */
    abstract class AttachLayoutControllerDelegate {
        @NonNull
        public FormFillMode giveMeFillMode() {
            return self().getFillMode();
        }
    }

    /**
     * Reads and counts photo attachments from the shared attachment list, creating the list when
     * it is null. onClose toggles the photo index, which closes the panel since it is open.
     */
    class AttachLayoutControllerPhotoDelegate
            extends AttachLayoutControllerDelegate
            implements AttachLayoutControllerPhoto.ActionDelegate {
        @Override
        public void onClose() {
            attachLayerToggleByIndex(ATTACH_INDEX_PHOTO, true);
        }

        @Override
        public void onRefreshed() {
            // The badge shows the attachment count and is blank at zero. Example: 3 attachments
            // show "3".
            int cnt = itemsCount();
            if (cnt < 1) {
                vAttachButtonPhoto.setBadgeText("");
            } else {
                vAttachButtonPhoto.setBadgeText(String.valueOf(cnt));
            }
        }

        @Override
        public void requestFromCamera() {
        }

        @Override
        public void requestFromAlbum() {
        }

        @Override
        public int itemsCount() {
            if (eFormApplication.attachmentData.attachmentList == null)
                eFormApplication.attachmentData.attachmentList = new ArrayList<>();
            return eFormApplication.attachmentData.attachmentList.size();
        }

        @Override
        public byte[] itemAt(int index) {
            if (eFormApplication.attachmentData.attachmentList == null)
                eFormApplication.attachmentData.attachmentList = new ArrayList<>();
            // An out-of-range index returns null instead of throwing.
            if (index < 0 || index >= eFormApplication.attachmentData.attachmentList.size()) return null;
            return eFormApplication.attachmentData.attachmentList.get(index);
        }

        @Override
        public void deleteAt(int index) {
        }
    }

    /**
     * Reads recordings from the static PublicDataContainer list, creating it when it is null, and
     * keeps the voice badge and recording-time display in step with the controller.
     */
    class AttachLayoutControllerVoiceDelegate
            extends AttachLayoutControllerDelegate
            implements AttachLayoutControllerVoice.ActionDelegate {
        @Override
        public void onClose() {
            attachLayerToggleByIndex(ATTACH_INDEX_VOICE, true);
        }

        @Override
        public void onRefreshed() {
            // In full-recording mode the badge shows "A" instead of a count.
            if (eFormApplication.formBean.isFullRecording) {
                vAttachButtonVoice.setBadgeText("A");
            } else {
                int cnt = itemsUsedCount();
                if (cnt < 1) {
                    vAttachButtonVoice.setBadgeText("");
                } else {
                    vAttachButtonVoice.setBadgeText(String.valueOf(cnt));
                }
            }
        }

        private int itemsUsedCount() {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }
            int cnt = 0;
            for (RecordDataBean recordDataBean : PublicDataContainer.recordDataList) {
                if (recordDataBean.isUseRecordFile) ++cnt;
            }
            // One is taken off the count while recording is active. Example: 3 used entries show 3
            // when idle and 2 while recording. A count of 0 stays 0.
            return !attachCtlVoice.isRecording() || cnt < 1? cnt: cnt - 1;
        }

        @Override
        public int itemsCount() {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }
            return PublicDataContainer.recordDataList.size();
        }

        @Override
        public RecordDataBean itemAt(int index) {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }
            if (index < 0 || index >= PublicDataContainer.recordDataList.size()) return null;
            return PublicDataContainer.recordDataList.get(index);
        }

        @Override
        public void deleteAt(int index, @NonNull RecordDataBean deleteRecordDataBean) {
        }

        @Override
        public void onRecordingTimeChanged(long millis, String formatString) {
            setInfoRecordingTime(true, millis, formatString);
        }

        @Override
        public void onRecordingStarted(String fileName, @NonNull RecordDataBean recordDataBean) {
        }

        /**
         * Clears the time display, then acts only on the last entry and only when its path matches
         * the stopped file, so a stop for any other file leaves the list alone. A successful stop
         * marks the entry used, which brings it into the badge count and generateRecordFileList.
         */
        @Override
        public void onRecordingStopped(String clearTimeString, boolean isOk, String fileFullPath) {
            setInfoRecordingTime(false, 0L, clearTimeString);
            if (fileFullPath == null || fileFullPath.isEmpty()) return;

            int size = itemsCount();
            int lastIndex = size - 1;
            RecordDataBean recordDataBean = itemAt(lastIndex);
            if (recordDataBean == null) return;
            if (!recordDataBean.recordFilePath.equals(fileFullPath)) return;
            if (!isOk) {
                deleteAt(lastIndex, recordDataBean);
            } else {
                recordDataBean.isUseRecordFile = true;
            }
        }
    }

    class AttachLayoutControllerEmailDelegate
            extends AttachLayoutControllerDelegate
            implements AttachLayoutControllerEmail.ActionDelegate {
        @Override
        public void onClose() {
            attachLayerToggleByIndex(ATTACH_INDEX_EMAIL, true);
        }

        /**
         * The badge follows the form's stored target email, not the email argument: "N" when the
         * stored email is non-empty, blank otherwise.
         */
        @Override
        public void onConfirm(String email) {
            if (eFormApplication.formBean.sendingTargetEmail != null && !eFormApplication.formBean.sendingTargetEmail.isEmpty()) {
                vAttachButtonEmail.setBadgeText("N");
            } else {
                vAttachButtonEmail.setBadgeText("");
            }
        }
    }

    class AttachLayoutControllerPenDelegate
            extends AttachLayoutControllerDelegate
            implements AttachLayoutControllerPen.ActionDelegate {
        @Override
        public void undo() {
        }

        @Override
        public void redo() {
        }

        @Override
        public void eraseAll() {
        }

        @Override
        public void drawUseSwitchChanged(boolean checked) {
        }
    }

    /**
     * One instance per button, all working on the activity's shared state. Clicks animate;
     * attachLayerToggleByIndex can call execute without animation.
     */
    class AttachButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            execute(v, true);
        }

        public void execute(View v, boolean withAnimation) {
            // UI 상태변경 시작
            boolean isActivate = !v.isSelected();

            // All buttons are cleared first, so at most one stays selected afterward. A button's
            // previous state was read just above to decide between opening and closing.
            vAttachButtonPhoto.setSelected(false);
            vAttachButtonVoice.setSelected(false);
            vAttachButtonEmail.setSelected(false);
            vAttachButtonPen.setSelected(false);

            // The old index chooses the panel to hide and is compared with the new one to skip a
            // change that does nothing.
            int oldIndex = attachSelectIndex;
            if (!isActivate) {
                attachSelectIndex = ATTACH_INDEX_NONE;
            } else {
                // Input on the current page is cleared before any panel opens.
                clearPageControlInput();

                v.setSelected(isActivate);
                switch (v.getId()) {
                    case R.id.attachButtonPhoto:
                        attachSelectIndex = ATTACH_INDEX_PHOTO;
                        break;
                    case R.id.attachButtonVoice:
                        attachSelectIndex = ATTACH_INDEX_VOICE;
                        break;
                    case R.id.attachButtonEmail:
                        attachSelectIndex = ATTACH_INDEX_EMAIL;
                        break;
                    case R.id.attachButtonPen:
                        attachSelectIndex = ATTACH_INDEX_PEN;
                        break;
                    default:
                        // An unknown view id returns with every button cleared and the index
                        // unchanged.
                        return;
                }
            }

            // index 가 같으면 다음 행위없이 종료
            if (oldIndex == attachSelectIndex) return;

            // 사라질 대상, 나타날 대상, dim visible 여부 등을 확인
            View invisibleView = null, visibleView = null;
            // Both group ids start as NONE, so a missing panel on either side counts as a group
            // change for the animation checks below.
            int invisibleGroupId = ATTACH_GROUPID_NONE, visibleGroupId = ATTACH_GROUPID_NONE;
            switch (oldIndex) {
                case ATTACH_INDEX_PHOTO:
                    invisibleView = vAttachLayoutPhoto;
                    invisibleGroupId = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_VOICE:
                    invisibleView = vAttachLayoutVoice;
                    invisibleGroupId = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_EMAIL:
                    invisibleView = vAttachLayoutEmail;
                    invisibleGroupId = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_PEN:
                    invisibleView = vAttachLayoutPen;
                    invisibleGroupId = ATTACH_GROUPID_OVERLAY;
                    // Leaving the pen panel first saves the current page's draw status.
                    FormPageView pageView = vResourcePager.getCurrentView();
                    if (pageView != null) pageView.drawSaveStatus();
                    break;
            }
            switch (attachSelectIndex) {
                case ATTACH_INDEX_PHOTO:
                    visibleView = vAttachLayoutPhoto;
                    visibleGroupId = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_VOICE:
                    visibleView = vAttachLayoutVoice;
                    visibleGroupId = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_EMAIL:
                    visibleView = vAttachLayoutEmail;
                    visibleGroupId = ATTACH_GROUPID_SLIDE;
                    // Opening the email panel reloads the controller with the form's current
                    // target email.
                    attachCtlEmail.setInitialEmail(eFormApplication.formBean.sendingTargetEmail);
                    break;
                case ATTACH_INDEX_PEN:
                    // Selecting the pen reverts the selection and shows the not-enabled dialog,
                    // leaving visibleView null. Example: photo open, then the pen is tapped: the
                    // photo panel hides, the index becomes NONE, the dim fades out and content
                    // returns to rest.
                    attachSelectIndex = ATTACH_INDEX_NONE;
                    v.setSelected(false);
                    dialogPenNotEnabled().show();
                    break;
            }
            // The dim shows only for slide panels; no panel, or an overlay panel, hides it.
            int dimVisibility = (visibleGroupId == ATTACH_GROUPID_NONE ||
                    visibleGroupId == ATTACH_GROUPID_OVERLAY? View.GONE: View.VISIBLE);
            // Changing it only when it differs avoids restarting a fade that is already at the
            // target.
            if (vContentDim.getVisibility() != dimVisibility) {
                if (withAnimation) {
                    ViewCompat.animate(vContentDim)
                            .setDuration(ATTACH_ANI_DURATION)
                            .alpha(dimVisibility == View.GONE? 0: 1)
                            .setListener(dimAnimatorListener.setVisibility(dimVisibility));
                } else {
                    vContentDim.setVisibility(dimVisibility);
                    ViewCompat.setAlpha(vContentDim, dimVisibility == View.GONE? 0: 1);
                }
            }

            // 대상 reset : 애니메이션 동작 시작
            if (invisibleView != null) {
                // Animates only when the two panels belong to different groups or nothing replaces
                // the old one. Example: photo to voice (both SLIDE) snaps the photo panel up and
                // the voice panel down at once, while content animates to the voice panel's
                // height.
                if (withAnimation && (visibleView == null || invisibleGroupId != visibleGroupId)) {
                    ViewCompat.animate(invisibleView)
                            .setDuration(ATTACH_ANI_DURATION)
                            .translationY(-invisibleView.getMeasuredHeight());
                } else {
                    ViewCompat.setTranslationY(invisibleView,  -invisibleView.getMeasuredHeight());
                }
            }
            // 대상 show : 애니메이션 동작 시작
            if (visibleView != null) {
                if (withAnimation && (invisibleView == null || invisibleGroupId != visibleGroupId)) {
                    ViewCompat.animate(visibleView)
                            .setDuration(ATTACH_ANI_DURATION)
                            .translationY(0);
                } else {
                    ViewCompat.setTranslationY(visibleView, 0);
                }
            }

            // 본문레이어 위치 change : 애니메이션 동작 시작
            switch (visibleGroupId) {
                // Content, overlay and info layers all move down by the open panel's height, so
                // the page sits below the panel and the counter turns white to stand out over the
                // dim.
                case ATTACH_GROUPID_SLIDE:
                    if (withAnimation) {
                        ViewCompat.animate(vContentLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(visibleView.getMeasuredHeight());
                        ViewCompat.animate(vContentOverlayLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(visibleView.getMeasuredHeight());
                        ViewCompat.animate(vContentInfoLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(visibleView.getMeasuredHeight());
                    } else {
                        ViewCompat.setTranslationY(vContentLayout, visibleView.getMeasuredHeight());
                        ViewCompat.setTranslationY(vContentOverlayLayout, visibleView.getMeasuredHeight());
                        ViewCompat.setTranslationY(vContentInfoLayout, visibleView.getMeasuredHeight());
                    }
                    // Page Counter Color == white;
                    vPageCounter.setTextColor(Color.WHITE);
                    break;
                // The overlay case keeps content and overlay at rest and moves only the info layer
                // below the panel.
                case ATTACH_GROUPID_OVERLAY:
                    if (withAnimation) {
                        ViewCompat.animate(vContentLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0);
                        ViewCompat.animate(vContentOverlayLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0);
                        ViewCompat.animate(vContentInfoLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(visibleView.getMeasuredHeight());
                    } else {
                        ViewCompat.setTranslationY(vContentLayout, 0);
                        ViewCompat.setTranslationY(vContentOverlayLayout, 0);
                        ViewCompat.setTranslationY(vContentInfoLayout, visibleView.getMeasuredHeight());
                    }
                    vPageCounter.setTextColor(Color.BLACK);
                    break;
                // With no panel, all three layers return to zero offset and the counter goes back
                // to black.
                default:
                    if (withAnimation) {
                        ViewCompat.animate(vContentLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0);
                        ViewCompat.animate(vContentOverlayLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0);
                        ViewCompat.animate(vContentInfoLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0);
                    } else {
                        ViewCompat.setTranslationY(vContentLayout, 0);
                        ViewCompat.setTranslationY(vContentOverlayLayout, 0);
                        ViewCompat.setTranslationY(vContentInfoLayout, 0);
                    }
                    vPageCounter.setTextColor(Color.BLACK);
                    break;
            }
        }
    }

    /**
     * Connects each page to this activity: context, page count (0 when the form or its resource
     * list is null), fill mode and draw visibility. On this screen drawing is reported as
     * disabled, with no erase mode, a color of 0 and a size of 0. There is no sign controller,
     * showSignController returns null, page dialogs are refused, and the loaded clicked field is
     * null.
     */
    @NonNull
    private final FormPageDelegate formPageDelegate = new FormPageDelegate() {
        @Override
        public Activity requireActivity() {
            return self();
        }

        @Override
        public Context requireContext() {
            return self();
        }

        @Override
        public int requireTotalPageCount() {
            if (eFormApplication.formBean == null) return 0;
            if (eFormApplication.formBean.resources == null) return 0;
            return eFormApplication.formBean.resources.size();
        }

        @NonNull
        @Override
        public FormFillMode requireFillMode() {
            return self().getFillMode();
        }

        @Override
        public void requestAddEmailTarget(String field) {
        }

        @Override
        public boolean requestFormDrawIsEnabled() {
            return false;
        }

        @Override
        public boolean requestFormDrawIsEraseMode() {
            return false;
        }

        @Override
        public int requestFormDrawPenColor() {
            return 0;
        }

        @Override
        public float requestFormDrawPenSize() {
            return 0f;
        }

        @Override
        public boolean isShowFormDraw() {
            // Each call copies the application's draw flag into the form before returning it, so
            // the form always carries the value the pages last read.
            eFormApplication.formBean.isUseDraw = eFormApplication.isUseDraw;
            return eFormApplication.isUseDraw;
        }

        @Override
        public void resultFormDrawHasUndo(int pageNo, boolean hasUndo) {
        }

        @Override
        public void resultFormDrawHasRedo(int pageNo, boolean hasRedo) {
        }

        @Override
        public void hideSignController() {
        }

        @Override
        public boolean hasSignController() {
            return false;
        }

        @Override
        public Point showSignController(@NonNull SignField field, Rect fieldRectInParent, Rect pageRect, @NonNull final SignResultDelegate signResultDelegate, float density) {
            return null;
        }

        @Override
        public void cancelSignController() {
        }

        @Override
        public boolean requestFormDialogCanVisible(int pageIndex) {
            return false;
        }

        @Override
        public void requestPicturePick(@NonNull PictureResultDelegate delegate) {
        }

        @Override
        public void resultPicturePick(byte[] imageData) {
        }

        @Override
        public void requestPictureTake(int cameraNo, int layoutOrientation, @NonNull PictureResultDelegate delegate) {
        }

        @Override
        public void resultPictureTake(byte[] imageData) {
        }

        @Override
        public void requestSaveClickedField(AbstractField field) {
        }

        @Override
        public AbstractField requestLoadClickedField() {
            return null;
        }
    };
}
