/*
 * Groups the Gson-bound classes that describe event detail JSON. TargetField, CalculateField and
 * EmailField are read by BaseEvent, CalculatorEvent and EmailEvent. The other classes describe
 * field conditions and actions, merge, postal lookup and HTTP request settings, and request
 * parameters. All of them are plain public-field holders and implement Serializable so parsed
 * events can be serialized with them.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FieldEvent implements Serializable {
	
	private static final long serialVersionUID = 1740438243372022819L;
	
	
	public static class EventDetail implements Serializable {
		
		private static final long serialVersionUID = -1283191171617948201L;
		
		public static class Details implements Serializable {

			private static final long serialVersionUID = -8634522526534512407L;
			public String displayFieldType;
			/**
			 * Gson fills this field from the JSON key "selectedFieldVal". The annotation below
			 * does the same for "targetFieldVal", so renaming either Java field keeps the mapping.
			 */
			@SerializedName("selectedFieldVal")
			public String selectedFieldValue;
			@SerializedName("targetFieldVal")
			public String targetFieldValue;
			public String condition;
			/**
			 * These constants are static, so Gson neither reads nor writes them. They hold the
			 * values that condition and action are compared with.
			 */
			public static String CONDITION_EQUALS = "equals";
			public String action;
			public static String ACTION_SET_ACTIVATE_MODE = "setActiveMode";
			public static String ACTION_SET_GROUP = "setGroup";
			public static String ACTION_COPY = "copy";
			public static String ACTION_SET_VALUE = "setValue";
			public String activateMode;
		}
		
		/**
		 * BaseEvent.target fills this class. Its controlId is passed to FieldUtil.searchField as
		 * the field id, together with resourceId and fieldValue.
		 */
		public static class TargetField implements Serializable{
			private static final long serialVersionUID = -575582717383145278L;
			public String resourceId;
			public String controlId;
			public String fieldValue;
		}
		
		/**
		 * CalculatorEvent reads only resourceId and controlId from this class. Values enter the
		 * formula in list order, and index is not consulted there.
		 */
		public static class CalculateField implements Serializable {
			private static final long serialVersionUID = -4454207740656886759L;
			public String resourceId;
			public String controlId;
			public String index;
		}
		
		public static class MergeField implements Serializable {
			private static final long serialVersionUID = 3284829803203236442L;
			public String resourceId;
			public String controlId;
			public String index;
			public String fieldValue;
		}
		
		public static class PostField implements Serializable {
			
			private static final long serialVersionUID = 5338385577913801020L;
			public String resourceId;
			public String fieldId;
			public String referenceValue;
			public boolean useSearch;
		}
		
		/**
		 * Each entry names one field by resource id and field id, parsed from EmailEvent's
		 * targetFields array.
		 */
		public static class EmailField implements Serializable {
			
			private static final long serialVersionUID = -6767059889236569754L;
			public String resourceId;
			public String fieldId;
		}
		
		public static class RequestInfo implements Serializable {
			
			private static final long serialVersionUID = -4684878404484202872L;
			public String methodType;
			public String requestURL;
			public String responseRootField;
			public String responseKeyValField;
			public String responseDisplayValField;
		}
		
		public static class ParamInfo implements Serializable {
			
			private static final long serialVersionUID = 7992925479629727420L;
			public String paramName;
			public boolean required;
			public String type;
		}
		
		/**
		 * Where ParamText and ParamUserInfo carry a plain string value, this parameter's value
		 * instead names a field by resource id, field id and field value.
		 */
		public static class ParamField extends ParamInfo implements Serializable {
			
			private static final long serialVersionUID = -3314062601334029681L;

			public static class Value implements Serializable {
				
				private static final long serialVersionUID = -7552673325478633447L;
				public String resourceId;
				public String fieldId;
				public String fieldValue;
			}
			
			public Value value;
		}
		
		public static class ParamText extends ParamInfo implements Serializable {
			
			private static final long serialVersionUID = -7395045212478663504L;
			public String value;
		}
		
		public static class ParamUserInfo extends ParamInfo implements Serializable {
			
			private static final long serialVersionUID = 1883240432668780770L;
			public String value;
		}
	}
}
