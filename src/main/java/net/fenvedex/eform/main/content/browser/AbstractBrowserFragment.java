/*
 * Hosts a two-page browser for form or brochure covers, chosen by the browse type in the
 * arguments, and turns a tapped cover into a form-writing or brochure action that subclasses
 * supply. onCreate binds the hosting activity as item-view handler and indicator source and builds
 * the access-denied dialogs. onCreateView inflates the layout and creates a BrowsePagerAdapter.
 * onResume attaches the adapter and, on tablets, restores list/thumbnail mode and the search
 * filter. Subclasses hook in through the customize methods, each called after the base-class work
 * of its lifecycle step.
 */
package net.fenvedex.eform.main.content.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.CustomViewPager;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.main.AbstractWrittenConsentDialogFragment;
import net.fenvedex.eform.main.IndicatorConnector;
import net.fenvedex.eform.main.WrittenConsentDialogFragment;

public abstract class AbstractBrowserFragment extends Fragment implements BrowsePagerAdapter.GetCoversHandle, AdapterView.OnItemClickListener, AbstractWrittenConsentDialogFragment.ConsentHandler {
    protected static final String BUNDLE_TAG_LATEST_COVERS_COUNT = "latestCoversCount";

    public static final String BUNDLE_TAG_BROWSE_TYPE = "browseType";
    public static final int BROWSE_TYPE_FORM = 0;
    public static final int BROWSE_TYPE_BROCHURE = 1;
    public static final String TAG_FRAGMENT_BROWSER_FORM = "browserFragment_Form";
    public static final String TAG_FRAGMENT_BROWSER_BROCHURE = "browserFragment_Brochure";

    protected static final String SHOW_ACCESS_DENIED_DIALOG = "SHOW_ACCESS_DENIED_DIALOG";
    protected static final String STATE_USING_THUMBNAIL_MODE = "usingThumbnailMode";
    protected static final String LATEST_SEARCH_WORD = "latestSearchWord";

    protected ImageView listBrowseImgView;
    protected ImageView thumbnailBrowseImgView;
    protected boolean usingThumbnailMode;
    protected CustomViewPager viewPager;
    protected TextView subTitleTextView;
    protected TextView itemsCounterTextView;
    protected View returnView;
    protected Context context;
    protected String latestSearchWord;
    protected IndicatorConnector indicatorConnector;
    protected CustomAlertDialog formAccessDeniedDialog;
    protected CustomAlertDialog brochureAccessDeniedDialog;
    protected boolean isShowAccessDeniedDialog;
    protected BrowsePagerAdapter browsePagerAdapter;
    protected int currentBrowseType;
    /**
     * Starts at 0 so the first click always passes the one-second check, since the current time is
     * far above 1000 ms.
     */
    protected long lastClickTime = 0;
    private CoverItemAdapter.CoverItemViewHandler itemViewHandler;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A missing arguments bundle makes getArguments() return null; the resulting
            // NullPointerException falls back to the form browse type.
            currentBrowseType = getArguments().getInt(BUNDLE_TAG_BROWSE_TYPE, BROWSE_TYPE_FORM);
        } catch (NullPointerException e) {
            currentBrowseType = BROWSE_TYPE_FORM;
        }
        try {
            // The hosting activity must implement both CoverItemViewHandler and
            // IndicatorConnector; otherwise creation fails here with a ClassCastException naming
            // the missing interface.
            itemViewHandler = (CoverItemAdapter.CoverItemViewHandler) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement CoverItemViewHandler.");
        }
        try {
            indicatorConnector = (IndicatorConnector) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement indicatorConnector.");
        }
        if (null != savedInstanceState) {
            isShowAccessDeniedDialog = savedInstanceState.getBoolean(SHOW_ACCESS_DENIED_DIALOG, false);
        } else {
            isShowAccessDeniedDialog = false;
        }
        // Both dialogs are built from the context stored in onAttach, which the framework runs
        // before onCreate; they must exist before the restore step below shows one of them.
        initFormAccessDeniedDialog();
        initBrochureAccessDeniedDialog();
        if (isShowAccessDeniedDialog) {
            if (currentBrowseType == BROWSE_TYPE_FORM)
                formAccessDeniedDialog.show();
            else
                brochureAccessDeniedDialog.show();
        }
        // Runs last, so subclasses see the browse type, handlers and dialogs already set.
        customizeOnCreate(savedInstanceState);
    }

    private void initFormAccessDeniedDialog() {
        formAccessDeniedDialog = new CustomAlertDialog(context);
        formAccessDeniedDialog.setTitle(R.string.permission_error);
        formAccessDeniedDialog.setMessage(R.string.you_are_not_allowed_to_fill_form);
        formAccessDeniedDialog.setPositiveButton(android.R.string.ok, null);
    }

    private void initBrochureAccessDeniedDialog() {
        brochureAccessDeniedDialog = new CustomAlertDialog(context);
        brochureAccessDeniedDialog.setTitle(R.string.permission_error);
        brochureAccessDeniedDialog.setMessage(R.string.you_are_not_allowed_to_brochure);
        brochureAccessDeniedDialog.setPositiveButton(android.R.string.ok, null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        returnView = inflater.inflate(R.layout.browser_layout, container, false);
        subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
        subTitleTextView.setText(currentBrowseType == BROWSE_TYPE_FORM ? R.string.forms_list : R.string.brochure);
        itemsCounterTextView = (TextView) findViewById(R.id.itemsCounterTextView);
        // The mode icons, the search button and the restored mode/search state exist only on
        // tablets; on phones these fields stay null or false, and every later use of them is
        // guarded by the same check.
        if (AppData.isTabletDevice) {
            listBrowseImgView = (ImageView) findViewById(R.id.showAllImageView);
            listBrowseImgView.setOnClickListener(browseSelectListener);
            thumbnailBrowseImgView = (ImageView) findViewById(R.id.formFavoritesImageView);
            thumbnailBrowseImgView.setOnClickListener(browseSelectListener);
            returnView.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) returnView.findViewById(R.id.searchEditText)).clearComposingText();
                    latestSearchWord = ((EditText) returnView.findViewById(R.id.searchEditText)).getText().toString();
                    browsePagerAdapter.showKeywordItems(latestSearchWord);

                    View currentFoucusView = returnView.findFocus();
                    if (currentFoucusView != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFoucusView.getWindowToken(), 0);
                    }
                }
            });
            // Restored here rather than in onCreate because onResume applies them once the pager
            // is attached.
            if (savedInstanceState != null) {
                usingThumbnailMode = savedInstanceState.getBoolean(STATE_USING_THUMBNAIL_MODE, false);
                latestSearchWord = savedInstanceState.getString(LATEST_SEARCH_WORD, "");
            } else {
                usingThumbnailMode = false;
                latestSearchWord = "";
            }
        }
        viewPager = (CustomViewPager) findViewById(R.id.mainContentViewPager);
        viewPager.setUseScrolling(false);
        viewPager.setUseTouchEvent(false);
        // A new adapter is created with every view creation; in offline mode pull-to-refresh is
        // turned off on both pages.
        browsePagerAdapter = new BrowsePagerAdapter(context, itemViewHandler, this);
        browsePagerAdapter.setRefreshable(!AppData.isOfflineMode);
        return returnView;
    }

    private View.OnClickListener browseSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.formFavoritesImageView)
                useThumbnailBrowseMode(true);
            else
                useThumbnailBrowseMode(false);
        }
    };

    /**
     * Only records the mode and moves the pager; the icons are updated by the page-change listener
     * or by onResume.
     */
    private void useThumbnailBrowseMode(boolean isThumbnail) {
        usingThumbnailMode = isThumbnail;
        viewPager.setCurrentItem(isThumbnail ? BrowsePagerAdapter.BROWSE_MODE_THUMBNAIL : BrowsePagerAdapter.BROWSE_MODE_LIST);
    }

    protected void changeModeIcon(boolean isThumbnail) {
        listBrowseImgView.setImageResource(isThumbnail ? R.drawable.icon_list_view_off : R.drawable.icon_list_view_on);
        thumbnailBrowseImgView.setImageResource(isThumbnail ? R.drawable.icon_thumbnail_browse_view_on : R.drawable.icon_thumbnail_browse_view_off);
        if (isThumbnail) {
            listBrowseImgView.setBackgroundResource(R.drawable.bg_contents_navi);
            thumbnailBrowseImgView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            listBrowseImgView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            thumbnailBrowseImgView.setBackgroundResource(R.drawable.bg_contents_navi);
        }
        // One dimension pads the left and right edges of both icons; top and bottom stay at 0.
        int topAndBottomPadding = (int) getResources().getDimension(R.dimen.content_navi_button_padding);
        listBrowseImgView.setPadding(topAndBottomPadding, 0, topAndBottomPadding, 0);
        thumbnailBrowseImgView.setPadding(topAndBottomPadding, 0, topAndBottomPadding, 0);
    }

    @Override
    public final void onResume() {
        // Re-attached on every resume so the pager shows the adapter created by the latest
        // onCreateView.
        viewPager.setAdapter(browsePagerAdapter);
        if (AppData.isTabletDevice) {
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    changeModeIcon(position == BrowsePagerAdapter.BROWSE_MODE_THUMBNAIL);
                    // Calls the overridden notifyDataSetChanged in BrowsePagerAdapter, which
                    // refreshes both cover adapters before the pager.
                    viewPager.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // The listener is registered first so a page change here updates the icons; the
            // explicit changeModeIcon below keeps them right even when no page-selected callback
            // fires.
            useThumbnailBrowseMode(usingThumbnailMode);
            // Re-applies the restored filter; an empty word shows the full cover list.
            browsePagerAdapter.showKeywordItems(latestSearchWord);
            changeModeIcon(usingThumbnailMode);
        }
        // Runs before super.onResume, after the pager and filter are in place.
        customizeOnResume();
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_TAG_BROWSE_TYPE, currentBrowseType);
        outState.putBoolean(STATE_USING_THUMBNAIL_MODE, usingThumbnailMode);
        if (AppData.isTabletDevice)
            outState.putString(LATEST_SEARCH_WORD, ((EditText) returnView.findViewById(R.id.searchEditText)).getText().toString());
        outState.putBoolean(SHOW_ACCESS_DENIED_DIALOG, isShowAccessDeniedDialog);
        // Runs after the base keys are written, so a subclass can read or overwrite them.
        customizeOnSavedInstances(outState);
    }


    @Override
    public void onDestroyView() {
        if (formAccessDeniedDialog.isShowing())
            formAccessDeniedDialog.dismiss();
        formAccessDeniedDialog = null;
        if (brochureAccessDeniedDialog.isShowing())
            brochureAccessDeniedDialog.dismiss();
        brochureAccessDeniedDialog = null;
        // Hides the indicator when the view goes away.
        indicatorVisibility(false, null);
        super.onDetach();
    }

    /**
     * Valid only after onCreateView has set returnView.
     */
    protected final View findViewById(int viewId) {
        return returnView.findViewById(viewId);
    }

    /**
     * Posts to the UI thread so it can be called from background work; nothing happens when the
     * activity returns no indicator for the message.
     */
    protected final void indicatorVisibility(final boolean isVisible, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != indicatorConnector.getIndicator(message)) {
                    indicatorConnector.getIndicator(message).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the indicator is visible, taps are ignored and lastClickTime is not updated.
        if (indicatorConnector.getIndicator("").getVisibility() == View.VISIBLE) return;
        // ignore clicks repeated within one second
        if (System.currentTimeMillis() - lastClickTime > 1000L) {
            if (currentBrowseType == BROWSE_TYPE_FORM) {
                final FragmentActivity currentActivity = getActivity();
                final FormCoverBean clickItem = (FormCoverBean) parent.getItemAtPosition(position);
                // When the consent dialog is shown, writing starts later through startWriting once
                // consent is given; otherwise it starts at once.
                if (WrittenConsentDialogFragment.shouldDisplayed(currentActivity)) {
                    WrittenConsentDialogFragment.show(currentActivity, clickItem);
                } else {
                    startWriting(clickItem);
                }
            } else {
                onBrochureItemClick((BrochureCoverBean) parent.getItemAtPosition(position));
            }
        }
        // Updated on every click that reaches here, including ignored ones: taps at 0, 600 and
        // 1300 ms run only the first, because 600 and 700 ms are both within the one-second
        // window.
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public void startWriting(Serializable consentAttribute) {
        onFormItemClick((FormCoverBean) consentAttribute);
    }

    public abstract void onFormItemClick(FormCoverBean formBean);

    public abstract void onBrochureItemClick(BrochureCoverBean brochureBean);

    protected abstract void customizeOnCreate(Bundle savedInstanceState);

    protected abstract void customizeOnResume();

    protected abstract void customizeOnSavedInstances(Bundle outState);
}
