/*
 * Gives callers one entry point for listing and fetching forms and brochures. It keeps only a
 * Context and, on every call, creates a new getter or downloader with it and forwards the
 * arguments. The request tags and the three callback interfaces declared here are shared by those
 * package-private classes. Listing reports through GetCoversCallBack, and retrieval reports
 * through the form or brochure callback.
 */
package net.fenvedex.eform.util.network.mainitem;

import android.content.Context;

import java.io.File;
import java.util.List;

import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.util.network.BaseNetworkModule;

public class ContentDownloader {

    /**
     * Tags passed with each request; form listing also accepts a caller tag, which defaults to
     * REQUEST_TAG_FORM.
     */
    public static final String REQUEST_TAG_FORM = "CONTENT_DOWNLOADER_FORM";
    public static final String REQUEST_TAG_BROCHURE = "CONTENT_DOWNLOADER_BROCHURE";

    private Context context;

    public interface GetCoversCallBack {
        /**
         * itemList may be null, for example after a network error.
         */
        void getCoversCallBack(boolean isSuccess, String message, List<? extends BaseCoverBean> itemList);
    }

    public interface DownloadFormCallBack {
        void downloadFormCallBack(boolean isSuccess, String message, FormBean formBean);
    }

    public interface DownloadBrochureCallBack {
        /**
         * brochureFile is null on every failure path, and coverBean is also null when the failure
         * comes from the network error path.
         */
        void downloadBrochureCallBack(boolean isSuccess, String message, BrochureCoverBean coverBean, File brochureFile);
    }

    public ContentDownloader(Context context) {
        this.context = context;
    }

    public void getFormCovers(int from, GetCoversCallBack callBack) {
        new FormCoversGetter(context).getItemList(from, callBack);
    }

    public void getFormCovers(int from, int to, GetCoversCallBack callBack) {
        new FormCoversGetter(context).getItemList(from, to, callBack);
    }

    public void getFormCovers(Object tag, int from, int to, GetCoversCallBack callBack) {
        new FormCoversGetter(context).getItemList(tag, from, to, callBack);
    }

    public void getBrochureCovers(int from, GetCoversCallBack callBack) {
        new BrochureCoversGetter(context).getItemList(from, callBack);
    }

    public void getBrochureCovers(int from, int to, GetCoversCallBack callBack) {
        new BrochureCoversGetter(context).getItemList(from, to, callBack);
    }

    public void getForm(FormCoverBean formCoverBean, DownloadFormCallBack callBack) {
        new FormDownloader(context).getForm(formCoverBean, callBack);
    }

    public void downloadForm(FormCoverBean formCoverBean, BaseNetworkModule.ResponseCallBack callBack) {
        new FormDownloader(context).downloadForm(formCoverBean, callBack);
    }

    /**
     * getBrochure returns the local File; downloadBrochure also stores the result JSON and reports
     * only success and message.
     */
    public void getBrochure(BrochureCoverBean brchureCover, DownloadBrochureCallBack callBack) {
        new BrochureDownloader(context).getBrochure(brchureCover, callBack);
    }

    public void downloadBrochure(BrochureCoverBean brchureCover, final BaseNetworkModule.ResponseCallBack callBack) {
        new BrochureDownloader(context).downloadBrochure(brchureCover, callBack);
    }
}
