/*
 * Holds, as process-wide static state, the ids of the resource and the field currently in focus.
 * Both start empty, and a setter call overwrites them for every reader.
 */
package net.fenvedex.eform.model.reference;

public class CurrentResource {
	private static String currentResourceId = "";
	private static String currentFieldId = "";
	
	public static void setResourceId(String resourceId){
		currentResourceId = resourceId;
	}
	public static String getResourceId(){
		return currentResourceId;
	}
	
	public static void setFieldId(String fieldId){
		currentFieldId = fieldId;
	}
	public static String getFieldId(){
		return currentFieldId;
	}
	
}
