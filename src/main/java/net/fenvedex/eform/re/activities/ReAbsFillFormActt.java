/*
 * Runs a screen for filling in a paged form. A pager of form pages fills the content area, four
 * title-bar buttons slide attachment panels (photo, voice, email, pen) in and out, and the exit,
 * save and complete buttons leave, save a named draft, or validate and open the result screen.
 * Form state lives in application-wide objects (the form bean, the attachment and image data, the
 * AppData drawing maps and the static record list), so finish() resets all of it. Page views reach
 * the activity through formPageDelegate for sign capture, pictures, email targets and pen
 * settings, and pending callbacks are kept on a FormRetainer fragment. The panel buttons start
 * working only after the panels and the content area have been measured, and setLayoutContent is
 * what measures the content. While the screen is resumed, a timer auto-saves a draft, and a GPS
 * module runs when the form requires it.
 */
package net.fenvedex.eform.re.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.fillform.FullRecordingAgreeDialogFragment;
import net.fenvedex.eform.fillform.camera.CameraActivity;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.re.customviews.AttachmentBadgeTextView;
import net.fenvedex.eform.re.customviews.FormPageView;
import net.fenvedex.eform.re.customviews.TransformablePagePager;
import net.fenvedex.eform.re.customviews.TransformablePagePagerAdapter;
import net.fenvedex.eform.re.customviews.control.CtlSignViewOverlay;
import net.fenvedex.eform.re.customviews.var.FormPageDelegate;
import net.fenvedex.eform.re.customviews.var.PictureResultDelegate;
import net.fenvedex.eform.re.customviews.var.SignResultDelegate;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;
import net.fenvedex.eform.re.util.AttachLayoutControllerEmail;
import net.fenvedex.eform.re.util.AttachLayoutControllerPen;
import net.fenvedex.eform.re.util.AttachLayoutControllerPhoto;
import net.fenvedex.eform.re.util.AttachLayoutControllerVoice;
import net.fenvedex.eform.re.util.JBitmapDecoder;
import net.fenvedex.eform.re.util.JBitmapUtil;
import net.fenvedex.eform.re.util.JResizePolicy;
import net.fenvedex.eform.re.util.JUtil;
import net.fenvedex.eform.re.util.VisibleViewPropertyAnimatorListener;
import net.fenvedex.eform.re.var.FormFillMode;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.gps.GPSModule;

/**
 * T is the concrete subclass, and self() casts this to it. GPSModule.Delegate brings provider on
 * and off events. The dialog fragment's Handler interface brings consent through
 * startFullRecording. Subclasses supply absOnCreate, absOnSaveInstanceState and
 * absSetButtonsInTitleLayout.
 */
@SuppressLint("DefaultLocale")
public abstract class ReAbsFillFormActt<T extends ReAbsFillFormActt> extends FragmentActivity implements GPSModule.Delegate, FullRecordingAgreeDialogFragment.Handler {
    private static final String TAG = "ReAbsFillFormActt";

    /**
     * Bundle keys written in onSaveInstanceState. The attach index and the consent flag are read
     * back in onCreate. The page-index key is protected, so subclasses can read it.
     */
    protected static final String SAVED_INSTANCE_PAGER_PAGE_INDEX = "SAVED_INSTANCE_PAGER_PAGE_INDEX";
    protected static final String SAVED_INSTANCE_ATTACH_INDEX = "SAVED_INSTANCE_ATTACH_INDEX";
    private static final String IS_FULL_RECORD_AGREE = "IS_FULL_RECORDING_AGREE";

    /**
     * Request codes routed by onActivityResult. 11 and 12 feed the photo attachment list, and 21
     * and 22 feed an image field on a page. They must stay distinct from each other and from
     * ReAbsFillFormResultActt.MY_REQUEST_CODE, which the same method also checks.
     */
    public static final int REQ_ATTACH_PHOTO_TAKE_PICTURE = 11;
    public static final int REQ_ATTACH_PHOTO_PICK_PICTURE = 12;
    public static final int REQ_IMAGE_FIELD_TAKE_PICTURE = 21;
    public static final int REQ_IMAGE_FIELD_PICK_PICTURE = 22;
    private static final long ATTACH_ANI_DURATION = 300;

    /**
     * Values of attachSelectIndex, where NONE means every panel is closed. The value is saved in
     * the instance-state bundle and restored in onCreate.
     */
    private static final int ATTACH_INDEX_NONE = 0;
    private static final int ATTACH_INDEX_PHOTO = 1;
    private static final int ATTACH_INDEX_VOICE = 2;
    private static final int ATTACH_INDEX_EMAIL = 3;
    private static final int ATTACH_INDEX_PEN = 4;

    /**
     * The group decides the layout. SLIDE panels push the content down and show the dim layer. The
     * OVERLAY panel (pen) leaves the pages in place and moves only the info bar. NONE returns
     * every offset to zero.
     */
    private static final int ATTACH_GROUPID_NONE = 10;
    private static final int ATTACH_GROUPID_SLIDE = 11;
    private static final int ATTACH_GROUPID_OVERLAY = 12;

    /**
     * Static, so every instance of this class shares it. onCreate clears it on a fresh start and
     * restores it from the bundle on recreation, and startFullRecording sets it once consent is
     * given.
     */
    private static boolean isFullRecordingAgree;

    /**
     * True only when onCreate ran without saved state. Its inverse goes to setInfoPagerPage after
     * the content has been measured.
     */
    protected boolean isCreated = true;
    /**
     * Read from the SAVED_INDEX intent extra, 0 when absent. It is the slot the named save writes
     * to and is passed on to the result screen.
     */
    protected long savedIndex;
    protected PreferenceUtil.PreferenceData prefData;
    protected GuestModeManager guestModeManager;
    protected FormBean formBean;
    protected FormRetainer formRetainer;
    protected EFormApplication eFormApplication;
    protected SaveContractDataWorker saveContractDataWorker;

    // 자동 임시 저장을 위한 핸들러 및 러너블
    protected final Handler periodicSaveHandler = new Handler();
    /**
     * Temporary auto-save always writes to slot AUTO_SAVE. finish() removes that same slot from the temp
     * store.
     */
    protected final Runnable periodicSaveRunnable = new Runnable() {
        @Override

        public void run() {
            try {
                // The AppData drawing maps are saved with the form under the fixed AUTO_SAVE slot
                // and the form's own name. A failed save only logs, and an exception is caught so
                // the reschedule below still runs.
                saveContractDataWorker.saveContractWithPen(TempStoreManager.AUTO_SAVE, formBean.name, true, false,
                        AppData.drawMap, AppData.drawUndoMap, AppData.drawRedoMap, new SaveContractDataWorker.SaveContractListener() {
                            @Override
                            public void onSavedContract(boolean isDone, String name) {
                                if (isDone == false) {
                                    Log.e(self().getPackageName(), "faild to temporary saving contract.");
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The runnable reschedules itself every tempSaveInterval seconds, even after a failed
            // save. onPause removes it, and onResume starts it again after 1 second, except in
            // guest mode or when auto-save is not used (interval 0).
            periodicSaveHandler.postDelayed(this, 1000 * prefData.tempSaveInterval);
        }
    };



    private ViewGroup vAttachLayoutWrapper;
    private ViewGroup vAttachLayoutPhoto;
    private AttachmentBadgeTextView vAttachButtonPhoto;
    private ViewGroup vAttachLayoutVoice;
    private AttachmentBadgeTextView vAttachButtonVoice;
    private ViewGroup vAttachLayoutEmail;
    private AttachmentBadgeTextView vAttachButtonEmail;
    private ViewGroup vAttachLayoutPen;
    private AttachmentBadgeTextView vAttachButtonPen;
    private FrameLayout vContentLayout;
    private FrameLayout vContentOverlayLayout;
    private TransformablePagePager<FormPageView, ResourceBean> vResourcePager;
    private FrameLayout vContentInfoLayout;
    private TextView vRecordingTime;
    private TextView vPageCounter;


    private View vProgressLayout;
    private TextView vProgressMessage;

    private View vContentDim;
    private final VisibleViewPropertyAnimatorListener dimAnimatorListener = new VisibleViewPropertyAnimatorListener();

    /**
     * The panel that is open now. It changes in execute and in onCreate's startup code. Delegates
     * read it: page drawing is enabled only for PEN, and page dialogs are refused while any panel
     * is open.
     */
    private int attachSelectIndex = ATTACH_INDEX_NONE;

    /**
     * One listener per button. They all share attachSelectIndex, so running any one of them closes
     * another panel that is open.
     */
    private final AttachButtonClickListener attachButtonClickListenerPhoto = new AttachButtonClickListener();
    private final AttachButtonClickListener attachButtonClickListenerVoice = new AttachButtonClickListener();
    private final AttachButtonClickListener attachButtonClickListenerEmail = new AttachButtonClickListener();
    private final AttachButtonClickListener attachButtonClickListenerPen = new AttachButtonClickListener();

    /**
     * Turns a button press into panel state and moves the panels, the content, the info bar and
     * the dim layer to match.
     */
    class AttachButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            execute(v, true);
        }
        /**
         * Behaves like execute, but first lets the current page clear an active input control.
         * When the page does that, the panel is not toggled.
         */
        private void executePreCheck(View v, boolean isAnimate) {
            if (clearPageControlInput()) {
                return;
            }
            execute(v, isAnimate);
        }
        /**
         * The button's selected state means its panel is open, so pressing a selected button
         * closes everything. Example: photo is open and voice is tapped. prev is PHOTO and the new
         * index is VOICE. Both are SLIDE, so the photo layer jumps up and the voice layer drops
         * instantly, while the content animates down to the voice layer's height.
         */
        public void execute(View v, boolean isAnimate) {
            final boolean isSelected = v.isSelected();
            final boolean next = !isSelected;

            // Every button is cleared first, so at most one is selected when this returns.
            vAttachButtonPhoto.setSelected(false);
            vAttachButtonVoice.setSelected(false);
            vAttachButtonEmail.setSelected(false);
            vAttachButtonPen.setSelected(false);
            final int prevSelectIndex = attachSelectIndex;

            if(!next) {
                attachSelectIndex = ATTACH_INDEX_NONE;
            }
            else {
                v.setSelected(next);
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
                        return;
                }
            }

            // Returns early when the index did not change. Because of this, onCreate sets the
            // index to NONE before restoring a saved panel; otherwise the restore would do
            // nothing.
            if (prevSelectIndex == attachSelectIndex) {
                return;
            }

            View removedLayer = null;
            int removedGroup = ATTACH_GROUPID_NONE;
            switch (prevSelectIndex) {
                case ATTACH_INDEX_PHOTO:
                    removedLayer = vAttachLayoutPhoto;
                    removedGroup = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_VOICE:
                    removedLayer = vAttachLayoutVoice;
                    removedGroup = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_EMAIL:
                    removedLayer = vAttachLayoutEmail;
                    removedGroup = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_PEN:
                    removedLayer = vAttachLayoutPen;
                    FormPageView formPageView = vResourcePager.getCurrentView();
                    if (formPageView != null) {
                        formPageView.drawSaveStatus();
                    }
                    removedGroup = ATTACH_GROUPID_OVERLAY;
                    break;
                default:
                    break;
            }

            View addedLayer = null;
            int addedGroup = ATTACH_GROUPID_NONE;
            switch (attachSelectIndex) {
                case ATTACH_INDEX_PHOTO:
                    addedLayer = vAttachLayoutPhoto;
                    addedGroup = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_VOICE:
                    addedLayer = vAttachLayoutVoice;
                    addedGroup = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_EMAIL:
                    addedLayer = vAttachLayoutEmail;
                    attachCtlEmail.setInitialEmail(formBean.sendingTargetEmail);
                    addedGroup = ATTACH_GROUPID_SLIDE;
                    break;
                case ATTACH_INDEX_PEN:
                    // Pen mode is refused outside EDIT: the index falls back to NONE, the button
                    // is deselected and addedLayer stays null, so the previous panel still closes
                    // and the content returns to zero. In EDIT the draw-mode popup is shown until
                    // its OK has been pressed once, which sets the controller's initial-popup
                    // flag.
                    if (getFillMode() != FormFillMode.EDIT) {
                        attachSelectIndex = ATTACH_INDEX_NONE;
                        v.setSelected(false);
                        dialogPenNotEnabled().show();
                        break;
                    }
                    else {
                        if (attachCtlPen.getIsInitialPopupShown() == false) {
                            dialogPenInitialPopup().show();
                        }
                    }
                    addedLayer = vAttachLayoutPen;
                    addedGroup = ATTACH_GROUPID_OVERLAY;
                    break;
                default:
                    break;
            }

            // The dim layer is visible only for SLIDE panels. When animated, its alpha fades and
            // dimAnimatorListener is handed the target visibility.
            final int toVisibility = (addedGroup == ATTACH_GROUPID_SLIDE ? View.VISIBLE : View.GONE);
            if(vContentDim.getVisibility() != toVisibility) {
                if(isAnimate) {
                    ViewCompat.animate(vContentDim)
                            .setDuration(ATTACH_ANI_DURATION)
                            .alpha(toVisibility == View.VISIBLE ? 1.0f : 0f)
                            .setListener(dimAnimatorListener.setVisibility(toVisibility));
                }
                else {
                    vContentDim.setVisibility(toVisibility);
                    ViewCompat.setAlpha(vContentDim, toVisibility == View.VISIBLE ? 1.0f : 0f);
                }
            }

            if(removedLayer != null) {
                // A layer animates only when the other side is empty or in another group. A swap
                // within one group is instant, so only the content movement is animated.
                if(isAnimate && (addedLayer == null || removedGroup != addedGroup)) {
                    ViewCompat.animate(removedLayer)
                            .setDuration(ATTACH_ANI_DURATION)
                            .translationY(-removedLayer.getMeasuredHeight());
                }
                else {
                    // Closed layers are parked above view by their full measured height. This
                    // needs a measured layer, which the attachment setup waits for.
                    ViewCompat.setTranslationY(removedLayer, -removedLayer.getMeasuredHeight());
                }
            }

            if(addedLayer != null) {
                if(isAnimate && (removedLayer == null || removedGroup != addedGroup)) {
                    ViewCompat.animate(addedLayer)
                            .setDuration(ATTACH_ANI_DURATION)
                            .translationY(0f);
                }
                else {
                    ViewCompat.setTranslationY(addedLayer, 0f);
                }
            }

            // The content offset follows the new group. Example: a voice panel 400px tall moves
            // the content, overlay and info layouts down 400px and turns the page counter white
            // over the dim layer. Pen mode keeps the page at 0 and moves only the info bar below
            // the pen layer.
            switch (addedGroup) {
                case ATTACH_GROUPID_SLIDE:
                {
                    if(isAnimate) {
                        ViewCompat.animate(vContentLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(addedLayer.getMeasuredHeight());
                        ViewCompat.animate(vContentOverlayLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(addedLayer.getMeasuredHeight());
                        ViewCompat.animate(vContentInfoLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(addedLayer.getMeasuredHeight());
                    }
                    else {
                        ViewCompat.setTranslationY(vContentLayout, addedLayer.getMeasuredHeight());
                        ViewCompat.setTranslationY(vContentOverlayLayout, addedLayer.getMeasuredHeight());
                        ViewCompat.setTranslationY(vContentInfoLayout, addedLayer.getMeasuredHeight());
                    }
                    vPageCounter.setTextColor(Color.WHITE);
                }
                    break;
                case ATTACH_GROUPID_OVERLAY:
                {
                    if(isAnimate) {
                        ViewCompat.animate(vContentLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0f);
                        ViewCompat.animate(vContentOverlayLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0f);
                        ViewCompat.animate(vContentInfoLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(addedLayer.getMeasuredHeight());
                    }
                    else {
                        ViewCompat.setTranslationY(vContentLayout, 0f);
                        ViewCompat.setTranslationY(vContentOverlayLayout, 0f);
                        ViewCompat.setTranslationY(vContentInfoLayout, addedLayer.getMeasuredHeight());
                    }
                    vPageCounter.setTextColor(Color.BLACK);
                }
                    break;
                default:
                {
                    if(isAnimate) {
                        ViewCompat.animate(vContentLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0f);
                        ViewCompat.animate(vContentOverlayLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0f);
                        ViewCompat.animate(vContentInfoLayout)
                                .setDuration(ATTACH_ANI_DURATION)
                                .translationY(0f);
                    }
                    else {
                        ViewCompat.setTranslationY(vContentLayout, 0f);
                        ViewCompat.setTranslationY(vContentOverlayLayout, 0f);
                        ViewCompat.setTranslationY(vContentInfoLayout, 0f);
                    }
                    vPageCounter.setTextColor(Color.BLACK);
                }
                    break;
            }
        }
    }
    private final AttachLayoutControllerPhoto attachCtlPhoto = new AttachLayoutControllerPhoto(TAG);
    private final AttachLayoutControllerVoice attachCtlVoice = new AttachLayoutControllerVoice(TAG);
    private final AttachLayoutControllerEmail attachCtlEmail = new AttachLayoutControllerEmail(TAG);
    private final AttachLayoutControllerPen attachCtlPen = new AttachLayoutControllerPen(TAG);

    private boolean measuredAttachLayout = false;
    private boolean measuredContent = false;

    protected CustomAlertDialog dialogExitConfirm = null;
    protected CustomAlertDialog dialogSaveContract = null;

    /**
     * Default fill mode, which subclasses can override. Every delegate reports this value, and pen
     * mode is refused whenever it is not EDIT.
     */
    protected FormFillMode getFillMode() {
        return FormFillMode.EDIT;
    }

    /**
     * True while the completion check runs. requestFormDialogCanVisible refuses page dialogs
     * during that time.
     */
    protected boolean isExecutingComplete = false;

    /**
     * Serves the photo panel from eFormApplication.attachmentData.attachmentList, where each entry
     * holds one picture's bytes. Missing data or a missing list reads as empty, and an
     * out-of-range position yields null or is ignored.
     */
    class AttachLayoutControllerPhotoDelegate implements AttachLayoutControllerPhoto.ActionDelegate {
        @NonNull
        @Override
        public FormFillMode giveMeFillMode() {
            return self().getFillMode();
        }

        @Override
        public void onClose() {
            attachLayerToggleByIndex(ATTACH_INDEX_PHOTO, true);
        }

        /**
         * The badge shows the picture count, such as "3" for three pictures, and is blank when
         * there are none.
         */
        @Override
        public void onRefreshed() {
            final int itemsCounts = itemsCount();
            if(itemsCounts < 1) {
                vAttachButtonPhoto.setBadgeText("");
            }
            else {
                vAttachButtonPhoto.setBadgeText(String.valueOf(itemsCounts));
            }
        }

        @Override
        public int itemsCount() {
            if(eFormApplication.attachmentData == null) {
                return 0;
            }
            if(eFormApplication.attachmentData.attachmentList == null) {
                return 0;
            }
            return eFormApplication.attachmentData.attachmentList.size();
        }

        @Override
        public byte[] itemAt(int position) {
            if(eFormApplication.attachmentData == null) {
                return null;
            }
            if(eFormApplication.attachmentData.attachmentList == null) {
                return null;
            }
            if(position >= 0 && position < eFormApplication.attachmentData.attachmentList.size()) {
                return eFormApplication.attachmentData.attachmentList.get(position);
            }
            return null;
        }

        @Override
        public void deleteAt(int position) {
            if(eFormApplication.attachmentData == null) {
                return;
            }
            if(eFormApplication.attachmentData.attachmentList == null) {
                return;
            }
            if(position >= 0 && position < eFormApplication.attachmentData.attachmentList.size()) {
                eFormApplication.attachmentData.attachmentList.remove(position);
            }
        }

        /**
         * The camera request and the system album picker both come back through onActivityResult
         * under the photo attachment request codes.
         */
        @Override
        public void requestFromCamera() {
            final Intent intent = new Intent(self(), CameraActivity.class);
            startActivityForResult(intent, REQ_ATTACH_PHOTO_TAKE_PICTURE);
        }

        @Override
        public void requestFromAlbum() {
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQ_ATTACH_PHOTO_PICK_PICTURE);
        }
    }
    /**
     * Recordings live in the static PublicDataContainer.recordDataList, newest first. Every
     * accessor creates the list when it is null, so none of them returns a null list.
     */
    class AttachLayoutControllerVoiceDelegate implements AttachLayoutControllerVoice.ActionDelegate {
        @NonNull
        @Override
        public FormFillMode giveMeFillMode() {
            return self().getFillMode();
        }

        @Override
        public void onClose() {
            attachLayerToggleByIndex(ATTACH_INDEX_VOICE, true);
        }

        /**
         * Shows the time label, which stays hidden while the voice panel is open. It then inserts
         * the new recording at index 0, flagged in use, unless an entry with the same file path is
         * already listed.
         */
        @Override
        public void onRecordingStarted(String startTimeFormatted, @NonNull RecordDataBean newData) {
            setInfoRecordingTime(true, 0, startTimeFormatted);

            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }

            boolean isDuplicated = false;
            for (RecordDataBean recordDataBean : PublicDataContainer.recordDataList) {
                if (recordDataBean.recordFilePath.equals(newData.recordFilePath)) {
                    isDuplicated = true;
                    break;
                }
            }

            if (isDuplicated == false) {
                newData.isUseRecordFile = true;
                PublicDataContainer.recordDataList.add(0, newData);
            }
        }

        @Override
        public void onRecordingStopped(String stopTimeFormatted, boolean isSave, String filePath) {
            setInfoRecordingTime(false, 0, stopTimeFormatted);

            if(filePath == null || filePath.isEmpty()) {
                return;
            }

            // Acts only when the list's first (newest) entry has the stopped file's path. Otherwise
            // the stop is ignored. An unsaved recording is removed along with its file, and a saved
            // one is marked in use.
            final int newestIndex = 0;
            final RecordDataBean recordDataBean = itemAt(newestIndex);
            if(recordDataBean == null) {
                return;
            }

            if(recordDataBean.recordFilePath.equals(filePath) == false) {
                return;
            }

            if(isSave == false) {
                deleteAt(newestIndex, recordDataBean);
            }
            else {
                recordDataBean.isUseRecordFile = true;
            }
        }

        @Override
        public void onRecordingTimeChanged(long progress, String sec) {
            setInfoRecordingTime(true, progress, sec);
        }

        /**
         * An 'A' badge appears when the form records everything and either consent was given or a
         * recording is in use. Otherwise the badge shows the used count, or is blank when the
         * count is zero. Example: full recording off, two entries in use, one still recording:
         * itemsUsedCount gives 1, so the badge shows "1".
         */
        @Override
        public void onRefreshed() {
            final int itemsCounts = itemsUsedCount();
            if(formBean.isFullRecording && (isFullRecordingAgree || itemsCounts > 0)) {
                vAttachButtonVoice.setBadgeText("A");
                return;
            }

            if(itemsCounts < 1) {
                vAttachButtonVoice.setBadgeText("");
                return;
            }
            vAttachButtonVoice.setBadgeText(String.valueOf(itemsCounts));
        }

        /**
         * Counts entries flagged in use, minus one while a recording is in progress, because
         * onRecordingStarted flags the new entry as soon as it starts. The count never drops below
         * zero.
         */
        private int itemsUsedCount() {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }

            int count = 0;
            for (RecordDataBean data : PublicDataContainer.recordDataList) {
                if (data.isUseRecordFile) {
                    count++;
                }
            }

            if(attachCtlVoice.isRecording() && count > 0) {
                count--;
            }

            return count;
        }

        @Override
        public int itemsCount() {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }

            return PublicDataContainer.recordDataList.size();
        }

        @Override
        public RecordDataBean itemAt(int position) {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }

            if (0 <= position && position < PublicDataContainer.recordDataList.size()) {
                return PublicDataContainer.recordDataList.get(position);
            }
            else {
                return null;
            }
        }

        /**
         * Removes the entry only when the entry at that position has the same file path as data,
         * deleting that file first. An exception in the check or the delete is swallowed, and the
         * entry is still removed.
         */
        @Override
        public void deleteAt(int position, @NonNull RecordDataBean data) {
            if (PublicDataContainer.recordDataList == null) {
                PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
            }

            if (data == null) {
                return;
            }

            if (0 <= position && position < PublicDataContainer.recordDataList.size()) {
                try {
                    final RecordDataBean recordDataBean = PublicDataContainer.recordDataList.get(position);
                    if(recordDataBean == null) {
                        return;
                    }

                    if(recordDataBean.recordFilePath.equals(data.recordFilePath) == false) {
                        return;
                    }

                    final File file = new File(data.recordFilePath);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
                catch (Exception e) {}
                PublicDataContainer.recordDataList.remove(position);
            }
        }
    }
    /**
     * onConfirm stores the address on the form and sets badge "N" for a non-empty address, or
     * blank otherwise. The panel is seeded from formBean.sendingTargetEmail at setup and each time
     * it opens.
     */
    class AttachLayoutControllerEmailDelegate implements AttachLayoutControllerEmail.ActionDelegate {
        @NonNull
        @Override
        public FormFillMode giveMeFillMode() {
            return self().getFillMode();
        }

        @Override
        public void onClose() {
            attachLayerToggleByIndex(ATTACH_INDEX_EMAIL, true);
        }

        @Override
        public void onConfirm(String email) {
            formBean.sendingTargetEmail = email;
            if(formBean.sendingTargetEmail == null || formBean.sendingTargetEmail.isEmpty()) {
                vAttachButtonEmail.setBadgeText("");
            }
            else {
                vAttachButtonEmail.setBadgeText("N");
            }
        }
    }
    /**
     * Undo and redo act on the page shown. Switching drawing on or off updates both the
     * application and the form flags and then erases every drawing on every page.
     */
    class AttachLayoutControllerPenDelegate implements AttachLayoutControllerPen.ActionDelegate {
        @NonNull
        @Override
        public FormFillMode giveMeFillMode() {
            return self().getFillMode();
        }

        @Override
        public void undo() {
            penDrawUndo();
        }

        @Override
        public void redo() {
            penDrawRedo();
        }

        @Override
        public void drawUseSwitchChanged(boolean isUseDraw) {
            eFormApplication.isUseDraw = isUseDraw;
            formBean.isUseDraw = eFormApplication.isUseDraw;
            penDrawEraseAll();
        }

        @Override
        public void eraseAll() {
            penDrawEraseAll();
        }
    }
    private final AttachLayoutControllerPhotoDelegate attachCtlPhotoListener = new AttachLayoutControllerPhotoDelegate();
    private final AttachLayoutControllerVoiceDelegate attachCtlVoiceListener = new AttachLayoutControllerVoiceDelegate();
    private final AttachLayoutControllerEmailDelegate attachCtlEmailListener = new AttachLayoutControllerEmailDelegate();
    private final AttachLayoutControllerPenDelegate attachCtlPenListener = new AttachLayoutControllerPenDelegate();

    private FrameLayout vSignOverlay;

    /**
     * Lets each FormPageView reach the activity: page count, fill mode, the sign pad overlay,
     * camera and album requests, the clicked field kept on formRetainer, and the current pen
     * settings. signResultDelegate holds the callback of the sign pad that is open.
     */
    private final FormPageDelegate formPageDelegate = new FormPageDelegate() {
        private SignResultDelegate signResultDelegate = null;

        @Override
        public Activity requireActivity() {
            return self();
        }

        @Override
        public Context requireContext() {
            return self();
        }

        // Zero when the form or its resource list is missing; otherwise there is one page per
        // resource.
        @Override
        public int requireTotalPageCount() {
            if(formBean == null) {
                return 0;
            }
            if(formBean.resources == null) {
                return 0;
            }
            return formBean.resources.size();
        }

        @NonNull
        @Override
        public FormFillMode requireFillMode() {
            return self().getFillMode();
        }

        // Null and empty addresses are ignored, and an address already in formBean.emails is not
        // added twice.
        @Override
        public void requestAddEmailTarget(String email) {
            if(email == null || email.isEmpty()) {
                return;
            }

            if(formBean.emails.contains(email) == false) {
                formBean.emails.add(email);
            }
        }

        // Builds a floating sign pad the size of rectInParent with a bar of reset, use, cancel and
        // pen-size controls, and places both inside parentRect. Returns null when the field or its
        // drawn view is missing, or when one side fits. When no side fits, it returns the shift
        // used to push the above placement inside the parent.
        @Override
        public Point showSignController(@NonNull final SignField forField, final Rect rectInParent, Rect parentRect, @NonNull SignResultDelegate signResultDelegate, final float signWidthScale) {
            // Any earlier pad is removed first, so at most one sign overlay exists.
            hideSignController();

            formRetainer.savedClickedField = forField;
            if(formRetainer.savedClickedField == null || formRetainer.savedClickedField.drawnView == null) {
                return null;
            }

            formRetainer.setSign(rectInParent, signWidthScale);

            this.signResultDelegate = signResultDelegate;
            // The ink color is parsed from the field's fontColor string. The pad strokes and the
            // pen-size preview both use it.
            final int penColor = Color.parseColor(formRetainer.savedClickedField.fontColor);

            final Resources res = getResources();
            final int btnMargin = res.getDimensionPixelSize(R.dimen.content_overlay_signview_btn_margin);

            vSignOverlay = new FrameLayout(self());
            // Strokes are kept in formRetainer.signPenDatas. The pad reads them through
            // requirePens, and each finished stroke is appended there. Every stroke starts with
            // the field color and the retainer's current pen width.
            final CtlSignViewOverlay vSign = new CtlSignViewOverlay(self(), rectInParent.width(), rectInParent.height(), 0) {
                @Override
                public ArrayList<PenData> requirePens() { return formRetainer.signPenDatas; }

                @Override
                public void penDrawStart(PenData penData) {
                    penData.paint.setColor(penColor);
                    penData.paint.setStrokeWidth(formRetainer.getSignPenWidth());
                }

                @Override
                public void penDrawEnd(PenData penData) {
                    formRetainer.signPenDatas.add(penData);
                }
            };
            final LinearLayout vSignButtons = new LinearLayout(self());
            final Button vDelete = new Button(self());
            final Button vUse = new Button(self());
            final Button vCancel = new Button(self());
            final View vPenSizeContoller = LayoutInflater.from(self()).inflate(R.layout.pensize_controller, null);
            final ImageButton vPenSizeMinus = (ImageButton) vPenSizeContoller.findViewById(R.id.penSizeMinus);
            final ImageView vPenSizeVisual = (ImageView) vPenSizeContoller.findViewById(R.id.penSizeVisual);
            final ImageButton vPenSizePlus = (ImageButton) vPenSizeContoller.findViewById(R.id.penSizePlus);

            vSign.setId(R.id.id_content_overlay_signview);
            vSign.pensRestore();
            vSignButtons.setPadding(btnMargin, btnMargin, btnMargin, btnMargin);
            vSignButtons.setBackgroundColor(0xFFFFFFFF);
            vSignButtons.setGravity(Gravity.CENTER);
            vDelete.setId(R.id.id_content_overlay_signview_del);
            vUse.setId(R.id.id_content_overlay_signview_use);
            vCancel.setId(R.id.id_content_overlay_signview_cancel);
            vPenSizeContoller.setId(R.id.id_content_overlay_signview_pensize_controller);
            vDelete.setBackgroundResource(R.drawable.selector_gray_button);
            vUse.setBackgroundResource(R.drawable.selector_gray_button);
            vCancel.setBackgroundResource(R.drawable.selector_gray_button);
            vPenSizeMinus.setEnabled(formRetainer.hasSignPenWidthPrev());
            vPenSizePlus.setEnabled(formRetainer.hasSignPenWidthNext());
            JUtil.setBackgroundByVersion(vPenSizeVisual, formRetainer.getSignPenWidthVisualDrawable(penColor));
            vDelete.setText(R.string.reset);
            vUse.setText(R.string.use);
            vCancel.setText(android.R.string.cancel);
            // measure(0, 0) uses an unspecified spec, which gives each control its natural size.
            // The layout params and the placement math below are built from these sizes.
            vDelete.measure(0, 0);
            vUse.measure(0, 0);
            vCancel.measure(0, 0);
            vPenSizeContoller.measure(0, 0);
            vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formRetainer.signPenDatas.clear();
                    vSign.delete();
                }
            });
            vUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The signature is rendered at twice the field size, so a 150x60 field yields
                    // a 300x120 image. Afterwards the stored strokes and the remembered clicked
                    // field are cleared, the same as on cancel.
                    signResultDelegate.onResult(vSign.getResultBytes(forField.width * 2, forField.height * 2));
                    formRetainer.clearSign();
                    requestSaveClickedField(null);
                }
            });
            vCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signResultDelegate.onCancel();
                    formRetainer.clearSign();
                    requestSaveClickedField(null);
                }
            });
            vPenSizeMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formRetainer.setSignPenWidthPrev();
                    vPenSizeMinus.setEnabled(formRetainer.hasSignPenWidthPrev());
                    vPenSizePlus.setEnabled(formRetainer.hasSignPenWidthNext());
                    JUtil.setBackgroundByVersion(vPenSizeVisual, formRetainer.getSignPenWidthVisualDrawable(penColor));
                }
            });
            vPenSizePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formRetainer.setSignPenWidthNext();
                    vPenSizeMinus.setEnabled(formRetainer.hasSignPenWidthPrev());
                    vPenSizePlus.setEnabled(formRetainer.hasSignPenWidthNext());
                    JUtil.setBackgroundByVersion(vPenSizeVisual, formRetainer.getSignPenWidthVisualDrawable(penColor));
                }
            });

            final FrameLayout.LayoutParams lpSign = new FrameLayout.LayoutParams(rectInParent.width(), rectInParent.height());
            final FrameLayout.LayoutParams lpBtns = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            final LinearLayout.LayoutParams lpDelete = new LinearLayout.LayoutParams(vDelete.getMeasuredWidth(), vDelete.getMeasuredHeight());
            final LinearLayout.LayoutParams lpUse = new LinearLayout.LayoutParams(vUse.getMeasuredWidth(), vUse.getMeasuredHeight());
            final LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(vCancel.getMeasuredWidth(), vCancel.getMeasuredHeight());
            final LinearLayout.LayoutParams lpPenContoller = new LinearLayout.LayoutParams(vPenSizeContoller.getMeasuredWidth(), vPenSizeContoller.getMeasuredHeight());
            // Space the bar needs as a row (reqWidth) or a column (reqHeight): all four sizes plus
            // margins. Example: buttons 100 wide, controller 120 and margin 10 give
            // 100+20+100+10+100+10+120+10 = 470. Placed beside the pad, the bar needs only its
            // largest item plus two margins.
            final int reqWidth = lpDelete.width + (btnMargin + btnMargin) + lpUse.width + btnMargin + lpCancel.width + btnMargin + lpPenContoller.width + btnMargin;
            final int reqHeight = lpDelete.height + (btnMargin + btnMargin) + lpUse.height + btnMargin + lpCancel.height + btnMargin + lpPenContoller.height + btnMargin;
            final int maxWidth = Math.max(Math.max(Math.max(lpDelete.width, lpUse.width), lpCancel.width), lpPenContoller.width);
            final int reqHorMarginSpaceForHold = maxWidth + btnMargin + btnMargin;
            final int maxHeight = Math.max(Math.max(Math.max(lpDelete.height, lpUse.height), lpCancel.height), lpPenContoller.height);
            final int reqVerMarginSpaceForHold = maxHeight + btnMargin + btnMargin;
            // Tries the bar above the pad, then below, left and right, and the first rectangle
            // inside parentRect wins. Above and below widen the rectangle on both sides when the
            // bar is wider than the pad. Example: a 300px pad with a 470px bar adds 85 on each
            // side.
            int holdedDirection = 1; //1,상단/2,하단/3,좌측/4,우측
            Rect holdedRectInParent = new Rect();
            holdedRectInParent.set(rectInParent);
            holdedRectInParent.top -= reqVerMarginSpaceForHold;
            if(rectInParent.width() < reqWidth) {
                final int over = (reqWidth - rectInParent.width()) / 2;
                holdedRectInParent.left -= over;
                holdedRectInParent.right += over;
            }
            if(parentRect.contains(holdedRectInParent) == false) {
                holdedDirection = 2;
                holdedRectInParent.set(rectInParent);
                holdedRectInParent.bottom += reqVerMarginSpaceForHold;
                if(rectInParent.width() < reqWidth) {
                    final int over = (reqWidth - rectInParent.width()) / 2;
                    holdedRectInParent.left -= over;
                    holdedRectInParent.right += over;
                }
            }
            if(parentRect.contains(holdedRectInParent) == false) {
                holdedDirection = 3;
                holdedRectInParent.set(rectInParent);
                holdedRectInParent.left -= reqHorMarginSpaceForHold;
                if(rectInParent.height() < reqHeight) {
                    final int over = (reqHeight - rectInParent.height()) / 2;
                    holdedRectInParent.top -= over;
                    holdedRectInParent.bottom += over;
                }
            }
            if(parentRect.contains(holdedRectInParent) == false) {
                holdedDirection = 4;
                holdedRectInParent.set(rectInParent);
                holdedRectInParent.right += reqHorMarginSpaceForHold;
                if(rectInParent.height() < reqHeight) {
                    final int over = (reqHeight - rectInParent.height()) / 2;
                    holdedRectInParent.top -= over;
                    holdedRectInParent.bottom += over;
                }
            }
            // When no side fits, the above placement is shifted back inside parentRect on each
            // axis, and moveOffset records the shift. Example: a rectangle starting 40px left of
            // the parent moves right by 40, so moveOffset.x is 40.
            Point moveOffset = null;
            if(parentRect.contains(holdedRectInParent) == false) {
                moveOffset = new Point();
                holdedDirection = 1;
                holdedRectInParent.set(rectInParent);
                holdedRectInParent.top -= reqVerMarginSpaceForHold;
                if(rectInParent.width() < reqWidth) {
                    final int over = (reqWidth - rectInParent.width()) / 2;
                    holdedRectInParent.left -= over;
                    holdedRectInParent.right += over;
                }
                if(holdedRectInParent.left < parentRect.left) {
                    final int mv = parentRect.left - holdedRectInParent.left;
                    holdedRectInParent.left += mv;
                    holdedRectInParent.right += mv;
                    moveOffset.x += mv;
                }
                else if(holdedRectInParent.right > parentRect.right) {
                    final int mv = parentRect.right - holdedRectInParent.right;
                    holdedRectInParent.left += mv;
                    holdedRectInParent.right += mv;
                    moveOffset.x += mv;
                }
                if(holdedRectInParent.top < parentRect.top) {
                    final int mv = parentRect.top - holdedRectInParent.top;
                    holdedRectInParent.top += mv;
                    holdedRectInParent.bottom += mv;
                    moveOffset.y += mv;
                }
                else if(holdedRectInParent.bottom > parentRect.bottom) {
                    final int mv = parentRect.bottom - holdedRectInParent.bottom;
                    holdedRectInParent.top += mv;
                    holdedRectInParent.bottom += mv;
                    moveOffset.y += mv;
                }
            }
            // The direction sets where the bar sits in the overlay and which edge the pad hugs.
            // Rows space their controls with left and right margins, columns with top and bottom
            // margins.
            switch (holdedDirection) {
                case 2:
                {
                    lpBtns.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    vSignButtons.setOrientation(LinearLayout.HORIZONTAL);
                    lpSign.gravity = Gravity.TOP | Gravity.CENTER;
                    lpUse.leftMargin = btnMargin;
                    lpUse.rightMargin = btnMargin;
                    lpPenContoller.leftMargin = btnMargin;
                }
                    break;
                case 3:
                {
                    lpBtns.gravity = Gravity.LEFT | Gravity.CENTER;
                    vSignButtons.setOrientation(LinearLayout.VERTICAL);
                    lpSign.gravity = Gravity.RIGHT | Gravity.CENTER;
                    lpUse.topMargin = btnMargin;
                    lpUse.bottomMargin = btnMargin;
                    lpPenContoller.topMargin = btnMargin;
                }
                    break;
                case 4:
                {
                    lpBtns.gravity = Gravity.RIGHT | Gravity.CENTER;
                    vSignButtons.setOrientation(LinearLayout.VERTICAL);
                    lpSign.gravity = Gravity.LEFT | Gravity.CENTER;
                    lpUse.topMargin = btnMargin;
                    lpUse.bottomMargin = btnMargin;
                    lpPenContoller.topMargin = btnMargin;
                }
                    break;
                default:
                {
                    lpBtns.gravity = Gravity.TOP | Gravity.CENTER;
                    vSignButtons.setOrientation(LinearLayout.HORIZONTAL);
                    lpSign.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    lpUse.leftMargin = btnMargin;
                    lpUse.rightMargin = btnMargin;
                    lpPenContoller.leftMargin = btnMargin;
                }
                    break;
            }

            vSignOverlay.addView(vSign, lpSign);
            vSignOverlay.addView(vSignButtons, lpBtns);
            vSignButtons.addView(vDelete, lpDelete);
            vSignButtons.addView(vUse, lpUse);
            vSignButtons.addView(vCancel, lpCancel);
            vSignButtons.addView(vPenSizeContoller, lpPenContoller);

            // The overlay is positioned by top-left margins inside vContentOverlayLayout, so
            // holdedRectInParent must use that layout's coordinates. The overlay layout is visible
            // only while it has children.
            final FrameLayout.LayoutParams lpOverlay = new FrameLayout.LayoutParams(
                    holdedRectInParent.width(), holdedRectInParent.height(), Gravity.TOP | Gravity.LEFT);
            lpOverlay.setMargins(holdedRectInParent.left, holdedRectInParent.top, 0, 0);

            vContentOverlayLayout.addView(vSignOverlay, lpOverlay);
            vSignOverlay.bringToFront();
            vContentOverlayLayout.setVisibility(vContentOverlayLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

            return moveOffset;
        }

        @Override
        public void cancelSignController() {

        }

        // Destroys the pad view and removes the overlay, then hides the overlay layout when
        // nothing else is in it. With no pad shown it only updates that visibility.
        @Override
        public void hideSignController() {
            if(vSignOverlay != null) {
                final View vSign = vSignOverlay.findViewById(R.id.id_content_overlay_signview);
                if(vSign != null && vSign instanceof CtlSignViewOverlay) {
                    ((CtlSignViewOverlay)vSign).destroy();
                }
                vContentOverlayLayout.removeView(vSignOverlay);
            }
            vSignOverlay = null;
            vContentOverlayLayout.setVisibility(vContentOverlayLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        // True only while the current overlay is still a child of the overlay layout.
        @Override
        public boolean hasSignController() {
            if(vSignOverlay == null) {
                return false;
            }

            return vContentOverlayLayout.indexOfChild(vSignOverlay) >= 0;
        }

        @Override
        public AbstractField requestLoadClickedField() {
            return formRetainer.savedClickedField;
        }

        @Override
        public void requestSaveClickedField(AbstractField field) {
            formRetainer.savedClickedField = field;
        }

        // A page dialog is allowed only for the page on screen, and only when no exit or save
        // dialog is showing, completion is not running and no attachment panel is open.
        @Override
        public boolean requestFormDialogCanVisible(int requestPageIndex) {
            final int currentPageIndex = vResourcePager.getCurrentItem();
            if(currentPageIndex != requestPageIndex) {
                return false;
            }

            if(dialogExitConfirm != null && dialogExitConfirm.isShowing()) {
                return false;
            }
            if(dialogSaveContract != null && dialogSaveContract.isShowing()) {
                return false;
            }
            if(isExecutingComplete) {
                return false;
            }

            switch (attachSelectIndex) {
                case ATTACH_INDEX_PHOTO:
                    return false;
                case ATTACH_INDEX_VOICE:
                    return false;
                case ATTACH_INDEX_EMAIL:
                    return false;
                case ATTACH_INDEX_PEN:
                    return false;
            }
            return true;
        }

        // The result callback is kept on formRetainer, not on the page. onActivityResult later
        // hands the image to resultPictureTake, which calls the callback once and clears it. The
        // field's width and height go to the camera as extras.
        @Override
        public void requestPictureTake(int fieldWidth, int fieldHeight, PictureResultDelegate pictureResultDelegate) {
            formRetainer.pictureResultDelegate = pictureResultDelegate;

            final Intent intent = new Intent(self(), CameraActivity.class);
            intent.putExtra("picType", CameraActivity.TYPE_IMAGE_CONTROL);
            intent.putExtra("fieldWidth", fieldWidth);
            intent.putExtra("fieldHeight", fieldHeight);

            startActivityForResult(intent, REQ_IMAGE_FIELD_TAKE_PICTURE);
        }

        @Override
        public void resultPictureTake(byte[] pictureData) {
            if(formRetainer.pictureResultDelegate != null) {
                formRetainer.pictureResultDelegate.onResult(pictureData);
            }
            formRetainer.pictureResultDelegate = null;
        }

        @Override
        public void requestPicturePick(PictureResultDelegate pictureResultDelegate) {
            formRetainer.pictureResultDelegate = pictureResultDelegate;

            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, REQ_IMAGE_FIELD_PICK_PICTURE);
        }

        @Override
        public void resultPicturePick(byte[] pictureData) {
            if(formRetainer.pictureResultDelegate != null) {
                formRetainer.pictureResultDelegate.onResult(pictureData);
            }
            formRetainer.pictureResultDelegate = null;
        }

        // Drawing on pages is enabled only while the pen panel is open. Color, size and erase mode
        // are read from the pen controller on each request.
        @Override
        public boolean requestFormDrawIsEnabled() {
            return attachSelectIndex == ATTACH_INDEX_PEN;
        }

        @Override
        public boolean requestFormDrawIsEraseMode() {
            return attachCtlPen.getDrawMode() == AttachLayoutControllerPen.DrawMode.ERASE;
        }

        @Override
        public int requestFormDrawPenColor() {
            return attachCtlPen.getPenColor().color();
        }

        @Override
        public float requestFormDrawPenSize() {
            return attachCtlPen.getPenSize();
        }

        @Override
        public boolean isShowFormDraw() {
            return true;
        }

        // Undo and redo availability is reported per page. Only the page on screen updates the pen
        // controls, so off-screen pages cannot change them.
        @Override
        public void resultFormDrawHasUndo(int pageIndex, boolean has) {
            if(pageIndex == vResourcePager.getCurrentItem()) {
                attachCtlPen.setHasUndo(has);
            }
        }

        @Override
        public void resultFormDrawHasRedo(int pageIndex, boolean has) {
            if(pageIndex == vResourcePager.getCurrentItem()) {
                attachCtlPen.setHasRedo(has);
            }
        }
    };

    /**
     * The pager is destroyed before the platform teardown. The shared form data is reset in finish
     * instead.
     */
    @Override
    protected void onDestroy() {
        if(vResourcePager != null) {
            vResourcePager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDialogBackPressed() {
        dialogExitConfirm().show();
    }

    /**
     * Back closes an open attachment panel first, and asks about exiting only when no panel is
     * open.
     */
    @Override
    public void onBackPressed() {
        if(attachLayerToggleByIndex(attachSelectIndex, true)) {
            return;
        }
        dialogExitConfirm().show();
    }

    /**
     * Form data lives in application-wide objects, so finish resets it. The controllers are
     * destroyed, the auto-save slot is removed, and the form, attachment and image data, the sign
     * and image lists, the AppData field maps and the record list are cleared. Record files are
     * deleted and GPS is stopped. Every path that ends the screen through finish() gets this
     * cleanup.
     */
    @Override
    public void finish() {
        attachCtlPhoto.destroy();
        attachCtlVoice.destroy(true);
        attachCtlEmail.destroy();
        attachCtlPen.destroy();
        // A null pointer here, for example from a missing temp store manager, is only logged, so
        // the rest of the cleanup still runs.
        try {
            eFormApplication.getTempStoreManager().remove(TempStoreManager.AUTO_SAVE);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        eFormApplication.formBean = new FormBean();
        eFormApplication.attachmentData = null;
        eFormApplication.imageFieldData = null;
        eFormApplication.signList.clear();
        eFormApplication.imageList.clear();
        AppData.fieldListMap.clear();
        AppData.checkBaseGroupMap.clear();
        PublicDataContainer.clearRecordDataList();
        RecordUtil.deleteRecordFiles(self(), false);

        if(gpsModule != null) { gpsModule.finish(); }
        hideTurnOnGPSDialog();

        super.finish();
    }

    @Override
    protected void onStop() {
        attachCtlVoice.pausePlay();

        super.onStop();
    }

    /**
     * Stops the auto-save timer, which never runs in guest mode, and stops GPS updates. onResume
     * starts both again.
     */
    @Override
    protected void onPause() {
        if (!guestModeManager.isGuestMode) {
            periodicSaveHandler.removeCallbacks(periodicSaveRunnable);
        }

        if(gpsModule != null) {
            gpsModule.stop();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachCtlVoice.resume();
        // The first auto-save comes 1 second after resuming, and later ones every tempSaveInterval
        // seconds. Example: an interval of 30 saves at 1s, 31s and 61s after resume.
        if (!guestModeManager.isGuestMode && prefData.tempSaveInterval > 0) {
            periodicSaveHandler.postDelayed(periodicSaveRunnable, 1000);
        }

        // GPS starts only for forms that require it. With the provider off, a dialog is shown
        // whose button finishes the screen, and onProviderEnabled hides that dialog.
        if(formBean.requiredGPS) {
            if(GPSModule.isProviderEnabled(self())) {
                gpsModule = GPSModule.getInstance();
                if(!gpsModule.isRunning()) {
                    gpsModule.start(self());
                }
            }
            else {
                showTurnOnGPSDialog();
            }
        }
    }

    /**
     * Static and taken from GPSModule.getInstance in onResume. It stays null until a form that
     * requires GPS resumes with the provider on, which is why the callers check for null.
     */
    private static GPSModule gpsModule;
    protected CustomAlertDialog mTurnOnGPSDlg = null;
    @Override
    public void onProviderEnabled(final String provider) {
        hideTurnOnGPSDialog();
    }

    @Override
    public void onProviderDisabled(final String provider) {
        showTurnOnGPSDialog();
    }

    /**
     * Builds a new dialog on each call, but returns at once when one is already showing.
     */
    private final void showTurnOnGPSDialog() {
        // 이미 Dialog가 뜬 상태에서 중복되서 뜨지 않게 체크
        if(mTurnOnGPSDlg != null && mTurnOnGPSDlg.isShowing()) {
            return;
        }

        mTurnOnGPSDlg = GPSModule.getTurnOnGPSDlg(this, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                finish();
            }
        });

        mTurnOnGPSDlg.show();
    }

    private final void hideTurnOnGPSDialog() {
        if(mTurnOnGPSDlg != null) {
            mTurnOnGPSDlg.cancel();
        }
    }

    /**
     * Saves the page, the open panel and the consent flag, then the voice and pen controllers'
     * settings, then the subclass state, all into one bundle. onCreate passes that bundle back to
     * the controllers through setInitialSetting.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_INSTANCE_PAGER_PAGE_INDEX, vResourcePager.getCurrentItem());
        outState.putInt(SAVED_INSTANCE_ATTACH_INDEX, attachSelectIndex);
        outState.putBoolean(IS_FULL_RECORD_AGREE,isFullRecordingAgree);

        attachCtlVoice.saveInitialSetting(outState);
        attachCtlPen.saveInitialSetting(outState);

        self().absOnSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == ReAbsFillFormResultActt.MY_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                finish();
            }
            else {
                formPageDelegate.requestSaveClickedField(null);
                vResourcePager.getAdapter().resetPageOnResumeOfStoredViews();
            }
        }
        else if (requestCode == REQ_ATTACH_PHOTO_TAKE_PICTURE) {
            // Nothing is added to the list here. The photo panel is refreshed at the list's last
            // index, which is -1 when the list is empty.
            if (resultCode == RESULT_OK) {
                if(eFormApplication.attachmentData.attachmentList == null) {
                    eFormApplication.attachmentData.attachmentList = new ArrayList<byte[]>();
                }
                final int lastPos = eFormApplication.attachmentData.attachmentList.size() - 1;
                attachCtlPhoto.refreshPhotoList(lastPos);
            }
        }
        else if (requestCode == REQ_ATTACH_PHOTO_PICK_PICTURE) {
            if (resultCode == RESULT_OK) {
                // A picked image is decoded from its file path, re-encoded as JPEG at quality 100,
                // appended, and the panel is refreshed at the new last index. An unusable bitmap
                // adds nothing, and recycle is called in either case.
                final Bitmap bitmap = JBitmapDecoder.Decode.ofFile(
                        JUtil.getRealPathFromUri(self(), data.getData()), JResizePolicy.SRC, 0, 0, Bitmap.Config.ARGB_8888);
                if(JBitmapUtil.isUsable(bitmap)) {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    if(eFormApplication.attachmentData.attachmentList == null) {
                        eFormApplication.attachmentData.attachmentList = new ArrayList<byte[]>();
                    }
                    eFormApplication.attachmentData.attachmentList.add(baos.toByteArray());
                    final int lastPos = eFormApplication.attachmentData.attachmentList.size() - 1;
                    attachCtlPhoto.refreshPhotoList(lastPos);
                    try {
                        baos.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JBitmapUtil.recycle(bitmap);
            }
        }
        else if(requestCode == REQ_IMAGE_FIELD_TAKE_PICTURE) {
            // A camera result for an image field delivers whatever eFormApplication.imageFieldData
            // holds at this point.
            if (resultCode == RESULT_OK) {
                formPageDelegate.resultPictureTake(eFormApplication.imageFieldData);
            }
        }
        else if(requestCode == REQ_IMAGE_FIELD_PICK_PICTURE) {
            if (resultCode == RESULT_OK) {
                // An album result for an image field replaces eFormApplication.imageFieldData with
                // the JPEG bytes and delivers them through the page delegate.
                final Bitmap bitmap = JBitmapDecoder.Decode.ofFile(
                        JUtil.getRealPathFromUri(self(), data.getData()), JResizePolicy.SRC, 0, 0, Bitmap.Config.ARGB_8888);
                if(JBitmapUtil.isUsable(bitmap)) {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    eFormApplication.imageFieldData = baos.toByteArray();
                    formPageDelegate.resultPicturePick(eFormApplication.imageFieldData);
                    try {
                        baos.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JBitmapUtil.recycle(bitmap);
            }
        }
    }

    /**
     * Order matters. The retainer, the application data and prefData must exist before the layout
     * initializers use them, and the pager exists before absOnCreate runs. The title buttons are
     * wired only after the subclass hook.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.re_fill_form_actt);

        guestModeManager = GuestModeManager.getInstance();

        // The retainer is looked up by tag in the platform fragment manager and added only when
        // absent, so an instance already registered under that tag is reused rather than replaced.
        try {
            formRetainer = (FormRetainer)getFragmentManager().findFragmentByTag(FormRetainer.TAG);
        }
        catch (Exception e) {
            e.printStackTrace();
            formRetainer = null;
        }
        if(formRetainer == null) {
            formRetainer = new FormRetainer();
            getFragmentManager().beginTransaction().add(formRetainer, FormRetainer.TAG).commitAllowingStateLoss();
        }

        isCreated = savedInstanceState == null;

        Intent intent = getIntent();
        savedIndex = intent.getLongExtra("SAVED_INDEX", 0);

        eFormApplication = EFormApplicationCaster.getApplicationData(self());
        // Shared containers are created only when missing, so data already collected for this form
        // is kept.
        if (eFormApplication.attachmentData == null) {
            eFormApplication.attachmentData = new AttachmentDataBean();
        }
        if (eFormApplication.signList == null) {
            eFormApplication.signList = new ArrayList<>();
        }
        if (eFormApplication.imageList == null) {
            eFormApplication.imageList = new ArrayList<>();
        }
        formBean = eFormApplication.formBean;
        eFormApplication.isUseDraw = formBean.isUseDraw;

        AppData.initFillFormData(self(), formBean.resources);

        // On a fresh start, required-field display is initialized, every panel is closed and
        // consent is reset. On recreation, the open panel and the consent flag come back from the
        // bundle.
        if(savedInstanceState == null) {
            FieldUtil.initDisplayRequiredStrokeValue(formBean.resources);
            attachSelectIndex = ATTACH_INDEX_NONE;
            isFullRecordingAgree = false;
        }
        else {
            attachSelectIndex = savedInstanceState.getInt(SAVED_INSTANCE_ATTACH_INDEX, ATTACH_INDEX_NONE);
            isFullRecordingAgree = savedInstanceState.getBoolean(IS_FULL_RECORD_AGREE,false);
        }

        prefData = new PreferenceUtil(self()).getPreferenceData();

        saveContractDataWorker = new SaveContractDataWorker(self());

        // These initializers depend on each other: the attachment layout listener waits for
        // measuredContent, which is set only once setLayoutContent has measured the content area.
        initializeLayoutProgress();
        initializeLayoutAttachment(savedInstanceState);
        initializeLayoutContentInfo();
        initializeLayoutContentOverlay();
        initializeLayoutContent();

        self().absOnCreate(savedInstanceState);

        // Consent is asked for only while it has not been given, so on recreation the restored
        // flag prevents a second prompt.
        if(formBean.isFullRecording && !isFullRecordingAgree){
            FullRecordingAgreeDialogFragment.show(this);
        }

        initializeLayoutTitle();

        // Polls every 300 ms until both the panels and the content are measured, then reopens the
        // saved panel without animation. The index is set to NONE first because execute returns
        // early when the index already equals the target.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(measuredAttachLayout && measuredContent) {

                    final int initSelectIndex = attachSelectIndex;
                    attachSelectIndex = ATTACH_INDEX_NONE;
                    attachLayerToggleByIndex(initSelectIndex, false);
                }
                else {
                    handler.postDelayed(this, 300);
                }
            }
        }, 300);
    }

    /**
     * Called once consent is given. It marks agreement for full-recording forms and prepares the
     * voice recorder.
     */
    @Override
    public void startFullRecording(){//전자서명 참여  음성기록 동의 했을 경우 동일하게 음성 녹음 시작.
        if(formBean.isFullRecording && !isFullRecordingAgree) isFullRecordingAgree = true;

        if(attachCtlVoice != null){
            attachCtlVoice.recordPrepare();
        }
    }

    private void initializeLayoutProgress() {
        vProgressLayout = findViewById(R.id.commonProgressBarLayout);
        vProgressMessage = (TextView) vProgressLayout.findViewById(R.id.commonProgressBarText);
        // An empty click listener makes the progress overlay consume taps, so the screen behind it
        // does not react while it is shown.
        vProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Subclass hooks. absOnCreate runs near the end of onCreate, and absOnSaveInstanceState runs
     * after this class has written its own keys.
     */
    abstract void absOnCreate(Bundle savedInstanceState);

    abstract void absOnSaveInstanceState(Bundle outState);

    /**
     * The title buttons lead to exit, save and complete, each guarded by clearPageControlInput.
     * The subclass then receives the three buttons to adjust.
     */
    private void initializeLayoutTitle() {
        final View vTitleLayout = findViewById(R.id.titleLayout);

        final Button btnExit = (Button) vTitleLayout.findViewById(R.id.exitButton);
        final Button btnSave = (Button) vTitleLayout.findViewById(R.id.saveButton);
        final Button btnComplete = (Button) vTitleLayout.findViewById(R.id.completeButton);


        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeExit();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeSave();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeComplete();
            }
        });

        absSetButtonsInTitleLayout(btnExit, btnSave, btnComplete);
    }

    abstract void absSetButtonsInTitleLayout(Button btnExit, Button btnSave, Button btnComplete);

    /**
     * The panels are made VISIBLE inside an INVISIBLE wrapper, so they take part in layout and get
     * measured heights without being seen.
     */
    private void initializeLayoutAttachment(Bundle savedInstanceState) {
        final View vTitleLayout = findViewById(R.id.titleLayout);
        vAttachButtonPhoto = (AttachmentBadgeTextView) vTitleLayout.findViewById(R.id.attachButtonPhoto);
        vAttachButtonVoice = (AttachmentBadgeTextView) vTitleLayout.findViewById(R.id.attachButtonVoice);
        vAttachButtonEmail = (AttachmentBadgeTextView) vTitleLayout.findViewById(R.id.attachButtonEmail);
        vAttachButtonPen = (AttachmentBadgeTextView) vTitleLayout.findViewById(R.id.attachButtonPen);

        vAttachLayoutWrapper = (ViewGroup) findViewById(R.id.attachLayoutWrapper);
        vAttachLayoutPhoto = (ViewGroup) findViewById(R.id.attachLayoutPhoto);
        vAttachLayoutVoice = (ViewGroup) findViewById(R.id.attachLayoutVoice);
        vAttachLayoutEmail = (ViewGroup) findViewById(R.id.attachLayoutEmail);
        vAttachLayoutPen = (ViewGroup) findViewById(R.id.attachLayoutPen);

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

        attachCtlEmail.setInitialEmail(formBean.sendingTargetEmail);
        attachCtlVoice.setInitialSetting(savedInstanceState);
        attachCtlPen.setInitialSetting(eFormApplication.isUseDraw, savedInstanceState);

        // Proceeds only once the wrapper has laid out and the content is measured. Until then it
        // removes and re-adds itself for the next layout pass. Then it parks each panel above view
        // by its own height, shows the wrapper and only now attaches the button listeners, so no
        // panel opens before its height is known.
        vAttachLayoutWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JUtil.removeViewGlobalLayoutListener(vAttachLayoutWrapper, this);
                if(measuredContent == false) {
                    vAttachLayoutWrapper.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    return;
                }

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

        // Tapping the dim layer closes the open panel, the same as pressing its button again.
        vContentDim = findViewById(R.id.contentDimLayout);
        vContentDim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachLayerToggleByIndex(attachSelectIndex, true);
            }
        });
    }

    /**
     * The recording-time label starts hidden and empty.
     */
    private void initializeLayoutContentInfo() {
        vContentInfoLayout = (FrameLayout) findViewById(R.id.contentInfoLayout);
        vRecordingTime = (TextView) vContentInfoLayout.findViewById(R.id.recordTimeTextView);
        vPageCounter = (TextView) vContentInfoLayout.findViewById(R.id.pageCountTextView);

        setInfoRecordingTime(false, 0, "");
    }

    /**
     * An empty click listener makes the overlay layout absorb taps that miss the sign pad.
     */
    private void initializeLayoutContentOverlay() {
        vContentOverlayLayout = (FrameLayout) findViewById(R.id.contentOverlayLayout);
        vContentOverlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The pager builds a FormPageView per page, each wired to formPageDelegate and reporting the
     * resource count as its total. Data is set later in contentContainerMeasured, and a page
     * change updates the counter and the page focus.
     */
    private void initializeLayoutContent() {
        vContentLayout = (FrameLayout) findViewById(R.id.contentLayout);

        vResourcePager = new TransformablePagePager<FormPageView, ResourceBean>(self());
        vResourcePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setInfoPagerPage(position, false);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        vResourcePager.setAdapter(new TransformablePagePagerAdapter<FormPageView, ResourceBean>(getApplicationContext()) {
            @Override
            public FormPageView makeNewView(Context context) {
                return new FormPageView(context, formPageDelegate) {
                    @Override
                    public int totalPageCount() {
                        return formBean.resources.size();
                    }
                };
            }
        });

        vContentLayout.addView(vResourcePager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Each title action first lets the current page clear an active input control. When that
     * happens, the click does only that, and the action needs another click.
     */
    private void executeExit() {
        if(clearPageControlInput()) {
            return;
        }
        dialogExitConfirm().show();
    }

    private void executeSave() {
        if(clearPageControlInput()) {
            return;
        }
        dialogSaveContract().show();
    }

    private void executeComplete() {
        if(clearPageControlInput()) {
            return;
        }
        executeCompleteRun();
    }

    /**
     * Validation runs on an AsyncTask with the progress overlay up, in this order: sequence,
     * required fields, text formats, email-send fields. The first failure moves the pager to the
     * failing page and shows its dialog. Only a full pass opens the result screen, and nothing
     * runs when the pager is empty.
     */
    private void executeCompleteRun() {
        if(vResourcePager.getAdapter().getCount() < 1) {
            return;
        }

        isExecutingComplete = true;
        new AsyncTask<Void, Void, Boolean>() {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            // The resource count is read once, when the task is created, and every loop below uses
            // it.
            final int resourceCount = formBean.resources.size();

            // Pager moves and dialogs are posted to the main looper because doInBackground runs
            // off the UI thread. An index outside the adapter, such as -1, is ignored.
            private void setPagerPageIndex(final int pagerPageIndex) {
                final Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if(pagerPageIndex < 0 || pagerPageIndex >= vResourcePager.getAdapter().getCount()) {
                            return;
                        }
                        vResourcePager.setCurrentItem(pagerPageIndex, false);
                    }
                };
                uiHandler.post(uiTask);
            }
            private void showDialog(@NonNull final CustomAlertDialog dialog) {
                final Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                };
                uiHandler.post(uiTask);
            }

            @Override
            protected void onPreExecute() {
                isExecutingComplete = true;
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                final int pagerPageIndex = vResourcePager.getCurrentItem();

                boolean isErrorSeqRelated = false;
                // The sequence is checked only for NORMAL contracts. An INTERNAL sequence with a
                // name, or an EXTERNAL one with an HTTP option, needs a non-empty sequenceValue. A
                // null anywhere in the check, such as a missing formSequenceType, counts as an
                // error, and that dialog's OK ends the screen.
                if(formBean.contractStatus == ContractStatus.NORMAL) {
                    try {
                        if (formBean.formSequenceType.equals("INTERNAL")) {
                            if (formBean.sequenceName != null && !formBean.sequenceName.isEmpty()) {
                                isErrorSeqRelated = formBean.sequenceValue == null || formBean.sequenceValue.isEmpty();
                            }
                        } else if (formBean.formSequenceType.equals("EXTERNAL")) {
                            if (formBean.httpOption != null) {
                                isErrorSeqRelated = formBean.sequenceValue == null || formBean.sequenceValue.isEmpty();
                            }
                        }
                    }
                    catch (NullPointerException npe) {
                        npe.printStackTrace();
                        isErrorSeqRelated = true;
                    }
                }

                if(isErrorSeqRelated) {
                    setPagerPageIndex(pagerPageIndex);
                    showDialog(dialogValidationSequenceError());
                    return false;
                }


                boolean isErrorRequired = false;
                int requireErrorPos = -1;
                int resourceIndex = resourceCount;
                // These loops walk from the last page down, so the position left at the end is the
                // lowest failing page. Example: pages 0 to 4 fail at 3 and 1; 3 is stored first,
                // then 1, so the pager jumps to page 1.
                while(--resourceIndex >= 0) {
                    if (formBean.resources.get(resourceIndex).checkValidationRequired(formPageDelegate) == false) {
                        isErrorRequired = true;
                        requireErrorPos = resourceIndex;
                    }
                }
                if(isErrorRequired) {
                    setPagerPageIndex(requireErrorPos);
                    showDialog(dialogValidationRequiredError());
                    return false;
                }


                TextVerifierException textError = null;
                int textErrorPos = -1;
                resourceIndex = resourceCount;
                while(--resourceIndex >= 0) {
                    TextVerifierException tempError = formBean.resources.get(resourceIndex).checkValidationTextField(formPageDelegate);
                    if(tempError != null) {
                        textError = tempError;
                        textErrorPos = resourceIndex;
                    }
                }
                if(textError != null) {
                    final String dialogTitle = textError.getTitleByTypeOfTextField(self());
                    final String dialogMessage = textError.getMessageByTypeOfTextField(self());
                    // A text error stops completion only when it yields a non-empty message.
                    // Otherwise the email check still runs.
                    if(dialogMessage != null && !dialogMessage.isEmpty()) {

                        final CustomAlertDialog dialog = new CustomAlertDialog(self());
                        dialog.setTitle(dialogTitle);
                        dialog.setMessage(dialogMessage);
                        dialog.setPositiveButton(android.R.string.ok, null);

                        setPagerPageIndex(textErrorPos);
                        showDialog(dialog);
                        return false;
                    }
                }

                boolean isErrorEmailSend = false;
                int emailErrorPos = -1;
                // formBean.emails is emptied before this pass, so addresses added through
                // requestAddEmailTarget during the pass start from an empty list.
                formBean.emails.clear();
                resourceIndex = resourceCount;
                while(--resourceIndex >= 0) {
                    if (formBean.resources.get(resourceIndex).checkValidationEmailSendEvent(formPageDelegate) == false) {
                        isErrorEmailSend = true;
                        emailErrorPos = resourceIndex;
                    }
                }
                if(isErrorEmailSend) {
                    setPagerPageIndex(emailErrorPos);
                    showDialog(dialogValidationEmailSendEventError());
                    return false;
                }

                return true;
            }

            // The progress overlay hides and the flag resets for both outcomes. A null result
            // counts as failure.
            @Override
            protected void onPostExecute(Boolean result) {
                hideProgress();

                if(result != null && result) {
                    Intent intent = new Intent(self(), ReFillFormResultActt.class);
                    intent.putExtra("SAVED_INDEX", savedIndex);
                    // The request code is handled in onActivityResult. RESULT_OK finishes this
                    // screen. Any other result clears the clicked field and resets the stored
                    // pages.
                    self().startActivityForResult(intent, ReAbsFillFormResultActt.MY_REQUEST_CODE);
                }

                isExecutingComplete = false;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                isExecutingComplete = false;
            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                isExecutingComplete = false;
            }
        }.execute();
    }

    /**
     * Waits until the content layout has a real size close to the screen height before filling the
     * pager. The allowed gap is a quarter of the screen height in portrait and half in landscape.
     * Example: a 1920px portrait screen gives 480; a content height of 1300 differs by 620 and
     * waits for another layout pass, while 1600 proceeds.
     */
    protected void setLayoutContent(final int pagerPageIndex) {
        final ViewTreeObserver.OnGlobalLayoutListener measureChecker = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JUtil.removeViewGlobalLayoutListener(vContentLayout, this);

                final int screenHeight = getResources().getDisplayMetrics().heightPixels;
                final int contentLayoutWidth = vContentLayout.getMeasuredWidth();
                final int contentLayoutHeight = vContentLayout.getMeasuredHeight();
                final int criteria = screenHeight / (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 4 : 2);
                if(contentLayoutWidth < 1 || contentLayoutHeight < 1 || (screenHeight - contentLayoutHeight) > criteria) {
                    vContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }
                else {
                    contentContainerMeasured(pagerPageIndex, contentLayoutWidth, contentLayoutHeight);
                }
            }
        };
        // The check runs once immediately, so the listener is registered only when the size is not
        // ready yet.
        measureChecker.onGlobalLayout();
    }

    /**
     * Hands the measured size and padding to the adapter, loads the resources, jumps to the
     * requested page and sets measuredContent. That flag releases the attachment setup and the
     * delayed panel restore in onCreate.
     */
    private void contentContainerMeasured(final int pagerPageIndex, final int width, final int height) {
        vResourcePager.getAdapter().setParentSize(width, height);
        vResourcePager.getAdapter().setParentPadding(vContentLayout.getPaddingLeft(), vContentLayout.getPaddingTop(),
                vContentLayout.getPaddingRight(), vContentLayout.getPaddingBottom());
        vResourcePager.getAdapter().setDatas(formBean.resources);
        vResourcePager.getAdapter().notifyDataSetChanged();
        vResourcePager.setCurrentItem(pagerPageIndex);

        setInfoPagerPage(pagerPageIndex, !isCreated);
        measuredContent = true;
    }

    /**
     * While the voice panel is open the label stays hidden even when visible is true. The text is
     * updated in every case.
     */
    private void setInfoRecordingTime(final boolean visible, final long progress, final String sec) {
        if (vRecordingTime == null) {
            return;
        }
        vRecordingTime.setVisibility(attachSelectIndex != ATTACH_INDEX_VOICE && visible ? View.VISIBLE : View.GONE);
        vRecordingTime.setText(sec);
    }

    /**
     * Marks the page on screen as the current resource and gives it focus, then shows a one-based
     * counter. Example: position 2 of 5 pages shows "3 / 5". With no pages, or a position past the
     * end, the counter is blank.
     */
    private void setInfoPagerPage(final int position, boolean showDialog) {
        final FormPageView currentView = vResourcePager.getCurrentView();
        if(currentView != null) {
            CurrentResource.setResourceId(currentView.getPageResourceId());
            currentView.onGotFocus();
        }

        if(vPageCounter == null) {
            return;
        }

        int resourceCount = vResourcePager.getAdapter().getCount();
        int selectedPageNum = position + 1;

        if (resourceCount < 1) {
            vPageCounter.setText("");
        }
        else if (selectedPageNum > resourceCount) {
            vPageCounter.setText("");
        }
        else {
            vPageCounter.setText(String.format("%d / %d", selectedPageNum, resourceCount));
        }
    }

    /**
     * True when the page on screen cleared an active input control. Title actions then stop
     * without acting.
     */
    protected boolean clearPageControlInput() {
        final FormPageView currentView = vResourcePager.getCurrentView();
        if(currentView != null) {
            return currentView.controlInputClear();
        }
        return false;
    }

    protected void penDrawUndo() {
        final FormPageView currentView = vResourcePager.getCurrentView();
        if(currentView == null) {
            return;
        }
        currentView.drawUndo();
    }
    protected void penDrawRedo() {
        final FormPageView currentView = vResourcePager.getCurrentView();
        if(currentView == null) {
            return;
        }
        currentView.drawRedo();
    }
    /**
     * Clears the AppData maps, empties each resource's three lists and puts those same list
     * objects back under the resource id, so the maps and the resources keep sharing lists. Each
     * stored page view then erases what it shows.
     */
    protected void penDrawEraseAll() {
        AppData.drawMap.clear();
        AppData.drawUndoMap.clear();
        AppData.drawRedoMap.clear();
        for (ResourceBean resourceBean : formBean.resources) {
            resourceBean.drawList.clear();
            resourceBean.drawUndoList.clear();
            resourceBean.drawRedoList.clear();
            AppData.drawMap.put(resourceBean.id, resourceBean.drawList);
            AppData.drawUndoMap.put(resourceBean.id, resourceBean.drawUndoList);
            AppData.drawRedoMap.put(resourceBean.id, resourceBean.drawRedoList);
        }
        final ArrayList<FormPageView> storedViews = vResourcePager.getAdapter().getStoredViews();
        if(storedViews == null) {
            return;
        }
        for(FormPageView v : storedViews) {
            v.drawEraseAll();
        }
    }

    protected void showProgress() {
        showProgress("");
    }
    protected void showProgress(final int messageStringId) {
        showProgress(getResources().getString(messageStringId));
    }
    /**
     * Runs at once on the UI thread, or posts to the progress view from any other thread. A null
     * or empty message hides the message text.
     */
    protected void showProgress(final String message) {
        final Runnable uiTask = new Runnable() {
            @Override
            public void run() {
                vProgressMessage.setVisibility((message == null || message.isEmpty()) ? View.GONE : View.VISIBLE);
                vProgressMessage.setText(message);
                vProgressLayout.setVisibility(View.VISIBLE);
            }
        };
        if(JUtil.isUiThread()) {
            uiTask.run();
        }
        else {
            vProgressLayout.post(uiTask);
        }
    }
    protected void hideProgress() {
        final Runnable uiTask = new Runnable() {
            @Override
            public void run() {
                vProgressLayout.setVisibility(View.GONE);
            }
        };
        if(JUtil.isUiThread()) {
            uiTask.run();
        }
        else {
            vProgressLayout.post(uiTask);
        }
    }

    /**
     * Dismisses and replaces any instance that is showing. The new one is kept in the field so
     * requestFormDialogCanVisible can tell whether it is showing.
     */
    protected CustomAlertDialog dialogExitConfirm() {
        if(dialogExitConfirm != null && dialogExitConfirm.isShowing()) {
            dialogExitConfirm.dismiss();
        }
        dialogExitConfirm = null;

        dialogExitConfirm = new CustomAlertDialog(self());
        dialogExitConfirm.setTitle(R.string.go_to_menu);
        dialogExitConfirm.setMessage(R.string.dialog_message_fill_form_exit);
        dialogExitConfirm.setPositiveButton(R.string.ok, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                finish();
            }
        });
        dialogExitConfirm.setNegativeButton(android.R.string.cancel, null);

        return dialogExitConfirm;
    }

    /**
     * Follows the same replace pattern, with a name input. The field lets
     * requestFormDialogCanVisible see whether the dialog is up.
     */
    protected CustomAlertDialog dialogSaveContract() {
        if(dialogSaveContract != null && dialogSaveContract.isShowing()) {
            dialogSaveContract.dismiss();
        }
        dialogSaveContract = null;

        final View vInput = View.inflate(self(), R.layout.temp_save_naming_layout, null);
        final EditText vInputName = (EditText) vInput.findViewById(R.id.saveNamingEditText);
        dialogSaveContract = new CustomAlertDialog(self());
        dialogSaveContract.setView(vInput);
        dialogSaveContract.setTitle(R.string.save_temporarily);
        dialogSaveContract.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                final String inputName = vInputName.getText().toString();
                JUtil.keyboardHide(vInputName);

                // The save sets the status to NORMAL, uses the typed name or the form name when
                // the input is blank, and stores the form under savedIndex with the drawing maps.
                // Success ends the screen. Failure shows a dialog whose Yes reopens this one.
                formBean.contractStatus = ContractStatus.NORMAL;
                formBean.tempName = inputName.isEmpty() ? formBean.name : inputName;
                formBean.isUseDraw = eFormApplication.isUseDraw;
                saveContractDataWorker.saveContractWithPen(savedIndex, formBean.tempName, false, true,
                        AppData.drawMap, AppData.drawUndoMap, AppData.drawRedoMap, new SaveContractDataWorker.SaveContractListener() {
                            @Override
                            public void onSavedContract(boolean isDone, String name) {
                                if (isDone) {
                                    finish();
                                } else {
                                    dialogSaveContractResult().show();
                                }
                            }
                        });
            }
        });
        dialogSaveContract.setNegativeButton(android.R.string.cancel, null);

        return dialogSaveContract;
    }

    protected CustomAlertDialog dialogSaveContractResult() {
        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setTitle(R.string.saving_contract_error);
        dialog.setMessage(R.string.failed_to_saving_contract);
        dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                dialogSaveContract().show();
            }
        });
        dialog.setNegativeButton(android.R.string.no, null);
        return dialog;
    }

    /**
     * Same title and message as the sequence validation error, and its OK also ends the screen.
     */
    protected CustomAlertDialog dialogGettingSequenceFailed() {
        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setTitle(R.string.sequence_error);
        dialog.setMessage(R.string.failed_to_getting_sequence_data);
        dialog.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                finish();
            }
        });
        return dialog;
    }

    protected CustomAlertDialog dialogValidationSequenceError() {
        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setTitle(R.string.sequence_error);
        dialog.setMessage(R.string.failed_to_getting_sequence_data);
        dialog.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                finish();
            }
        });
        return dialog;
    }

    protected CustomAlertDialog dialogValidationRequiredError() {
        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setTitle(R.string.required_fields_empty);
        dialog.setMessage(R.string.please_fill_required_field);
        dialog.setPositiveButton(android.R.string.ok, null);
        return dialog;
    }
    protected CustomAlertDialog dialogValidationEmailSendEventError() {
        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setTitle(R.string.reference_email_value_error);
        dialog.setMessage(R.string.please_check_email_field);
        dialog.setPositiveButton(android.R.string.ok, null);
        return dialog;
    }

    /**
     * On the first opening of pen mode (isDrawUsed false), draw is marked as used and drawing on
     * is preselected with both choices shown. Later openings show only the current choice. The
     * choices flip together, so tapping the selected one selects the other. OK stores the choice
     * on the application and the form, marks the popup as shown and syncs the pen switch. The
     * dialog is not cancelable and has only an OK button.
     */
    protected CustomAlertDialog dialogPenInitialPopup() {
        @SuppressLint("InflateParams")
        final View vModePopup = View.inflate(self(), R.layout.draw_mode_popup, null);
        final View cvModeOk = vModePopup.findViewById(R.id.item_mode_ok);
        final View cvModeNo = vModePopup.findViewById(R.id.item_mode_no);
        cvModeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isSelected =  !v.isSelected();
                cvModeOk.setSelected(isSelected);
                cvModeNo.setSelected(!isSelected);
            }
        });
        cvModeNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isSelected =  !v.isSelected();
                cvModeOk.setSelected(!isSelected);
                cvModeNo.setSelected(isSelected);
            }
        });

        if(formBean.isDrawUsed == false) {
            formBean.isDrawUsed = true;
            cvModeOk.setSelected(true);
        }
        else {
            formBean.isUseDraw = eFormApplication.isUseDraw;
            if(eFormApplication.isUseDraw == true) {
                cvModeOk.setSelected(true);

                cvModeOk.setVisibility(View.VISIBLE);
                cvModeNo.setVisibility(View.GONE);
            }
            else {
                cvModeNo.setSelected(true);

                cvModeOk.setVisibility(View.GONE);
                cvModeNo.setVisibility(View.VISIBLE);
            }
        }

        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(vModePopup);
        dialog.setTitle(R.string.drawmode_select);
        dialog.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                final boolean isDraw = cvModeOk.isSelected();
                eFormApplication.isUseDraw = isDraw;
                formBean.isUseDraw = eFormApplication.isUseDraw;
                attachCtlPen.setIsInitialPopupShown(true);
                attachCtlPen.setDrawUseSwitch(eFormApplication.isUseDraw);
            }
        });

        return dialog;
    }

    protected CustomAlertDialog dialogPenNotEnabled() {
        final CustomAlertDialog dialog = new CustomAlertDialog(self());
        dialog.setTitle(R.string.dialog_title_not_use);
        dialog.setMessage(R.string.dialog_message_only_available_when_writing);
        dialog.setPositiveButton(android.R.string.ok, null);
        return dialog;
    }

    /**
     * Runs the button's click for the given panel. Because execute flips the selection, passing
     * the open panel's index closes it. Returns true for any panel index and false for NONE or an
     * unknown value, which lets back handling fall through to the exit dialog.
     */
    @SuppressWarnings("unchecked")
    private boolean attachLayerToggleByIndex(int attachLayerIndex, boolean isAnimate) {
        switch (attachLayerIndex) {
            case ATTACH_INDEX_PHOTO:
                attachButtonClickListenerPhoto.execute(vAttachButtonPhoto, isAnimate);
                return true;
            case ATTACH_INDEX_VOICE:
                attachButtonClickListenerVoice.execute(vAttachButtonVoice, isAnimate);
                return true;
            case ATTACH_INDEX_EMAIL:
                attachButtonClickListenerEmail.execute(vAttachButtonEmail, isAnimate);
                return true;
            case ATTACH_INDEX_PEN:
                attachButtonClickListenerPen.execute(vAttachButtonPen, isAnimate);
                return true;
        }
        return false;
    }

    /**
     * Unchecked cast of this to the subclass type T.
     */
    protected T self() {
        return (T) this;
    }
}
