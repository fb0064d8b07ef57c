/*
 * Shows one select field as a result line that opens a list of options, and writes the user's pick
 * back into the shared field model. Tapping the result line toggles the list; when it opens and
 * the field has touch events, each event gathers parameters from other fields, user info and fixed
 * text, then sends an HTTP request through RequestUtil. The response either replaces the option
 * list of a target select field, rebuilding that field's fragment if it is attached, or sets a
 * non-select target's value and fires its event. Picking an item stores text and value, hides the
 * list and fires newEventManager. update() redraws everything from the field, and the three saved
 * id strings let onCreate find the same field again after recreation.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.SelectAdapter;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.UserInfoBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFragment extends BaseFragment {

    private TextView fieldName;

    private View fieldNameUnderline;

    private ImageView icon;

    private View iconUnderline;

    private TextView resultTextView;

    private ListView listView;

    private SelectAdapter selectAdapter;

    private TextView info;

    private ImageView visibleIcon;

    private ImageView require;

    /**
     * The model this fragment reads and writes; onCreateView dereferences it, so setField or a
     * restored state must come before the view is built.
     */
    private SelectField selectField;

    /**
     * Handed to every fireEvent call from this fragment; setInvalidate does nothing here, and the
     * context is the host activity, which is null while the fragment is detached.
     */
    private EformViewConnector eformViewConnector = new EformViewConnector() {
        @Override
        public void setInvalidate() {

        }

        @Override
        public Context getViewContext() {
            return getActivity();
        }
    };

    @Override
    public void setField(AbstractField eformField) {
        this.selectField = (SelectField) eformField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only strings go into the Bundle, so the field object is looked up again by the same
            // resourceId, fieldId and fieldValue keys that onSaveInstanceState writes.
            selectField = (SelectField) FieldUtil.searchField(savedInstanceState.getString("resourceId"),
                    savedInstanceState.getString("fieldId"), savedInstanceState.getString("fieldValue"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_fragment, container, false);
        require = (ImageView) rootView.findViewById(R.id.require);

        fieldName = (TextView) rootView.findViewById(R.id.fieldName);
        fieldName.setText(selectField.fieldName);

        fieldNameUnderline = rootView.findViewById(R.id.fieldNameUnderline);

        icon = (ImageView) rootView.findViewById(R.id.icon);

        iconUnderline = rootView.findViewById(R.id.iconUnderline);

        resultTextView = (TextView) rootView.findViewById(R.id.resultTextView);

        info = (TextView) rootView.findViewById(R.id.info);

        visibleIcon = (ImageView) rootView.findViewById(R.id.visibleIcon);
        // Alpha 150 of 255 draws the disabled marker partly transparent.
        visibleIcon.getDrawable().setAlpha(150);


        // The adapter is filled, including the trailing not-select entry, before the list is given
        // it.
        selectAdapter = new SelectAdapter(getActivity());
        initSelectAdapter();

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(selectAdapter);
        // The list accepts touches only while the field's isVisible flag is set, the same flag
        // update() treats as enabled.
        listView.setEnabled(selectField.isVisible);

        resultTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the result line just closes the list; requests are sent only on
                // the tap that opens it.
                if (listView.getVisibility() == View.VISIBLE) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);

                    if (selectField.isTouch) {
                        // Each touch event is cast to HttpTouchEvent and sends its own request, so
                        // several events mean several requests per opening.
                        for (BaseEvent baseEvent : selectField.touchEvents) {
                            HttpTouchEvent httpTouchEvent = (HttpTouchEvent) baseEvent;
                            final EventDetail.TargetField targetField = httpTouchEvent.targetField;
                            final EventDetail.RequestInfo requestInfo = httpTouchEvent.requestInfo;

                            HashMap params = new HashMap();
                            // Stays true unless a required field parameter has no value; that
                            // skips only this event's request, and the loop moves on to the next
                            // event.
                            boolean isExc = true;

                            for (EventDetail.ParamInfo param : httpTouchEvent.params) {
                                if (param instanceof EventDetail.ParamField) {
                                    EventDetail.ParamField paramField = (EventDetail.ParamField) param;
                                    AbstractField searchedField = FieldUtil.searchField(paramField.value.resourceId, paramField.value.fieldId,
                                            paramField.value.fieldValue);
                                    // The value is added even when empty; only the required flag
                                    // stops the request.
                                    params.put(param.paramName, searchedField.value);
                                    if (param.required && !searchedField.hasValue()) {
                                        isExc = false;
                                    }

                                } else if (param instanceof EventDetail.ParamUserInfo) {
                                    EventDetail.ParamUserInfo paramUserInfo = (EventDetail.ParamUserInfo) param;
                                    // User info is keyed with a "user." prefix, so a value of name
                                    // is read as "user.name"; a missing entry leaves the parameter
                                    // out instead of sending null.
                                    if (UserInfoBean.getUserInfo().get("user." + paramUserInfo.value) != null) {
                                        params.put(param.paramName, UserInfoBean.getUserInfo().get("user." + paramUserInfo.value));
                                    }

                                } else if (param instanceof EventDetail.ParamText) {
                                    EventDetail.ParamText paramText = (EventDetail.ParamText) param;
                                    params.put(paramText.paramName, paramText.value);
                                }
                            }

                            if (isExc) {
                                int method;

                                // Matched ignoring case, so "Get" maps to GET; any other text,
                                // such as "patch", falls back to POST.
                                if (requestInfo.methodType.equalsIgnoreCase("get")) {
                                    method = Request.Method.GET;
                                } else if (requestInfo.methodType.equalsIgnoreCase("post")) {
                                    method = Request.Method.POST;
                                } else if (requestInfo.methodType.equalsIgnoreCase("put")) {
                                    method = Request.Method.PUT;
                                } else if (requestInfo.methodType.equalsIgnoreCase("delete")) {
                                    method = Request.Method.DELETE;
                                } else {
                                    method = Request.Method.POST;
                                }

                                RequestUtil.executeStringRequest(requestInfo.requestURL, method, params, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The target is looked up when the response arrives, so
                                        // the listener writes into whatever field those ids point
                                        // to at that moment.
                                        AbstractField targetAbstractField = FieldUtil.searchField(targetField.resourceId,
                                                targetField.controlId, targetField.fieldValue);

                                        if (targetAbstractField instanceof SelectField) {
                                            ArrayList<SelectOption> retrievedData = new ArrayList<SelectOption>();
                                            SelectField targetSelectField = ((SelectField) targetAbstractField);
                                            try {
                                                // With a non-empty root name the response is an
                                                // object and the option array is read from that key,
                                                // for example root "items" on {"items":[...]}; with
                                                // an empty name the whole response must be the
                                                // array.
                                                if (requestInfo.responseRootField.length() > 0) {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    response = jsonObject.getString(requestInfo.responseRootField);
                                                }
                                                JSONArray jsonArray = new JSONArray(response);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject object = jsonArray.getJSONObject(i);
                                                    SelectOption option = new SelectOption();
                                                    // Both names come from the request config; a missing
                                                    // key throws inside the loop, so options parsed
                                                    // before it are kept, e.g. a bad third element
                                                    // leaves two options.
                                                    option.text = object.getString(requestInfo.responseDisplayValField);
                                                    option.value = object.getString(requestInfo.responseKeyValField);
                                                    retrievedData.add(option);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Assigned even after a parse error, so a failure on
                                            // the first line leaves the target with no options.
                                            targetSelectField.currentOptionList = retrievedData;
                                            // Rebuilds the list of the target's fragment while it
                                            // is shown; a card made later builds it from the field.
                                            SelectFragment targetFragment = targetSelectField == selectField ? SelectFragment.this
                                                    : (SelectFragment) targetSelectField.getFragment();
                                            // isAdded guards initSelectAdapter, whose getString
                                            // needs the fragment attached; a detached target only
                                            // gets the new list on the field.
                                            if (targetFragment != null && targetFragment.isAdded()) {
                                                // Clearing first keeps exactly one trailing
                                                // not-select entry after initSelectAdapter adds it
                                                // again.
                                                targetFragment.selectAdapter.clear();
                                                targetFragment.initSelectAdapter();
                                                targetFragment.selectAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // For non-select targets the root name is the key
                                                // whose string becomes the new value; on a parse
                                                // error the value stays as it was, but the event
                                                // below still fires.
                                                targetAbstractField.value = jsonObject.getString(requestInfo.responseRootField);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            newEventManager.fireEvent(targetAbstractField, null, null, eformViewConnector);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });
                            }
                        }
                    }

                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the last adapter entry is the "not selected" option and is not kept
                selectField.currentOptionList = new ArrayList<SelectOption>();
                // Rebuilding from the adapter makes any options loaded by a touch event the
                // field's own list, minus the trailing entry.
                for (int i = 0; i < selectAdapter.getCount() - 1; i++) {
                    selectField.currentOptionList.add(selectAdapter.getItem(i));
                }
                selectField.copyOption = null;

                SelectOption selectOption = selectAdapter.getItem(position);
                // Only the not-select entry has an empty value, so picking it clears both text and
                // value.
                if (selectOption.value.length() > 0) {
                    selectField.text = selectOption.text;
                    selectField.value = selectOption.value;
                    // isDisplayText chooses whether the label or the key is shown.
                    resultTextView.setText(selectField.isDisplayText ? selectField.text : selectField.value);
                } else {
                    selectField.text = "";
                    selectField.value = "";
                    resultTextView.setText(" ");
                }
                listView.setVisibility(View.GONE);

                // The event fires after text and value are stored, so handlers see the new pick.
                newEventManager.fireEvent(selectField, null, null, eformViewConnector);
            }
        });

        return rootView;
    }

    @Override
    public void update() {
        // isVisible acts as the enabled flag for every view below.
        boolean isEnable = selectField.isVisible;
        // Closes the list and refills the adapter from currentOptionList, so options changed
        // elsewhere show up here.
        listView.setVisibility(View.GONE);
        selectAdapter.clear();
        initSelectAdapter();
        selectAdapter.setVisible(isEnable);
        selectAdapter.notifyDataSetChanged();

        if (isEnable) {
            // The required marker shows only when the field is both enabled and required.
            if (selectField.isRequired) {
                require.setVisibility(View.VISIBLE);
            } else {
                require.setVisibility(View.GONE);
            }
        } else {
            require.setVisibility(View.GONE);
        }

        fieldName.setEnabled(isEnable);
        fieldNameUnderline.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);
        icon.setImageResource(isEnable ? R.drawable.select_icon : R.drawable.select_icon_enable);
        iconUnderline.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);
        resultTextView.setText(selectField.isDisplayText ? selectField.text : selectField.value);
        resultTextView.setEnabled(isEnable);
        info.setEnabled(isEnable);
        visibleIcon.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        // The subclass views are set up before the base class update runs.
        super.update();
    }

    // fills the adapter with the field's options plus a trailing empty option for clearing the selection
    private void initSelectAdapter() {
        selectAdapter.addAll(selectField.currentOptionList);
        SelectOption nullOption = new SelectOption();
        // getString throws while the fragment is not attached, so this method must run only while
        // it is added.
        nullOption.text = getString(R.string.not_select);
        nullOption.value = "";
        selectAdapter.add(nullOption);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys must match the ones read back in onCreate.
        outState.putString("resourceId", selectField.resourceId);
        outState.putString("fieldId", selectField.fieldId);
        outState.putString("fieldValue", selectField.fieldValue);
    }
}
