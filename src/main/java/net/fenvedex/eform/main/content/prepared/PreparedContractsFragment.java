/*
 * Shows the prepared-contract list with two mutually exclusive sub bars: an edit bar for
 * multi-selecting rows, and a search bar with a type spinner, a date range and a search button.
 * Toggling a mode only sets a flag and starts a fade-out on the list. The fade-out's end listener
 * applies the flags, opens or closes the bars and re-anchors the list. Each bar animation then
 * fades the list back in and re-enables the toggles. Shared base-class state is rebuilt from the
 * bundle after recreation and reloaded in onResume unless just restored.
 */
package net.fenvedex.eform.main.content.prepared;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Arrays;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.DateUtil;

public class PreparedContractsFragment extends AbstractPreparedContractsFragment {

    private static final String BUNDLE_TAG_IS_USING_SEARCH_MODE = "IS_USING_SEARCH_MODE";
    private static final String VALUE_CURRENT_SEARCH_TYPE = "VALUE_CURRENT_SEARCH_TYPE";
    private static final String PREPARED_DATA_LIST = "PREPARED_DATA_LIST";
    private static final String IS_FIRST_VISIT = "IS_FIRST_VISIT";

    private RelativeLayout editModeLayout;
    /**
     * Chained by their listeners in this order: list fade-out, then sub bar open or close, then
     * list fade-in. splashAnim separately fades out the startup overlay.
     */
    private Animation subBarOpenAnimation, subBarCloseAnimation, listFadeInAnimation, listFadeOutAnimation, splashAnim;
    protected View contractListContainer;
    private ToggleButton editModeToggleButton, searchModeToggleButton;
    private Button selectAllButton;
    private LinearLayout searchModeLayout;
    /**
     * Text of the spinner pick sent with every search; starts as the select_type_form_name string.
     */
    private String currentSearchType;
    private Spinner searchTypeSpinner;
    /**
     * isFirst tells onResume to load the list; onCreate clears it after a restore so the restored
     * rows are shown for one resume.
     */
    private boolean isFirst = true, isUsingSearchMode;
    private SearchTypeBaseAdapter searchTypeBaseAdapter;

    /**
     * The animations are built before any view exists; their listeners only touch the views later,
     * once customOnCreateView has assigned them. Because onSaveInstanceState writes false for the
     * search flag, a restored fragment starts outside search mode.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchTypeBaseAdapter = new SearchTypeBaseAdapter(getActivity(), Arrays.asList(mSearchTypeArray));
        initializeAnimations();
        if (savedInstanceState != null) {
            isUsingSearchMode = savedInstanceState.getBoolean(BUNDLE_TAG_IS_USING_SEARCH_MODE, false);
            currentSearchType = savedInstanceState.getString(VALUE_CURRENT_SEARCH_TYPE, getString(R.string.select_type_form_name));
            preparedDataList = (ArrayList) savedInstanceState.getSerializable(PREPARED_DATA_LIST);
            listAdapter.clear();
            listAdapter.addAll(preparedDataList);
            // False makes the next onResume skip its load, so after a rotation the rows put back
            // into the adapter here stay as they are.
            isFirst = false; //화면회전시 고려
        } else {
            isUsingSearchMode = false;
            isFirst = true;
            currentSearchType = getString(R.string.select_type_form_name);
        }
    }

    /**
     * sub Bar를 열고 닫을때 Animation을 설정한다.
     * AnimationListener를 통해 Animation의 상태를 감지해 추가적인 조작에 활용한다.
     */
    private void initializeAnimations() {
        // When a bar finishes closing, each bar whose mode is off is hidden, and the list fades
        // back in.
        subBarCloseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fade_out);
        subBarCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isUsingEditMode) editModeLayout.setVisibility(View.INVISIBLE);
                if (!isUsingSearchMode) searchModeLayout.setVisibility(View.INVISIBLE);
                contractListContainer.startAnimation(listFadeInAnimation);
            }
        });

        subBarOpenAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fade_in);
        subBarOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isUsingEditMode) editModeLayout.setVisibility(View.VISIBLE);
                if (isUsingSearchMode) searchModeLayout.setVisibility(View.VISIBLE);
                contractListContainer.startAnimation(listFadeInAnimation);
            }
        });

        // Last step of the chain: show the list and unlock both toggles that the fade-out disabled
        // when it started.
        listFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        listFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contractListContainer.setVisibility(View.VISIBLE);
                editModeToggleButton.setEnabled(true); //토글버튼 다시 활성화
                searchModeToggleButton.setEnabled(true);
            }
        });

        // The mode flags are read only when this fade ends, so flags changed during it, such as
        // both toggle listeners firing in turn, are applied once in their final state.
        listFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        listFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                editModeToggleButton.setEnabled(false); //애니메이션 도중 다른 Click Event가 실행되지 않도록 해당 코드 추가
                searchModeToggleButton.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contractListContainer.setVisibility(View.INVISIBLE);
                listAdapter.usingEditMode(isUsingEditMode);
                mPullRefreshListView.getRefreshableView().setChoiceMode(isUsingEditMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);

                // A bar whose mode is on slides open; one whose mode is off slides closed only if
                // it is currently shown, so an already hidden bar is not animated again.
                if (isUsingEditMode) {
                    editModeLayout.startAnimation(subBarOpenAnimation);
                } else {
                    if (editModeLayout.getVisibility() == View.VISIBLE) {
                        editModeLayout.startAnimation(subBarCloseAnimation);
                    }
                }

                if (isUsingSearchMode) {
                    searchModeLayout.startAnimation(subBarOpenAnimation);
                } else {
                    if (searchModeLayout.getVisibility() == View.VISIBLE) {
                        searchModeLayout.startAnimation(subBarCloseAnimation);
                    }
                }

                // Anchors the list under the bar in use, with edit taking precedence, or under
                // dummy_content_navi when neither mode is on; addRule overwrites the earlier BELOW
                // anchor.
                if (isUsingEditMode) {
                    ((RelativeLayout.LayoutParams) contractListContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, editModeLayout.getId());
                } else if (isUsingSearchMode) {
                    ((RelativeLayout.LayoutParams) contractListContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, searchModeLayout.getId());
                } else {
                    ((RelativeLayout.LayoutParams) contractListContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.dummy_content_navi);
                }
            }
        });

        // The overlay stays opaque for three durations, then fades over one; e.g. with a 300 ms
        // duration it starts fading at 900 ms and is gone at 1200 ms.
        splashAnim = new AlphaAnimation(1.0f, 0f);
        splashAnim.setStartOffset(3 * getResources().getInteger(R.integer.animation_durations));
        splashAnim.setDuration(getResources().getInteger(R.integer.animation_durations));
        splashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // returnView is set by now, since the animation is only started from
                // customOnCreateView.
                returnView.findViewById(R.id.splash_for_anim_init).setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Wires the views of the already inflated returnView. Clicks and select-all keep the counter
     * and label in step with the checked rows. The toggles switch modes, and the search bar fields
     * feed getContractList. It ends by running the fade-out once.
     */
    @Override
    protected void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contractListContainer = returnView.findViewById(R.id.prepContentsListFrame);
        editModeLayout = (RelativeLayout) returnView.findViewById(R.id.editModeLayout);
        searchModeLayout = (LinearLayout) returnView.findViewById(R.id.searchModeLayout);

        contractFormListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only edit mode tracks selection. The label returns to select-all only when an
                // earlier selection drops to zero checked rows; any other click sets the
                // unselect-all label.
                if (isUsingEditMode) {
                    if (isSomethingSelected && contractFormListView.getCheckedItemCount() == 0) {
                        isSomethingSelected = false;
                        selectAllButton.setText(R.string.form_select_all);
                    } else {
                        isSomethingSelected = true;
                        selectAllButton.setText(R.string.form_unselect_all);
                    }
                    itemsCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected),
                            contractFormListView.getCheckedItemCount()));
                }
            }
        });


        returnView.findViewById(R.id.splash_for_anim_init).startAnimation(splashAnim);

        editModeToggleButton = (ToggleButton) returnView.findViewById(R.id.editModeButton);
        editModeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the search toggle runs its listener first, clearing isUsingSearchMode
                // before edit mode is applied.
                if (isChecked && searchModeToggleButton.isChecked()) {
                    searchModeToggleButton.setChecked(false);
                }
                initUseEditMode(isChecked);
            }
        });

        selectAllButton = (Button) returnView.findViewById(R.id.selectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on an empty list. With rows still checked it clears them all;
                // otherwise, including a stale isSomethingSelected with zero checked rows, it
                // checks all.
                if (contractFormListView.getAdapter().getCount() > 0) {
                    if (isSomethingSelected && contractFormListView.getCheckedItemCount() != 0) {
                        initContractFormListView(false);
                        selectAllButton.setText(R.string.form_select_all);
                        isSomethingSelected = false;
                    } else {
                        initContractFormListView(true);
                        selectAllButton.setText(R.string.form_unselect_all);
                        isSomethingSelected = true;
                    }
                    itemsCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected),
                            contractFormListView.getCheckedItemCount()));
                }
            }
        });


        returnView.findViewById(R.id.cancelRequestButton).setOnClickListener(getCancelRequestClickListener());

        searchModeToggleButton = (ToggleButton) returnView.findViewById(R.id.searchModeButton);
        searchModeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the edit toggle runs its listener, which starts the fade-out; the
                // call below restarts it, and its end sees both flags already updated.
                if (isChecked && editModeToggleButton.isChecked()) {
                    editModeToggleButton.setChecked(false);
                }
                isUsingSearchMode = isChecked;

                mPullRefreshListView.startAnimation(listFadeOutAnimation);
            }
        });

        searchTypeSpinner = (Spinner) returnView.findViewById(R.id.selectFormKindSpinner);
        searchTypeSpinner.setAdapter(searchTypeBaseAdapter);
        searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentSearchType = searchTypeBaseAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 기안일자 부분
        dateFromEditText = ((EditText) returnView.findViewById(R.id.dateFromEditText));
        // Shows dateFromCalendar as yyyyMMdd; TYPE_NULL keeps the soft keyboard away, so the date
        // changes only through the calendar dialog.
        dateFromEditText.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, dateFromCalendar.getTime()));
        dateFromEditText.setInputType(InputType.TYPE_NULL);
        dateFromEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the dialog once per touch, on ACTION_DOWN, and returns true for every
                // event so the field never handles touches itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    showCalendarDialog(dateFromListener, dateFromCalendar);
                return true;
            }
        });

        dateToEditText = ((EditText) returnView.findViewById(R.id.dateToEditText));
        dateToEditText.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, dateToCalendar.getTime()));
        dateToEditText.setInputType(InputType.TYPE_NULL);
        dateToEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    showCalendarDialog(dateToListener, dateToCalendar);
                return true;
            }
        });


        // Search Button
        returnView.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests get only a toast and no request; in both branches the keyboard is hidden
                // afterwards.
                if (mGuestModeManager.isGuestMode) {
                    Toast.makeText(getActivity(), R.string.search_button_limited_function, Toast.LENGTH_SHORT).show();
                } else {
                    // The adapter is emptied first, then loaded with the same type, keyword, date
                    // range and "0", "12" arguments that onResume uses.
                    listAdapter.clear();
                    getContractList(currentSearchType, mSearchEditText.getText().toString(), getStartDate(), getEndDate(),
                            "0", "12");
                }

                InputMethodManager m_imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = getActivity().getCurrentFocus();
                // getCurrentFocus is null when nothing has focus, and the keyboard is then left
                // alone.
                if (focusedView != null) {
                    m_imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        });

        // Runs the chain once at startup so the bars and list anchor match the initial flags.
        mPullRefreshListView.startAnimation(listFadeOutAnimation);
    }

    /**
     * Setting isFirst back to true at the end means only the first resume after a restore skips
     * loading; e.g. a rotation shows the saved rows, but returning later from another screen loads
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isSomethingSelected) {
            selectAllButton.setText(R.string.form_unselect_all);
        } else {
            selectAllButton.setText(R.string.form_select_all);
        }
        itemsCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected), contractFormListView.getCheckedItemCount()));

        if (isFirst) {
            listAdapter.clear();
            if (mGuestModeManager.isGuestMode) {
                // Guest mode replaces the list with one element from mGuestModeManager instead of
                // a server request.
                preparedDataList.clear();
                preparedDataList.add(mGuestModeManager.getRegisterFormList());
                listAdapter.addAll(preparedDataList);
            } else {
                getContractList(currentSearchType, mSearchEditText.getText().toString(), getStartDate(), getEndDate(),
                        "0", "12");
            }
        }
        isFirst = true;
    }

    /**
     * Clears all checks and resets counter and label first, so a new mode never starts with
     * leftover selections. Pull, choice and adapter modes are set at once here and again when the
     * fade-out ends; pulling to refresh is disabled while editing.
     */
    private void initUseEditMode(boolean useEditMode) {
        initContractFormListView(false);
        this.isUsingEditMode = useEditMode;
        itemsCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected),
                contractFormListView.getCheckedItemCount()));
        selectAllButton.setText(R.string.form_select_all);

        mPullRefreshListView.startAnimation(listFadeOutAnimation);

        mPullRefreshListView.setMode((useEditMode) ? PullToRefreshBase.Mode.DISABLED
                : PullToRefreshBase.Mode.PULL_FROM_START);
        contractFormListView.setChoiceMode((useEditMode) ? AbsListView.CHOICE_MODE_MULTIPLE
                : AbsListView.CHOICE_MODE_SINGLE);
        listAdapter.usingEditMode(useEditMode);
    }

    /**
     * Counter, label and isSomethingSelected are set to match, so the next select-all click goes
     * the other way.
     */
    @Override
    protected void initSelectAll(boolean isSelectAll) {
        initContractFormListView(isSelectAll);
        itemsCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected),
                contractFormListView.getCheckedItemCount()));
        selectAllButton.setText(isSelectAll ? R.string.form_unselect_all : R.string.form_select_all);
        isSomethingSelected = isSelectAll;
    }

    @Override
    protected AbstractContractItemListAdapter getListAdapter() {
        return new ContractItemListAdapter(getActivity(), this);
    }

    /**
     * The search flag is stored as false, so the fragment is recreated with the search bar closed;
     * putSerializable needs every element of preparedDataList to be serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_TAG_IS_USING_SEARCH_MODE, false);
        outState.putString(VALUE_CURRENT_SEARCH_TYPE, currentSearchType);
        outState.putBoolean(IS_FIRST_VISIT, false);
        outState.putSerializable(PREPARED_DATA_LIST, preparedDataList);
    }

    /**
     * Last spinner pick, or the select_type_form_name text until onItemSelected stores one.
     */
    @Override
    protected String getSearchType() {
        return currentSearchType;
    }

}
