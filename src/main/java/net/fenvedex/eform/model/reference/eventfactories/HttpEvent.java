/*
 * Turns an event definition into an HTTP request description plus a parameter list, then sends
 * that request and writes the response into a target field. When run, it builds a string map from
 * form field values, user info entries and literal text, picks the HTTP verb and hands both to
 * RequestUtil with a response listener. A SelectField target gets its option list rebuilt from a
 * JSON array. Any other target gets one string value read from a JSON object. execute redraws on
 * the shared canvas and chains through NewEventManager, while reExecute pushes the value to the
 * drawn view and chains through ReEventManager. event must run first, because both paths read
 * requestInfo and params.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.UserInfoBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.reference.single.NewEventManager;
import net.fenvedex.eform.re.customviews.var.ReEventManager;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpEvent extends BaseEvent {
	/**
	 * Holds the URL, the method name and the response field names that both response listeners
	 * read; it is null until event has run.
	 */
	public FieldEvent.EventDetail.RequestInfo requestInfo;
	/**
	 * Kept in the order of the "parameters" array; later entries with the same paramName overwrite
	 * earlier ones in the request map.
	 */
	public ArrayList<FieldEvent.EventDetail.ParamInfo> params = new ArrayList<FieldEvent.EventDetail.ParamInfo>();
	private static final long serialVersionUID = -6297861942467569612L;

	public HttpEvent() {
	}

	public void event(JSONObject anEvent) throws JsonSyntaxException,
			JSONException {
		Gson gson = new Gson();
		Gson gsonUrl = new Gson();
		// The "requestURL" entry is read as a string and parsed by Gson into RequestInfo, so it
		// must hold JSON text, not a bare URL.
		requestInfo = gsonUrl.fromJson(anEvent.getString("requestURL"),
				net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.RequestInfo.class);
		// Each element's "type" picks the Gson target class; elements of any type other than
		// field, text or user are dropped without error.
		JSONArray eventsThenParameters = anEvent.getJSONArray("parameters");
		for (int j = 0; j < eventsThenParameters.length(); j++) {
			String type = eventsThenParameters.getJSONObject(j).getString(
					"type");
			if (type.equals("field")) {
				this.params
						.add(gson
								.fromJson(
										eventsThenParameters.getString(j),
										net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamField.class));
			} else if (type.equals("text")) {
				this.params
						.add(gson
								.fromJson(
										eventsThenParameters.getString(j),
										net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamText.class));
			} else if( type.equals("user")){
				this.params
				.add(gson
						.fromJson(
								eventsThenParameters.getString(j),
								net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamUserInfo.class));
			}
		}
		// The subclass-specific keys are consumed first, then the base class processes the same
		// event object.
		super.event(anEvent);
	}

	@Override
	public void execute(AbstractField thisElement, final Canvas canvas,
			final HashMap<AbstractField, Bitmap> areaList,
			final EformViewConnector eformViewConnector) {
		// On phones the id is "", so the canvas redraw below only happens when a target's
		// resourceId is also "".
		final String currentResourceId = AppData.isTabletDevice ? CurrentResource
				.getResourceId() : "";
		HashMap<String, String> requestParams = new HashMap<String, String>();
		for (FieldEvent.EventDetail.ParamInfo info : this.params) {
			if (info instanceof FieldEvent.EventDetail.ParamField) {
				FieldEvent.EventDetail.ParamField ft = (FieldEvent.EventDetail.ParamField) info;
				AbstractField searchedField = FieldUtil.searchField(
						ft.value.resourceId, ft.value.fieldId,
						ft.value.fieldValue);

				// One empty required field cancels the whole execution, and no request is sent.
				if (info.required && !searchedField.hasValue()) {
					return;
				}

				// An unchecked checkbox still sends its parameter, with an empty string, rather
				// than leaving the key out.
				if (searchedField instanceof CheckBase) {
					if (((CheckBase) searchedField).isChecked) {
						requestParams.put(info.paramName, searchedField.value);
					} else {
						requestParams.put(info.paramName, "");
					}
				} else {
					requestParams.put(info.paramName, searchedField.value);
				}
			}
			if (info instanceof FieldEvent.EventDetail.ParamUserInfo) {
				FieldEvent.EventDetail.ParamUserInfo pufi = (FieldEvent.EventDetail.ParamUserInfo) info;
				// User parameters are looked up under "user." plus the configured name, and a
				// missing entry leaves the parameter out of the request.
				if(UserInfoBean.getUserInfo().get("user."+pufi.value)!=null){
					requestParams.put(pufi.paramName, UserInfoBean.getUserInfo().get("user."+pufi.value));
				}
			}
			if (info instanceof FieldEvent.EventDetail.ParamText) {
				FieldEvent.EventDetail.ParamText pt = (FieldEvent.EventDetail.ParamText) info;
				requestParams.put(pt.paramName, pt.value);
			}
		}
		
		// The method name is compared case-insensitively and defaults to POST; for example "Get"
		// gives GET, while an unrecognised name such as "patch" falls back to POST.
		int method = Request.Method.POST;
		String requestMethod = requestInfo.methodType;
		if (requestMethod.equalsIgnoreCase("get")) {
			method = Request.Method.GET;
		} else if (requestMethod.equalsIgnoreCase("post")) {
			method = Request.Method.POST;
		} else if (requestMethod.equalsIgnoreCase("put")) {
			method = Request.Method.PUT;
		} else if (requestMethod.equalsIgnoreCase("delete")) {
			method = Request.Method.DELETE;
		}
		RequestUtil.executeStringRequest(requestInfo.requestURL, method,
				requestParams, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An empty body is ignored, and the target keeps its current value.
						if (response.length() <= 0) {
							return;
						}
						
						// A response containing this marker only shows an alert built on the
						// connector's view context, and no field is changed.
						if( response.contains("__NOT_JSON_TYPE__")){
							CustomAlertDialog dlg = new CustomAlertDialog(eformViewConnector.getViewContext());
					        dlg.setTitle(R.string.response_is_not_json_type);
					        dlg.setMessage(R.string.response_is_not_json_type_message);
					        dlg.setPositiveButton(android.R.string.ok, null );
					        
					        dlg.show();
							return;
						}
						
						ArrayList<SelectOption> newOptionList = new ArrayList<SelectOption>();
						// The target is looked up when the response arrives, so it reflects the
						// form state at that moment.
						AbstractField target = FieldUtil.searchField(
								targetField.resourceId, targetField.controlId,
								targetField.fieldValue);
						JSONObject jo = null;
						if (target instanceof SelectField) {
							SelectField sf = (SelectField) target;
							try {
								String parsedString = response;
								// With a non-empty responseRootField the body must be an object
								// whose entry under that key is an array. For example, root
								// "items", display field "name" and key field "id" turn
								// {"items":[{"name":"A","id":"1"}]} into one option with text A
								// and value 1. With an empty root field the body itself must be
								// the array.
								if( requestInfo.responseRootField.length() >0 ){
									jo = new JSONObject(response);
									parsedString = jo.getString(requestInfo.responseRootField); 
								}
								JSONArray ja = new JSONArray(parsedString);
								for (int i = 0; i < ja.length(); i++) {
									jo = ja.getJSONObject(i);
									SelectOption opt = new SelectOption();
									opt.text = jo.getString(requestInfo.responseDisplayValField);
									opt.value = jo.getString(requestInfo.responseKeyValField);
									newOptionList.add(opt);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							sf.currentOptionList = newOptionList;
							// Only phones refresh here, by invalidating the connector and updating
							// the field's fragment; any failure of the fragment cast or update is
							// swallowed.
							if (!AppData.isTabletDevice) {
								if (eformViewConnector != null) {
									eformViewConnector.setInvalidate();
									try {
										BaseFragment sFragment = (BaseFragment) ((SelectField) target)
												.getFragment();
										sFragment.update();
									} catch (Exception e) {
									}
								}
							}
						} else {
							try {
								// A non-select target takes the string under responseRootField. If
								// parsing fails it keeps its old value, yet the redraw and
								// chaining below still run.
								JSONObject responseObject = new JSONObject(response);
								target.value = responseObject
										.getString(requestInfo.responseRootField);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Redraw happens only when the target is on the resource currently
							// shown: the saved background bitmap for its area is painted at its
							// rect before the field draws itself over it.
							if (currentResourceId.equals(target.resourceId)) {
								Rect rect = target.getRect();
								canvas.drawBitmap(areaList.get(target),
										rect.left, rect.top, null);
								target.update(canvas);
							}
							if (eformViewConnector != null) {
								eformViewConnector.setInvalidate();
							}
							if (!AppData.isTabletDevice) {
								if (target instanceof TextField) {
									try {
										BaseFragment fragment = (BaseFragment) ((TextField) target)
												.getFragment();
										fragment.update();
									} catch (Exception e) {
									}
								}
							}

							// Events of the target are fired in turn unless the target is the
							// element that started this event, so that element does not re-trigger
							// itself.
							if (target != thisElement) {
								new NewEventManager().fireEvent(target, canvas, areaList, eformViewConnector);
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Builds the same request as execute without a canvas. It differs only in the response
	 * handling: the alert uses the element's control delegate context, and the result is shown via
	 * setViewValue.
	 */
	public void reExecute(final AbstractField thisElement) {
		if (AppData.isTabletDevice) {
			CurrentResource.getResourceId();
		}
		HashMap<String, String> requestParams = new HashMap<String, String>();
		for (FieldEvent.EventDetail.ParamInfo info : this.params) {
			if (info instanceof FieldEvent.EventDetail.ParamField) {
				FieldEvent.EventDetail.ParamField ft = (FieldEvent.EventDetail.ParamField) info;
				AbstractField searchedField = FieldUtil.searchField(
						ft.value.resourceId, ft.value.fieldId,
						ft.value.fieldValue);

				if (info.required && !searchedField.hasValue()) {
					return;
				}

				if (searchedField instanceof CheckBase) {
					if (((CheckBase) searchedField).isChecked) {
						requestParams.put(info.paramName, searchedField.value);
					} else {
						requestParams.put(info.paramName, "");
					}
				} else {
					requestParams.put(info.paramName, searchedField.value);
				}
			}
			if (info instanceof FieldEvent.EventDetail.ParamUserInfo) {
				FieldEvent.EventDetail.ParamUserInfo pufi = (FieldEvent.EventDetail.ParamUserInfo) info;
				if(UserInfoBean.getUserInfo().get("user."+pufi.value)!=null){
					requestParams.put(pufi.paramName, UserInfoBean.getUserInfo().get("user."+pufi.value));
				}
			}
			if (info instanceof FieldEvent.EventDetail.ParamText) {
				FieldEvent.EventDetail.ParamText pt = (FieldEvent.EventDetail.ParamText) info;
				requestParams.put(pt.paramName, pt.value);
			}
		}
		
		int method = Request.Method.POST;
		String requestMethod = requestInfo.methodType;
		if (requestMethod.equalsIgnoreCase("get")) {
			method = Request.Method.GET;
		} else if (requestMethod.equalsIgnoreCase("post")) {
			method = Request.Method.POST;
		} else if (requestMethod.equalsIgnoreCase("put")) {
			method = Request.Method.PUT;
		} else if (requestMethod.equalsIgnoreCase("delete")) {
			method = Request.Method.DELETE;
		}
		RequestUtil.executeStringRequest(requestInfo.requestURL, method,
				requestParams, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response.length() <= 0) {
							return;
						}
						
						if( response.contains("__NOT_JSON_TYPE__")){
							// The alert context comes from the starting element's control
							// delegate, because no view connector is available here.
							CustomAlertDialog dlg = new CustomAlertDialog(thisElement.controlDelegate.requireValidContext());
					        dlg.setTitle(R.string.response_is_not_json_type);
					        dlg.setMessage(R.string.response_is_not_json_type_message);
					        dlg.setPositiveButton(android.R.string.ok, null );
					        
					        dlg.show();
							return;
						}
						
						ArrayList<SelectOption> newOptionList = new ArrayList<SelectOption>();
						AbstractField target = FieldUtil.searchField(
								targetField.resourceId, targetField.controlId,
								targetField.fieldValue);
						JSONObject jo = null;
						if (target instanceof SelectField) {
							SelectField sf = (SelectField) target;
							try {
								String parsedString = response;
								if( requestInfo.responseRootField.length() >0 ){
									jo = new JSONObject(response);
									parsedString = jo.getString(requestInfo.responseRootField); 
								}
								JSONArray ja = new JSONArray(parsedString);
								for (int i = 0; i < ja.length(); i++) {
									jo = ja.getJSONObject(i);
									SelectOption opt = new SelectOption();
									opt.text = jo.getString(requestInfo.responseDisplayValField);
									opt.value = jo.getString(requestInfo.responseKeyValField);
									newOptionList.add(opt);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Unlike execute, no connector invalidation is done; on phones only
							// the select field's fragment is refreshed.
							sf.currentOptionList = newOptionList;
							if (!AppData.isTabletDevice) {
								try {
									BaseFragment sFragment = (BaseFragment) ((SelectField) target)
											.getFragment();
									sFragment.update();
								} catch (Exception e) {
								}
							}
						} else {
							try {
								JSONObject responseObject = new JSONObject(response);
								target.value = responseObject
										.getString(requestInfo.responseRootField);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The new value is pushed to the field's drawn view instead of being
							// painted onto a canvas.
							target.setViewValue(false, target.drawnView);
							
							if (!AppData.isTabletDevice) {
								if (target instanceof TextField) {
									try {
										BaseFragment fragment = (BaseFragment) ((TextField) target)
												.getFragment();
										fragment.update();
									} catch (Exception e) {
									}
								}
							}

							// Chained events run through ReEventManager, which takes just the
							// field and no drawing arguments.
							if (target != thisElement) {
								new ReEventManager().fireEvent(target);
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
}
