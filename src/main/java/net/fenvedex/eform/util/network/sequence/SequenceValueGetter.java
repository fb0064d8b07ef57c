/*
 * Starts sequence fetching for a form: an EXTERNAL form sequence with no stored value is fetched
 * through HttpFormSequenceGetter, and InternalSequenceGetter is asked for internal sequences on
 * every call. The two requests run independently and nothing here orders their callbacks, so
 * callers must handle each one on its own.
 */
package net.fenvedex.eform.util.network.sequence;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.FormBean;

public class SequenceValueGetter {

	public static final String SEQUENCE_TYPE_FORM_SEQUENCE = "FORMSEQUENCE";
	public static final String SEQUENCE_TYPE_EXTERNAL = "EXTERNAL";
	public static final String SEQUENCE_TYPE_INTERNAL = "INTERNAL";
	public static final String SEQUENCE_TYPE_NONE = "NONE";
	
	private Context context;
	
	private HttpFormSequenceGetter httpFormSequenceGetter;
	
	private InternalSequenceGetter internalSequenceGetter;
	
	public SequenceValueGetter(Context context) {
		this.context = context;
		this.internalSequenceGetter = new InternalSequenceGetter(context);
		this.httpFormSequenceGetter = new HttpFormSequenceGetter(context);
	}
	
	public interface GetInternalSequenceCallBack {
		public void internalSequenceCallBack(boolean isSuccess, String resultCondition, SequenceDataContainer sequenceDataContainer);
	}
	
	public interface GetHttpSequenceCallBack {
		public void httpSequenceCallBack(boolean isSuccess, String resultMessage, String sequenceValue);
	}

	public void getSequenceValue(FormBean formBean, GetInternalSequenceCallBack callBack, GetHttpSequenceCallBack httpCallBack) {
		// Only an EXTERNAL type with a null or empty stored value sends the HTTP request;
		// otherwise httpCallBack is never called.
		if (formBean.formSequenceType.equals(SEQUENCE_TYPE_EXTERNAL)
				&& (formBean.sequenceValue == null || formBean.sequenceValue.length() <= 0)) {
			Map<String, String> parameters = new HashMap<String, String>();
			for (HttpSequence.Params param : formBean.httpOption.httpRequestParams) {
				// A user parameter reads the logged-in user's property "user." plus its value,
				// e.g. value "dept" reads user.dept, and a text parameter sends its value
				// unchanged; other types are skipped and a repeated paramName keeps the last
				// value.
				if (param.methodType.equals(HttpSequence.METHOD_TYPE_USER)) {
					parameters.put(param.paramName, PublicDataContainer.currentLoginData.userInfo.userProperties.get(String.format("user.%s", param.value)));
				}
				if (param.methodType.equals(HttpSequence.METHOD_TYPE_TEXT)) {
					parameters.put(param.paramName, param.value);
				}
			}
			httpFormSequenceGetter.getValue(formBean.httpOption, parameters, httpCallBack);
		}
		
		// Runs for every form; for an EXTERNAL form the form-level sequence is not queued, but
		// field-level INTERNAL sequences still are.
		internalSequenceGetter.getSequenceValue(formBean, callBack);

	}
}
