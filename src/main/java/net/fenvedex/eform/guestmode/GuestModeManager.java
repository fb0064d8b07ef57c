/*
 * Serves the app's guest mode from bundled raw resources instead of the network. The single shared
 * instance holds session flags and settings. Each getter opens a raw resource and hands the stream
 * to GuestModeDataPasser to parse, or first asks GuestModeFile to map a sample id to its raw file.
 * init must run before any getter, because it stores the Context and creates both helpers; close
 * resets flags and settings but keeps the helpers. Favorite lists are built from two raw JSON
 * lists, with brochure orders continuing after form orders.
 */
package net.fenvedex.eform.guestmode;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.data.GuestModeDataPasser;
import net.fenvedex.eform.guestmode.data.GuestModeFile;
import net.fenvedex.eform.main.content.resend.AbstractSendFailFragment;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.RegularExpressions;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

public class GuestModeManager {
    /**
     * Public flags are read and written directly by callers; init sets isGuestMode true, and close
     * sets it false and raises isGuestModeLogingout.
     */
    public boolean isGuestMode = false;
    public boolean isSavedSampleStorage = false;
    public boolean isGuestModeLogingout = false;
    /**
     * Both badge flags start true, and close sets them back to true, so each new guest session
     * shows both badges again.
     */
    public boolean isGuestModeBrochureMenuBadge = true;
    public boolean isGuestModeNoticeBadge = true;

    /**
     * Created eagerly when the class loads; with the private constructor it is the only instance,
     * so its fields act as process-wide guest state.
     */
    private static GuestModeManager ourInstance = new GuestModeManager();
    private GuestModeDataPasser guestModeDataPasser;
    private GuestModeFile guestModeFile;
    /**
     * Stored by init and used by every getter to reach resources; it is null until init runs.
     */
    private Context context;

    public int noticeCount;
    public String userID;
    public String userPassword;
    public boolean useSaveID;
    public boolean isUsingTempSave;
    /**
     * Temp-save interval in seconds; init and close set it to 15, and getTempSavingInterval
     * overwrites it.
     */
    public int tempSaveInterval;

    public static GuestModeManager getInstance() {
        return ourInstance;
    }

    private GuestModeManager() {
    }

    /**
     * Resets the session values and sets PublicDataContainer.favorites to null, so favorites must
     * be filled again before getFormList, getBrochureList or getCurrentFavoriteList, which iterate
     * that list.
     */
    public void init(Context context) {
        this.context = context;

        isGuestMode = true;
        guestModeDataPasser = new GuestModeDataPasser(context);
        guestModeFile = new GuestModeFile(context);
        noticeCount = 1;

        userID = null;
        userPassword = null;

        useSaveID = false;
        isUsingTempSave = true;
        tempSaveInterval = 15;

        // init favorites
        PublicDataContainer.favorites = null;
    }

    /**
     * Restores the same settings defaults as init, but leaves noticeCount,
     * PublicDataContainer.favorites, the helpers and the context as they are.
     */
    public void close() {
        isSavedSampleStorage = false;
        isGuestMode = false;
        isGuestModeLogingout = true;
        isGuestModeBrochureMenuBadge = true;
        isGuestModeNoticeBadge = true;

        userID = null;
        userPassword = null;

        useSaveID = false;
        isUsingTempSave = true;
        tempSaveInterval = 15;
    }

    /**
     * Each getter opens a fresh raw stream per call, and the passer reads it fully into a string
     * before parsing.
     */
    public AbstractSendFailFragment.SendFailItem getSendFailList() {
        return guestModeDataPasser.getSendFailList(context.getResources().openRawResource(R.raw.list_auto_resend));
    }

    public ContractItem getRegisterFormList() {
        return guestModeDataPasser.getRegisterFormList(context.getResources().openRawResource(R.raw.list_register_form_search));
    }

    /**
     * Forms come first, then brochures; the brochure parser starts its order at the current list
     * size, so with 3 form favorites the brochures get orders 3, 4, 5 and so on.
     */
    public List<FavoritesNetworkManager.FavoritesData> getFavoriteAllList() {
        Context context = this.context;
        List<FavoritesNetworkManager.FavoritesData> favoritesAll = new ArrayList<FavoritesNetworkManager.FavoritesData>();
        favoritesAll.addAll(guestModeDataPasser.getFormFavoriteList(context.getResources().openRawResource(R.raw.list_form_favorite)));
        favoritesAll.addAll(guestModeDataPasser.getBrochureFavoriteList(context.getResources().openRawResource(R.raw.list_brochure_favorite), favoritesAll.size()));
        return favoritesAll;
    }

    public List<FormCoverBean> getFormList() {
        return guestModeDataPasser.getFormList(context.getResources().openRawResource(R.raw.list_form));
    }

    public List<BrochureCoverBean> getBrochureList() {
        return guestModeDataPasser.getBrochureList(context.getResources().openRawResource(R.raw.list_brochure));
    }

    public FormBean getStorageSample() {
        return guestModeDataPasser.getForm(context.getResources().openRawResource(R.raw.sample_storage_eform_join));
    }

    /**
     * GuestModeFile returns a stream only for its twelve sample ids, and null for any other id.
     */
    public FormBean getForm(FormCoverBean formCoverBean) {
        return guestModeDataPasser.getForm(guestModeFile.open(formCoverBean.id));
    }

    /**
     * The brochure JSON names a PDF resource, which the passer copies into internal storage. The
     * result is null when the brochure lists no resources or the copy fails.
     */
    public File getBrochure(BrochureCoverBean brochureCoverBean) {
        return guestModeDataPasser.getBrochure(guestModeFile.open(brochureCoverBean.id));
    }


    /**
     * A plain concatenation with no separators: "img_", the resource id, its touch value, then
     * whatever RegularExpressions.getFileExtension returns for the original file name. This name
     * is also the cache file name.
     */
    public String getImgResourceFileName(ResourceBean resourceBean) {
        return String.format(
                "%s%s%s%s",
                "img_",
                resourceBean.id,
                resourceBean.touch,
                RegularExpressions.getFileExtension(resourceBean.fileName)
        );
    }

    /**
     * Opens the raw resource named like the given file name without its extension.
     */
    public InputStream getImgResource(String fileName) {
        Resources resources = context.getResources();
        // Drops the last four characters, which fits a dot plus a three-letter extension:
        // "img_a1.png" becomes "img_a1".
        String resourceRawName = fileName.substring(0, fileName.length() - 4); // fileName에서 extension 빼고 넣어야 함.

        // The raw resource id is looked up by name at runtime, so the image must be bundled as a
        // raw resource with exactly that name.
        return resources.openRawResource(resources.getIdentifier(resourceRawName, "raw", context.getPackageName()));
    }

    /**
     * get img file in cache, if not in cache, create cache
     */
    public File getImgResourceFile(ResourceBean resourceBean) {
        String fileName = getImgResourceFileName(resourceBean);
        return guestModeFile.getImgResourceFile(this, fileName);
    }

    /**
     * Get Saved temp time by final "TempSavingTime" enum.
     * @param tempSaveTime
     */
    public int getTempSavingInterval(PreferenceUtil.TempSavingTime tempSaveTime) {
        // Maps each preset to seconds and also stores the value in tempSaveInterval; for example,
        // TWO_MINUTES gives 120 and NOT_USE gives 0. A value with no case leaves the previous
        // interval unchanged and returns it.
        switch (tempSaveTime) {
            case FIFTEEN_SECONDS:
                tempSaveInterval = 15;
                break;
            case THIRTY_SECONDS:
                tempSaveInterval = 30;
                break;
            case ONE_MINUTE:
                tempSaveInterval = 60;
                break;
            case TWO_MINUTES:
                tempSaveInterval = 120;
                break;
            case THREE_MINUTES:
                tempSaveInterval = 180;
                break;
            case FOUR_MINUTES:
                tempSaveInterval = 240;
                break;
            case FIVE_MINUTES:
                tempSaveInterval = 300;
                break;
            case NOT_USE:
                tempSaveInterval = 0;
                break;
        }
        return tempSaveInterval;
    }

    public List<FavoritesNetworkManager.FavoritesData> getCurrentFavoriteList() {
        Context context = this.context;
        List<FavoritesNetworkManager.FavoritesData> favoritesAll = new ArrayList<FavoritesNetworkManager.FavoritesData>();
        List<FavoritesNetworkManager.FavoritesData> favoritesAllFav01 = new ArrayList<FavoritesNetworkManager.FavoritesData>();
        favoritesAllFav01.addAll(guestModeDataPasser.getFormFavoriteList(context.getResources().openRawResource(R.raw.list_form_favorite)));
        // Unlike getFavoriteAllList, this reads the full brochure favorite list, so any sample
        // brochure can be matched.
        favoritesAllFav01.addAll(guestModeDataPasser.getBrochureFavoriteList(context.getResources().openRawResource(R.raw.list_brochure_favorite_all), favoritesAllFav01.size()));

        // The output follows the order of PublicDataContainer.favorites. Each raw item that
        // favoriteIdEquals accepts is added, so one saved entry can add several items, and the
        // same item can be added once for each matching entry.
        for(int i=0; i<PublicDataContainer.favorites.size(); i++) {
            FavoritesNetworkManager.FavoritesData favoritesUpdate = PublicDataContainer.favorites.get(i);
            for(FavoritesNetworkManager.FavoritesData favoriteFav01 : favoritesAllFav01) {
                if(favoriteIdEquals(favoritesUpdate.id, favoriteFav01.id)) {
                    favoritesAll.add(favoriteFav01);
                }
            }
        }
        return favoritesAll;
    }

    /**
     * Treats the KR/EN/JA ids of the same sample item as equal.
     * Any other old id is matched against the application tutorial brochure ids.
     */
    private boolean favoriteIdEquals(String oldFavoriteId, String currentFavoriteId) {
        // Each branch groups the KR, EN and JA constants of one GuestModeFile sample: first the
        // join form, then the ION eForm brochure, then the service guide brochure.
        if (oldFavoriteId.equals("54237982062a737e302b377d") ||
                oldFavoriteId.equals("5434ca00e4b079243253d292") ||
                oldFavoriteId.equals("553dc044e4b0fbe8583604b4")
                ) {
            return currentFavoriteId.equals("54237982062a737e302b377d") ||
                    currentFavoriteId.equals("5434ca00e4b079243253d292") ||
                    currentFavoriteId.equals("553dc044e4b0fbe8583604b4");
        } else if (oldFavoriteId.equals("544f3feae4b0462329f3902b") ||
                oldFavoriteId.equals("544f4961e4b0462329f3d290") ||
                oldFavoriteId.equals("55da84d7e4b032f82e294d7d")
                ) {
            return currentFavoriteId.equals("544f3feae4b0462329f3902b") ||
                    currentFavoriteId.equals("544f4961e4b0462329f3d290") ||
                    currentFavoriteId.equals("55da84d7e4b032f82e294d7d");
        } else if (oldFavoriteId.equals("544f442fe4b0462329f39d9e") ||
                oldFavoriteId.equals("544f499be4b0462329f3d423") ||
                oldFavoriteId.equals("55da8535e4b032f82e29560b")
                ) {
            return currentFavoriteId.equals("544f442fe4b0462329f39d9e") ||
                    currentFavoriteId.equals("544f499be4b0462329f3d423") ||
                    currentFavoriteId.equals("55da8535e4b032f82e29560b");
        } else {
            return currentFavoriteId.equals("544f4442e4b0462329f39ec7") ||
                    currentFavoriteId.equals("544f49ace4b0462329f3d562") ||
                    currentFavoriteId.equals("55da85bbe4b032f82e2974e2");
        }
    }
}
