/*
 * Runs the main screen inside a sliding menu. onCreate sets up the menu behind the content and the
 * main layout, and on phones wires the "more" panel buttons. It then either restores the last
 * content fragment from saved state or opens the default form browser. displayContents turns a
 * menu call id into a new content fragment and tag, picked by tablet or phone and by online or
 * offline mode, and passes them to initContentFragment, which swaps the fragment into the content
 * container. latestContentsFragment and latestContentsFragmentTag are shared by these steps, by
 * onSaveInstanceState and by startWriting. Subclasses supply the draft handling and the Back
 * action used once the fragment back stack is empty.
 */
package net.fenvedex.eform.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.Serializable;

import net.fenvedex.eform.LoginProcess;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.browser.AbstractBrowserFragment;
import net.fenvedex.eform.main.content.browser.OfflineBrowserFragment;
import net.fenvedex.eform.main.content.browser.OnlineBrowserFragment;
import net.fenvedex.eform.main.content.favorite.FavoritesFragment;
import net.fenvedex.eform.main.content.favorite.PhoneFavoritesFragment;
import net.fenvedex.eform.main.content.prepared.PhonePreparedContractsFragment;
import net.fenvedex.eform.main.content.prepared.PreparedContractsFragment;
import net.fenvedex.eform.main.content.resend.PhoneSendFailFragment;
import net.fenvedex.eform.main.content.resend.SendFailFragment;
import net.fenvedex.eform.main.content.setting.TabletSettingFragment;
import net.fenvedex.eform.main.content.storage.PhoneStorageFragment;
import net.fenvedex.eform.main.content.storage.StorageFragment;
import net.fenvedex.eform.main.menu.MainMenuListFragment;
import net.fenvedex.eform.main.title.MainTitleFragment;
import net.fenvedex.eform.phone.NoticeListFragment;
import net.fenvedex.eform.phone.PhoneSettingFragment;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;

/**
 * The consent dialog casts its host activity to ConsentHandler, so this activity takes the confirm
 * call and passes it on to its content fragment.
 */
public abstract class AbstractMainActivity extends SlidingFragmentActivity implements MainHandler, IndicatorConnector, AbstractWrittenConsentDialogFragment.ConsentHandler {

    /**
     * 메인 화면 outState 에 저장할 값 / load 할 때 사용하는 값.
     */
    private static final String LATEST_DISPLAYED_CONTENT = "latestDisplayedContent";
    /**
     * Argument key under which displayContents passes the offline flag; only the browser, storage
     * and setting fragments receive that bundle.
     */
    public static final String TAG_IS_OFFLINE_MODE = "isOfflineMode";

    protected EFormApplication eFormApplication;
    protected GuestModeManager guestModeManager;
    /**
     * Cancelled in onDestroy whenever a subclass has set it.
     */
    protected CustomAlertDialog dialog;

    /**
     * Filled once in onCreate with the default display's size in pixels and not updated on
     * rotation.
     */
    protected Point displaySize;

    protected View eformMainLayout;
    public RelativeLayout mainContentFrame;
    public MainTitleFragment mainTitleFragment;
    protected MainMenuListFragment menuListFragment;

    /**
     * Looked up only on phones, so it stays null on tablets, like the two text views below.
     */
    public RelativeLayout moreLayout;
    public SlidingMenu slidingMenu;

    protected TextView onOfflineTextView;
    protected TextView onOfflineDirectionTextView;
    protected Animation noticeFadeIn;
    protected Animation noticeFadeOut;

    /**
     * Built by each instance with itself, so a main screen opened again or re-made never works
     * through a destroyed one.
     */
    protected LoginProcess loginProcess;
    /**
     * Shared by the toggle and logout touch listeners: a press sets it and a move outside the
     * pressed view clears it, so it reflects whichever button was last touched.
     */
    private boolean isInsideBtn;

    /**
     * The fragment and tag last chosen by displayContents or restored in onCreate; the tag is the
     * key for saving state and for startWriting's lookup.
     */
    protected Fragment latestContentsFragment;
    protected String latestContentsFragmentTag;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppData.isTabletDevice) { // lock phones to portrait only.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        eFormApplication = (EFormApplication) getApplication();
        guestModeManager = GuestModeManager.getInstance();
        displaySize = new Point();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);

        if (loginProcess == null) {
            loginProcess = new LoginProcess(AbstractMainActivity.this);
        }

        // This runs before any layout is set, so the subclass handler cannot find views yet; a
        // NullPointerException from reading the draft is printed and the screen still opens.
        try {
            checkTemporarilySaved();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The sliding menu reveals this view behind the main content.
        setBehindContentView(R.layout.main_menu_list_layout);
        eformMainLayout = View.inflate(this, R.layout.eform_main_layout, null);
        setContentView(eformMainLayout);

        mainContentFrame = (RelativeLayout) findViewById(R.id.mainContentFrame);
        // The title fragment is declared in the layout, so it is found by id rather than added by
        // a transaction.
        mainTitleFragment = (MainTitleFragment) getSupportFragmentManager().findFragmentById(R.id.mainTitleFrame);

        if (!AppData.isTabletDevice) {
            moreLayout = (RelativeLayout) findViewById(R.id.moreLayout);

            final ImageView onOfflineToggleBtn = (ImageView) findViewById(R.id.onOfflineToggleBtn);
            onOfflineTextView = (TextView) findViewById(R.id.onOfflineTextView);

            // Only changes the button's look on press and release; returning false lets the event
            // go on, so the click listener set further down still fires.
            onOfflineToggleBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onOfflineToggleBtn.setImageResource(R.drawable.icon_more_online_offline_toggle_button_on);
                        onOfflineTextView.setTextColor(getResources().getColor(R.color.base_green_color));
                        isInsideBtn = true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Raw screen coordinates are used because checkTouchInside compares them
                        // with the view's on-screen location.
                        boolean isInsideView = checkTouchInside(v, (int) event.getRawX(), (int) event.getRawY());
                        if (!isInsideView) {
                            onOfflineToggleBtn.setImageResource(R.drawable.icon_more_online_offline_toggle_button_off);
                            onOfflineTextView.setTextColor(getResources().getColor(R.color.color_main_more_text));
                            isInsideBtn = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Restores the off look only if the finger stayed inside; if it left, the
                        // move branch has already done so.
                        if (isInsideBtn) {
                            onOfflineToggleBtn.setImageResource(R.drawable.icon_more_online_offline_toggle_button_off);
                            onOfflineTextView.setTextColor(getResources().getColor(R.color.color_main_more_text));
                        }
                    }
                    return false;
                }
            });

            final ImageView logoutBtn = (ImageView) findViewById(R.id.logoutBtn);
            final TextView logoutTextView = (TextView) findViewById(R.id.logoutTextView);
            // Same press, leave and release handling as the toggle, sharing isInsideBtn with it.
            logoutBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        logoutBtn.setImageResource(R.drawable.icon_more_logout_button_on);
                        logoutTextView.setTextColor(getResources().getColor(R.color.base_green_color));
                        isInsideBtn = true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        boolean isInsideView = checkTouchInside(v, (int) event.getRawX(), (int) event.getRawY());
                        if (!isInsideView) {
                            logoutBtn.setImageResource(R.drawable.icon_more_logout_button_off);
                            logoutTextView.setTextColor(getResources().getColor(R.color.color_main_more_text));
                            isInsideBtn = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isInsideBtn) {
                            logoutBtn.setImageResource(R.drawable.icon_more_logout_button_off);
                            logoutTextView.setTextColor(getResources().getColor(R.color.color_main_more_text));
                        }
                    }
                    return false;
                }
            });

            onOfflineDirectionTextView = (TextView) findViewById(R.id.onOfflineDirectionTextView);

            // The online/offline row is hidden only when the app is online, not in guest mode, and
            // temp storage is off in the server config; in every other case the toggle gets its
            // click listener.
            if (!AppData.isOfflineMode && !guestModeManager.isGuestMode &&
                    !PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use) {
                LinearLayout onOfflineLayout = (LinearLayout) findViewById(R.id.onOfflineLayout);
                onOfflineLayout.setVisibility(View.GONE);
            } else {
                onOfflineToggleBtn.setOnClickListener(getOnOfflineToggleBtnClickListener());
            }

            logoutBtn.setOnClickListener(getLogoutClickListener());
            final ImageView moreCancelBtn = (ImageView) findViewById(R.id.moreCancelBtn);
            moreCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMainMoreLayout();
                }
            });
        }

        // On re-creation the fragment manager has already restored the fragments, so the tag and
        // fragment are read back instead of built, and the menu fragment is found in its frame.
        if (savedInstanceState != null) {

            latestContentsFragmentTag = savedInstanceState.getString(LATEST_DISPLAYED_CONTENT);
            // The saved tag doubles as the bundle key under which saveLatestContentToBundleState
            // put the fragment.
            latestContentsFragment = getSupportFragmentManager().getFragment(savedInstanceState, latestContentsFragmentTag);

            // The restored fragment is already attached under this tag, so initContentFragment
            // finds it and commits nothing.
            initContentFragment(latestContentsFragment, latestContentsFragmentTag, false);
            menuListFragment = (MainMenuListFragment) getSupportFragmentManager().findFragmentById(R.id.mainMenuFrame);


        } else {
            // First start: the menu fragment is placed in its frame and a fresh content fragment
            // is built.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            menuListFragment = new MainMenuListFragment();
            transaction.replace(R.id.mainMenuFrame, menuListFragment);
            transaction.commit();
            // The main menu has no case of its own and falls to default, which opens the form
            // browser.
            displayContents(MenuContainUtil.CALL_ID_MENU_MAIN);
        }
        // Sliding is enabled only on phones; full-screen touch mode lets a swipe anywhere on the
        // content open the menu.
        slidingMenu = getSlidingMenu();
        slidingMenu.setSlidingEnabled(!AppData.isTabletDevice);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
    }

    /**
     * 임시저장된 계약서가 있는지 확인합니다.
     */
    private void checkTemporarilySaved() throws NullPointerException {
        TempStoreManager tsManager = eFormApplication.getTempStoreManager();
        // Only the auto-saved draft is checked; a subclass receives it even if it is null.
        handleTempSavedContract(tsManager, tsManager.get(TempStoreManager.AUTO_SAVE));
    }

    /**
     * Called from onCreate before the layout is set, with the auto-saved draft or null.
     */
    protected abstract void handleTempSavedContract(TempStoreManager tsManager, TemporaryContractData tcData);

    /**
     * Turning sliding back on at the end lets the menu be swiped open again once the panel is
     * gone.
     */
    protected void hideMainMoreLayout() {
        moreLayout.setVisibility(View.GONE);
        moreLayout.setOnTouchListener(new View.OnTouchListener() { // 더보기 레이아웃 숨길때 이벤트를 sliding menu 로 보냅니다.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        slidingMenu.setSlidingEnabled(true);
    }

    /**
     * Builds a new fragment on every call and stores it and its tag in the latest fields before
     * handing them on; for example, CALL_ID_MENU_STORAGE on a phone yields a PhoneStorageFragment
     * carrying the offline flag under tag DRAFTS_MENU_FRAGMENT.
     */
    public void displayContents(int contentNumber) {
        Bundle arguments = new Bundle();
        // Only fragments that get setArguments below receive this bundle.
        arguments.putBoolean(TAG_IS_OFFLINE_MODE, AppData.isOfflineMode);

        switch (contentNumber) {

            case MenuContainUtil.CALL_ID_MENU_NOTICE:
                latestContentsFragment = new NoticeListFragment();
                latestContentsFragmentTag = "NOTICE_FRAGMENT";
                break;

            case MenuContainUtil.CALL_ID_MENU_BROCHURE:
                arguments.putInt("browseType", AbstractBrowserFragment.BROWSE_TYPE_BROCHURE); // put browse type.

                // Offline mode picks the offline browser; both browsers are told the type through
                // browseType.
                latestContentsFragment = (AppData.isOfflineMode) ? new OfflineBrowserFragment() : new OnlineBrowserFragment();
                latestContentsFragment.setArguments(arguments);
                latestContentsFragmentTag = "browserFragment_Brochure";
                break;

            // Placing default in the middle does not change matching, since Java checks every case
            // label first; only ids with no case end here.
            default:
                arguments.putInt("browseType", AbstractBrowserFragment.BROWSE_TYPE_FORM); // put browse type.

                latestContentsFragment = (AppData.isOfflineMode) ? new OfflineBrowserFragment() : new OnlineBrowserFragment();
                latestContentsFragment.setArguments(arguments);
                latestContentsFragmentTag = "browserFragment_Form";
                break;

            case MenuContainUtil.CALL_ID_MENU_FAVORITE:
                // Favorites, prepared documents, send-fail history and notices are built without
                // arguments.
                latestContentsFragment = (AppData.isTabletDevice) ? new FavoritesFragment() : new PhoneFavoritesFragment();
                latestContentsFragmentTag = "Favorites";
                break;

            case MenuContainUtil.CALL_ID_MENU_STORAGE:
                latestContentsFragment = (AppData.isTabletDevice) ? new StorageFragment() : new PhoneStorageFragment();

                latestContentsFragment.setArguments(arguments);
                latestContentsFragmentTag = "DRAFTS_MENU_FRAGMENT";
                break;

            case MenuContainUtil.CALL_ID_MENU_PREPARED_DOCS:
                latestContentsFragment = (AppData.isTabletDevice) ? new PreparedContractsFragment() : new PhonePreparedContractsFragment();
                latestContentsFragmentTag = "CONTRACT_LIST_MENU_FRAGMENT";
                break;

            case MenuContainUtil.CALL_ID_MENU_HISTORY:
                latestContentsFragment = (AppData.isTabletDevice) ? new SendFailFragment() : new PhoneSendFailFragment();
                latestContentsFragmentTag = "SEND_FAIL_LIST";
                break;

            case MenuContainUtil.CALL_ID_MENU_SETTING:
                latestContentsFragment = (AppData.isTabletDevice) ? new TabletSettingFragment() : new PhoneSettingFragment();

                latestContentsFragment.setArguments(arguments);
                latestContentsFragmentTag = "SETTING_MENU_FRAGMENT";
                break;
        }

        // Never added to the back stack, so Back from a menu page goes straight to
        // customOnBackPressed.
        initContentFragment(latestContentsFragment, latestContentsFragmentTag, false);
    }

    @Override
    public void initContentFragment(final Fragment newFragment, final String targetTAG, final boolean addToBS) {
        // If a fragment already sits under this tag, the new one is not used; choosing Favorites
        // while Favorites is showing finds it here and makes no transaction.
        Fragment currentFrag = getSupportFragmentManager().findFragmentByTag(targetTAG);

        if (currentFrag == null || !currentFrag.getTag().equals(targetTAG)) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replace removes whatever fragment is in the container before adding the new one
            // under the tag.
            ft.replace(R.id.contentContainerFrameLayout, newFragment, targetTAG);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // Only with a back stack entry can onBackPressed later pop back to the previous
            // content.
            if (addToBS) {
                ft.addToBackStack(null);
            }

            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops at once so the previous content returns within this call; the subclass decides only
        // when no entry remains.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            customOnBackPressed();
        }
    }

    protected abstract void customOnBackPressed();

    /**
     * Closes guest mode first, if it is on, so it is not left open after the screen ends.
     */
    protected void exit() {
        if (guestModeManager.isGuestMode) {
            guestModeManager.close();
        }
        eFormApplication = null;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and affects only
        // background processes, so finish() is what ends this screen.
        am.killBackgroundProcesses(getPackageName());
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written before the fragment reference so that onCreate can read the tag first and then
        // use it as the key.
        outState.putString(LATEST_DISPLAYED_CONTENT, latestContentsFragmentTag);
        saveLatestContentToBundleState(outState);
    }

    /**
     * 마지막에 띄운 컨텐츠 프래그먼트를 bundle 상태로 저장합니다.
     * @param outState Bundle 상태
     */
    private void saveLatestContentToBundleState(Bundle outState) {
        // putFragment throws IllegalStateException when the fragment is not currently in the
        // manager; that is printed, and then only the tag is saved.
        try {
            getSupportFragmentManager().putFragment(outState, latestContentsFragmentTag, latestContentsFragment);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounds are inclusive: a view at (100, 200) sized 50 by 40 counts x from 100 to 150 and y
     * from 200 to 240 as inside, edges included.
     */
    private boolean checkTouchInside(View v, int x, int y) {
        int location[] = new int[2];
        v.getLocationOnScreen(location);

        if ((x >= location[0] && x <= location[0] + v.getWidth()) &&
                y >= location[1] && y <= location[1] + v.getHeight()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setMainBackgroundResource(int resId) {
        eformMainLayout.setBackgroundResource(resId);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before the activity is torn down so the dialog is not left attached to a
        // destroyed window.
        if (dialog != null) {
            dialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared each time this screen comes back to the front.
        eFormApplication.isDraw = false;
        eFormApplication.isUseDraw = false;
    }

    @Override
    public void startWriting(Serializable targetItem) {
        // Looks up the fragment by the latest tag and passes the item on only if it implements
        // ConsentHandler; otherwise the request is dropped without notice.
        final Fragment currentFragment = getSupportFragmentManager()
                .findFragmentByTag(latestContentsFragmentTag);
        if (currentFragment instanceof AbstractWrittenConsentDialogFragment.ConsentHandler) {
            ((AbstractWrittenConsentDialogFragment.ConsentHandler) currentFragment).startWriting(targetItem);
        }
    }
}
