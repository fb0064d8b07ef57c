/*
 * Carries out the online login sequence. It initialises EformVolley, hands the user's credentials
 * to the callback, and registers the device with the server. When registration succeeds, it saves
 * the current server data (unless the message reports a network error) and then calls the
 * inherited login. When registration fails, the failure is passed straight to the callback and
 * login is skipped. PublicDataContainer.currentServerData must be set before the call, as
 * LoginActivity.executeLogin does.
 */
package net.fenvedex.eform;

import android.content.Context;

import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.util.network.BaseNetworkModule;

public class LoginProcess extends BaseLoginProcess {

    public LoginProcess(final Context context) {
        super(context);
    }

    /**
     * isArgon is passed through unchanged to the base class.
     */
    public LoginProcess(final Context context, boolean isArgon) {
        super(context, isArgon);
    }

    public void executeForOnline(
            final String userId,
            final String userPassword,
            final String serviceId,
            final String registrationId,
            CommonLoginCallBack callback) {

        // EformVolley is initialised before any network request in this sequence.
        EformVolley.init(context);

        // The callback receives the credentials before any request goes out.
        callback.setLoginUserData(userId, userPassword, serviceId);

        checkDeviceAccess(userId, userPassword,
                serviceId, registrationId, callback);
    }

    /**
     * applicationUserId carries the GCM registration ID that executeForOnline received as
     * registrationId.
     */
    private void checkDeviceAccess(final String userId, final String userPassword, String serviceId,
                                   final String applicationUserId, final BaseNetworkModule.ResponseCallBack callBack) {
        this.operator.registerDevice("", userId, serviceId,
                applicationUserId, new BaseNetworkModule.ResponseCallBack() {

                    @Override
                    public void callBack(boolean successOrFalse, String message) {
                        if (successOrFalse) {
                            // Server data is saved only when the success message is not flagged as
                            // a network error, but login continues in both cases.
                            if (!BaseNetworkModule.ResponseErrorWorker.messageFromNetworkError(message)) {
                                saveServerData(PublicDataContainer.currentServerData);
                            }

                            login(userId, userPassword, callBack);
                        } else {
                            // A failed device registration ends the sequence here without
                            // attempting login.
                            callBack.callBack(false, message);
                        }
                    }
                });
    }
}
