/*
 * Looks up fields and check-box groups in the maps held by AppData, and clears a display flag on
 * every field. searchField returns a NullField instead of null when the form has no field list or
 * nothing matches.
 */
package net.fenvedex.eform.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.NullField;

/**
 * 필드 및 체크박스 그룹 검색 관련 유틸 클래스.
 * */
public class FieldUtil {

	public static final AbstractField searchField(String formId, String fieldId, String dFieldId) {
		List<AbstractField> fields = AppData.fieldListMap.get(formId);

		if (fields == null) return new NullField();		// 에러 방지용 빈값 추출;

		for (AbstractField abstractField : fields) {
			if (abstractField instanceof CheckBase) {
				// CheckBase fields match only when both fieldId and value equal the arguments;
				// other fields match on fieldId alone, and the first match in list order wins.
				if (abstractField.fieldId.equals(fieldId) && abstractField.value.equals(dFieldId)) {
					return abstractField;
				}
			}
			else if (abstractField.fieldId.equals(fieldId)) {
				return abstractField;
			}
		}

		return new NullField();		// 에러 방지용 빈값 추출;
	}

	public static final List<CheckBase> searchCheckBaseFields(String resourceId, String groupName) {
		List<CheckBase> checkBaseList = null;
		
		try {
			// If resourceId has no group map, get throws; the exception is printed and null is
			// returned.
			checkBaseList = AppData.checkBaseGroupMap.get(resourceId).get(groupName);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return checkBaseList;
	}

	/**
	 * Resets mIsDisplayRequiredStroke to false on each field of each resource in the list.
	 */
	public static final void initDisplayRequiredStrokeValue(ArrayList<ResourceBean> resourceBeanList) {
		for (ResourceBean resourceBean : resourceBeanList) {
			Iterator<AbstractField> iterator = resourceBean.fieldList.iterator();
			while (iterator.hasNext()) {
				iterator.next().mIsDisplayRequiredStroke = false;
			}
		}
	}

}
