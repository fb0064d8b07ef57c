/*
 * Lets the user look up a postal address and hand the chosen entry back to a form field. onCreate
 * reads the location, resource id and field id from the launching Intent, then builds either the
 * Japan layout (zipcode search, or city plus address search chosen by radio buttons) or the Korea
 * layout (one search box whose meaning is set by radio buttons). Each search button disables its
 * inputs and posts parameters through RequestUtil. A Response.Listener built in the same init
 * method then re-enables the controls, checks the msg token, stores the parsed rows in result and
 * shows them in the list. Tapping a row sends that row to the target field and closes the screen.
 * The keyboard search action goes through the same buttons, and the back key asks for confirmation
 * before closing.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.PostAdapter;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.single.NewEventManager;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.ResponseUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.json.JSONException;

/**
 * Fields below hold the search state that the anonymous listeners read and write at click or
 * response time, so they must be set before any listener can fire.
 */
public class ZipcodeSearchActivity extends Activity implements EformViewConnector {

    /**
     * Compared with the location extra; any other value selects the Korea layout and the Korea
     * search path.
     */
    private static final String JAPAN = "japan";
    /**
     * Intent extra keys the caller must supply; resourceId and fieldId locate the field that
     * receives the selected row in initCommonLayout.
     */
    public static final String RESOURCE_ID = "resourceId";
    public static final String LOCATION = "location";
    public static final String FIELD_ID = "fieldId";
    /**
     * Values of japanSearchType, which decides which Japan button the keyboard search action
     * clicks.
     */
    private static final int JAPAN_SEARCH_TYPE_ZIPCODE = 0;
    private static final int JAPAN_SEARCH_TYPE_ADDRESS = 1;
    private String location;
    private String resourceId;
    private String fieldId;
    private int japanSearchType;
    private ListView listView;
    private ProgressBar progressBar;
    private ImageButton searchBtn;
    private ImageButton zipcodeSearchBtn;
    private ImageButton addressSearchBtn;
    /**
     * Sent as the last parameter of every search-by-value request: "0" in the Japan layout, "1" or
     * "2" in the Korea layout depending on the selected radio button.
     */
    private String addressType;
    /**
     * Rows from the most recent successful response; list positions index straight into it, so it
     * is replaced in the same step as the list adapter.
     */
    private ArrayList<HashMap<String, String>> result;
    /**
     * Empty means no city chosen yet; the Japan address search does nothing while it is empty.
     */
    private String cityName;

    private GuestModeManager mGuestModeManager;

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGuestModeManager = GuestModeManager.getInstance();

        Intent intent = getIntent();
        location = intent.getStringExtra(LOCATION);
        resourceId = intent.getStringExtra(RESOURCE_ID);
        fieldId = intent.getStringExtra(FIELD_ID);
        // setContentView must run before the matching init method, because each one looks up view
        // ids that exist only in its own layout.
        if (location.equals(JAPAN)) {
            setContentView(R.layout.zipcode_search_japan_layout);
            initJapanZipcodeSearchLayout();
        } else {
            setContentView(R.layout.zipcode_search_korea_layout);
            initKoreaZipcodeSearchLayout();
        }
    }

    /**
     * Back does not close at once; it goes through the confirmation dialog in closeDlg.
     */
    @Override public void onBackPressed() {
        closeDlg(this);
    }

    /**
     * Starts in zipcode mode with the zipcode panel shown and no city chosen, and wires both
     * panels, the city popup and both search requests.
     */
    private void initJapanZipcodeSearchLayout() {
        addressType = "0";
        cityName = "";
        japanSearchType = JAPAN_SEARCH_TYPE_ZIPCODE;
        final RadioButton zipcodeRadioBtn = (RadioButton) findViewById(R.id.zipcodeRadio);
        final RadioButton addressRadioBtn = (RadioButton) findViewById(R.id.addressRadio);
        final RelativeLayout addressSearchLayout = (RelativeLayout) findViewById(R.id.addressSearchLayout);
        final EditText zipcodeEditText = (EditText) findViewById(R.id.zipcodeEditText);
        zipcodeSearchBtn = (ImageButton) findViewById(R.id.zipcodeSearchBtn);
        final RelativeLayout zipcodeSearchLayout = (RelativeLayout) findViewById(R.id.zipcodeSearchLayout);
        final TextView citySelectTextView = (TextView) findViewById(R.id.citySelectTextView);
        final EditText addressEditText = (EditText) findViewById(R.id.addressEditText);
        addressSearchBtn = (ImageButton) findViewById(R.id.addressSearchBtn);

        zipcodeSearchLayout.setVisibility(View.VISIBLE);
        addressSearchLayout.setVisibility(View.GONE);
        // Switching mode swaps the visible panel and clears the input of the panel being shown;
        // choosing address mode also resets the city label and cityName so an earlier city is not
        // sent.
        View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.zipcodeRadio:
                        japanSearchType = JAPAN_SEARCH_TYPE_ZIPCODE;
                        zipcodeSearchLayout.setVisibility(View.VISIBLE);
                        addressSearchLayout.setVisibility(View.GONE);
                        zipcodeEditText.setText("");
                        break;
                    case R.id.addressRadio:
                        japanSearchType = JAPAN_SEARCH_TYPE_ADDRESS;
                        zipcodeSearchLayout.setVisibility(View.GONE);
                        addressSearchLayout.setVisibility(View.VISIBLE);
                        addressEditText.setText("");
                        citySelectTextView.setText(getString(R.string.select_city));
                        cityName = "";
                }
            }
        };
        zipcodeRadioBtn.setOnClickListener(radioClickListener);
        addressRadioBtn.setOnClickListener(radioClickListener);

        zipcodeEditText.setOnEditorActionListener(editorActionListener);
        addressEditText.setOnEditorActionListener(editorActionListener);

        // Sets listView and progressBar, which the search and response listeners below use when
        // they run.
        initCommonLayout();

        // The popup lists the entries of the cityNameList array resource in order.
        String[] stringArray = getResources().getStringArray(R.array.cityNameList);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stringArray);

        final ListPopupWindow cityListPopupWindow = new ListPopupWindow(this);
        cityListPopupWindow.setAnchorView(citySelectTextView);
        cityListPopupWindow.setAdapter(adapter);
        cityListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // cityName is read back from the label after setting it, so the value sent always
                // matches what the user sees.
                citySelectTextView.setText(adapterView.getItemAtPosition(position).toString());
                cityName = citySelectTextView.getText().toString();
                cityListPopupWindow.dismiss();
            }
        });

        citySelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                cityListPopupWindow.show();
            }
        });

        // Popup size comes from dimension resources; the cast drops any fractional pixel, e.g.
        // 300.6 becomes 300.
        cityListPopupWindow.setHeight((int) getResources()
                .getDimension(R.dimen.zipcode_search_japan_city_name_list_popup_window_height));

        cityListPopupWindow.setWidth((int) getResources()
                .getDimension(R.dimen.zipcode_search_japan_city_name_list_popup_window_width));

        // One listener serves both Japan searches, so it re-enables every Japan control, including
        // those the other button did not disable.
        Response.Listener<String> postListner = new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                zipcodeRadioBtn.setClickable(true);
                addressRadioBtn.setClickable(true);
                zipcodeSearchBtn.setClickable(true);
                addressSearchBtn.setClickable(true);
                citySelectTextView.setClickable(true);
                zipcodeEditText.setEnabled(true);
                addressEditText.setEnabled(true);

                try {
                    Gson gson = new Gson();
                    // The response is parsed as a JSON object only to read msg; the rows
                    // themselves are parsed separately by ResponseUtil.
                    JsonObject jo = (JsonObject) new JsonParser().parse(response);
                    String msg = gson.fromJson(jo.get("msg"), String.class);

                    // When the token check fails, the method returns before touching result or the
                    // list, so the previous rows stay on screen.
                    if (!DuplicateLoginUtil.isValidToken(ZipcodeSearchActivity.this, msg)) {
                        return;
                    }

                    result = ResponseUtil.getPostResult(response);
                    listView.setAdapter(new PostAdapter(ZipcodeSearchActivity.this,
                            R.layout.eform_list_item, result));
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        zipcodeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // In guest mode a toast is shown and no request is made; the same check guards all
                // three search buttons.
                if (mGuestModeManager.isGuestMode) {
                    Toast.makeText(ZipcodeSearchActivity.this, getString(R.string.zipcode_send_button_limited_function), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Inputs shorter than three characters are ignored without feedback, e.g. "12"
                // sends nothing while "123" starts a search.
                if (zipcodeEditText.getText().length() < 3) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                zipcodeRadioBtn.setClickable(false);
                addressRadioBtn.setClickable(false);
                zipcodeEditText.setEnabled(false);
                // Disabling the pressed button blocks a second request while one is pending; the
                // success listener or the error callback turns it back on.
                view.setClickable(false);

                String address = URLAddressUtils.getURL(ZipcodeSearchActivity.this, R.string.url_search_by_zipcode);
                // The two fixed string arguments are passed unchanged on every zipcode search,
                // together with the current login and server data and the typed zipcode.
                Map<String, String> params = EntityUtil.getSearchByZipcodeParameters(PublicDataContainer.currentLoginData,
                        PublicDataContainer.currentServerData, "0",
                        "10000", zipcodeEditText.getText().toString());

                // Error path: restores the same controls as the success listener and hides the
                // progress bar; isSucess and msg are not used.
                BaseNetworkModule.ResponseCallBack responseCallBack = new BaseNetworkModule.ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSucess, String msg) {
                        zipcodeRadioBtn.setClickable(true);
                        addressRadioBtn.setClickable(true);
                        zipcodeSearchBtn.setClickable(true);
                        addressSearchBtn.setClickable(true);
                        citySelectTextView.setClickable(true);
                        zipcodeEditText.setEnabled(true);
                        addressEditText.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                    }
                };
                RequestUtil.executeStringRequest(address, params, postListner,
                        new BaseNetworkModule.ResponseErrorWorker(ZipcodeSearchActivity.this, responseCallBack));
            }
        });

        addressSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                if (mGuestModeManager.isGuestMode) {
                    Toast.makeText(ZipcodeSearchActivity.this, getString(R.string.zipcode_send_button_limited_function), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A city is required, but the address text may be empty, so a city alone is enough
                // to search.
                if(cityName.isEmpty()) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                zipcodeRadioBtn.setClickable(false);
                addressRadioBtn.setClickable(false);
                citySelectTextView.setClickable(false);
                addressEditText.setEnabled(false);
                view.setClickable(false);


                String address = URLAddressUtils.getURL(ZipcodeSearchActivity.this, R.string.url_search_by_value);
                // Same fixed arguments as the zipcode search, plus the chosen city, the location
                // extra, the typed address and addressType "0".
                Map<String, String> params =
                        EntityUtil.getSearchByValueParameters(PublicDataContainer.currentLoginData,
                                PublicDataContainer.currentServerData,
                                "0", "10000", cityName, location,
                                addressEditText.getText().toString(),
                                addressType);

                BaseNetworkModule.ResponseCallBack responseCallBack = new BaseNetworkModule.ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSucess, String msg) {
                        zipcodeRadioBtn.setClickable(true);
                        addressRadioBtn.setClickable(true);
                        zipcodeSearchBtn.setClickable(true);
                        addressSearchBtn.setClickable(true);
                        citySelectTextView.setClickable(true);
                        zipcodeEditText.setEnabled(true);
                        addressEditText.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                    }
                };
                RequestUtil.executeStringRequest(address, params, postListner,
                        new BaseNetworkModule.ResponseErrorWorker(ZipcodeSearchActivity.this, responseCallBack));
            }
        });
    }


    /**
     * Starts with addressType "1", which matches the zipcode radio button; a single text box
     * serves both search types.
     */
    private void initKoreaZipcodeSearchLayout() {
        addressType = "1";
        final RadioButton zipcodeRadioBtn = (RadioButton) findViewById(R.id.zipcodeRadio);
        final RadioButton roadRadioBtn = (RadioButton) findViewById(R.id.roadRadio);
        final EditText searchEditText = (EditText) findViewById(R.id.searchEditText);

        searchBtn = (ImageButton) findViewById(R.id.searchBtn);

        // Runs on every radio tap, even on the already selected button, and always clears the
        // search text.
        View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.zipcodeRadio:
                        addressType = "1";
                        break;
                    case R.id.roadRadio:
                        addressType = "2";
                }

                searchEditText.setText("");
            }
        };
        zipcodeRadioBtn.setOnClickListener(radioClickListener);
        roadRadioBtn.setOnClickListener(radioClickListener);
        searchEditText.setOnEditorActionListener(editorActionListener);

        initCommonLayout();
        Response.Listener<String> postListner = new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                zipcodeRadioBtn.setClickable(true);
                roadRadioBtn.setClickable(true);
                searchEditText.setEnabled(true);
                searchBtn.setClickable(true);
                try {
                    Gson gson = new Gson();
                    JsonObject jo = (JsonObject) new JsonParser().parse(response);
                    String msg = gson.fromJson(jo.get("msg"), String.class);

                    if (!DuplicateLoginUtil.isValidToken(ZipcodeSearchActivity.this, msg)) {
                        return;
                    }

                    result = ResponseUtil.getPostResult(response);
                    listView.setAdapter(new PostAdapter(ZipcodeSearchActivity.this,
                            R.layout.eform_list_item, result));

                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                if (mGuestModeManager.isGuestMode) {
                    Toast.makeText(ZipcodeSearchActivity.this, getString(R.string.zipcode_send_button_limited_function),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only empty text is rejected; unlike the Japan zipcode search there is no minimum
                // length.
                if(searchEditText.getText().toString().isEmpty()) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                zipcodeRadioBtn.setClickable(false);
                roadRadioBtn.setClickable(false);
                searchEditText.setEnabled(false);
                view.setClickable(false);

                String address = URLAddressUtils.getURL(ZipcodeSearchActivity.this, R.string.url_search_by_value);
                // An empty string goes in the city slot, since the Korea layout has no city
                // picker; addressType tells the server whether the text is a zipcode or a road
                // search.
                Map<String, String> params =
                        EntityUtil.getSearchByValueParameters(PublicDataContainer.currentLoginData,
                                PublicDataContainer.currentServerData,
                                "0", "10000", "", location,
                                searchEditText.getText().toString(),
                                addressType);
                BaseNetworkModule.ResponseCallBack responseCallBack = new BaseNetworkModule.ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSucess, String msg) {
                        zipcodeRadioBtn.setClickable(true);
                        roadRadioBtn.setClickable(true);
                        searchEditText.setEnabled(true);
                        searchBtn.setClickable(true);

                        progressBar.setVisibility(View.GONE);
                    }
                };

                RequestUtil.executeStringRequest(address, params, postListner,
                        new BaseNetworkModule.ResponseErrorWorker(ZipcodeSearchActivity.this, responseCallBack));
            }
        });
    }

    /**
     * Shared by both layouts; both define listView and progressBar with the same ids.
     */
    private void initCommonLayout() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                              long l) {

                // The field is found from the resourceId and fieldId extras with an empty third
                // argument; result.get(position) assumes result still matches the rows shown.
                AbstractField af =
                        FieldUtil.searchField(resourceId, fieldId, "");
                NewEventManager mNewEventManager = new NewEventManager();
                // A field with a controlDelegate gets the row through it; otherwise a new
                // NewEventManager fires the event with the three unused slots passed as null.
                if (af.controlDelegate != null) {
                    af.controlDelegate.firePostEvent(af, result.get(position));
                } else {
                    mNewEventManager.firePostEvent(af, null, null, null, result.get(position));
                }
                // The screen closes right after the row is delivered, returning to the form.
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * performClick runs the full button handler, so the guest-mode and input checks also apply to
     * keyboard searches.
     */
    private void japanSearchButtonPerformClick() {
        if (japanSearchType == JAPAN_SEARCH_TYPE_ZIPCODE) {
            zipcodeSearchBtn.performClick();
        } else {
            addressSearchBtn.performClick();
        }
    }

    /**
     * Created as a field initializer, but location is only read when an editor action arrives,
     * after onCreate has set it.
     */
    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {

                @Override public boolean onEditorAction(TextView textView, int action,
                                                        KeyEvent keyEvent) {
                    boolean handled = false;
                    // Only the search action is consumed; other actions return false and keep the
                    // default keyboard behavior.
                    if (action == EditorInfo.IME_ACTION_SEARCH) {
                        if (location.equals(JAPAN)) {
                            japanSearchButtonPerformClick();
                        } else {
                            searchBtn.performClick();
                        }
                        handled = true;
                    }
                    return handled;
                }
            };
    

    /**
     * OK finishes the activity; Cancel passes no listener, so no code in this class runs when it
     * is chosen.
     */
    private void closeDlg(Context context) {
        new CustomAlertDialog(context).setMessage(R.string.return_fill_form_screen)
                .setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
                    @Override public void buttonClick() {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override public Context getViewContext() {
        return null;
    }

    @Override public void setInvalidate() {

    }

}
