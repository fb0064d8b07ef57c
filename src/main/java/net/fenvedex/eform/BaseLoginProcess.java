/*
 * Shared login steps used by the login screens, built around an AuthOperator, a local favorites
 * store and a local user store. Online login calls the operator and, on success, stores the user
 * id, the server record, the offline-support entry, the user entry and the access flags, then
 * fetches favorites. The caller's callback fires only after favorites have been stored, always
 * reporting success at that point; a failed authentication passes the operator's message through.
 * Offline login only compares the entered password with the locally stored one and hands both
 * results to a listener.
 */
package net.fenvedex.eform;

import android.content.Context;

import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.AccessManager;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.database.OfflineSupportServerManager;
import net.fenvedex.eform.util.database.ServerManager;
import net.fenvedex.eform.util.database.UserManager;
import net.fenvedex.eform.util.network.BaseNetworkModule.ResponseCallBack;
import net.fenvedex.eform.util.network.authorize.AuthOperator;
import net.fenvedex.eform.util.network.favorites.FavoriteStoredListener;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

/**
 * Description : 로그인 관련 공통 기능을 제공한다.
 * 
 * */

public class BaseLoginProcess {

	protected Context context;
	protected AuthOperator operator;
	protected FavoritesLocalManager favoritesLocalManager;
	protected UserManager userManager;

	public BaseLoginProcess(Context context) {
		this.context = context;
		this.operator = new AuthOperator(context);
		this.favoritesLocalManager = new FavoritesLocalManager(context);
		this.userManager = new UserManager(context);
	}

	/**
	 * Same as the one-argument constructor except that isUpdate is handed to the AuthOperator.
	 */
	public BaseLoginProcess(Context context, boolean isUpdate) {
		this.context = context;
		this.operator = new AuthOperator(context, isUpdate);
		this.favoritesLocalManager = new FavoritesLocalManager(context);
		this.userManager = new UserManager(context);
	}

	public final void executeForOffline(final ServerDataBean theServerData,
			final String userID, final String offlinePassword,
			final HandleOfflineLogin handleOfflineLogin) {
		// offlinePassword must not be null, since equals is called on it; a null stored password
		// never matches. Example: stored "abc", entered "" gives match false and emptyPassword
		// true.
		String localOffPassword = userManager.getOfflinePassword(theServerData,
				userID);
		boolean matchingResult = (offlinePassword.equals(localOffPassword));
		handleOfflineLogin.onOfflineLogin(matchingResult,
				offlinePassword.equals(""));

	}

	/**
	 * Fetches the favorites list from the network and saves it locally; the callback then receives
	 * true with "no message" whatever isSuccess reports.
	 */
	public final void getFavorites(final ResponseCallBack callBack) {
        final FavoritesNetworkManager networkManager = new FavoritesNetworkManager(
                context);
        FavoriteStoredListener storedListener = new FavoriteStoredListener(
                context, favoritesLocalManager,
                new FavoriteStoredListener.OnStoredListener() {
                    @Override
                    public void onStored(boolean isSuccess) {
                        callBack.callBack(true, "no message");
                    }
                });
        networkManager.getList(storedListener);
    }

	public final void saveServerData(final ServerDataBean theServerData) {
		ServerManager serverManager = new ServerManager(context);
		// Upsert: an existing record is updated, passing the same bean as both old and new value,
		// otherwise a new one is added.
		if (serverManager.hasServerData(theServerData)) {
			serverManager.update(theServerData, theServerData);
		} else {
			serverManager.add(theServerData);
		}
	}

	public final void saveOfflineSupportServerData(
			final ServerDataBean theServerData) {
		OfflineSupportServerManager offlineServerManager = new OfflineSupportServerManager(
				context);
		// Added only when absent, so repeated logins do not create duplicate entries.
		if (!offlineServerManager.hasServerData(theServerData)) {
			offlineServerManager.add(theServerData);
		}
	}

	public final void removeOfflineSupportServerData(
			final ServerDataBean theServerData) {
		OfflineSupportServerManager offlineServerManager = new OfflineSupportServerManager(
				context);
		// Deleted only when present, so a server that never had an entry is left untouched.
		if (offlineServerManager.hasServerData(theServerData)) {
			offlineServerManager.delete(theServerData);
		}
	}

	/**
	 * 온라인 로그인을 수행하고, 성공하면 서버, 사용자, 권한, 즐겨찾기 정보를 저장한다.
	 */
	protected final void login(final String ID, final String Password,
			final ResponseCallBack callBack) {
		// All saving below relies on operator.login having filled
		// PublicDataContainer.currentLoginData and currentServerData before calling back with
		// true.
		operator.login(ID, Password, new ResponseCallBack() {
			@Override
			public void callBack(boolean result, String msg) {
				if (result) {
					// 1. ID를 저장한다.
					PublicDataContainer.currentUserId = PublicDataContainer.currentLoginData
							.getCurrentUserId();

					// 2. ServerData를 저장한다.
					saveServerData(PublicDataContainer.currentServerData);
					// 2-1. OfflineSupportServerData를 저장한다.
					if (PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use) {
						// The server's temp-storage setting decides whether it remains available
						// for offline login.
						saveOfflineSupportServerData(PublicDataContainer.currentServerData);
					} else {
						removeOfflineSupportServerData(PublicDataContainer.currentServerData);
					}
					// 2-2. UserData를 저장한다.
					if (userManager.getUserIndex(
							PublicDataContainer.currentServerData, ID) == -1) {
						// getUserIndex returns -1 for an unknown user, and only then is the user
						// added.
						userManager.add(PublicDataContainer.currentServerData,
								ID);
					}

					// 3. AccessManager를 저장한다.
					AccessManager accessManager = new AccessManager(context);
					if (accessManager.hasAccessDeniedValue(
							PublicDataContainer.currentServerData,
							PublicDataContainer.currentUserId)) {
						// An existing access row is updated in place, otherwise one is created
						// with the upload, brochure and admin flags from the login data.
						accessManager.update(
								PublicDataContainer.currentServerData,
								PublicDataContainer.currentUserId,
								PublicDataContainer.currentLoginData.roleGroupInfo.dataUploadClient,
								PublicDataContainer.currentLoginData.roleGroupInfo.accessBrochureClient,
								PublicDataContainer.currentLoginData.isUserAdmin());
					} else {
						accessManager.setAccessDeniedValue(
								PublicDataContainer.currentServerData,
								PublicDataContainer.currentUserId,
								PublicDataContainer.currentLoginData.roleGroupInfo.dataUploadClient,
								PublicDataContainer.currentLoginData.roleGroupInfo.accessBrochureClient,
								PublicDataContainer.currentLoginData.isUserAdmin());
					}

					// 4. Favorites List를 저장한다.
					getFavorites(callBack);

				} else {
					// On failure nothing is saved and the operator's message reaches the caller
					// unchanged.
					callBack.callBack(false, msg);
				}
			}
		});
	}

	/**
	 * Receives the offline result: whether the password matched and whether the entered password
	 * was empty.
	 */
	public interface HandleOfflineLogin {
		public void onOfflineLogin(boolean match, boolean emptyPassword);
	}
}
