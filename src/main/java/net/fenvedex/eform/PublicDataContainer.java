/*
 * Keeps process-wide session state in static fields that any screen reads and writes without
 * synchronisation. LoginActivity sets the current server and user ID, and LoginProcess saves the
 * current server after device registration. The clear methods set single values to null, but empty
 * collections in place. clearAll resets session data and leaves the user ID and the camera shot
 * bytes untouched.
 */
package net.fenvedex.eform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.databeans.TssBean;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

public class PublicDataContainer {

    public static FormCoverBean currentFormData;
    public static BrochureCoverBean currentBrochureData;
    public static ServerDataBean currentServerData;
    public static LoginDataBean currentLoginData;
    /**
     * Created eagerly, so clearRecordDataList normally finds a list to empty; its null check
     * covers the case where the field is later set to null.
     */
    public static List<RecordDataBean> recordDataList = new ArrayList<RecordDataBean>();
    public static String deviceId;
    public static byte[] tempCameraShotData;
    public static List<FavoritesNetworkManager.FavoritesData> favorites;
    public static TssBean timeStampConf;
    public static Map<String, List<SelectOption>> serverSelectGroups;
    public static String currentUserId;

    public static void clearFormData() {
        currentFormData = null;
    }

    public static void clearBrochureData() {
        currentBrochureData = null;
    }

    public static void clearLoginData() {
        currentLoginData = null;
    }

    public static void clearTimeStampData() {
        timeStampConf = null;
    }

    public static void clearServerSelectGroups() {
        // The map is emptied rather than set to null, so any code holding the same map also sees
        // it empty.
        if (serverSelectGroups != null) {
            serverSelectGroups.clear();
        }
    }

    public static void clearFavorites() {
        // The favorites list starts as null, so this check avoids calling clear on a list that was
        // never set.
        if (favorites != null) {
            favorites.clear();
        }
    }

    public static void clearRecordDataList() {
        if (recordDataList != null) {
            recordDataList.clear();
        }
    }

    /**
     * currentUserId and tempCameraShotData are left unchanged here, and the camera data has its
     * own clear method.
     */
    public static void clearAll() {
        currentFormData = null;
        currentBrochureData = null;
        currentServerData = null;
        deviceId = null;
        clearFavorites();
        clearRecordDataList();
        clearServerSelectGroups();
        clearLoginData();
        clearTimeStampData();
    }

    public static void clearCameraShotData() {
        tempCameraShotData = null;
    }
}
