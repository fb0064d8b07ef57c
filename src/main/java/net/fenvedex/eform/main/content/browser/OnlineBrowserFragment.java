/*
 * Shows the form or brochure cover list while connected to the server and handles taps on its
 * items. Each resume clears the tablet search box and reloads. Online, it first fetches the
 * favorites list, and FavoriteStoredListener then calls onStored, which requests the covers. In
 * guest mode, covers and favorites come straight from GuestModeManager. Server covers are merged
 * with locally downloaded items to mark each one as not saved, downloaded or needing an update.
 * Taps check permissions from PublicDataContainer login data before a download whose result goes
 * to the hosting activity.
 */
package net.fenvedex.eform.main.content.browser;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.main.content.ManagersConnector;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.favorites.FavoriteStoredListener;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;
import net.fenvedex.eform.util.network.mainitem.ContentDownloader;

/**
 * 네트워크 서버 연결 되어 있는 상태인 아이템을 처리하는 Fragment 클래스 입니다.
 * */
public class OnlineBrowserFragment extends AbstractBrowserFragment
        implements ContentDownloader.GetCoversCallBack, FavoriteStoredListener.OnStoredListener {

    /**
     * The hosting context seen as a ManagersConnector; supplies the content downloader and the
     * downloaded and offline item managers.
     */
    private ManagersConnector managersConnector;

    private ContentDownloader contentDownloader;
    private FavoritesNetworkManager favoritesNetworkManager;
    private FavoritesLocalManager favoriteLocalManager;
    private ContentDownloader.DownloadFormCallBack downloadFormCallBack;
    private ContentDownloader.DownloadBrochureCallBack downloadBrochureCallBack;

    private GuestModeManager guestModeManager;


    /** onCreate 에서 정리하는 함수입니다 */
    @Override
    protected void customizeOnCreate(Bundle savedInstanceState) {
        // The context must implement ManagersConnector, or this cast throws ClassCastException
        // during creation.
        this.managersConnector = (ManagersConnector) context ;

        this.contentDownloader = managersConnector.getContentDownloader();
        this.favoritesNetworkManager = new FavoritesNetworkManager(context);
        this.favoriteLocalManager = new FavoritesLocalManager(context);

        // Both download callbacks must be the hosting activity; a failed cast is rethrown as a new
        // ClassCastException without the original message.
        try {
            downloadFormCallBack = (ContentDownloader.DownloadFormCallBack) getActivity();
            downloadBrochureCallBack = (ContentDownloader.DownloadBrochureCallBack) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
        this.guestModeManager = GuestModeManager.getInstance();
    }

    /** onResume 에서 정리하는 함수입니다 */
    @Override
    protected void customizeOnResume() {
        // Looked up again only if it was null at creation, so later cover requests and taps have a
        // downloader.
        if(contentDownloader == null)
            this.contentDownloader = managersConnector.getContentDownloader();

        // The click listener is set on each resume, and the list is then reloaded, so covers
        // refresh whenever the fragment comes back.
        browsePagerAdapter.setOnItemClickListener(this);

        getCoversHandle();
    }

    // ##################  구현한 부모 클래스 함수  ##################

    /** 아이템 클릭시 Protocol 함수를 구현한 부분입니다
     * 아이템 클릭시 / 서버에서 데이터를 다운로드 받는 콜백함수를 연결합니다 */
    @Override
    public final void onFormItemClick(FormCoverBean coverBean) {
        // The indicator is turned on first; on this path only the permission-denied branch turns
        // it off, and the other branches leave that to the download callback.
        indicatorVisibility(true ,getString(R.string.downloading_form_information));

        // Guest mode skips the network and the permission check and calls the activity's callback
        // directly with success and the form held by GuestModeManager.
        if(guestModeManager.isGuestMode) {
            ((OnlineMainActivity)getActivity()).downloadFormCallBack(true, null,
                    guestModeManager.getForm(coverBean));
        }
        else {
            // Permission is only checked when login data exists; with null login data the download
            // goes ahead.
            if(PublicDataContainer.currentLoginData != null
                    && !PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
                indicatorVisibility(false, null);
                formAccessDeniedDialog.show();
                isShowAccessDeniedDialog = true;
                return;
            }
            // The result reaches the activity through downloadFormCallBack, the activity cast in
            // customizeOnCreate.
            contentDownloader.getForm(coverBean, downloadFormCallBack);
        }
    }

    /** 아이템 클릭시 Protocol 함수를 구현한 부분입니다
     * 아이템 클릭시 / 서버에서 데이터를 다운로드 받는 콜백함수를 연결합니다*/
    @Override
    public final void onBrochureItemClick(BrochureCoverBean coverBean) {
        indicatorVisibility(true ,getString(R.string.downloading_brochure_information));

        if(guestModeManager.isGuestMode) {
            ((OnlineMainActivity)getActivity()).downloadBrochureCallBack(true, null, coverBean,
                    guestModeManager.getBrochure(coverBean));
        }
        else {
            // Same rule as for forms, using brochure access permission instead of contract upload
            // permission.
            if(PublicDataContainer.currentLoginData != null
                    && !PublicDataContainer.currentLoginData.getBrochureAccessPermission()) {
                indicatorVisibility(false, null);
                brochureAccessDeniedDialog.show();
                isShowAccessDeniedDialog = true;
                return;
            }
            contentDownloader.getBrochure(coverBean, downloadBrochureCallBack);
        }
    }

    /** 즐겨찾기 리스트를 서버로 부터 요청하는 함수입니다 */
    @Override
    public void getCoversHandle() {
        // On tablets the search text is emptied before every reload.
        if(AppData.isTabletDevice) {
            ((EditText)returnView.findViewById(R.id.searchEditText)).setText("");
            ((EditText)returnView.findViewById(R.id.searchEditText)).clearComposingText();
        }

        // The indicator text depends on the browse type; covers are requested only later, from
        // onStored, once the favorites listener reports back.
        if(!guestModeManager.isGuestMode) {
            indicatorVisibility(true , getString(currentBrowseType == BROWSE_TYPE_FORM ?
                    R.string.downloading_form_list : R.string.downloading_brochure_folder_information));

            // [[ 즐겨찾기 리스트 다운로드 요청 ]]
            favoritesNetworkManager.getList(new FavoriteStoredListener(context, favoriteLocalManager, this));
        } else {

            if(AppData.isTabletDevice) {
                final TextView menuExplanTextView = (TextView)findViewById(R.id.menuExplanTextView);
                menuExplanTextView.setText(currentBrowseType == BROWSE_TYPE_FORM ?
                        R.string.form_menu_description : R.string.brochure_menu_description);
            }

            // Guest favorites are loaded only once; if the shared list already exists it is kept.
            if(PublicDataContainer.favorites == null)
                PublicDataContainer.favorites = guestModeManager.getFavoriteAllList();
            // Calling onStored directly fills the guest covers at once, so the indicator can be
            // hidden right after.
            onStored(true);
            indicatorVisibility(false, null);
        }
    }

    /** 즐겨찾기를 동기화 하는 콜백 함수를 구현한 함수입니다
     * 즐겨찾기 저장이 끝나면 커버 리스트를 요청합니다 */
    @Override
    public void onStored(boolean success) {
        if(guestModeManager.isGuestMode) {
            // The cast goes through Object because a list of FormCoverBean or BrochureCoverBean is
            // not a List<BaseCoverBean> in Java generics; the cast is unchecked.
            List<BaseCoverBean> coverList = currentBrowseType == BROWSE_TYPE_FORM ?
                    (List<BaseCoverBean>)(Object)guestModeManager.getFormList() :
                    (List<BaseCoverBean>)(Object)guestModeManager.getBrochureList() ;

            browsePagerAdapter.setCoverList(coverList);
            showItemCount();
        }
        else {
            // Any browse type other than brochure falls to the default branch and requests form
            // covers; results arrive in getCoversCallBack.
            if(success) {
                switch (this.currentBrowseType) {
                    case BROWSE_TYPE_BROCHURE :
                        contentDownloader.getBrochureCovers(0, Integer.MAX_VALUE, this);
                        return;

                    default :
                        contentDownloader.getFormCovers(0, Integer.MAX_VALUE, this);
                        return;
                }
            } else {
                // When favorites could not be stored, no covers are requested; the indicator is
                // hidden and the adapter is told the refresh has ended.
                indicatorVisibility(false, null);
                browsePagerAdapter.onRefreshComplete(usingThumbnailMode);
            }
        }
    }

    @Override
    protected void customizeOnSavedInstances(Bundle outState) {

    }

    /** View 가 Destory 될떄 상태를 정리하는 함수입니다  */
    @Override
    public void onDestroyView() {
        if(!guestModeManager.isGuestMode && !guestModeManager.isGuestModeLogingout) {
            // Only the pending request tagged for the current browse type is cancelled, and
            // nothing is cancelled in guest mode or during guest logout.
            RequestUtil.cancelRequest(currentBrowseType == BROWSE_TYPE_FORM ? "CONTENT_DOWNLOADER_FORM" : "CONTENT_DOWNLOADER_BROCHURE");
        }

        super.onDestroyView();
    }


    // ##################  메인으로 부터 연계 받는 콜백 함수  ##################

    /** 서버와 커버 리스트를 구현하는 콜백 함수입니다
     * 커버 리스트가 잘 전달되었을경우 어뎁터에 커버 리스트를 리로드 합니다 */
    @Override
    public void getCoversCallBack(boolean isSuccess, String errorMessage, List<? extends BaseCoverBean> coverList) {
        // The indicator is hidden before the isAdded check, so it clears even when the result
        // arrives after the fragment was detached, and that result is then dropped.
        indicatorVisibility(false, null);
        if(!isAdded())
            return;

        if (isSuccess) {
            // Downloaded items are kept only if their id is in the current user's offline list.
            List<BaseCoverBean> offlineCoverList = managersConnector.getDownloadedItemManager().getDownloadedItems(PublicDataContainer.currentServerData);
            List<String> offlineIdList = managersConnector.getOfflineItemManger().getCurrentUserItems(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);

            // The loop runs backwards so that removing by index does not shift the items still to
            // be checked.
            for(int index = offlineCoverList.size() - 1 ; index >= 0 ; index--){
                BaseCoverBean offlineCover = offlineCoverList.get(index);
                // Any item that is not a BrochureCoverBean is cast to FormCoverBean.
                String id = offlineCover instanceof BrochureCoverBean ? ((BrochureCoverBean)offlineCover).id : ((FormCoverBean)offlineCover).id;
                if(!offlineIdList.contains(id)){
                    offlineCoverList.remove(index);
                }
            }

            for (BaseCoverBean onlineCoverBean : coverList) {
                // Each server cover starts as NO_DATA, then is compared with every kept downloaded
                // item of the same type and id. Equal lastModified times give DOWNLOADED and
                // different ones give NEED_UPDATE. For example, a server time of 2000 against a
                // stored 1000 gives NEED_UPDATE.
                onlineCoverBean.needUpdate = 	BaseCoverBean.SaveStatus.NO_DATA;
                for (BaseCoverBean offlineCoverBean : offlineCoverList) {
                    if( onlineCoverBean instanceof BrochureCoverBean && offlineCoverBean instanceof BrochureCoverBean){
                        BrochureCoverBean onBrochCoverBean = (BrochureCoverBean) onlineCoverBean;
                        BrochureCoverBean offBrochCoverBean = (BrochureCoverBean) offlineCoverBean;
                        if(onBrochCoverBean.id.equals(offBrochCoverBean.id)){
                            onlineCoverBean.needUpdate = onBrochCoverBean.lastModified.time == offBrochCoverBean.lastModified.time ?
                                    BaseCoverBean.SaveStatus.DOWNLOADED :
                                    BaseCoverBean.SaveStatus.NEED_UPDATE;
                        }
                    }
                    if( onlineCoverBean instanceof FormCoverBean && offlineCoverBean instanceof FormCoverBean){
                        FormCoverBean onFormCoverBean = (FormCoverBean) onlineCoverBean;
                        FormCoverBean offFormCoverBean = (FormCoverBean) offlineCoverBean;

                        if(onFormCoverBean.id.equals(offFormCoverBean.id)){
                            onlineCoverBean.needUpdate = onFormCoverBean.lastModified.time == offFormCoverBean.lastModified.time ?
                                    BaseCoverBean.SaveStatus.DOWNLOADED :
                                    BaseCoverBean.SaveStatus.NEED_UPDATE;
                        }
                    }
                }
            }
            // The raw List cast lets the wildcard-typed list be passed to the adapter.
            browsePagerAdapter.setCoverList( (List) coverList);
        }
        else {
            // On failure the list is emptied. The dialog shows connection-failed text when
            // messageFromNetworkError recognises the message, and data-load text otherwise.
            browsePagerAdapter.setCoverList(new ArrayList<BaseCoverBean>());
            // 네트워크로 부터 에러가 난경우 / 입력 오류인경우
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
            if(BaseNetworkModule.ResponseErrorWorker.messageFromNetworkError(errorMessage)) {
                customAlertDialog.setTitle(R.string.connection_failed);
                customAlertDialog.setMessage(R.string.failed_to_connect_server);
            }
            else {
                customAlertDialog.setTitle(R.string.valied_data_load_failed);
                customAlertDialog.setMessage(R.string.valied_data_load_description);
            }
            customAlertDialog.setPositiveButton(android.R.string.ok, null);
            customAlertDialog.show();
        }
        // The count text is refreshed on both success and failure.
        showItemCount();
    }

    /**
     * With 3 covers in form mode, the registered_form string is formatted with 3; with 0 covers,
     * the matching no-registered message is shown.
     */
    private void showItemCount() {
        if (browsePagerAdapter.getCoversSize() > 0)
            itemsCounterTextView.setText(String.format(getString(currentBrowseType == BROWSE_TYPE_FORM ?
                    R.string.registered_form : R.string.registered_brochure), browsePagerAdapter.getCoversSize()));
        else
            itemsCounterTextView.setText(getString(currentBrowseType == BROWSE_TYPE_FORM ?
                    R.string.there_is_no_registered_form : R.string.there_is_no_registered_brochure));
    }




}
