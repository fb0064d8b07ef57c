/*
 * Lists prepared contracts from a server one page at a time and lets the user search them, limit
 * them by a from/to date range, cancel the selected ones, or copy or renew one. onAttach takes the
 * host activity's connectors and builds the getter and canceler. Pull-to-refresh and reaching the
 * last row both call getContractList, which sends a ContractSearchProperties request.
 * getContractListCallBack then fills the adapter and the static preparedDataList, replacing them
 * on a reload and adding to them when appending. A successful cancellation reloads the first page.
 * Copy and renewal answer in getContractCallBack, which opens the form screen. Subclasses supply
 * the adapter, the search type, the selection reset and the remaining views, including both date
 * fields, which every request reads.
 */
package net.fenvedex.eform.main.content.prepared;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.CustomAlertDialog.ButtonClickListener;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.AbstractWrittenConsentDialogFragment.ConsentHandler;
import net.fenvedex.eform.main.IndicatorConnector;
import net.fenvedex.eform.main.WrittenConsentDialogFragment;
import net.fenvedex.eform.main.content.ManagersConnector;
import net.fenvedex.eform.main.content.prepared.AbstractContractItemListAdapter.PrepContractActionHandle;
import net.fenvedex.eform.phone.OnlinePreViewActivity;
import net.fenvedex.eform.re.activities.ReOnlineFillFormActt;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.DateUtil.DateType;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.contract.ContractCanceler;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter.ContractSearchProperties;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter.GetContractCallBack;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter.GetContractListCallBack;

/**
 * Implements four callback interfaces so it can pass itself to ContractGetter for list and
 * single-contract replies and take row actions from the adapter.
 */
public abstract class AbstractPreparedContractsFragment extends Fragment implements GetContractListCallBack,
	GetContractCallBack, PrepContractActionHandle, ConsentHandler {
    public static final String TAG_PREPARED_CONTRACTS = "CONTRACT_LIST_MENU_FRAGMENT";
    private static final int LAYOUT_ID = R.layout.contract_form_list_layout;
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate and onCreateView read
     * back; IS_SELECT_ALL carries isSomethingSelected.
     */
    private static final String IS_REQUEST_ADD_LIST = "IS_REQUEST_ADD_LIST";
    private static final String IS_REQUEST_CANCEL = "IS_REQUEST_CANCEL";
    private static final String IS_SELECT_ALL = "IS_SELECT_ALL";
    private static final String BUNDLE_TAG_IS_USING_EDIT_MODE = "IS_USING_EDIT_MODE";
    private static final String VALUE_SEARCH_EDIT_TEXT = "VALUE_SEARCH_EDIT_TEXT";
    /**
     * Page size, sent as the limit string with every request; the start offset is "0" on a reload
     * and the adapter count when appending, so after two full pages start is "24".
     */
    protected static final String PREPARE_LIMIT = "12";
    /**
     * Static, so all instances share it; onCreate replaces it, a reload callback replaces it, an
     * append extends it, and onDestroy drops it unless state was saved.
     */
    protected static ArrayList<ContractItem> preparedDataList;
    protected EditText mSearchEditText;
    protected ImageButton mSearchDataClearImageButton;
    protected PullToRefreshListView mPullRefreshListView;
    protected AbstractContractItemListAdapter listAdapter;
    protected ListView contractFormListView;
    protected TextView itemsCounterTextView;
    protected boolean isUsingEditMode;
    protected boolean isSomethingSelected;
    protected IndicatorConnector indicatorConnector;
    protected ManagersConnector connector;
    protected ContractCanceler canceler;
    /**
     * Set when a reload follows a successful cancellation so the next list callback clears every
     * check through initSelectAll(false); kept across recreation.
     */
    private boolean isRequestCancel;
    /**
     * True while an append request is pending so the callback extends preparedDataList rather than
     * replacing it; every list callback resets it, success or not.
     */
    private boolean isRequestAddList;
    /**
     * Marks that onSaveInstanceState ran, which keeps onDestroy from dropping the shared list.
     */
    private boolean hasSavedInstance;
    protected EditText dateFromEditText;
    protected EditText dateToEditText;
    protected ContractGetter contractGetter;
    protected GuestModeManager mGuestModeManager;
    protected String[] mSearchTypeArray;
    /**
     * One dialog per kind of date error, built once and reused, so a repeated error of the same
     * kind reuses that dialog instead of creating another.
     */
    protected CustomAlertDialog alertFromDateDialogOverToday;
    protected CustomAlertDialog alertFromDateDialogOverToDate;
    protected CustomAlertDialog alertToDateDialogOverToday;
    protected CustomAlertDialog alertToDateDialogBeforeFromDate;
    protected Calendar todayCalendar;
    /**
     * inputDayCalendar holds the date just picked while it is checked; dateFromCalendar and
     * dateToCalendar hold the accepted bounds, and all start at the moment onCreate runs.
     */
    protected Calendar inputDayCalendar;
    protected Calendar dateFromCalendar;
    protected Calendar dateToCalendar;
    protected View returnView;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	try {
	    indicatorConnector = (IndicatorConnector) activity;
	} catch (ClassCastException cce) {
	    throw new ClassCastException("Must implement indicatorConnector.");
	}
	try {
	    connector = (ManagersConnector) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException("Must implement UtilitiesConnector");
	}
	try {
	    contractGetter = new ContractGetter(activity);
	    canceler = new ContractCanceler(activity);
	} catch (Exception e) {
	    e.getMessage();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mGuestModeManager = GuestModeManager.getInstance();
	// Each creation starts a fresh shared list, discarding what an earlier instance left.
	preparedDataList = new ArrayList<ContractItem>();
	// The subclass adapter exists before onCreateView so it can be attached to the list there.
	listAdapter = getListAdapter();
	mSearchTypeArray = getResources().getStringArray(R.array.prepared_contracts_search_type);
	// Without saved state every flag starts false, so the list opens in single-choice mode with no
	// pending request.
	if (savedInstanceState != null) {
	    isUsingEditMode = savedInstanceState.getBoolean(BUNDLE_TAG_IS_USING_EDIT_MODE, false);
	    isSomethingSelected = savedInstanceState.getBoolean(IS_SELECT_ALL, false);
	    isRequestCancel = savedInstanceState.getBoolean(IS_REQUEST_CANCEL, false);
	    isRequestAddList = savedInstanceState.getBoolean(IS_REQUEST_ADD_LIST, false);
	} else {
	    isUsingEditMode = false;
	    isSomethingSelected = false;
	    isRequestCancel = false;
	    isRequestAddList = false;
	}
	// todayCalendar is not refreshed later, so "today" means the moment this fragment was created,
	// time of day included.
	todayCalendar = Calendar.getInstance();
	this.inputDayCalendar = Calendar.getInstance();
	dateFromCalendar = Calendar.getInstance();
	dateToCalendar = Calendar.getInstance();
	// getActivity is available here because onAttach runs before onCreate.
	alertFromDateDialogOverToday = generateDateAlertDialogs();
	alertFromDateDialogOverToDate = generateDateAlertDialogs();
	alertToDateDialogOverToday = generateDateAlertDialogs();
	alertToDateDialogBeforeFromDate = generateDateAlertDialogs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	returnView = inflater.inflate(LAYOUT_ID, null);

	mPullRefreshListView = (PullToRefreshListView) returnView.findViewById(R.id.contractListView);
	// Guests get no refresh listener, but loading more rows on reaching the last item still works
	// for them.
	if (!mGuestModeManager.isGuestMode) {
	    mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    // The adapter is cleared before asking for offset "0"; isRequestAddList is false, so
		    // the callback replaces preparedDataList.
		    listAdapter.clear();
		    getContractList(getSearchType(), mSearchEditText.getText().toString(), getStartDate(), getEndDate(), "0", PREPARE_LIMIT);
		}
	    });
	}
	mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
	    @Override
	    public void onLastItemVisible() {
		// The flag is set before the request so the callback appends; with 12 rows shown this asks
		// for start "12", limit "12".
		isRequestAddList = true;
		getContractList(getSearchType(), mSearchEditText.getText().toString(), getStartDate(), getEndDate(), String.valueOf(listAdapter
			.getCount()), PREPARE_LIMIT);
	    }
	});
	contractFormListView = mPullRefreshListView.getRefreshableView();
	// Multiple choice in edit mode allows bulk cancellation; otherwise one row at a time.
	contractFormListView.setChoiceMode(isUsingEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
	contractFormListView.setAdapter(listAdapter);
	itemsCounterTextView = (TextView) returnView.findViewById(R.id.itemsCounterTextView);
	mSearchEditText = (EditText) returnView.findViewById(R.id.searchEditText);
	// The clear button is looked up before the restored text is set further down, and that setText
	// fires this watcher, so the button must exist by then.
	mSearchEditText.addTextChangedListener(new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() > 0) {
		    mSearchDataClearImageButton.setVisibility(View.VISIBLE);
		} else {
		    mSearchDataClearImageButton.setVisibility(View.GONE);
		}
	    }

	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});
	mSearchDataClearImageButton = (ImageButton) returnView.findViewById(R.id.searchDataClearImageButton);
	mSearchDataClearImageButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		mSearchEditText.setText("");
	    }
	});
	if (savedInstanceState != null) {
	    // When the key is missing, the restored text defaults to the form-name label string.
	    String searchBarEditText = savedInstanceState.getString(VALUE_SEARCH_EDIT_TEXT, getString(R.string.select_type_form_name));
	    mSearchEditText.setText(searchBarEditText);
	}
	if (mGuestModeManager.isGuestMode && AppData.isTabletDevice) {
	    returnView.findViewById(R.id.menuExplainTextView).setVisibility(View.VISIBLE);
	}
	// Subclasses finish their views here, including dateFromEditText and dateToEditText, which
	// getStartDate and getEndDate read.
	customOnCreateView(inflater, container, savedInstanceState);
	return returnView;
    }

    protected abstract void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Sets each row's checked state to checkState, over the adapter's current count.
     */
    protected void initContractFormListView(boolean checkState) {
	for (int i = 0; i < contractFormListView.getAdapter().getCount(); i++) {
	    contractFormListView.setItemChecked(i, checkState);
	}
    }

    /**
     * Shows the download indicator and sends the query; formId is always empty, and the reply
     * comes to getContractListCallBack.
     */
    protected void getContractList(String searchType, String value, String startDate, String endDate, String start, String limit) {
	indicatorConnector.getIndicator(getString(R.string.downloading_register_form_list)).setVisibility(View.VISIBLE);
	ContractSearchProperties properties = new ContractSearchProperties();
	properties.formId = "";
	properties.searchType = getPropertiesSearchType(searchType);
	properties.searcher = value;
	properties.startDate = startDate;
	properties.endDate = endDate;
	properties.start = start;
	properties.limit = limit;
	contractGetter.getContractList(properties, this);
    }

    private String getPropertiesSearchType(String searchType) {
	String returnValue;
	if (searchType.equals(getString(R.string.select_type_form_name))) {
	    returnValue = "folder:@title";
	} else if (searchType.equals(getString(R.string.select_type_sequence))) {
	    returnValue = "folder:@sequence";
	} else {
	    returnValue = "meta";
	}
	return returnValue;
    }

    @Override
    public void getContractListCallBack(boolean isSuccess, List<ContractItem> result) {
	// Hidden before the isAdded check so the indicator is not left showing if the fragment has
	// gone.
	indicatorConnector.getIndicator(null).setVisibility(View.INVISIBLE);
	if (!isAdded()) {
	    return;
	}
	// Ends the pull-to-refresh animation whatever the outcome.
	mPullRefreshListView.onRefreshComplete();
	boolean hasData = result.size() > 0;
	// A failure shows an error dialog; a successful but empty reply changes nothing, so the list
	// stays as cleared or as it was.
	if (!isSuccess) {
	    CustomAlertDialog errorLoadDialog = new CustomAlertDialog(getActivity());
	    errorLoadDialog.setTitle(R.string.failed_to_getting_contracts);
	    errorLoadDialog.setMessage(R.string.valied_data_load_description);
	    errorLoadDialog.setPositiveButton(android.R.string.ok, null);
	    errorLoadDialog.show();
	} else {
	    if (hasData) {
		// A reload replaces the shared list and an append extends it: a reload of 12 rows gives
		// 12, then an append of 5 gives 17.
		if (!isRequestAddList)
		    preparedDataList = new ArrayList<ContractItem>();
		preparedDataList.addAll(result);
		listAdapter.addAll(result);
		// The phone adapter rebuilds its per-row sub-layout values after rows are added.
		if (listAdapter instanceof PhoneContractItemListAdapter)
		    ((PhoneContractItemListAdapter) listAdapter).initSubLayoutDisplayValueList();
		// After a cancellation reload all checks are cleared and the flag reset; otherwise only
		// the position ListView reports as checked is unchecked.
		if (isRequestCancel) {
		    initSelectAll(false);
		    isRequestCancel = false;
		} else {
		    contractFormListView.setItemChecked(contractFormListView.getCheckedItemPosition(), false);
		}
	    }
	}
	isRequestAddList = false;
    }

    protected abstract void initSelectAll(boolean checkState);

    /**
     * Guests get a toast; an empty list or no checked row gets an error dialog; otherwise a
     * confirmation collects the checked items in adapter order and sends them to the canceler,
     * with the indicator shown until cancelContractCallBack.
     */
    protected View.OnClickListener getCancelRequestClickListener() {
	return new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (mGuestModeManager.isGuestMode) {
		    Toast.makeText(getActivity(), R.string.not_delete_sample_form, Toast.LENGTH_SHORT).show();
		} else {
		    if (contractFormListView.getAdapter().getCount() == 0) {
			new CustomAlertDialog(getActivity()).setTitle(R.string.failed_to_cancel_contracts)
				.setMessage(R.string.no_registered_inquired_form).setPositiveButton(android.R.string.ok, null).show();
		    } else if (contractFormListView.getCheckedItemCount() <= 0) {
			new CustomAlertDialog(getActivity()).setTitle(R.string.not_selected_form).setMessage(R.string.please_select_forms)
				.setPositiveButton(android.R.string.ok, null).show();
		    } else {
			new CustomAlertDialog(getActivity()).setTitle(R.string.cancellation_requests)
				.setMessage(R.string.the_appropriate_forms_are_removed_from_the_client)
				.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
				    @Override
				    public void buttonClick() {
					indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
					List<ContractItem> selectedItems = new ArrayList<ContractItem>();
					for (int i = 0; i < contractFormListView.getAdapter().getCount(); i++) {
					    if (contractFormListView.isItemChecked(i))
						selectedItems.add((ContractItem) contractFormListView.getAdapter().getItem(i));
					}
					canceler.cancelContracts(selectedItems, cancelContractCallBack);
				    }
				}).setNegativeButton(android.R.string.cancel, null).show();
		    }
		}
	    }
	};
    }

    /**
     * True when the picked date is on or before todayCalendar; the equal and earlier cases both
     * give true, and the comparison covers the full timestamps.
     */
    private boolean isSmallerThenToday() {
	int compareValue = this.inputDayCalendar.compareTo(todayCalendar);
	if (compareValue > 0)
	    return false;
	else if (compareValue < 0)
	    return true;
	return true;
    }

    /**
     * True when the picked date is on or before the accepted to-date.
     */
    private boolean isNotAfterToDate() {
	int compareValue = this.inputDayCalendar.compareTo(dateToCalendar);
	if (compareValue > 0)
	    return false;
	else if (compareValue < 0)
	    return true;
	return true;
    }

    /**
     * True when the accepted from-date is on or before the picked date, so the picked date is not
     * earlier than the range start.
     */
    private boolean isOverThenFromDate() {
	int compareValue = this.dateFromCalendar.compareTo(inputDayCalendar);
	if (compareValue > 0)
	    return false;
	else if (compareValue < 0)
	    return true;
	return true;
    }

    /**
     * On success the adapter is cleared and the first page reloaded with isRequestCancel set, so
     * the reply also clears the selection.
     */
    private BaseNetworkModule.ResponseCallBack cancelContractCallBack = new BaseNetworkModule.ResponseCallBack() {
	@Override
	public void callBack(boolean success, String name) {
	    indicatorConnector.getIndicator(null).setVisibility(View.INVISIBLE);
	    if (!isAdded()) {
		return;
	    } else if (!success) {
		CustomAlertDialog errorLoadDialog = new CustomAlertDialog(getActivity());
		errorLoadDialog.setTitle(R.string.failed_to_cancel_contracts);
		errorLoadDialog.setMessage(R.string.valied_data_load_description);
		errorLoadDialog.setPositiveButton(android.R.string.ok, null);
		errorLoadDialog.show();
	    } else {
		if (listAdapter != null)
		    listAdapter.clear();
		isRequestCancel = true;
		getContractList(getSearchType(), mSearchEditText.getText().toString(), getStartDate(), getEndDate(), "0", PREPARE_LIMIT);
	    }
	}
    };

    @Override
    public void copyContract(ContractItem contractData) {
	// A visible indicator means a request is pending, so taps are ignored until it finishes.
	View indi = indicatorConnector.getIndicator(null);
	if (indi.getVisibility() == View.VISIBLE) {
	    return;
	}
	FragmentActivity activity = getActivity();
	// The consent dialog is shown only when WrittenConsentDialogFragment says it is needed;
	// otherwise the copy starts at once.
	if (WrittenConsentDialogFragment.shouldDisplayed(activity)) {
	    WrittenConsentDialogFragment.show(activity, contractData);
	} else {
	    startWriting(contractData);
	}
    }

    @Override
    public void renewalContract(int resourceGrantType, ContractItem item) {
	// Uses the same pending-request guard as copyContract; the renewed form arrives in
	// getContractCallBack.
	View indi = indicatorConnector.getIndicator(null);
	if (indi.getVisibility() == View.VISIBLE) {
	    return;
	}
	indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
	contractGetter.renewalContract(resourceGrantType, item, this);
    }

    /**
     * Must return one of the label strings that getPropertiesSearchType compares against.
     */
    protected abstract String getSearchType();

    protected abstract AbstractContractItemListAdapter getListAdapter();

    @Override
    public void getContractCallBack(boolean isSuccess, String message, FormBean formBean) {
	// This can run on the worker thread that builds the form, so the indicator is hidden on the
	// UI thread.
	final View indicator = indicatorConnector.getIndicator(null);
	// The reply may arrive on the worker thread that built the form, so hiding is posted to the UI
	// thread.
	indicator.post(new Runnable() {
	    @Override
	    public void run() {
		indicator.setVisibility(View.INVISIBLE);
	    }
	});
	if (!isAdded()) {
	    return;
	} else if (!isSuccess) {
	    CustomAlertDialog errorLoadDialog = new CustomAlertDialog(getActivity());
	    errorLoadDialog.setTitle(R.string.valied_data_load_failed);
	    errorLoadDialog.setMessage(R.string.valied_data_load_description);
	    errorLoadDialog.setPositiveButton(android.R.string.ok, null);
	    errorLoadDialog.show();
	} else {
	    // The form is handed over through application data, and the login, server and timestamp
	    // data go as extras; tablets open ReOnlineFillFormActt and phones open
	    // OnlinePreViewActivity.
	    EFormApplicationCaster.getApplicationData(getActivity()).formBean = formBean;
	    Class<?> cls = AppData.isTabletDevice ? ReOnlineFillFormActt.class : OnlinePreViewActivity.class;
	    Intent intent = new Intent(getActivity(), cls);
	    intent.putExtra("LoginData", PublicDataContainer.currentLoginData);
	    intent.putExtra("ServerData", PublicDataContainer.currentServerData);
	    intent.putExtra("TimeStampData", PublicDataContainer.timeStampConf);
	    getActivity().startActivity(intent);
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putBoolean(BUNDLE_TAG_IS_USING_EDIT_MODE, false);
	outState.putBoolean(IS_SELECT_ALL, isSomethingSelected);
	outState.putBoolean(IS_REQUEST_CANCEL, isRequestCancel);
	outState.putBoolean(IS_REQUEST_ADD_LIST, isRequestAddList);
	// Restored into the search field by onCreateView.
	outState.putString(VALUE_SEARCH_EDIT_TEXT, mSearchEditText.getText().toString());
	hasSavedInstance = true;
    }

    @Override
    public void onDestroyView() {
	// Hides the indicator so it is not left showing after this view is gone.
	if (indicatorConnector.getIndicator(null) != null)
	    indicatorConnector.getIndicator(null).setVisibility(RelativeLayout.INVISIBLE);
	super.onDestroyView();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// The shared list is dropped only when the fragment ends without saved state.
	if (!hasSavedInstance) {
	    preparedDataList = null;
	}
    }

    @Override
    public void onDetach() {
	// Cancels outstanding "GET_CONTRACTS" requests except for guests or while a guest logout is in
	// progress.
	if (!mGuestModeManager.isGuestMode && !mGuestModeManager.isGuestModeLogingout) {
	    RequestUtil.cancelRequest("GET_CONTRACTS");
	}
	super.onDetach();
    }

    /**
     * All date-error dialogs share this title; each error sets its own message and button before
     * showing.
     */
    private CustomAlertDialog generateDateAlertDialogs() {
	CustomAlertDialog temp = new CustomAlertDialog(getActivity());
	temp.setTitle(R.string.date_select_error);
	return temp;
    }

    /**
     * Accepts the picked date only if it is on or before today and on or before the to-date; then
     * only year, month and day are copied into dateFromCalendar and the field shows yyyyMMdd text.
     * With today the 10th and the to-date the 8th, picking the 9th passes the today check, fails
     * the to-date check, and gets the end-date message. Each dialog's OK reopens the picker at the
     * last accepted from-date.
     */
    protected final OnDateSetListener dateFromListener = new OnDateSetListener() {
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    // Only year, month and day change; the time fields kept from creation still take part in
	    // the comparisons.
	    inputDayCalendar.set(year, monthOfYear, dayOfMonth);
	    boolean isIssmallerThenToday = isSmallerThenToday();
	    boolean notAfterToDate = isNotAfterToDate();
	    if (isIssmallerThenToday && notAfterToDate) {
		dateFromCalendar.set(Calendar.YEAR, year);
		dateFromCalendar.set(Calendar.MONTH, monthOfYear);
		dateFromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dateFromEditText.setText(DateUtil.getDateTo(DateType.yyyyMMdd, dateFromCalendar.getTime()));
	    } else if (isIssmallerThenToday) {
		alertFromDateDialogOverToDate.setMessage(R.string.end_date_cannot_precede_start_date);
		alertFromDateDialogOverToDate.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
		    @Override
		    public void buttonClick() {
			showCalendarDialog(dateFromListener, dateFromCalendar);
		    }
		});
		if (alertFromDateDialogOverToDate != null && !alertFromDateDialogOverToday.isShowing())
		    alertFromDateDialogOverToDate.show();
	    } else {
		alertFromDateDialogOverToday.setMessage(R.string.cannot_select_over_than_today);
		alertFromDateDialogOverToday.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
		    @Override
		    public void buttonClick() {
			showCalendarDialog(dateFromListener, dateFromCalendar);
		    }
		});
		if (alertFromDateDialogOverToday != null && !alertFromDateDialogOverToday.isShowing())
		    alertFromDateDialogOverToday.show();
	    }
	}
    };

    /**
     * Mirrors dateFromListener for the end of the range: the picked date must be on or before
     * today and on or after the from-date, or a dialog explains which rule failed and OK reopens
     * the picker at the last accepted to-date.
     */
    protected final OnDateSetListener dateToListener = new OnDateSetListener() {
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    inputDayCalendar.set(year, monthOfYear, dayOfMonth);
	    boolean isIssmallerThenToday = isSmallerThenToday();
	    boolean isOverthenFromDate = isOverThenFromDate();
	    if (isIssmallerThenToday && isOverthenFromDate) {
		dateToCalendar.set(Calendar.YEAR, year);
		dateToCalendar.set(Calendar.MONTH, monthOfYear);
		dateToCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dateToEditText.setText(DateUtil.getDateTo(DateType.yyyyMMdd, dateToCalendar.getTime()));
	    } else if (isIssmallerThenToday) {
		alertToDateDialogBeforeFromDate.setMessage(R.string.end_date_cannot_precede_start_date);
		alertToDateDialogBeforeFromDate.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
		    @Override
		    public void buttonClick() {
			showCalendarDialog(dateToListener, dateToCalendar);
		    }
		});
		if (alertToDateDialogBeforeFromDate != null && !alertToDateDialogBeforeFromDate.isShowing())
		    alertToDateDialogBeforeFromDate.show();
	    } else {
		alertToDateDialogOverToday.setMessage(R.string.cannot_select_over_than_today);
		alertToDateDialogOverToday.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
		    @Override
		    public void buttonClick() {
			showCalendarDialog(dateToListener, dateToCalendar);
		    }
		});
		if (alertToDateDialogOverToday != null && !alertToDateDialogOverToday.isShowing())
		    alertToDateDialogOverToday.show();
	    }
	}
    };

    /**
     * Opens a spinner-only picker preset to the given calendar's date; the positive button is
     * relabelled and uses the dialog itself as its listener, so pressing it delivers the date to
     * the given listener.
     */
    protected void showCalendarDialog(OnDateSetListener listener, Calendar calendar) {
	DatePickerDialog temp = new DatePickerDialog(getActivity(), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
		calendar.get(Calendar.DAY_OF_MONTH));
	temp.getDatePicker().setCalendarViewShown(false);
	temp.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.input), temp);
	if (!temp.isShowing())
	    temp.show();
    }

    /**
     * Returns the field text as shown, which goes to the server as startDate; dateFromEditText
     * must be set by the subclass before any request.
     */
    protected String getStartDate() {
	return dateFromEditText.getText().toString();
    }

    protected String getEndDate() {
	return dateToEditText.getText().toString();
    }

    @Override
    public void startWriting(Serializable serializable) {
	indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
	contractGetter.copyContract((ContractItem) serializable, this);
    }
}
