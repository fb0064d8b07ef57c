/*
 * Holds sequence values fetched for one form under the same keys InternalSequenceGetter builds,
 * answering lookups for the form-level sequence and for single sequence fields.
 */
package net.fenvedex.eform.util.network.sequence;

import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SequenceField;

public class SequenceDataContainer {
	
	private Map<String, String> sequenceMapper;
	
	public SequenceDataContainer() {
		sequenceMapper = new HashMap<String, String>();
	}
	
	public final void addSequence(String key, String sequenceValue) {
		sequenceMapper.put(key, sequenceValue);
	}
	
	public final String getFormSequenceValue(FormBean formBean) {
		// A form with no sequence name is looked up under "" instead of its id; unlike
		// getSequenceValueBy, a miss here returns null.
		String key = (formBean.sequenceName == null || formBean.sequenceName.length() == 0) ? "" : formBean.id;
		return sequenceMapper.get(key);
	}
	
	public final String getSequenceValueBy(AbstractField field) throws Throwable {
		// Non-sequence fields are rejected with a plain Throwable, which callers must catch or
		// declare.
		if (!isSequenceField(field)) throw new Throwable("This field is not Sequence Field");
		
		String key = String.format("%s_%s", field.resourceId, field.fieldId);
		String returnValue = sequenceMapper.get(key);
		// A field with no fetched value yields "" rather than null.
		if (returnValue == null) returnValue = "";
		return returnValue;
	}

	private boolean isSequenceField(AbstractField field) {
		return (field instanceof SequenceField);
	}
	
}
