/*
 * Runs the phone screen of prepared contracts, binding header, search and edit-mode controls found
 * in returnView and keeping their visibility in step with two modes. initUseEditMode switches edit
 * mode, which turns off pull to refresh, lets several rows be checked and tells the adapter.
 * initSearchModeLayout switches search mode, which swaps the contract list for the search form.
 * The list reloads on every resume, from the guest form list in guest mode or through
 * getContractList otherwise, with the search type taken from the text in mResultTextView.
 */
package net.fenvedex.eform.main.content.prepared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.DateUtil;

/**
 * 미제출 계약서 Fragment - Phone
 *
 * @see AbstractPreparedContractsFragment
 */
public class PhonePreparedContractsFragment extends AbstractPreparedContractsFragment {
    private FrameLayout defaultContractLayout;
    private RelativeLayout editModeSubTitleLayout;
    private RelativeLayout defaultSubTitleLayout;
    private RelativeLayout searchContractFormLayout;


    private TextView mResultTextView;
    private TextView confirmTextView;
    private TextView selectAllTextView;
    private TextView editTextView;
    private TextView searchTextView;
    private TextView searchConfirmTextView;

    @Override
    protected void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mResultTextView = (TextView) returnView.findViewById(R.id.resultTextView);
        contractFormListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode each item tap updates the select-all label. Once something was
                // marked selected and the checked count drops to 0, the label goes back to select
                // all; otherwise it offers cancel. Unchecking the last of two checked rows gives a
                // count of 0 and shows select all.
                if (isUsingEditMode) {
                    if (isSomethingSelected && contractFormListView.getCheckedItemCount() == 0) {
                        isSomethingSelected = false;
                        selectAllTextView.setText(R.string.select_all);
                    } else {
                        isSomethingSelected = true;
                        selectAllTextView.setText(R.string.select_all_cancel);
                    }
                }
            }
        });

        defaultSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.defaultSubTitleLayout);
        editModeSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.editModeSubTitleLayout);
        selectAllTextView = (TextView) returnView.findViewById(R.id.selectAllTextView);
        selectAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing on an empty list. Otherwise it clears all checks when some rows are
                // checked and checks every row when none are.
                if (listAdapter.getCount() > 0) {
                    if (isSomethingSelected && contractFormListView.getCheckedItemCount() != 0) {
                        initSelectAll(false);
                    } else {
                        initSelectAll(true);
                    }
                }
            }
        });
        returnView.findViewById(R.id.cancelRequestTextView).setOnClickListener(getCancelRequestClickListener());

        confirmTextView = (TextView) returnView.findViewById(R.id.confirmTextView);
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initUseEditMode(false);
            }
        });

        editTextView = (TextView) returnView.findViewById(R.id.editTextView);
        // Closes every open row by rebuilding the adapter's flag list before entering edit mode,
        // where the sub bar is hidden.
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((PhoneContractItemListAdapter) listAdapter).initSubLayoutDisplayValueList();

                initUseEditMode(true);
            }
        });

        defaultContractLayout = (FrameLayout) returnView.findViewById(R.id.defaultContractLayout);
        searchContractFormLayout = (RelativeLayout) returnView.findViewById(R.id.searchContractFormLayout);

        searchTextView = (TextView) returnView.findViewById(R.id.searchTextView);
        searchConfirmTextView = (TextView) returnView.findViewById(R.id.searchConfirmTextView);

        Button searchButton = (Button) returnView.findViewById(R.id.searchBtn);

        dateFromEditText = (EditText) returnView.findViewById(R.id.startDateEditText);
        dateToEditText = (EditText) returnView.findViewById(R.id.lastDateEditText);

        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSearchModeLayout(true);
            }
        });

        searchConfirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSearchModeLayout(false);
            }
        });


        // The starting text comes from dateFromCalendar in yyyyMMdd form. TYPE_NULL keeps the soft
        // keyboard from opening, and the touch listener consumes every event but opens the
        // calendar only on ACTION_DOWN, so one touch opens one dialog.
        dateFromEditText.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, dateFromCalendar.getTime()));
        dateFromEditText.setInputType(InputType.TYPE_NULL);
        dateFromEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showCalendarDialog(dateFromListener, dateFromCalendar);
                }
                return true;
            }
        });

        // The end date follows the same rules, using dateToCalendar and dateToListener.
        dateToEditText.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, dateToCalendar.getTime()));
        dateToEditText.setInputType(InputType.TYPE_NULL);
        dateToEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showCalendarDialog(dateToListener, dateToCalendar);
                }
                return true;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest mode blocks searching with a toast. Otherwise the adapter is emptied
                // before the request so results replace the old rows instead of adding to them,
                // and the search form then closes.
                if (mGuestModeManager.isGuestMode) {
                    Toast.makeText(getActivity(), R.string.search_button_limited_function, Toast.LENGTH_SHORT).show();
                } else {
                    listAdapter.clear();
                    // The search type is whatever label mResultTextView shows at this moment, as
                    // picked in the result layout dialog.
                    getContractList(mResultTextView.getText().toString(),
                            mSearchEditText.getText().toString(),
                            getStartDate(),
                            getEndDate(),
                            "0",
                            "12");
                    initSearchModeLayout(false);
                }
            }
        });

        RelativeLayout resultLayout = (RelativeLayout) returnView.findViewById(R.id.resultLayout);

        resultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking an entry writes that string into mResultTextView, which getSearchType
                // and both getContractList calls read back as the search type.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialogStyle);
                dialogBuilder.setItems(mSearchTypeArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        mResultTextView.setText(mSearchTypeArray[which]);
                    }
                }).setNegativeButton(getText(android.R.string.cancel), null);
                dialogBuilder.create().show();
            }
        });

        // Applies the current isUsingEditMode to the newly found views, so a recreated view shows
        // the mode already in effect.
        initUseEditMode(isUsingEditMode);
    }

    /**
     * Search mode hides the edit button and the contract list and shows the search form with its
     * confirm button; leaving search mode reverses each of these.
     */
    private void initSearchModeLayout(boolean isSearchMode) {
        searchConfirmTextView.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
        searchTextView.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);
        editTextView.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);

        defaultContractLayout.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);
        searchContractFormLayout.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
    }

    private void initUseEditMode(boolean useEditMode) {
        // Checks are reset through initContractFormListView(false) before the mode changes, so
        // entering edit mode starts with nothing checked and the label reads select all.
        initContractFormListView(false);

        isUsingEditMode = useEditMode;

        selectAllTextView.setText(useEditMode ? R.string.select_all : R.string.select_all_cancel);
        // Pull to refresh is off in edit mode, and multiple choice lets several rows be checked at
        // once.
        mPullRefreshListView.setMode(useEditMode ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
        contractFormListView.setChoiceMode(useEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

        defaultSubTitleLayout.setVisibility(useEditMode ? View.GONE : View.VISIBLE);
        editModeSubTitleLayout.setVisibility(useEditMode ? View.VISIBLE : View.GONE);
        editTextView.setVisibility(useEditMode ? View.GONE : View.VISIBLE);

        listAdapter.usingEditMode(useEditMode);
    }

    @Override
    protected void initSelectAll(boolean isListAll) {
        // isSomethingSelected follows isListAll, so the next select-all tap reverses this one.
        initContractFormListView(isListAll);
        selectAllTextView.setText(isListAll ? R.string.select_all_cancel : R.string.select_all);
        isSomethingSelected = isListAll;
    }

    @Override
    protected AbstractContractItemListAdapter getListAdapter() {
        // The fragment passes itself as the action handle, so renewal and copy requests from rows
        // come back to it.
        return new PhoneContractItemListAdapter(getActivity(), preparedDataList, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is cleared and reloaded on every resume. In guest mode the flags are rebuilt
        // after adding the forms so their count matches the new items before rows render.
        listAdapter.clear();
        if (mGuestModeManager.isGuestMode) {

            listAdapter.add(mGuestModeManager.getRegisterFormList());
            ((PhoneContractItemListAdapter) listAdapter).initSubLayoutDisplayValueList();
        } else {
            getContractList(mResultTextView.getText().toString(),
                    mSearchEditText.getText().toString(),
                    getStartDate(),
                    getEndDate(),
                    "0",
                    "12");
        }
    }

    @Override
    protected String getSearchType() {
        // The search type is the label currently shown, set by the result layout dialog.
        return mResultTextView.getText().toString();
    }
}
