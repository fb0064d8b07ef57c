/*
 * Keeps the Android logo images in the app's files directory in step with the server. One request
 * fetches the logo list, and the entries go into dataList only if complete and marked android,
 * then drop out if they target the other device kind. Entries flagged empty delete their local
 * file and reset the stored timestamp, and entries whose time matches the saved preference are
 * dropped. The rest download one at a time from the end of the list, each success removing its
 * entry and starting the next; the callback fires once, when the list empties or at the first
 * failure. All steps share dataList, so their order matters.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.BinaryResourceDownloader;
import net.fenvedex.eform.util.network.RequestUtil;

public class LogoImageDownloader extends BaseNetworkModule {
	private static final String ANDROID_CLIENT = "android";
	private static final String LANDSCAPE = "landscape";
	private static final String PORTRAIT = "portrait";

	public static final String PHONE = "phone";
	public static final String TABLET = "tablet";
	public static final String LOGO_DIR = "/logo";
	public static final String IMAGE_LANDSCAPE_NAME = "android_landscape";
	public static final String IMAGE_PORTRAIT_NAME = "android_portrait";

	/**
	 * Rebuilt on each successful information response and shrunk by every filter and every
	 * finished download.
	 */
	private List<LogoInfoData> dataList;
	private PreferenceUtil prefUtil;

	/**
	 * Gson fills these fields by name from each element of the logos array.
	 */
	private static class LogoInfoData {
		String 	id;
		String 	file;
		String	name;
		String	viewType;
		String	childId;
		String	clientType;
		String	clientVer;
		String 	size;
		static class ChildLastModifiedInfo {
			long time;
			int timezoneOffset;
		}
		ChildLastModifiedInfo childLastModified;
		boolean empty;

		/**
		 * True when any field the later steps read is missing: clientType, viewType or clientVer
		 * null or empty, childId null, or childLastModified absent; such entries are skipped
		 * before those fields are used.
		 */
		public boolean isDataEmpty() {
			boolean ret = false;
			ret = (clientType == null) || ret;
			ret = (((clientType != null) && (clientType.length() <= 0)) || ret);;
			ret = (viewType == null) || ret;
			ret = (((viewType != null) && (viewType.length() <= 0)) || ret);;
			ret = (childId == null) || ret;
			ret = (clientVer == null) || ret;
			ret = (((clientVer != null) && (clientVer.length() <= 0)) || ret);;
			ret = (childLastModified == null) || ret;
			return ret;
		}
	}

	@Override
	protected void init() {
		// Preferences must be ready before the filters read saved times, and the logo directory
		// must exist before files are written into it.
		prefUtil = new PreferenceUtil(context);
		checkAndMakeLogoDir();
	}

	public LogoImageDownloader(Context context) {
		super(context);
	}

	public void getLogoImage(final ResponseCallBack callBack) {
		getLogoInformation(callBack);
	}

	private void getLogoInformation(final ResponseCallBack callBack) {
		final String url = URLAddressUtils.getURL(context, R.string.url_get_logos_information);
		RequestUtil.executeStringRequest(url, EntityUtil.getLogoInfoParameters(currentLoginData, currentServerData),
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						JsonParsingUtil jsonParsing = new JsonParsingUtil(response);
						boolean result = jsonParsing.getResponseSuccess();
						String message = jsonParsing.getResponseMessage();

						if(result) {
							dataList = new ArrayList<>();

							Gson gson = new Gson();

							final JsonParser parser = new JsonParser();
							JsonObject jsonObject = parser.parse(response).getAsJsonObject();

							JsonArray logos = jsonObject.get("logos").getAsJsonArray();

							for(JsonElement logo : logos) {
								LogoInfoData data = gson.fromJson(logo, LogoInfoData.class);
								if(data.isDataEmpty()) {
									continue;
								}

								// A substring test, so any clientType containing android
								// qualifies.
								if(data.clientType.contains(ANDROID_CLIENT)) {
									dataList.add(data);
								}
							}

							// Device filtering runs first, then deletions, then the change check,
							// so removed entries never update saved times.
							deviceLogoCheck();

							// image를 삭제(images API 수신)
							deleteLogos();

							// image 변경유무 확인
							checkImageChanged();

							// Example: if one landscape and one portrait entry remain, the last
							// one in the list downloads first, then the other, and the final
							// result goes to the callback.
							if(dataList.size()>0) {
								download(getLastData(), callBack);
							} else {
								if(callBack != null) {
									// When nothing changed, the callback gets success with an
									// empty message.
									callBack.callBack(true, "");
								}
							}
						} else {
							if (callBack != null) {
								callBack.callBack(result, message);
							}
						}
					}
				},
				new ResponseErrorWorker(context, callBack));
	}

	/**
	 * Walks backward so that removing index i does not shift entries not yet visited. Only exact
	 * matches are removed: a tablet drops entries whose clientVer is phone, a phone drops tablet
	 * entries, and any other value stays.
	 */
	private void deviceLogoCheck() {
		for(int i = dataList.size()-1; i >= 0; i--) {
			LogoInfoData data = dataList.get(i);
			if(AppData.isTabletDevice) {
				// tablet 장비일경우 phone 이미지를 skip
				if(data.clientVer.equals(PHONE)) {
					dataList.remove(i);
				}
			} else {
				// phone 장비일경우 tablet 이미지를 skip
				if(data.clientVer.equals(TABLET)) {
					dataList.remove(i);
				}
			}
		}
	}

	/**
	 * Resetting the saved time to 0 means a later entry for that orientation with any nonzero time
	 * counts as changed.
	 */
	private final void deleteLogos() {
		for(int i = dataList.size()-1; i >= 0; i--) {
			LogoInfoData data = dataList.get(i);
			if(data.empty) {
				// image 파일 삭제
				File logoImageFile = new File(context.getFilesDir() + LOGO_DIR, data.viewType.equals(LANDSCAPE) ? IMAGE_LANDSCAPE_NAME : IMAGE_PORTRAIT_NAME);
				logoImageFile.delete();

				// preference data 초기화
				if(data.viewType.contains(LANDSCAPE)) {
					prefUtil.saveLandscapeLogoLastModified(0).commit();
				} else {
					prefUtil.savePortraitLogoLastModified(0).commit();
				}

				Log.i(context.getPackageName(), (data.viewType.equals(LANDSCAPE) ? IMAGE_LANDSCAPE_NAME : IMAGE_PORTRAIT_NAME) + " image is deleted.");

				// 목록에서 제거
				dataList.remove(i);
			}
		}
	}

	/**
	 * Compares each entry's server time with the saved time for its orientation. A changed entry
	 * gets its new time saved at once, before its download, and stays in the list; an unchanged
	 * one is removed. Example: saved landscape time 1000 and server time 1000 drops the entry;
	 * server time 2000 saves 2000 and keeps it.
	 */
	private void checkImageChanged() {
		for(int i = dataList.size()-1; i >= 0; i--) {
			LogoInfoData data = dataList.get(i);

			// preference data에 저장된 값과 다른 경우만 변경된 이미지로 판정
			boolean imageChanged = false;
			if (data.viewType.contains(LANDSCAPE)) {
				imageChanged = data.childLastModified.time != prefUtil.getPreferenceData().logoLandscapeLastModified;
			} else {
				imageChanged = data.childLastModified.time != prefUtil.getPreferenceData().logoPortraitLastModified;
			}

			if (imageChanged) {
				// 변경된 이미지의 update 날짜/시간값으로 변경
				if(data.viewType.contains(LANDSCAPE)) {
					prefUtil.saveLandscapeLogoLastModified(data.childLastModified.time).commit();
				} else {
					prefUtil.savePortraitLogoLastModified(data.childLastModified.time).commit();
				}
			} else {
				// 다운로드 목록에서 제거
				dataList.remove(i);
			}
		}
	}

	/**
	 * Downloads one entry to its orientation file and, on success, calls itself again from the
	 * download callback, so downloads run strictly one after another.
	 */
	private final void download(final LogoInfoData logoData, final ResponseCallBack callBack) {
		// download
		String childId = logoData.childId;
		File logoImageFile = null;
		if(logoData.viewType.equals(LANDSCAPE)) {
			logoImageFile = new File(context.getFilesDir() + LOGO_DIR, IMAGE_LANDSCAPE_NAME);
		} else {
			logoImageFile = new File(context.getFilesDir() + LOGO_DIR, IMAGE_PORTRAIT_NAME);
		}

		BinaryResourceDownloader logoImageDownloader = new BinaryResourceDownloader(context);
		logoImageDownloader.download(childId, logoImageFile.getAbsolutePath(), new ResponseCallBack() {
			@Override
			public void callBack(boolean result, String message) {
				if(result) {
					// Removed by object, since the entry came from getLastData rather than a
					// stored index.
					dataList.remove(logoData);

					if(dataList.size()>0) {
						download(getLastData(), callBack);
					} else {
						if(callBack != null) {
							callBack.callBack(result, message);
						}
					}
				} else {
					// The first failure ends the chain, and remaining entries are not tried.
					if(callBack != null) {
						callBack.callBack(result, message);
					}
				}
			}
		});
	}

	private final void checkAndMakeLogoDir() {
		File logoDir = new File(context.getFilesDir() + LOGO_DIR);
		if(!logoDir.isDirectory()) {
			logoDir.mkdirs();
		}
	}

	/**
	 * Both callers check that the list is not empty first; an empty list would throw.
	 */
	private LogoInfoData getLastData() {
		return dataList.get(dataList.size()-1);
	}
}
