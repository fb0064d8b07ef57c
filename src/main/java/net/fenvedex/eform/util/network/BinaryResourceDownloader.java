/*
 * Downloads one server resource by id with Volley, either saving the bytes to a file path or
 * passing them to a callback. Both variants build the resource download URL from the id and attach
 * the base parameters from the login and server data held by BaseNetworkModule. They route
 * failures through ResponseErrorWorker, which reports the mapped error code. The overloads without
 * a tag pass a null tag to RequestUtil.executeDownloadRequest.
 */
package net.fenvedex.eform.util.network;

import android.content.Context;

import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;

public class BinaryResourceDownloader extends BaseNetworkModule {

    public BinaryResourceDownloader(Context context) {
        super(context);
    }

    /**
     * Nothing to set up; the base constructor has already copied the login and server data.
     */
    @Override
    protected void init() {

    }

    public void download(String resourceSid, final String targetFilePath, final ResponseCallBack callBack) {
        download(null, resourceSid, targetFilePath, callBack);
    }

    public void download(Object tag, String resourceSid, final String targetFilePath, final ResponseCallBack callBack) {

        // A null path fails at once through the callback, and no request is sent.
        if (targetFilePath == null) {
            if (callBack != null)
                callBack.callBack(false, "Target File Path is empty.");
            return;
        }

        RequestUtil.executeDownloadRequest(tag,
                URLAddressUtils.getFormattingURL(context, R.string.url_resource_download,  resourceSid),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] resultByteArray) {

                        // Any existing file at the path is overwritten, and a write failure is
                        // reported as a failed call with its own message rather than a network
                        // code.
                        File targetFile = new File(targetFilePath);
                        boolean success;
                        String errorCode;

                        try {
                            FileOutputStream fos = new FileOutputStream(targetFile);
                            fos.write(resultByteArray);
                            fos.flush();
                            fos.close();
                            success = true;
                            errorCode = "";
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                            errorCode = "exception when file saving.";
                        }

                        if (callBack != null)
                            callBack.callBack(success, errorCode);
                    }
                },

                new ResponseErrorWorker(context, callBack)

        );
    }

    public void download(String targetResourceId, final GetBinaryResourceCallBack callBack) {
        download(null, targetResourceId, callBack);
    }

    public void download(Object tag, String targetResourceId, final GetBinaryResourceCallBack callBack) {

        RequestUtil.executeDownloadRequest(tag, URLAddressUtils.getFormattingURL(context, R.string.url_resource_download,  targetResourceId),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData), new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // Success comes with an empty code and the full response bytes.
                        if (callBack != null)
                            callBack.callBack(true, "", response);
                    }
                }, new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSuccess, String errorCode) {
                        // Adapts the two-argument error callback to the three-argument one,
                        // passing null data on failure.
                        if (callBack != null)
                            callBack.callBack(isSuccess, errorCode, null);
                    }
                })
        );

    }

    public interface GetBinaryResourceCallBack {
        void callBack(boolean isSuccess, String errorCode, byte[] responseData);
        // errorCode: 에러가 발생했을 때만 값이 설정됨.
        // isSuccess: 다운로드 상태를 나타냄, 성공시 true, 실패시 false
    }
}
