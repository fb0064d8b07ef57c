package net.fenvedex.eform.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * Member 데이터들을 JSONObject에서 해당하는 값을 가져오는 함수
	 * @param jo 조회할 JSONObject 
	 * @param name	가져올 key 명 
	 * @param defValue 해당 key가 없거나 알 수 없는 에러로 값을 가져오지 못할경우 
	 * 	리턴할 값
	 * @return String 타입으로 리턴됨.
	 */
	public static String getString(JSONObject jo, String name, String defValue){
		// Returns defValue for a missing key, a JSON null or any JSONException, so callers never
		// see an exception.
		try {
			// isNull is true both when the key is absent and when it holds JSON null, so neither
			// yields the text "null".
			if(jo.isNull(name)==true)
				return defValue;
			else{
				String buf = jo.getString(name);
			
				return buf != null ? buf : defValue;
			}
		} catch (JSONException e) {
			return defValue;
		}
		
		
	}
	/**
	 * Member 데이터들을 JSONObject에서 해당하는 값을 가져오는 함수
	 * @param jo 조회할 JSONObject 
	 * @param name	가져올 key 명 
	 * @param defValue 해당 key가 없거나 알 수 없는 에러로 값을 가져오지 못할경우 
	 * 	리턴할 값
	 * @return Boolean 타입으로 리턴됨.
	 */	
	public static Boolean getBoolean(JSONObject jo, String name, Boolean defValue){
		try {
			// getBoolean throws when the key is missing or the value cannot be read as a boolean,
			// which gives defValue.
			return jo.getBoolean(name);
		} catch (JSONException e) {
			return defValue;
		}
	}
	/**
	 * Member 데이터들을 JSONObject에서 해당하는 값을 가져오는 함수
	 * @param jo 조회할 JSONObject 
	 * @param name	가져올 key 명 
	 * @param defValue 해당 key가 없거나 알 수 없는 에러로 값을 가져오지 못할경우 
	 * 	리턴할 값
	 * @return int 타입으로 리턴됨.
	 */	
	public static int getInt(JSONObject jo, String name, int defValue){
		try {
			return jo.getInt(name);
		} catch (JSONException e) {
			return defValue;
		}
	}
	/**
	 * Member 데이터들을 JSONObject에서 해당하는 값을 가져오는 함수
	 * @param jo 조회할 JSONObject 
	 * @param name	가져올 key 명 
	 * @param defValue 해당 key가 없거나 알 수 없는 에러로 값을 가져오지 못할경우 
	 * 	리턴할 값
	 * @return Double 타입으로 리턴됨.
	 */	
	public static Double getDouble(JSONObject jo, String name, Double defValue){
		try {
			return jo.getDouble(name); 
		} catch (JSONException e) {
			return defValue; 
		}
	}
}
