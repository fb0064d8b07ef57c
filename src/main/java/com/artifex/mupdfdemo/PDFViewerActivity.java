/*
 * Hosts a MuPDF document viewer for a brochure, with a slide-in toolbar and page counter, freehand
 * pen drawing, text highlighting with undo and redo, and deletion of selected annotations.
 * onCreate opens or reuses a MuPDFCore and calls loadPDF to build a MuPDFReaderView with a paged
 * seek bar. It then wires the toolbar toggles, which switch the reader between Viewing, Drawing
 * and Highlighting modes. Across a configuration change, onRetainCustomNonConfigurationInstance
 * hands the core, drawn items and delete selection to the next instance. onSaveInstanceState
 * stores the page, colours and tool state in the Bundle. Two nested layout listeners restore
 * drawings and the selection once the page view has been laid out.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.artifex.mupdfdemo.tasker.DeleteAnnotationTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;

/**
 * The activity implements both delete-dialog handlers itself, so the page adapter and page views
 * call back into it. That way the pen and highlight delete popups, and the delete selection
 * fields, all live in one place.
 */
public class PDFViewerActivity extends AbstractPDFViewerActivity implements MuPDFPageAdapter.PageViewAnnotationHandler, MuPDFPageView.HandleDeleteHLItemDlg, MuPDFPageView.HandleDeletePenItemDlg {

    /**
     * Top toolbar container; its measured height becomes the reader's top padding, and its
     * visibility is toggled with the page counter.
     */
    private View brochureToolBarFrame;
    private Button exitButton;
    private Button connectedForm;
    private ImageButton searchButton;
    private ToggleButton drawButton;
    private ToggleButton highLightButton;


    /* Animations */
    private Animation slideDownFadeInAnimation, slideDownFadeOutAnimation;
    /**
     * Loaded in initAnimations. The toolbar slides down in and up out, and the page counter slides
     * up in and down out.
     */
    private Animation slideUpFadeInAnimation, slideUpFadeOutAnimation;

    private View pageCounterFrame;
    /**
     * Seek bar in units of mPageSliderRes per page, so a page index p maps to progress p *
     * mPageSliderRes.
     */
    private SeekBar pdfViewerSeekBar;

    /* Page Seek Bar */
    private int mPageSliderRes;

    /* Pen Setting */
    private PopupWindow penSettingWindow;

    // 가장 최신의 Pen color
    private PageView.PenColor currentPenColor;
    /**
     * Radio button id of the last chosen pen colour; 0 means none yet, and the colour picker then
     * falls back to the black button.
     */
    private int latestSelectedInkColorId = 0;
    /**
     * Pen width seek bar progress. The ink width in use is (progress + 1) * 3, so the default 4
     * gives 15; values below 1 are reset to 4.
     */
    private int latestSelectedInkWidthProgress = 4;

    /**
     * Highlight colour passed to selectHighlightColor; onCreate defaults it to Red when nothing is
     * restored.
     */
    private PageView.PenColor currentHLColor;
    /**
     * Radio button id of the last chosen highlight colour; 0 makes the picker check the red
     * button.
     */
    private int latestSelectedHighlightColorId = 0;

    // UI 최신 상태 (Recreate를 위함)
    private int latestPenPage; // Drawings
    /**
     * Pen items of the displayed page, carried over a configuration change together with
     * latestPenPage.
     */
    private List<PenItem> latestDrawnPenItems;
    private List<PenItem> latestStatePenItems;
    /**
     * Highlight groups keyed by page index. They are handed to the reader view through
     * setHLItemsGroup, and the retained copy is restored from SavedInstances.
     */
    private SparseArray<List<List<HLItem>>> latestDrawnHLItemsGroup;
    private List<List<HLItem>> latestDrawingHLItems;
    /**
     * Last saved highlight state of the displayed page, restored together with
     * latestDrawingHLItems through putAllStateHLGroup.
     */
    private List<List<HLItem>> latestSavedStateHLItems; // contains drawingHL and exists HL items


    /**
     * Page of the annotation selected for deletion. Page moves, taps on the document and completed
     * deletions reset it to -1.
     */
    int deletePage; // 페이지 변경시, 이전 선택(페이지) 정보를 지움
    /**
     * Selection rectangle of the annotation pending deletion; it is redrawn with setItemSelectBox
     * after recreation.
     */
    RectF deleteSelectedBox; // 새로 생긴 redraw(deselect)시 변경된 부분을 위한 것으로 선택 사각영역
    /**
     * Non-null only for a highlight selection. The restore code uses it to choose between
     * deleteHLItemAction and deletePenItemAction.
     */
    List<HLItem> deleteHLItems;
    /**
     * Index of the selected pen annotation, or -1 when the selection is a highlight or nothing is
     * selected.
     */
    int deleteIndexOfAnnotations;

    /**
     * Single delete button popup, created on first use in showDeleteAnnoPopupWindow and reused
     * afterwards.
     */
    private PopupWindow deletePopupWindow;
    /**
     * Only one delete task is kept. Starting a new pen deletion cancels the previous one before
     * replacing it.
     */
    private AsyncTask<DeleteAnnotationTask.Info, Void, Void> deleteAnnotationTasker;

    private String searchWords;

    /**
     * Restores state in two layers: retained objects from the previous instance, then Bundle
     * values. It opens the document only when no core was carried over. Then it builds the reader
     * and toolbar, and for a configuration change it schedules the restore of drawings and
     * selection after layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initMainLayout();

        // Defaults used when there is no Bundle: first page, no tool active, no pen popup, and
        // toolbar and counter hidden.
        int lastPageNumber = 0;
        boolean usedDrawing = false;
        boolean usedHighlighting = false;
        boolean usedPenSettingWindow = false;
        boolean topNbottomShowing = false;

        // Non-null only when this instance replaces one that returned a SavedInstances from
        // onRetainCustomNonConfigurationInstance. This lets a live core and in-memory items
        // survive without reopening the file.
        @SuppressWarnings("deprecation")
        final SavedInstances savedInstances = (SavedInstances) getLastCustomNonConfigurationInstance();
        // A core already set is kept; otherwise the retained one is reused so the document is not
        // parsed again.
        if (savedInstances != null) {
            if (muPDFCore == null) muPDFCore = savedInstances.mainCore;
            latestDrawnHLItemsGroup = savedInstances.latestDrawnHLItemsGroup;
            latestDrawingHLItems = savedInstances.latestDrawingHLItems;
            latestSavedStateHLItems = savedInstances.latestSavedStateHLItems;
            latestPenPage = savedInstances.latestPenPage;
            latestDrawnPenItems = savedInstances.latestDrawnPenItems;
            latestStatePenItems = savedInstances.latestStatePenItems;
            deletePage = savedInstances.deletePage;
            deleteSelectedBox = savedInstances.deleteSelectedBox;
            deleteHLItems = savedInstances.deleteHLItems;
            deleteIndexOfAnnotations = savedInstances.deleteIndexOfAnnotations;
        }

        // Keys here mirror those written in onSaveInstanceState; the getInt defaults of 0 and 4
        // apply when a key is absent.
        if (savedInstanceState != null) {
            // onSaveInstanceState(Bundle outState) 로 부터 복원한다.
            pdfFileName = savedInstanceState.getString("PDF_FILE_PATH");
            lastPageNumber = savedInstanceState.getInt("LAST_PAGE_NUMBER", 0);
            currentPenColor = (PageView.PenColor) savedInstanceState.getSerializable("currentPenColor");
            latestSelectedInkWidthProgress = savedInstanceState.getInt("currentPenWidthProgress", 4);
            currentHLColor = (PageView.PenColor) savedInstanceState.getSerializable("currentHLColor");
            // Maps the restored pen colour to its radio button id, treating null as Black. For
            // example, Blue selects R.id.penColorBlue, and any colour without a case selects the
            // black button.
            switch (currentPenColor != null ? currentPenColor : PageView.PenColor.Black) {
                case Red:
                    latestSelectedInkColorId = R.id.penColorRed;
                    break;
                case Green:
                    latestSelectedInkColorId = R.id.penColorGreen;
                    break;
                case Blue:
                    latestSelectedInkColorId = R.id.penColorBlue;
                    break;
                case Yellow:
                    latestSelectedInkColorId = R.id.penColorYellow;
                    break;
                default:
                    latestSelectedInkColorId = R.id.penColorBlack;
                    break;
            }
            // The highlight mapping defaults to the red button because the picker hides the black
            // button for highlighting.
            switch (currentHLColor != null ? currentHLColor : PageView.PenColor.Red) {
                default:
                    latestSelectedHighlightColorId = R.id.penColorRed;
                    break;
                case Green:
                    latestSelectedHighlightColorId = R.id.penColorGreen;
                    break;
                case Blue:
                    latestSelectedHighlightColorId = R.id.penColorBlue;
                    break;
                case Yellow:
                    latestSelectedHighlightColorId = R.id.penColorYellow;
                    break;
            }

            usedDrawing = savedInstanceState.getBoolean("usedDrawing", false);
            usedHighlighting = savedInstanceState.getBoolean("usedHighlighting", false);
            usedPenSettingWindow = savedInstanceState.getBoolean("usedPenSettingWindow", false);
            topNbottomShowing = savedInstanceState.getBoolean("topNbottomShowing", false);
        }

        // 기본값 지정
        if (currentPenColor == null) currentPenColor = PageView.PenColor.Black;
        // Applied after both restore paths, so a first launch and a restore missing these keys get
        // the same defaults.
        if (currentHLColor == null) currentHLColor = PageView.PenColor.Red;
        // Guards against a stored progress of 0, which would otherwise give an ink width of 3.
        if (latestSelectedInkWidthProgress < 1) latestSelectedInkWidthProgress = 4;

        // 만약 muPDFCore == null 이면, Intent에서 파일명 읽어와서 열기
        if (muPDFCore == null) {
            // The brochure title, offline flag and document URI come from the launching Intent
            // only on this fresh-open path.
            Intent intent = getIntent();
            ((TextView)findViewById(R.id.brochureTitleTextView)).setText(intent.getStringExtra("BROCHURE_NAME"));
            isOfflineMode =  intent.getBooleanExtra("isOfflineMode", false);
            Uri selectedPDFUri = intent.getData();
            byte buffer[] = null;
            // A content URI is first queried for its "_data" column. A path found there is opened
            // as a file; otherwise the whole stream is read into memory.
            if (selectedPDFUri != null && selectedPDFUri.toString().startsWith("content://")) {
                // For content URIs, look up the file path; fall back to reading the stream.
                Cursor cursor = getContentResolver().query(selectedPDFUri, new String[] { "_data" }, null, null, null);
                // An empty cursor leaves buffer null and the URI unchanged, so the later path
                // branch is used.
                if (cursor.moveToFirst()) {
                    String str = cursor.getString(0);
                    // A non-null column value replaces the URI, so the file branch below decodes
                    // and opens that path.
                    if (str != null) {
                        selectedPDFUri = Uri.parse(str);
                    } else {
                        // We have a stream to read from
                        InputStream is = null;
                        int len;
                        String errorMessage = null;

                        try {
                            is = getContentResolver().openInputStream(selectedPDFUri);
                            // The whole stream is read into the buffer. Any exception or
                            // OutOfMemoryError shows the open error dialog
                            // and stops onCreate.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Reads in 8192-byte chunks until read returns -1, so the stream
                            // length need not be known in advance.
                            byte[] chunk = new byte[8192];
                            while ((len = is.read(chunk)) != -1) bos.write(chunk, 0, len);
                            buffer = bos.toByteArray();
                            is.close();
                        } catch (OutOfMemoryError e) {
                            System.out.println("Out of memory during buffer reading");
                            errorMessage = e.toString();
                        } catch (Exception e) {
                            errorMessage = e.toString();
                        }
                        // Any failure while reading the stream shows the open error dialog and
                        // stops onCreate before loadPDF.
                        if (errorMessage != null) {
                            showOpenDocumentErrorDlg();
                            return;
                        }
                    }
                }
            }

            // An in-memory buffer takes priority; otherwise the URI's decoded path is made
            // absolute and opened as a file.
            if (buffer != null) {
                muPDFCore = openPDFByBuffer(buffer);
            } else {
                String path = Uri.decode(selectedPDFUri.getEncodedPath());
                File file = new File(path);
                path = file.getAbsolutePath();
                muPDFCore = openPDFByFile(path);
            }
            // Clears any search result left from a previously opened document.
            SearchTaskResult.set(null);
        }
        // A password-protected document stops setup here and hands over to requestDocumentPassword
        // with the same Bundle.
        if (muPDFCore != null && muPDFCore.needsPassword()) {
            // 만약 file이 암호 필요하다면
            requestDocumentPassword(savedInstanceState);
            return;
        }
        else if (muPDFCore != null && muPDFCore.countPages() == 0){
            // A document with no pages is treated as not opened, so loadPDF returns early for it.
            muPDFCore = null;
        }

        // Ensures the reader always gets a non-null group map, since setHLItemsGroup is handed
        // this object in loadPDF.
        if (latestDrawnHLItemsGroup == null)
            latestDrawnHLItemsGroup = new SparseArray<>();

        // A NullPointerException raised while loading is treated as a missing document: the
        // no-file dialog is shown and setup stops.
        try {
            loadPDF(savedInstanceState, lastPageNumber);
        } catch (NullPointerException e) {
            e.printStackTrace();
            showNoPDFFileDlg();
            return;
        }

        initAnimations();

        drawButton = (ToggleButton) findViewById(R.id.drawingButton);
        highLightButton = (ToggleButton) findViewById(R.id.textHighlightButton);

        // Creates the empty pen popup now; its content is inflated lazily the first time
        // showColorPicker runs.
        generatePenSettingWindow();
        generateConnectedFormPopup(findViewById(R.id.connectedForms));

        // Both bars start invisible, so the later useToolBar and usePageCounter calls animate them
        // in only when needed.
        invisibleWidgets();
        findViewById(R.id.nextButton).setEnabled(false);
        findViewById(R.id.prevButton).setEnabled(false);

        // Re-checks the restored tool and switches the reader mode before the visibility of the
        // bars is applied.
        initToolBar(usedDrawing, usedHighlighting);
        useToolBar(topNbottomShowing);
        usePageCounter(topNbottomShowing);

        // Drawn items and the delete selection can be restored only after the new reader and its
        // current page view have been laid out, hence the layout listeners.
        if (savedInstances != null) {
            // The pen popup is reopened only if it was showing, anchored to whichever tool was
            // active, with drawing taking precedence over highlighting.
            final View selectedPenView = !usedPenSettingWindow ? null : usedDrawing ? drawButton : usedHighlighting ? highLightButton : null;
            // 0 marks drawing, 1 highlighting and -1 no tool; the switch below uses it to set the
            // undo and redo buttons.
            final int selectedPenToolId = usedDrawing ? 0 : usedHighlighting ? 1 : -1;
            final boolean _topNbottomShowing = topNbottomShowing;
            // Fires once: the first layout pass of the reader, after which the displayed page view
            // can be looked up.
            muPDFReaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                void removeListener() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        muPDFReaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        muPDFReaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Removes itself first so later layout passes do not repeat the restore; the SDK
                // check picks the removal method the running platform provides.
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    removeListener();
                    // If the reader cannot report its displayed view yet, the restore is dropped
                    // rather than retried.
                    final int displayedViewIndex;
                    final MuPDFPageView currentView;
                    try {
                        displayedViewIndex = muPDFReaderView.getDisplayedViewIndex();
                        currentView = (MuPDFPageView)muPDFReaderView.getDisplayedView();
                    } catch(Exception e) { return; }
                    if (currentView == null) return;

                    if (selectedPenView != null) {
                        showColorPicker(selectedPenView);
                    }
                    // A second one-shot listener waits for the page view's own layout, since items
                    // are drawn in its coordinates.
                    currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        void removeListener() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                currentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            else
                                currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        @Override
                        public void onGlobalLayout() {
                            removeListener();

                            // Items belong to the page shown when state was saved. If the reader
                            // now shows another page, these items are not applied, so they never
                            // land on the wrong page.
                            if (savedInstances.latestPenPage == displayedViewIndex) {   // recreate 된 시점의 페이지가 동일한 경우에만 PenItems를 복원한다.
                                currentView.putPenItems(savedInstances.latestDrawnPenItems, savedInstances.latestStatePenItems);
                                currentView.putAllStateHLGroup(savedInstances.latestDrawingHLItems, savedInstances.latestSavedStateHLItems);
                                // Hands the page view its stored highlight groups from the reader,
                                // if the reader holds any for this page.
                                if (muPDFReaderView.getHLItemsGroup().get(displayedViewIndex) != null)
                                    currentView.setHLItemGroupList(muPDFReaderView.getHLItemsGroup().get(displayedViewIndex));
                                muPDFReaderView.drawHLItems(currentView, savedInstances.latestDrawingHLItems);
                                currentView.selectInkColor(currentPenColor);
                                currentView.selectHighlightColor(currentHLColor);
                                // Reapplies the pen colour, highlight colour and width, using the
                                // same (progress + 1) * 3 width rule as the pen popup.
                                currentView.setInkWidth((latestSelectedInkWidthProgress + 1) * 3);

                                // Undo (prev) and redo (next) are enabled from the page's undo
                                // stacks, using the same rules as the touch-up listener in
                                // loadPDF.
                                switch (selectedPenToolId){
                                    case 0:
                                        findViewById(R.id.prevButton).setEnabled(!currentView.isDrawingPenStatesEmpty() && !currentView.isSavedPenStatesFull());
                                        findViewById(R.id.nextButton).setEnabled(!currentView.isSavedStatesPenEmpty());
                                        break;
                                    case 1:
                                        findViewById(R.id.prevButton).setEnabled(!currentView.isDrawingHLItemsEmpty() || !currentView.isStatusHLItemsFull());
                                        findViewById(R.id.nextButton).setEnabled(!currentView.isStatusHLItemsEmpty());
                                        break;
                                }

                                useToolBar(_topNbottomShowing);
                                usePageCounter(_topNbottomShowing);
                            }

                            // Reinstates the selection box and its delete action only when the
                            // selection was made on the page now displayed. A non-empty
                            // deleteHLItems marks a highlight selection; anything else is treated
                            // as a pen annotation.
                            if ((savedInstances.deletePage == displayedViewIndex) && savedInstances.deleteSelectedBox != null) {
                                try {
                                    if (savedInstances.deleteHLItems != null && !savedInstances.deleteHLItems.isEmpty()) {
                                        currentView.setItemSelectBox(savedInstances.deleteSelectedBox);
                                        currentView.setDeleteViewActionRuunable(deleteHLItemAction(savedInstances.deletePage, savedInstances.deleteHLItems));
                                    } else {
                                        currentView.setItemSelectBox(savedInstances.deleteSelectedBox);
                                        currentView.setDeleteViewActionRuunable(deletePenItemAction(savedInstances.deletePage, savedInstances.deleteIndexOfAnnotations));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Copies the retained selection back into fields, so a later retain
                            // passes it on again even when it was not applied.
                            deletePage = savedInstances.deletePage;
                            deleteSelectedBox = savedInstances.deleteSelectedBox;
                            deleteHLItems = savedInstances.deleteHLItems;
                            deleteIndexOfAnnotations = savedInstances.deleteIndexOfAnnotations;
                        }
                    });
                }
            });
        }
    }

    /**
     * 상단 툴바, 연결 양식 버튼, 페이지 카운터 영역의 뷰를 초기화한다.
     */
    private void initMainLayout() {
        // Without brochure data shared from the previous screen, only the no-file dialog is shown
        // and none of the views below are wired.
        if (PublicDataContainer.currentBrochureData == null) {
            showNoPDFFileDlg();
            return;
        }

        // The exit button behaves like the system back button.
        exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        connectedForm = (Button) findViewById((R.id.connectedForms));
        // Hides the connected forms button in offline mode or when the brochure has no selected
        // forms.
        if ((isOfflineMode | (PublicDataContainer.currentBrochureData.selectedForms == null))|| (PublicDataContainer.currentBrochureData.selectedForms.size() <= 0)) {
            connectedForm.setVisibility(View.GONE);
            connectedForm.setText("");
            connectedForm.setEnabled(false);
        }
        // 유저가 접근 권한이 없는 경우에는 메시지 창을 띄워준다.
        connectedForm.setEnabled(true);
        // Checks permission on every click: guests and users with contract upload permission
        // toggle the forms list popup; anyone else gets the permission error dialog.
        connectedForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guestModeManager.isGuestMode || PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
                    //authorized user
                } else {
                    // no permission
                    showPermissionErrorDlg();
                    return;
                }
                if (listPopupWindow.isShowing()) {
                    listPopupWindow.dismiss();
                } else {
                    listPopupWindow.show();
                }
            }
        });
        brochureToolBarFrame = findViewById(R.id.brochureToolBarFrame);
        // An empty click listener makes the toolbar consume taps so they do not reach the document
        // underneath.
        brochureToolBarFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing.
            }
        });

        pageCounterFrame = findViewById(R.id.pageCounterFrame);
        // Same as the toolbar: the page counter frame consumes taps that would otherwise fall
        // through to the reader.
        pageCounterFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing.
            }
        });

        pdfViewerSeekBar = (SeekBar)findViewById(R.id.pdfViewerSeekBar);
        pageCounterTextView = (TextView)findViewById(R.id.pageCountTextView);
    }

    /**
     * 브로슈어 화면의 애니메이션을 초기화한다.
     */
    private void initAnimations(){
        // Animations are loaded once and reused by useToolBar and usePageCounter.
        slideDownFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.brochure_slide_down_fade_in);
        slideDownFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.brochure_slide_down_fade_out);
        slideUpFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.brochure_slide_up_fade_in);
        slideUpFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.brochure_slide_up_fade_out);
    }

    /**
     * Builds a full-width popup 70 dp tall (140 px at density 2). It is not outside-touchable, so
     * it is closed by the tool toggles and page moves.
     */
    private void generatePenSettingWindow() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        penSettingWindow = new PopupWindow();
        penSettingWindow.setWidth(dm.widthPixels);
        penSettingWindow.setHeight((int)(70 * dm.density));
        // An animation style of -1 selects the popup's default animation.
        penSettingWindow.setAnimationStyle(-1);
        penSettingWindow.setOutsideTouchable(false);
        // A background drawable is set on the popup; without one, PopupWindow does not handle
        // touches outside or the back key on older platforms.
        penSettingWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Bars are made INVISIBLE rather than GONE so they keep their measured size for the reader
     * padding.
     */
    private void invisibleWidgets() {
        pageCounterFrame.setVisibility(View.INVISIBLE);
        findViewById(R.id.brochureToolBarFrame).setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the reader view for the current core and subclasses it to keep the page counter and
     * seek bar in step with page moves and taps. It also pads the pages around the two bars, wires
     * the seek bar, and adds the reader beneath the other views of the main container.
     */
    @Override
    protected void loadPDF(Bundle savedInstanceState, int lastPageNumber) throws NullPointerException  {
        if (muPDFCore == null) return;
        // smax is the last page index but at least 1, so a single-page document avoids dividing by
        // zero.
        int smax = Math.max(muPDFCore.countPages()-1,1);
        // Seek-bar units per page: twice the ceiling of 10 / smax, so short documents still get a
        // usable slider. Six pages give smax 5, (10 + 4) / 5 = 2, and a resolution of 4.
        mPageSliderRes = ((10 + smax - 1)/smax) * 2;
        // The overrides run on every page change and every tap on the document.
        muPDFReaderView = new MuPDFReaderView(this) {
            // Keeps the counter text and seek bar in step with the page actually shown. For 6
            // pages at resolution 4, page index 2 sets max 20 and progress 8.
            @Override
            protected void onMoveToChild(int i) {
                pageCounterTextView.setText(String.format("%3d / %3d", (i + 1), muPDFCore.countPages()));
                pdfViewerSeekBar.setMax((muPDFCore.countPages() - 1) * mPageSliderRes);
                pdfViewerSeekBar.setProgress(i * mPageSliderRes);
                super.onMoveToChild(i);
                // Changing page drops the delete selection, since the selection box belongs to the
                // old page.
                deletePage = -1;
                deleteSelectedBox = null;
                deleteHLItems = null;
                deleteIndexOfAnnotations = -1;
            }

            // A tap hides both bars if either is showing, and otherwise shows both; it also
            // cancels any pending delete selection.
            @Override
            protected void onTapMainDocArea() {
                super.onTapMainDocArea();
                if (pageCounterFrame.getVisibility() == View.VISIBLE || brochureToolBarFrame.getVisibility() == View.VISIBLE) {
                    usePageCounter(false);
                    useToolBar(false);
                } else {
                    usePageCounter(true);
                    useToolBar(true);
                }
                deletePage = -1;
                deleteSelectedBox = null;
                deleteHLItems = null;
                deleteIndexOfAnnotations = -1;
            }
        };

        // Heights are taken before the reader exists, so both bars can be excluded from the page
        // area through setViewPad.
        int mToolBarHeight = brochureToolBarFrame.getMeasuredHeight();
        int mPageCounterHeight = pageCounterFrame.getMeasuredHeight();

        // 아직 측정되지 않은 경우 직접 measure 하여 높이를 구한다.
        if (mToolBarHeight < 1) {
            // measure(0, 0) passes UNSPECIFIED for both dimensions, giving the bar's natural
            // height when no layout pass has run yet.
            brochureToolBarFrame.measure(0, 0);
            mToolBarHeight = brochureToolBarFrame.getMeasuredHeight();
        }
        if (mPageCounterHeight < 1) {
            pageCounterFrame.measure(0, 0);
            mPageCounterHeight = pageCounterFrame.getMeasuredHeight();
        }

        // Both the reader and the adapter get the same padding, so page views are laid out between
        // the toolbar and counter.
        muPDFReaderView.setBackgroundColor(Color.BLACK);
        muPDFReaderView.setViewPad(0, mToolBarHeight, 0, mPageCounterHeight);
        // The file picker callback is left empty, so pick requests from pages do nothing.
        muPDFReaderView.setAdapter(new MuPDFPageAdapter(this, new FilePicker.FilePickerSupport() {

            @Override
            public void performPickFor(FilePicker filePicker) {

            }

        }, muPDFCore, this).setViewPad(0, mToolBarHeight, 0, mPageCounterHeight));
        // Page changes from the slider happen only on release, after the current tool's work is
        // saved.
        pdfViewerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Closes the pen popup, returns to Viewing and unchecks both tool toggles with their
            // listeners detached. Detaching keeps the toggles' own save logic from firing a second
            // time, and the listeners are reattached afterwards.
            private void preWork(){
                penSettingWindow.dismiss();
                muPDFReaderView.setMode(MuPDFReaderView.Mode.Viewing);
                drawButton.setOnCheckedChangeListener(null);
                highLightButton.setOnCheckedChangeListener(null);
                drawButton.setChecked(false);
                highLightButton.setChecked(false);
                drawButton.setOnCheckedChangeListener(drawCheckedChangeListener);
                highLightButton.setOnCheckedChangeListener(hlCheckedChangeListener);
            }

            private void work(int pageno){
                muPDFReaderView.setDisplayedViewIndex(pageno);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rounds progress to the nearest page by adding half a page's units first. At
                // resolution 4, progress 9 gives (9 + 2) / 4 = 2.
                final int pageno = ((seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes);

                // Releasing on the page already shown leaves mode and tools untouched.
                if (muPDFReaderView.getDisplayedViewIndex() == pageno) return;

                // The mode is read before preWork switches it to Viewing, so each branch still
                // knows which tool was active.
                if (muPDFReaderView.getMode() == MuPDFReaderView.Mode.Viewing) {
                    preWork();
                    work(pageno);
                }
                else if (muPDFReaderView.getMode() == MuPDFReaderView.Mode.Drawing) {
                    // In drawing mode the page turn waits for saveDraw's callback, so strokes are
                    // committed before the view changes.
                    preWork();
                    ((MuPDFPageView)muPDFReaderView.getDisplayedView()).saveDraw(new Runnable() {
                        @Override
                        public void run() {
                            work(pageno);
                        }
                    });
                }
                else {
                    // In highlight mode, pending items are stored on the reader and the page's
                    // undo states are cleared before the page turns.
                    preWork();
                    muPDFReaderView.saveTempHLItems();
                    ((MuPDFPageView)muPDFReaderView.getDisplayedView()).clearAllStatesHLGroup();
                    work(pageno);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }

            // Only the counter text follows the thumb while dragging; the page itself moves in
            // onStopTrackingTouch.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePageNumView((progress + mPageSliderRes / 2) / mPageSliderRes);
            }
        });

        // Sets the initial counter text before the restored page is applied below.
        updatePageNumView(muPDFReaderView.getDisplayedViewIndex());

        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.pdfViewerMainContainer);
        // Index 0 places the reader below the toolbar and counter already in the container, so the
        // bars draw on top of it.
        mainLayout.addView(muPDFReaderView, 0);

        // Opens on the restored page, or the first page on a fresh start.
        muPDFReaderView.setDisplayedViewIndex(lastPageNumber);
        muPDFReaderView.setHLItemsGroup(latestDrawnHLItemsGroup);
        // After each touch ends, the undo and redo buttons are recomputed from the touched page's
        // state for the active tool. Touches on views that are not MuPDFView are ignored.
        muPDFReaderView.setOnTouchUpListener(new MuPDFReaderView.OnTouchUpListener() {
            @Override
            public void onTouchUp(PageView pageView, MuPDFReaderView.Mode currentMode) {
                if (!(pageView instanceof MuPDFView)) {
                    return;
                }

                // Highlight undo stays available while there are drawing items or the status stack
                // is not full; redo needs a non-empty status stack.
                if (currentMode == MuPDFReaderView.Mode.Highlighting) {
                    findViewById(R.id.prevButton).setEnabled(!((MuPDFPageView) pageView).isDrawingHLItemsEmpty() || !((MuPDFPageView) pageView).isStatusHLItemsFull());
                    findViewById(R.id.nextButton).setEnabled(!((MuPDFPageView) pageView).isStatusHLItemsEmpty());
                }
                else if (currentMode == MuPDFReaderView.Mode.Drawing) {
                    // Pen undo needs drawn states and a saved stack that is not full; redo needs
                    // saved states.
                    findViewById(R.id.prevButton).setEnabled(!pageView.isDrawingPenStatesEmpty() && !pageView.isSavedPenStatesFull());
                    findViewById(R.id.nextButton).setEnabled(!pageView.isSavedStatesPenEmpty());
                }
            }
        });

        // The group object was handed to the reader by setHLItemsGroup above, so clearing it here
        // acts on that same instance.
        if (latestDrawnHLItemsGroup != null) {
            latestDrawnHLItemsGroup.clear();
        }
    }

    /**
     *
     * @param useIt if true, show the tool bar. if false, hide the tool bar.
     */
    private void useToolBar(boolean useIt) {
        // Each direction returns early when the bar is already in that state, so calling it
        // repeatedly never replays the animation.
        if (useIt) {
            if (brochureToolBarFrame.getVisibility() == View.VISIBLE) {
                return;
            }
            brochureToolBarFrame.startAnimation(slideDownFadeInAnimation);
            brochureToolBarFrame.setVisibility(View.VISIBLE);
        } else {
            if (brochureToolBarFrame.getVisibility() == View.INVISIBLE) {
                return;
            }
            brochureToolBarFrame.startAnimation(slideUpFadeOutAnimation);
            brochureToolBarFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * PageNum 변경시 해당하는 Num 보여줌
     *
     * @param index 0부터 시작하는 페이지 인덱스
     */
    private void updatePageNumView(int index) {
        // Does nothing until a core exists. An index of 0 with 12 pages shows "  1 /  12", both
        // padded to three places.
        if (muPDFCore == null)
            return;
        pageCounterTextView.setText(String.format("%3d / %3d", (index + 1), muPDFCore.countPages()));
    }

    /**
     * Wires the search and tool buttons and re-checks the restored tool. Both checked-change
     * listeners are detached while the state is set, so restoring does not trigger their save and
     * undo wiring.
     */
    private void initToolBar(boolean usedDrawing, boolean usedHighlighting){
        searchButton = (ImageButton) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        drawButton = (ToggleButton) findViewById(R.id.drawingButton);
        // A long press opens the colour picker only while the tool is on; returning false when it
        // is off lets the press be handled normally.
        drawButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!((CompoundButton)v).isChecked()) return false;
                showColorPicker(v);
                return true;
            }
        });

        highLightButton = (ToggleButton) findViewById(R.id.textHighlightButton);
        highLightButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!((CompoundButton)v).isChecked()) return false;
                showColorPicker(v);
                return true;
            }
        });

        // Unchecking with the listeners removed resets both toggles without saving drawings or
        // highlights.
        drawButton.setOnCheckedChangeListener(null);
        highLightButton.setOnCheckedChangeListener(null);
        drawButton.setChecked(false);
        highLightButton.setChecked(false);

        // Drawing wins if both flags were saved, and the bars are shown so the active tool is
        // visible.
        if (usedDrawing) {
            drawButton.setChecked(true);
            muPDFReaderView.setMode(MuPDFReaderView.Mode.Drawing);
            useToolBar(true);
            usePageCounter(true);
        }
        else if (usedHighlighting) {
            highLightButton.setChecked(true);
            muPDFReaderView.setMode(MuPDFReaderView.Mode.Highlighting);
            useToolBar(true);
            usePageCounter(true);
        }

        // Attached last, so only user changes from now on reach the mode logic.
        drawButton.setOnCheckedChangeListener(drawCheckedChangeListener);
        highLightButton.setOnCheckedChangeListener(hlCheckedChangeListener);
    }

    /**
     * Turning drawing on makes highlighting exclusive, applies the stored pen colour and width,
     * and binds undo and redo to pen states. Turning it off saves the strokes, disables both
     * buttons and unbinds them.
     */
    private final CompoundButton.OnCheckedChangeListener drawCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Read before any change, so the same page view is used for both turning on and saving
            // on turn-off.
            final MuPDFPageView currentPageView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
            penSettingWindow.dismiss();
            if (isChecked) {
                // Unchecking highlight first fires its listener, which saves highlights and sets
                // Viewing. Drawing mode is set only after that, so it is not overwritten.
                highLightButton.setChecked(false);
                muPDFReaderView.setMode(MuPDFReaderView.Mode.Drawing);
                if (currentPageView != null) {
                    currentPageView.selectInkColor(currentPenColor);
                    currentPageView.setInkWidth((latestSelectedInkWidthProgress + 1) * 3);
                }

                useToolBar(true);
                usePageCounter(true);
            }
            else {
                // Buttons are disabled at once, since the redo and undo stacks no longer apply
                // outside drawing.
                muPDFReaderView.setMode(MuPDFReaderView.Mode.Viewing);

                findViewById(R.id.nextButton).setEnabled(false);
                findViewById(R.id.prevButton).setEnabled(false);
                // An empty callback: nothing has to wait for the save to finish here.
                currentPageView.saveDraw(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

            // Undo for pen strokes steps back one state and then recomputes both buttons; null
            // unbinds the button when drawing is turned off.
            findViewById(R.id.prevButton).setOnClickListener(isChecked ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuPDFPageView pageView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
                    pageView.backStatesPenDrawn();
                    findViewById(R.id.prevButton).setEnabled(!pageView.isDrawingPenStatesEmpty() && !pageView.isSavedPenStatesFull());
                    findViewById(R.id.nextButton).setEnabled(!pageView.isSavedStatesPenEmpty());
                }
            } : null);
            // Redo for pen strokes restores the next state, with the same button rules as undo.
            findViewById(R.id.nextButton).setOnClickListener(isChecked ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuPDFPageView pageView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
                    pageView.revertStatesPenDrawn();
                    findViewById(R.id.prevButton).setEnabled(!pageView.isDrawingPenStatesEmpty() && !pageView.isSavedPenStatesFull());
                    findViewById(R.id.nextButton).setEnabled(!pageView.isSavedStatesPenEmpty());
                }
            } : null);
        }
    };

    /**
     * Turning highlighting on makes drawing exclusive and applies the stored colour. Turning it
     * off stores pending items on the reader and clears the page's undo states before returning to
     * Viewing.
     */
    private final CompoundButton.OnCheckedChangeListener hlCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Captured before the toggle changes, so the page whose items are saved is the one
            // shown.
            final MuPDFPageView currentPageView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
            penSettingWindow.dismiss();
            if (isChecked) {
                // Unchecking drawing runs its listener, which saves strokes and sets Viewing,
                // before Highlighting mode is set below.
                drawButton.setChecked(false);
                muPDFReaderView.setMode(MuPDFReaderView.Mode.Highlighting);
                if (currentPageView != null)
                    currentPageView.selectHighlightColor(currentHLColor);

                useToolBar(true);
                usePageCounter(true);
            }
            else {
                // Items are stored on the reader before the page's undo states are cleared, so
                // finished highlights are kept.
                muPDFReaderView.saveTempHLItems();
                currentPageView.clearAllStatesHLGroup();
                muPDFReaderView.setMode(MuPDFReaderView.Mode.Viewing);

                findViewById(R.id.nextButton).setEnabled(false);
                findViewById(R.id.prevButton).setEnabled(false);
            }

            // Binds highlight undo and recomputes both buttons afterwards; null unbinds it when
            // highlighting is turned off.
            findViewById(R.id.prevButton).setOnClickListener(isChecked ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuPDFPageView pageView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
                    pageView.backStatesHLGroup();
                    findViewById(R.id.prevButton).setEnabled(!pageView.isDrawingHLItemsEmpty() && !pageView.isStatusHLItemsFull());
                    findViewById(R.id.nextButton).setEnabled(!pageView.isStatusHLItemsEmpty());
                }
            } : null);

            // Binds highlight redo, then recomputes both buttons from the page's highlight stacks.
            findViewById(R.id.nextButton).setOnClickListener(isChecked ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuPDFPageView pageView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
                    pageView.revertStatesHLItems();
                    findViewById(R.id.prevButton).setEnabled(!pageView.isDrawingHLItemsEmpty() || !pageView.isStatusHLItemsFull());
                    findViewById(R.id.nextButton).setEnabled(!pageView.isStatusHLItemsEmpty());
                }
            } : null);
        }
    };

    /**
     *
     * @param useIt if true, show the page counter. if false, hide the page counter.
     */
    private void usePageCounter(boolean useIt) {
        // Same pattern as useToolBar, with the counter sliding up to appear and down to disappear.
        if (useIt) {
            if (pageCounterFrame.getVisibility() == View.VISIBLE) {
                return;
            }
            pageCounterFrame.startAnimation(slideUpFadeInAnimation);
            pageCounterFrame.setVisibility(View.VISIBLE);
        } else {
            if (pageCounterFrame.getVisibility() == View.INVISIBLE) {
                return;
            }
            pageCounterFrame.startAnimation(slideDownFadeOutAnimation);
            pageCounterFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills and shows the pen popup for the given tool button. It inflates the layout on first
     * use, then sets the width slider and colour radio group for either the pen or the
     * highlighter, and drops the popup below the button.
     */
    private void showColorPicker(View v) {
        // Content is inflated once and reused; every later call only rebinds listeners and checked
        // states.
        if (penSettingWindow.getContentView() == null) {
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View layout = inflater.inflate(R.layout.dialog_brochure_pen_setting, null);
            penSettingWindow.setContentView(layout);
        }

        // Width and colour changes from this popup go to the page displayed when it was opened.
        final PageView currentPageView = (PageView) muPDFReaderView.getDisplayedView();
        // The radio listener is cleared before check() is called, so restoring the checked button
        // does not count as a user choice.
        View colorItem = penSettingWindow.getContentView();
        ((RadioGroup) colorItem.findViewById(R.id.colorPickerContainer)).setOnCheckedChangeListener(null);

        ((SeekBar)colorItem.findViewById(R.id.penWidthSeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Width is applied only when the thumb is released. Progress 4 becomes (4 + 1) * 3 =
            // 15 and is kept for later pages.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                latestSelectedInkWidthProgress = seekBar.getProgress();
                int inkWidth = (seekBar.getProgress() + 1) * 3;
                currentPageView.setInkWidth(inkWidth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        ((SeekBar)colorItem.findViewById(R.id.penWidthSeekBar)).setProgress(latestSelectedInkWidthProgress < 1 ? 4 : latestSelectedInkWidthProgress);

        // Chosen by the anchor's id: the highlight button gets the highlighter listener, and every
        // other view gets the pen listener.
        RadioGroup.OnCheckedChangeListener listener = null;
        // The highlighter hides the black colour and the width slider, and defaults to red when no
        // colour was chosen yet.
        if (v.getId() == R.id.textHighlightButton) {
            ((TextView)colorItem.findViewById(R.id.markerType)).setText(R.string.brochure_tool_highlighter);
            ((RadioGroup) colorItem.findViewById(R.id.colorPickerContainer)).check(latestSelectedHighlightColorId == 0 ? R.id.penColorRed : latestSelectedHighlightColorId);
            // Stores the checked id and maps it to a highlight colour; any id without a case,
            // including black, becomes Red.
            listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The id is stored before mapping, so reopening the popup checks the same
                    // button.
                    latestSelectedHighlightColorId = group.getCheckedRadioButtonId();
                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.penColorGreen:
                            currentHLColor = PageView.PenColor.Green;
                            break;
                        case R.id.penColorBlue:
                            currentHLColor = PageView.PenColor.Blue;
                            break;
                        case R.id.penColorYellow:
                            currentHLColor = PageView.PenColor.Yellow;
                            break;
                        default:
                            currentHLColor = PageView.PenColor.Red;
                            break;
                    }
                    currentPageView.selectHighlightColor(currentHLColor);
                }
            };
            // Hidden views must be shown again by the pen branch, since the popup content is
            // shared by both tools.
            colorItem.findViewById(R.id.penColorBlack).setVisibility(View.GONE);
            colorItem.findViewById(R.id.penWidthSeekBar).setVisibility(View.GONE);

        } else {
            ((TextView)colorItem.findViewById(R.id.markerType)).setText(R.string.brochure_tool_pen);
            ((RadioGroup) colorItem.findViewById(R.id.colorPickerContainer)).check(latestSelectedInkColorId == 0 ? R.id.penColorBlack : latestSelectedInkColorId);
            // Maps the checked id to a pen colour; any id without a case becomes Black.
            listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    latestSelectedInkColorId = group.getCheckedRadioButtonId();
                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.penColorRed:
                            currentPenColor = PageView.PenColor.Red;
                            break;
                        case R.id.penColorGreen:
                            currentPenColor = PageView.PenColor.Green;
                            break;
                        case R.id.penColorBlue:
                            currentPenColor = PageView.PenColor.Blue;
                            break;
                        case R.id.penColorYellow:
                            currentPenColor = PageView.PenColor.Yellow;
                            break;
                        default:
                            currentPenColor = PageView.PenColor.Black;
                            break;
                    }

                    currentPageView.selectInkColor(currentPenColor);
                }
            };
            // Restores the controls the highlighter branch may have hidden in the shared popup
            // content.
            colorItem.findViewById(R.id.penColorBlack).setVisibility(View.VISIBLE);
            colorItem.findViewById(R.id.penWidthSeekBar).setVisibility(View.VISIBLE);

        }

        ((RadioGroup) colorItem.findViewById(R.id.colorPickerContainer)).setOnCheckedChangeListener(listener);

        // Checks the stored colour again after the listener is attached. Only the two tool buttons
        // match a case.
        switch (v.getId()) {
            case R.id.drawingButton:
                ((RadioGroup) colorItem.findViewById(R.id.colorPickerContainer)).check(latestSelectedInkColorId == 0 ? R.id.penColorBlack : latestSelectedInkColorId);
                break;
            case R.id.textHighlightButton:
                ((RadioGroup) colorItem.findViewById(R.id.colorPickerContainer)).check(latestSelectedHighlightColorId == 0 ? R.id.penColorRed : latestSelectedHighlightColorId);
                break;
        }
        // The popup opens directly below the pressed button.
        penSettingWindow.showAsDropDown(v);
    }

    /**
     * Saves only when a document is open and the reader exists, so a failed open writes no partial
     * state. Keys match those read in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Tool and bar flags come from the live widgets, so they reflect what the user sees at
        // save time.
        if (pdfFileName != null && muPDFReaderView != null) {
            outState.putString("PDF_FILE_PATH", pdfFileName);
            outState.putInt("LAST_PAGE_NUMBER", muPDFReaderView.getDisplayedViewIndex());
            outState.putSerializable("currentPenColor", currentPenColor);
            outState.putInt("currentPenWidthProgress", latestSelectedInkWidthProgress);
            outState.putSerializable("currentHLColor", currentHLColor);
            outState.putBoolean("usedDrawing", drawButton.isChecked());
            outState.putBoolean("usedHighlighting", highLightButton.isChecked());
            outState.putBoolean("usedPenSettingWindow", penSettingWindow != null && penSettingWindow.isShowing());
            outState.putBoolean("topNbottomShowing", brochureToolBarFrame.getVisibility() == View.VISIBLE || pageCounterFrame.getVisibility() == View.VISIBLE);
        }

        // Called after the values are put, so they go into the same Bundle the base class saves.
        super.onSaveInstanceState(outState);
    }

    /**
     * Frees each page view's bitmaps; the core itself is not destroyed here.
     */
    @Override
    protected void onDestroy() {
        // Skipped when the reader was never created, for example after a failed open.
        if (muPDFReaderView != null) {
            muPDFReaderView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                void applyToView(View view) {
                    ((MuPDFView)view).releaseBitmaps();
                }
            });

        }
        // Bitmaps are released first, while the child views are still attached.
        super.onDestroy();
    }

    /**
     * Destroys the core and clears the shared brochure data, so a finished viewer leaves no
     * document open.
     */
    @Override
    public void finish() {
        // The core is also set to null, so a second call does not destroy it twice.
        if (muPDFCore != null) muPDFCore.onDestroy();
        muPDFCore = null;

        // 브로슈어 데이터 초기화
        PublicDataContainer.clearBrochureData();

        // Also clears highlight groups shared with the reader view.
        if (latestDrawnHLItemsGroup != null) latestDrawnHLItemsGroup.clear();

        super.finish();
    }

    /**
     * Runs on a configuration change and packs the live core, the highlight groups, the displayed
     * page's drawing and undo items, and the delete selection into a SavedInstances. The fields
     * are then set to null or -1, so a later finish() on this instance cannot destroy the core
     * handed over.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Everything below is read from the displayed page view, so only that page's pen and
        // highlight states are carried over.
        SavedInstances savedInstances = new SavedInstances();
        savedInstances.mainCore = muPDFCore;
        // Copies the keys and values into a new SparseArray, so the retained map is a separate
        // container from the reader's. An empty or missing group is retained as null.
        if (muPDFReaderView.getHLItemsGroup() != null && muPDFReaderView.getHLItemsGroup().size() >= 1) {
            savedInstances.latestDrawnHLItemsGroup = new SparseArray<>();
            for (int i = 0; i < muPDFReaderView.getHLItemsGroup().size(); i++) {
                savedInstances.latestDrawnHLItemsGroup.put(muPDFReaderView.getHLItemsGroup().keyAt(i), muPDFReaderView.getHLItemsGroup().valueAt(i));
            }
        }
        else
            savedInstances.latestDrawnHLItemsGroup = null;
        // The page state is paired with latestPenPage, which is used after recreation to apply the
        // items only to the same page.
        savedInstances.latestDrawingHLItems = ((MuPDFPageView)muPDFReaderView.getDisplayedView()).getDrawingHLGroup();
        savedInstances.latestSavedStateHLItems = ((MuPDFPageView)muPDFReaderView.getDisplayedView()).getSavedStatesHLGroup();
        savedInstances.latestPenPage = muPDFReaderView.getDisplayedViewIndex();
        savedInstances.latestDrawnPenItems = ((MuPDFPageView)muPDFReaderView.getDisplayedView()).getDrawnPenItems();
        savedInstances.latestStatePenItems = ((MuPDFPageView)muPDFReaderView.getDisplayedView()).getStatePenItems();
        savedInstances.deletePage = deletePage;
        savedInstances.deleteSelectedBox = deleteSelectedBox;
        // The item list is copied, so changes to deleteHLItems after this do not alter the
        // retained selection.
        savedInstances.deleteHLItems = (deleteHLItems == null ? null : new ArrayList<>(deleteHLItems));
        savedInstances.deleteIndexOfAnnotations = deleteIndexOfAnnotations;

        // real release
        muPDFCore = null;
        // Every field the next instance receives is reset here, so this instance no longer holds
        // the state it handed over.
        latestDrawnHLItemsGroup = null;
        latestDrawingHLItems = null;
        latestSavedStateHLItems = null;
        latestPenPage = -1;
        latestDrawnPenItems = null;
        latestStatePenItems = null;
        deletePage = -1;
        deleteHLItems = null;
        deleteIndexOfAnnotations = -1;
        deleteSelectedBox = null;

        // The framework returns this object from getLastCustomNonConfigurationInstance in the next
        // onCreate.
        return savedInstances;
    }

    /**
     * Shows a one-line text input in a dialog; confirming with text stores it in searchWords, and
     * cancel does nothing.
     */
    private void showSearchDialog() {
        final EditText searchWordView = new EditText(PDFViewerActivity.this);
        searchWordView.setSingleLine();
        final CustomAlertDialog searchDialog = new CustomAlertDialog(PDFViewerActivity.this);
        searchDialog.setTitle(R.string.search_words);
        searchDialog.setView(searchWordView);
        searchDialog.setPositiveButton(R.string.search, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                // Empty input is ignored, so searchWords keeps its previous value.
                if (searchWordView.getText().length() <= 0) return;

                searchWords = searchWordView.getText().toString();
            }
        });
        // A null listener on the negative button only closes the dialog.
        searchDialog.setNegativeButton(android.R.string.cancel, null);

        searchDialog.show();
    }

    /**
     * Records the pen selection (page, box and annotation index) so it can be rebuilt after
     * recreation. Returns an action that deletes the selected annotation and clears the selection
     * once the page view reports it done.
     */
    @Override
    public Runnable deletePenItemAction(final int currentPage, final int indexOfAnnotations) {
        // Set when the action is created rather than when it runs, so the selection survives a
        // configuration change before the user confirms.
        deletePage = currentPage;
        deleteSelectedBox = ((MuPDFPageView)muPDFReaderView.getDisplayedView()).getItemSelectBox();
        deleteHLItems = null;
        deleteIndexOfAnnotations = indexOfAnnotations;
        // The selection fields are cleared inside deleteSelectedAnnotation's callback, only after
        // the deletion finishes.
        return new Runnable() {
            @Override
            public void run() {
                ((MuPDFPageView) muPDFReaderView.getDisplayedView()).deleteSelectedAnnotation(new Runnable() {
                    @Override
                    public void run() {
                        /////deselected
                        deletePage = -1;
                        deleteSelectedBox = null;
                        deleteHLItems = null;
                        deleteIndexOfAnnotations = -1;
                    }
                });
            }
        };
    }

    /**
     * Records a highlight selection and returns an action that removes those items from the
     * reader, deselects on the displayed page, and clears the selection fields.
     */
    @Override
    public Runnable deleteHLItemAction(final int currentPageNumber, final List<HLItem> targetHLItems) {
        deletePage = currentPageNumber;
        deleteSelectedBox = ((MuPDFPageView)muPDFReaderView.getDisplayedView()).getItemSelectBox();
        // Copied so that a later change to the caller's list does not change the selection kept
        // for recreation.
        deleteHLItems = new ArrayList<>(targetHLItems);
        deleteIndexOfAnnotations = -1;
        // Unlike the pen action this runs synchronously, so the fields are reset right after the
        // removal.
        return new Runnable() {
            @Override
            public void run() {
                // Removal uses the original targetHLItems list, not the copy kept in
                // deleteHLItems.
                muPDFReaderView.removeHLItem(currentPageNumber, targetHLItems);
                ((MuPDFPageView)muPDFReaderView.getDisplayedView()).deselectAnnotation();
                /////deselected
                deletePage = -1;
                deleteSelectedBox = null;
                deleteHLItems = null;
                deleteIndexOfAnnotations = -1;

            }
        };
    }

    @Override
    protected void progressBarVisible(int visibility) {

    }

    /**
     * The activity handles the dialogs itself, so the adapter receives this instance for both
     * delete handlers.
     */
    @Override
    public MuPDFPageView.HandleDeleteHLItemDlg getHLItemDeleteHandler() {
        return this;
    }

    /**
     * Same instance as the highlight handler: one activity serves both interfaces.
     */
    @Override
    public MuPDFPageView.HandleDeletePenItemDlg getPenItemDeleteHandler() {
        return this;
    }

    /**
     * Shows the delete button at the touch point. Pressing it deletes pen annotation
     * indexOfAnnotations on the given page through a DeleteAnnotationTask on the shared core, then
     * refreshes the displayed page.
     */
    @Override
    public void showDeletePenItemDlg(int popupX, int popupY, final int currentPageNumber, final int indexOfAnnotations) {
        showDeleteAnnoPopupWindow(popupX, popupY, new RunAnnotationDelete() {
            @Override
            public void runDelete() {
                // Only the latest deletion is kept; an earlier task still running is cancelled
                // with interruption allowed.
                if (deleteAnnotationTasker != null) {
                    deleteAnnotationTasker.cancel(true);
                }
                // The listener reloads annotations from the core and redraws, so the page shows
                // the result of the deletion.
                deleteAnnotationTasker = new DeleteAnnotationTask(muPDFCore, new DeleteAnnotationTask.DeletedAnnotationListener() {
                    @Override
                    public void onDeleteAnnotation() {
                        // The view is looked up when the deletion completes, so the page displayed
                        // at that moment is refreshed.
                        final MuPDFPageView currentView = (MuPDFPageView) muPDFReaderView.getDisplayedView();

                        currentView.deleteSelectedAnnotation(null);
                        currentView.loadAnnotations();
                        currentView.update(null);
                    }
                });
                // Info carries the page and annotation index to the task.
                deleteAnnotationTasker.execute(new DeleteAnnotationTask.Info(currentPageNumber, indexOfAnnotations));
            }
        });
    }

    /**
     * Shows the delete button; pressing it removes the given highlight items from the reader and
     * clears the selection box before redrawing the page.
     */
    @Override
    public void showHLDeleteHLItemDlg(int popupX, int popupY, final int currentPageNumber, final List<HLItem> targetHLItems) {
        showDeleteAnnoPopupWindow(popupX, popupY, new RunAnnotationDelete() {
            @Override
            public void runDelete() {
                // Highlights live in the reader's groups, so removal runs directly without a
                // background task.
                muPDFReaderView.removeHLItem(currentPageNumber, targetHLItems);
                MuPDFPageView currentView = (MuPDFPageView) muPDFReaderView.getDisplayedView();
                currentView.setItemSelectBox(null);
                currentView.update(null);
            }
        });
    }

    /**
     * The action run when the shared delete button is pressed; each dialog method supplies its
     * own.
     */
    private interface RunAnnotationDelete {
        void runDelete();
    }

    /**
     * Shows one shared delete button at the given position, binding it to the latest action. On
     * first use it builds a 52 dp square, transparent popup that closes on outside touches.
     */
    private void showDeleteAnnoPopupWindow(int popupX, int popupY, final RunAnnotationDelete runAnnotationDelete) {
        // Recreated only when missing or empty, so repeated selections reuse the same popup.
        if (deletePopupWindow == null || deletePopupWindow.getContentView() == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Button deleteButton = new Button(PDFViewerActivity.this);
            deleteButton.setBackgroundResource(R.drawable.selector_pdf_delete_image_button);
            deletePopupWindow = new PopupWindow(deleteButton);
            deletePopupWindow.setWidth((int)(52 * dm.density));
            deletePopupWindow.setHeight((int)(52 * dm.density));
            deletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            deletePopupWindow.setOutsideTouchable(true);
        }

        // The click listener is replaced on every call, so the button always runs the action for
        // the most recent selection.
        View contentView = deletePopupWindow.getContentView();
        // Returns without showing anything if the content is not a Button, since only a button can
        // carry the listener.
        if (!(contentView instanceof Button)) {
            return;
        }

        ((Button) contentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action runs before the popup is dismissed.
                runAnnotationDelete.runDelete();
                deletePopupWindow.dismiss();
            }
        });

        // Centres the button horizontally on popupX and places it half its height below popupY. At
        // density 2 the popup is 104 px, so popupX 300 gives x 248 and popupY 500 gives y 552.
        deletePopupWindow.showAtLocation(muPDFReaderView,
                Gravity.NO_GRAVITY,
                popupX - (deletePopupWindow.getWidth() / 2),
                popupY + (deletePopupWindow.getHeight() / 2));
    }
}
