/*
 * Backs a form's drop-down field: it keeps a selected text/value pair and the option lists it
 * chooses from, draws the choice on a canvas, and opens a dialog to pick a new one. dataInit
 * copies originOptionList into currentOptionList, which events from other fields later replace,
 * clear or refill. onClicked fills a SelectAdapter from currentOptionList and may refill it from
 * HTTP responses. A tap on an item goes through setSelectOption and then setViewValue, which
 * updates the view and passes the change to controlDelegate. drawValue and setViewValue use the
 * same copyOption/isDisplayText rule to choose between text and value.
 */
package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.SelectAdapter;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.UserInfoBean;
import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.fragment.SelectFragment;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.Details;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamField;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamInfo;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamText;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.ParamUserInfo;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.model.reference.single.ActionEvent;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectField extends TextBase {

	private static final long serialVersionUID = -7104305045251839379L;

	public String text = "";
	public String initText = "";
	/**
	 * The option list loaded with the form; dataInit gives currentOptionList its own copy of this
	 * list, so clearing currentOptionList afterwards leaves this one intact.
	 */
	public List<SelectOption> originOptionList;
	/**
	 * Options the dialog offers; dataInit, group and copy events, item clicks and touch-event
	 * responses each replace or refill it.
	 */
	public List<SelectOption> currentOptionList;
	/**
	 * Source list for the copy action; setParentOptionList must have set it before a copy event
	 * arrives.
	 */
	public List<SelectOption> parentOptionList;
	/**
	 * Null, "text" or "value"; a non-null "text" or "value" overrides isDisplayText when choosing
	 * what is shown.
	 */
	public String copyOption = null;

	/**
	 * JSON key read as each option's value when storeType is "url".
	 */
	public String storeKey;
	/**
	 * JSON key read as each option's text when storeType is "url".
	 */
	public String storeText;
	/**
	 * "url" makes onClicked fetch options from storeUrl.
	 */
	public String storeType;
	public String storeUrl;
	/**
	 * Request parameter name that carries the linked field's value.
	 */
	public String storeParam;

	public int index;
	public int defaultIndex;

	/**
	 * "right" or "center" pick those alignments; any other value draws left-aligned.
	 */
	public String textAlign;

	public void drawSelect(Canvas canvas, String text, String value) {
		// An empty value clears the text too, so no label is drawn without a value.
		if (value.length() > 0) {
			this.value = value;
			this.text = text;
		} else {
			this.value = "";
			this.text = "";
		}

		// Clears the required-field highlight before the frame is redrawn.
		mIsDisplayRequiredStroke = false;
		drawRect(canvas);
		drawValue(canvas);
	}

	public boolean isDisplayText;

	@Override
	public void drawValue(Canvas canvas) {
		String tempValue = null;
		// Example: copyOption "text" draws text even when isDisplayText is false; null or any
		// unknown string falls back to isDisplayText.
		if (copyOption == null) {
			tempValue = isDisplayText ? text : value;
		} else if (copyOption.equals("text")) {
			tempValue = text;
		} else if (copyOption.equals("value")) {
			tempValue = value;
		} else {
			tempValue = isDisplayText ? text : value;
		}

		Paint p = new Paint();
		p.setColor(Color.parseColor(fontColor));
		p.setTextSize(getTextSize(tempValue));

		// Text is drawn only when getTextSize gives at least 1, so a value too long for the box
		// draws nothing.
		if (p.getTextSize() >= 1.0f) {
			alignment(canvas, p, tempValue);
		}
	}

	public void alignment(Canvas canvas, Paint p, String val) {
		Rect r = getRect();

		// Right and center place the baseline at the vertical middle plus a quarter of the height:
		// with top 100 and bottom 140 it is 120 + 10 = 130; the left case adds half the text size
		// instead.
		if (textAlign.equals("right")) {
			int width = (int) Math.ceil(p.measureText(val));
			canvas.drawText(val, (r.right - width - 1), (r.bottom + r.top) / 2
					+ (r.bottom - r.top) / 4, p);
		} else if (textAlign.equals("center")) {
			int width = (int) Math.ceil(p.measureText(val));
			canvas.drawText(val, (r.left + (r.width() / 2) - (width / 2) + 1),
					(r.bottom + r.top) / 2 + (r.bottom - r.top) / 4, p);
		} else {
			canvas.drawText(val, r.left + 1, (r.bottom + r.top) / 2
					+ p.getTextSize() / 2, p);
		}
	}

	@Override
	public boolean hasValue() {
		return value.length() > 0;
	}

	@Override
	public void update(Canvas canvas) {
		// Without a value only the empty frame is drawn.
		if (hasValue()) {
			drawSelect(canvas, text, value);
		} else {
			drawRect(canvas);
		}
	}

	public void setParentOptionList(List<SelectOption> parentOptionList) {
		this.parentOptionList = parentOptionList;
	}

	@Override
	public void handleEvent(AbstractField sourceField,
			List<Details> details) {
		// Set to true only when a copy or set-value action picks an option.
		isValueChange = false;

		for (Details d : details) {
			// The boolean asks for the source field's value when displayFieldType is "value".
			String checkValue = getParentValue(sourceField, ("value".equals(d.displayFieldType)));

			// Any condition other than CONDITION_EQUALS is treated as not-equals.
			if (d.condition.equals(Details.CONDITION_EQUALS)) {
				if (checkValue.equals(d.selectedFieldValue)) {
					executeActionSelectField(d);
				}
			} else {
				if (! checkValue.equals(d.selectedFieldValue)) {
					executeActionSelectField(d);
				}
			}

			// The copy action runs whether or not the condition matched, and it needs the source
			// to be a SelectField.
			if (d.action.equals(Details.ACTION_COPY)) {
				currentOptionList.clear();
				currentOptionList.addAll(parentOptionList);

				SelectField sf = (SelectField) sourceField;
				// The display mode is taken from the source only when the source has no copyOption
				// of its own; otherwise this field's copyOption stays as it was.
				if (sf.copyOption == null) {
					if (sf.isDisplayText) {
						copyOption = "text";
					} else {
						copyOption = "value";
					}
				}

				// With duplicate values the last matching option wins; no match leaves text and
				// value unchanged.
				for (SelectOption op : parentOptionList) {
					if (op.value.equals(sourceField.value)) {
						text = op.text;
						value = op.value;
						isValueChange = true;
					}
				}
			}
		}
	}

	/**
	 * Transient, so it is left out when the field is serialized; createFragment sets it and
	 * initFragment clears it.
	 */
	private transient Fragment fragment;

	@Override
	public android.support.v4.app.Fragment createFragment() {
		fragment = new SelectFragment();
		((BaseFragment) fragment).setField(this);
		return fragment;
	}

	public android.support.v4.app.Fragment getFragment() {
		return fragment;
	}

	@Override
	public void initFragment() {
		fragment = null;
	}

	/**
	 * Restores the field to its loaded state; the option list is copied so later clear calls don't
	 * empty originOptionList.
	 */
	@Override
	public void dataInit() {
		text = initText;
		value = initValue;

		isRequired = initIsRequired;
		isVisible = initIsVisible;

		currentOptionList = originOptionList == null ? null : new ArrayList<SelectOption>(originOptionList);
	}

	@Override
	public void reHandleEvent(AbstractField sourceField,
			List<Details> details) {
		isValueChange = false;

		for (Details d : details) {
			String checkValue = getParentValue(sourceField, ("value".equals(d.displayFieldType)));

			if (d.condition.equals(Details.CONDITION_EQUALS)) {
				if (checkValue.equals(d.selectedFieldValue)) {
					executeActionSelectField(d);
				}
			} else {
				if (! checkValue.equals(d.selectedFieldValue)) {
					executeActionSelectField(d);
				}
			}

			if (d.action.equals(Details.ACTION_COPY)) {
				currentOptionList.clear();
				currentOptionList.addAll(parentOptionList);

				SelectField sf = (SelectField) sourceField;
				if (sf.copyOption == null) {
					if (sf.isDisplayText) {
						copyOption = "text";
					} else {
						copyOption = "value";
					}
				}

				for (SelectOption op : parentOptionList) {
					if (op.value.equals(sourceField.value)) {
						text = op.text;
						value = op.value;
						isValueChange = true;
					}
				}
			}
		}
	}

	/**
	 * The three action checks are separate, so a detail's action picks exactly one branch.
	 */
	private void executeActionSelectField(Details details) {
		if (details.action.equals(Details.ACTION_SET_ACTIVATE_MODE)) {
			setActivateMode(details.activateMode);
		}

		if (details.action.equals(Details.ACTION_SET_GROUP)) {
			// Switching groups always drops the current selection.
			this.text = "";
			this.value = "";
			currentOptionList.clear();

			// An empty target or a key missing from serverSelectGroups falls back to the full
			// original list.
			if (details.targetFieldValue.length() > 0) {
				List<SelectOption> group = PublicDataContainer.serverSelectGroups
						.get(details.targetFieldValue);

				if (group == null) {
					currentOptionList.addAll(originOptionList);
				} else {
					currentOptionList.addAll(group);
				}
			} else {
				currentOptionList.addAll(originOptionList);
			}
		}
		
		if (details.action.equals(Details.ACTION_SET_VALUE)) {
			// Only originOptionList is searched, so a value from a server group can't be set this
			// way; if nothing matches, the list and selection stay unchanged.
			for (int i = 0; i < originOptionList.size(); i++) {
				SelectOption option = originOptionList.get(i);
				
				if (option.value.equals(details.targetFieldValue)) {
					currentOptionList.clear();
					currentOptionList.addAll(originOptionList);

					text = option.text;
					value = option.value;
					isValueChange = true;
				}
			}
		}
	}

	@Override
	public boolean onClicked(View v) {
		if (! isClickable()) return false;
		
		final SelectOption emptyOption = new SelectOption();
		// Listed last in the dialog; picking it clears the selection through setSelectOption.
		emptyOption.text = controlDelegate.requireValidContext().getString(R.string.not_select);
		emptyOption.value = "";
		
		final CustomAlertDialog dialog = new CustomAlertDialog(controlDelegate.requireValidContext());

		View layout = View.inflate(controlDelegate.requireValidContext(), R.layout.input_select, null);
		final ListView list = (ListView) layout.findViewById(R.id.selectList);
		final SelectAdapter dialogCvListAdpt = new SelectAdapter(controlDelegate.requireValidContext());
		
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		list.setAdapter(dialogCvListAdpt);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rebuilds the option list from the adapter so options fetched while the dialog
				// was open become the field's list.
				currentOptionList = new ArrayList<SelectOption>();

				// the last adapter item is the empty option
				for (int i = 0; i < dialogCvListAdpt.getCount() - 1; i++) {
					currentOptionList.add(dialogCvListAdpt.getItem(i));
				}

				// Reset so the shown text follows isDisplayText again after a manual pick.
				copyOption = null;

				SelectOption option = dialogCvListAdpt.getItem(position);
				setSelectOption(option);
				setViewValue(true, drawnView);
				dialog.dismiss();
			}
		});
		dialog.setTitle(fieldName);
		dialog.setView(layout);
		dialog.setNegativeButton(android.R.string.no, null);

		// The url and touch branches send requests whose callbacks clear and refill the adapter;
		// the shared code after them fills it from currentOptionList and shows the dialog at once.
		if (storeType.equals("url")) {
			String callFieldValue = "";
			// If several load/valueChanged events exist, the last one's field supplies the
			// parameter.
			for (ActionEvent evt : events) {
				if (evt.action.equals("load") && evt.event.equals("valueChanged")) {
					callFieldValue = FieldUtil.searchField(evt.resourceId, evt.fieldId, "").value;
				}
			}			
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(storeParam, callFieldValue);
			RequestUtil.executeStringRequest(storeUrl, params, new Listener<String>() {

				@Override
				public void onResponse(String response) {
					// Cleared first so options added before this response are not repeated.
					dialogCvListAdpt.clear();
					dialogCvListAdpt.notifyDataSetChanged();
					try {
						JSONArray array = new JSONArray(response);

						for (int i = 0; i < array.length(); i++) {
							JSONObject data = array.getJSONObject(i);

							SelectOption option = new SelectOption();
							option.text = data.getString(storeText);
							option.value = data.getString(storeKey);

							dialogCvListAdpt.add(option);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					dialogCvListAdpt.add(emptyOption);
					dialogCvListAdpt.notifyDataSetChanged();

					dialog.show();
				}
			}, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the dialog offers only the empty option.
					dialogCvListAdpt.clear();
					dialogCvListAdpt.notifyDataSetChanged();
					dialogCvListAdpt.add(emptyOption);
					dialogCvListAdpt.notifyDataSetChanged();

					dialog.show();
				}
			});

		} else if (isTouch) {
			for (BaseEvent baseEvent : touchEvents) {
				final HttpTouchEvent event = (HttpTouchEvent) baseEvent;
				HashMap<String, String> params = new HashMap<String, String>();

				boolean valuable = true;
				for (ParamInfo param : event.params) {
					if (param instanceof ParamField) {
						ParamField pf = (ParamField) param;
						AbstractField f = FieldUtil.searchField(
								pf.value.resourceId, pf.value.fieldId,
								pf.value.fieldValue);
						params.put(pf.paramName, f.value);
						// A required field with no value makes the whole request for this event
						// skip.
						if (param.required && !f.hasValue()) {
							valuable = false;
						}
					} else if (param instanceof ParamUserInfo) {
						ParamUserInfo pu = (ParamUserInfo) param;
						// User data is looked up under "user." plus the configured name; a missing
						// entry adds no parameter.
						String userInfo = UserInfoBean.getUserInfo().get("user." + pu.value);
						if (userInfo != null) {
							params.put(pu.paramName, userInfo);
						}
					} else if (param instanceof ParamText) {
						ParamText pt = (ParamText) param;
						params.put(pt.paramName, pt.value);
					}
				}

				if (valuable) {
					// POST is the default for a method type not listed.
					int method = Request.Method.POST;
					String methodType = event.requestInfo.methodType;
					if (methodType.equalsIgnoreCase("get")) {
						method = Request.Method.GET;
					} else if (methodType.equalsIgnoreCase("post")) {
						method = Request.Method.POST;
					} else if (methodType.equalsIgnoreCase("put")) {
						method = Request.Method.PUT;
					} else if (methodType.equalsIgnoreCase("delete")) {
						method = Request.Method.DELETE;
					}
					RequestUtil.executeStringRequest(event.requestInfo.requestURL, method, params, 
							new Listener<String>() {

						@Override
						public void onResponse(String response) {
							AbstractField field = FieldUtil.searchField(event.targetField.resourceId, event.targetField.controlId, event.targetField.fieldValue);

							// A select target gets a new option list; any other target gets a
							// single value.
							if (field instanceof SelectField) {
								List<SelectOption> array = new ArrayList<SelectOption>();
								try {
									JSONArray arr;
									// An empty root field means the response body is itself the
									// JSON array; otherwise the array is read as a string under
									// that key.
									if (event.requestInfo.responseRootField.isEmpty()) {
										arr = new JSONArray(response);
									} else {
										JSONObject obj = new JSONObject(response);
										arr = new JSONArray(obj.getString(event.requestInfo.responseRootField));
									}

									for (int i = 0; i < arr.length(); i++) {
										JSONObject data = arr.getJSONObject(i);

										SelectOption option = new SelectOption();
										option.text = data.getString(event.requestInfo.responseDisplayValField);
										option.value = data.getString(event.requestInfo.responseKeyValField);

										array.add(option);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// The parsed list replaces this field's currentOptionList and the
								// open dialog's items, not the target field's list.
								currentOptionList = array;
								dialogCvListAdpt.clear();
								dialogCvListAdpt.addAll(currentOptionList);
								dialogCvListAdpt.add(emptyOption);
								dialogCvListAdpt.notifyDataSetChanged();
							} else {
								try {
									JSONObject obj = new JSONObject(response);
									field.value = obj.getString(event.requestInfo.responseRootField);
								} catch (Exception e) {
									e.printStackTrace();
								} 
								
								String resourceId = CurrentResource.getResourceId();
								// Only a field on the resource being shown is redrawn.
								if (resourceId.equals(field.resourceId))
									field.setViewValue(true, field.drawnView);
							}
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}

					});
				}
			}
		}
		
		// Items added here come before the empty option, which must stay last for the item-click
		// loop.
		dialogCvListAdpt.addAll(currentOptionList);
		dialogCvListAdpt.add(emptyOption);
		dialogCvListAdpt.notifyDataSetChanged();

		dialog.show();

		// Asks the delegate to bring the tapped control into view.
		controlDelegate.requestCheckControlToScreen(v);
		return true;
	}

	public void setSelectOption(SelectOption option) {
		this.value = "";
		this.text = "";
		
		// A null option or an empty value leaves both text and value empty.
		if (option != null && option.value != null && !option.value.isEmpty()) {
			this.value = option.value;
			this.text = option.text;
		}
	}

	@Override
	@Deprecated
	public String setValueToSave(String pName) {
		// Always returns an empty string whatever the parameter.
		return "";
	}

	@Override
	public void setViewValue(boolean fire, View drawnView) {
		if (drawnView != null && drawnView instanceof TextView) {
			TextView tv = (TextView) drawnView;
			String temp = null;
			// Same text-or-value choice as drawValue, so the view and the canvas agree.
			if (copyOption == null) {
				temp = isDisplayText ? this.text : this.value;
			} else if (copyOption.equals("text")) {
				temp = this.text;
			} else if (copyOption.equals("value")) {
				temp = this.value;
			} else {
				temp = isDisplayText ? this.text : this.value;
			}

			tv.setText(temp);

			// A field already marked in error is checked again so the mark can clear.
			if (getStateError())
				checkValidationRequired(true);

			// fire passes the change to controlDelegate so dependent fields run their events.
			if (fire)
				controlDelegate.fireEvent(this);
		}
	}

	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}
}
