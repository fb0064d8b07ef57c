package net.fenvedex.eform.util.network.favorites;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.util.network.BaseNetworkModule;

/**
 * Eform 서버에서 즐겨찾기 정보를 가져와서 파싱해 주는 클래스.
 */
public class FavoritesNetworkManager {
    public static final String REQUEST_TAG = "FAVORITE_NETWORK_MANAGER";
    /**
     * Set while a list request is running and cleared when its result is handled.
     */
    public static boolean REQUEST_TAG_USING = false;

    private Context context;

    /**
     * <li>생성자
     * @param context
     */
    public FavoritesNetworkManager(final Context context) {
        this.context = context;
    }

    /**
     * <li>즐겨찾기 정보를 가져오는 함수.
     * @param callBack
     */
    public void getList(GetFavoritesListCallBack callBack) {
        new FavoritesListGetter(context).getList(callBack);
    }

    /**
     * <li>서버에 세그먼트 즐겨찾기 태그를 붙이기 위해 요청하는 함수
     * @param bean 태그할 형식의 모델
     * @param callBack
     */
    public void setFavoriteTag(BaseCoverBean bean, BaseNetworkModule.ResponseCallBack callBack) {
        FavoritesTagger tagger = new FavoritesTagger(context);
        // Anything that isn't a FormCoverBean is cast to BrochureCoverBean, which throws for any
        // other subclass.
        if (bean instanceof FormCoverBean) {
            tagger.addToFormFavorites(((FormCoverBean) bean).id, callBack);
        } else {
            tagger.addToBrochureFavorites(((BrochureCoverBean) bean).id, callBack);
        }
    }

    /**
     * <li>서버에 세그먼트 즐겨찾기 태그를 해제하기 위해 요청하는 함수
     * @param bean
     * @param callBack
     */
    public void removeFavoriteTag(BaseCoverBean bean, BaseNetworkModule.ResponseCallBack callBack) {
        FavoritesTagger tagger = new FavoritesTagger(context);
        if (bean instanceof FormCoverBean) {
            tagger.deleteFromFavorites(((FormCoverBean) bean).id, callBack);
        } else {
            tagger.deleteBrochureFavorites(((BrochureCoverBean) bean).id, callBack);
        }
    }

    /**
     * <li>즐겨찾기 정보를 가져온 뒤 실행될 리스너
     */
    public interface GetFavoritesListCallBack {
        /**
         * <li>갖고올 Favorites List에 대해 처리할 함수.
         *
         * @param isConnected true = 서버와 정상적으로 연결됨 / false = 서버와 통신하지 못함
         * @param message 연결 결과 메세지
         * @param favorites 즐겨찾기 데이터 List object
         */
        public void getFavorites(boolean isConnected, String message, List<FavoritesData> favorites);
    }

    /**
     * <li>즐겨찾기 정보를 담는 클래스. id가 같으면 같은 항목으로 본다.
     * @see Comparable
     */
    public static class FavoritesData implements Comparable<FavoritesData> {

        public String desc;
        public String id;
        public String name;
        public String type;
        @SerializedName(value = "selectedForms")
        public List<BrochureCoverBean.ConnectedForm> selectedFormsWithBrochure;
        public int order;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof FavoritesData) {
                FavoritesData another = (FavoritesData) o;
                return id != null && another.id != null && id.equals(another.id);
            }
            return false;
        }

        @Override
        public int compareTo(FavoritesData another) {
            int result = 0;
            if (order != another.order) {
                // Explicit comparison instead of subtraction avoids int overflow on extreme order
                // values.
                result = (order < another.order) ? -1 : 1;
            }
            return result;
        }
    }


}
