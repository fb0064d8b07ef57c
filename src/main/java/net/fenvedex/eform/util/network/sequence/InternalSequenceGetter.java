/*
 * Collects the internal sequences a form still lacks, asks the server for all their next values in
 * one request, and returns them keyed by field in a SequenceDataContainer. getSequenceValue fills
 * two parallel lists, sequence names for the request and result keys for the reply, so the n-th
 * returned value belongs to the n-th key. The lists are created in init and nothing in this class
 * clears them, so each call on one instance adds to what earlier calls queued.
 */
package net.fenvedex.eform.util.network.sequence;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class InternalSequenceGetter extends BaseNetworkModule {
	
	private static final String JSON_PARSING_NEXT_VALUE = "nextValue";
	private static final String JSON_PARSING_SEQUENCE_NAME_ERR = "sequence";
	/**
	 * Sequence names sent to the server, in the order values are expected back.
	 */
	private List<String> sequenceNameList;
	/**
	 * Result keys parallel to sequenceNameList: the bare form id for the form-level sequence, or
	 * resourceId_fieldId for a field.
	 */
	private List<String> fieldIdList;
	
	public InternalSequenceGetter(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		sequenceNameList = new ArrayList<String>();
		fieldIdList = new ArrayList<String>();
	}
	
	public void getSequenceValue(FormBean formBean, SequenceValueGetter.GetInternalSequenceCallBack callBack) {
		// The form's own sequence is queued only when its type is INTERNAL, it names a sequence
		// and it has no value yet; within a call it is queued before any field.
		if (formBean.formSequenceType.equals(SequenceValueGetter.SEQUENCE_TYPE_INTERNAL) && hasFormSequenceName(formBean) && !hasFormSequenceValue(formBean)) {
			addNeedSequences(formBean.sequenceName);
			fieldIdList.add(formBean.id);
		}
		
		for (ResourceBean resource : formBean.resources) {
			for (AbstractField field : resource.fieldList) {
				if (field instanceof SequenceField) {
					SequenceField sequenceField = (SequenceField) field;
					// Only SequenceField entries of type INTERNAL that have no value yet are
					// queued.
					if (sequenceField.sequenceType.equals(SequenceValueGetter.SEQUENCE_TYPE_INTERNAL) && !field.hasValue()) {
						addNeedSequences(sequenceField.sequence);
						// This key must match the one SequenceDataContainer.getSequenceValueBy
						// builds from the field; e.g. resource "r1" and field "f2" give "r1_f2".
						fieldIdList.add(String.format("%s_%s", resource.id, field.fieldId));
					}
				}
			}
		}
		
		getValue(callBack);
	}
	
	private boolean hasFormSequenceName(FormBean formBean) {
		return formBean.sequenceName != null && formBean.sequenceName.length() > 0;
	}

	private boolean hasFormSequenceValue(FormBean formBean) {
		return formBean.sequenceValue != null && formBean.sequenceValue.length() > 0;
	}

	private void addNeedSequences(String sequenceName) {
		sequenceNameList.add(sequenceName);
	}
	
	private boolean isRequireSequenceValue() {
		return sequenceNameList.size() > 0;
	}
	
	private void getValue(final SequenceValueGetter.GetInternalSequenceCallBack callBack) {
		// With nothing queued no request is made and the callback gets success with an empty
		// container.
		if (isRequireSequenceValue()) {
			RequestUtil.executeStringRequest(URLAddressUtils.getURL(context, R.string.url_next_sequence_value), 
											EntityUtil.getSequenceValueParameters(currentLoginData, currentServerData, sequenceNameList), 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							JsonParsingUtil parser = new JsonParsingUtil(response);
							boolean isSuccess = parser.getResponseSuccess();
							String resultMessage = parser.getResponseMessage();
							SequenceDataContainer dataContainer = new SequenceDataContainer();
							if (isSuccess) {
								// The nextValue array is read in request order; if its size
								// differs from the queued keys the call fails with an empty
								// container instead of pairing values with the wrong fields.
								JsonArray sequenceValues = parser.getElement(JSON_PARSING_NEXT_VALUE).getAsJsonArray();
								if (sequenceValues.size() != fieldIdList.size()) {
									callBack.internalSequenceCallBack(false, "not matched sequence size", dataContainer);
									return;
								}
								
								// Example: keys [form7, r1_f2] and reply [100, 5] store form7→100
								// and r1_f2→5.
								for (int i = 0 ; i < sequenceValues.size() ; ++i) {
									dataContainer.addSequence(fieldIdList.get(i), sequenceValues.get(i).getAsString());
								}
								
								callBack.internalSequenceCallBack(true, "none", dataContainer);
								Log.v(context.getPackageName(), "SequenceValueGetter : Success to getting sequence value.");
							} else {
								// success가 아닌 모든 경우에 대해 토큰 확인 및 처리.
								if (!DuplicateLoginUtil.isValidToken(context, resultMessage)) {
									// When the token check fails the callback is not invoked, so
									// the caller gets no result for this request.
									return;
								}
								callBack.internalSequenceCallBack(false, resultMessage, dataContainer);
							}
						}
					}, new ResponseErrorWorker(context, new ResponseCallBack() {
						
						@Override
						public void callBack(boolean isSuccess, String message) {
							// Transport errors go through ResponseErrorWorker and reach the caller
							// with a null container, while the other failure paths pass an empty
							// one.
							callBack.internalSequenceCallBack(isSuccess, message, null);
						}
					}));
		} else {
			callBack.internalSequenceCallBack(true, "none", new SequenceDataContainer());
		}
	}
}
