/*
 * Signs a user in and prepares the app session. authorize gathers the credentials and device
 * details, and requestUserLogin sends them with the current server data. A successful reply is
 * stored in PublicDataContainer, the preferences and UserInfoBean, and then triggers two downloads
 * in sequence: the time stamp first, then the device logo. The caller's callback gets the final
 * outcome of that chain, a failed step's result, or an adjusted failure message from the login
 * itself.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;
import android.os.Build;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.UserInfoBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

class UserAuthOperator extends BaseNetworkModule {

	public UserAuthOperator(Context context) {
		super(context);
	}

	@Override
	protected void init() {}

	public final void authorize(String userId, String userPassword, boolean autoLogin, ResponseCallBack callBack) {

        // Sends the platform name as the fixed string "android", the device id held in
        // PublicDataContainer, the numeric SDK level and the app version string from resources
        // alongside the credentials and auto-login flag.
        ParentAuthOperator.LoginProperties properties = new ParentAuthOperator.LoginProperties();

        properties.userId = userId;
        properties.userPassword = userPassword;
        properties.platformName = "android";
        properties.deviceId = PublicDataContainer.deviceId;
        properties.osVersion = Build.VERSION.SDK_INT;
        properties.appVersion = context.getString(R.string.app_version);
        properties.autoLogin = autoLogin;
        
        requestUserLogin(properties, callBack);
	}

    private void requestUserLogin(ParentAuthOperator.LoginProperties loginProperties, final ResponseCallBack callBack) {

    	// The login URL comes from a string resource. Transport errors go to ResponseErrorWorker
    	// with the same callback, so the caller hears about those failures too.
    	RequestUtil.executeStringRequest(URLAddressUtils.getURL(context, R.string.url_login), EntityUtil.getLoginParameters(currentServerData, loginProperties), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            	
                JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);
                boolean responseValue = jsonParsingUtil.getResponseSuccess();
                
                // The body is parsed twice: once whole into LoginDataBean through Gson, and once
                // as a raw tree so the free-form user properties can be read key by key.
                if(responseValue) {
                    JsonElement element = new JsonParser().parse(response);
                    LoginDataBean loginData = new Gson().fromJson(element, LoginDataBean.class);

                    //user property setting
                    JsonObject userObject = element.getAsJsonObject().getAsJsonObject("user");
                    // Expects the reply to hold an object at user.properties. The loop below
                    // flattens it into a map of strings.
                    JsonObject userPropertiesObject = userObject.getAsJsonObject("properties");

                    Map<String, String> userProperties = new HashMap<String, String>();
                    for(Map.Entry<String, JsonElement> element2 : userPropertiesObject.entrySet()) {

                        String key = element2.getKey();
                        JsonElement value = element2.getValue();

                        // Each key is prefixed, so a property named dept is stored under the key
                        // user.dept.
                        String userPropertyKey = String.format("user.%s", key);
                        String userPropertyValue = "";

                        try {
                            if (value != null) {
                                // Primitives are unquoted, so "A" becomes A and 3 becomes 3.
                                // Arrays and objects keep their JSON text, so ["x"] stays ["x"]. A
                                // JSON null is not a primitive and is stored as the text null.
                                if(value.isJsonPrimitive()) {
                                    userPropertyValue = value.getAsString();
                                } else {
                                    userPropertyValue = value.toString();
                                }
                            }
                        } catch (JsonParseException ignored) {
                        	ignored.printStackTrace();
                        }
                        userProperties.put(userPropertyKey, userPropertyValue);
                    }
                    
                    // The bean is published before userProperties is attached to it. Because the
                    // same object is stored, readers of currentLoginData still see the map once
                    // the next lines run.
                    PublicDataContainer.currentLoginData = loginData;
                    new PreferenceUtil(context)
                    .saveIsTermsPopup(loginData.termsPopup)
                    .commit();
                    loginData.userInfo.userProperties = userProperties;
                    UserInfoBean.init(userProperties);   
                    
                    // The caller is not notified here. Success is reported only after the time
                    // stamp and logo downloads finish.
                    downloadTSLicense(callBack);
                    
                } else {
                    String responseMessage = jsonParsingUtil.getResponseMessage();
                    
                    // Server failure text is reduced to a short keyword when it matches. For
                    // example, "Account must verify email" becomes verify, and "Login attempts
                    // exceeded" becomes exceeded. The verify check runs first, so text containing
                    // both words yields verify. Any other message is passed through unchanged.
                    if ( responseMessage.toLowerCase().contains("verify") == true ) {
                    	responseMessage = "verify";
                    } else if ( responseMessage.toLowerCase().contains("exceeded") == true ) {
                    	responseMessage = "exceeded";
                    }
                    
                    callBack.callBack(responseValue, responseMessage);                    
                    
                }
            }
        }, new ResponseErrorWorker(context, callBack));
        
    }
    
    private void downloadTSLicense( final ResponseCallBack callback ) { 
    	
    	TimeStampDownloader timeStampDownloader = new TimeStampDownloader( context );
    	timeStampDownloader.getTimeStamp(new ResponseCallBack() {
			
			@Override
			public void callBack(boolean result, String resultCode) {
				// On a time stamp failure its result and code are returned at once, and the logo
				// is not requested.
				if ( result == true ) {
					downloadDeviceLogo( callback );
				} else {
					callback.callBack(result, resultCode); 
				}
			}
		});
    	
    }
    
    private final void downloadDeviceLogo( final ResponseCallBack callBack ) {
    	
    	LogoImageDownloader logoDownloader = new LogoImageDownloader( context );
    	logoDownloader.getLogoImage( new ResponseCallBack() {
			
			@Override
			public void callBack(boolean result, String resultCode) {

				// The logo result is the final answer to the original caller, so a logo failure
				// makes the whole sign-in report false.
				callBack.callBack(result, resultCode); 
				
			}
			
		});
    	
    }
    
}
