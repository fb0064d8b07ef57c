/*
 * Uploads recorded audio files for a contract one at a time, last file first. registerRecordFile
 * keeps the caller's list in fileList, and each successful response removes the sent file from
 * that same list and posts the next last one, so the caller's list empties as uploads succeed.
 * Each multipart body is built from the RecordDataBean in currentRecordList whose path matches the
 * file. The callback fires once: after the last success, on the first failed response, or at once
 * with true when files is null or empty.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.apache.http.entity.mime.MultipartEntity;

class RecordRegister extends BaseNetworkModule {

    private List<File> fileList;

    public RecordRegister(Context context) {
        super(context);
    }

    @Override
    protected void init() {

    }

    public final void registerRecordFile(final ContractPathData contractData, List<File> files, final ResponseCallBack callBack) {
        fileList = files;
        if (files != null && files.size() > 0) {
            register(contractData, getLastFile(), callBack);
        } else {
            if (callBack != null)
                callBack.callBack(true, "no record file(s).");
        }
    }

    private void register(final ContractPathData contractPathData, final File targetFile, final ResponseCallBack callBack) {
        RequestUtil.executeMultipartRequest(
                "SEND_CONTRACT",
                ContractSender.getRegisterVoiceURL(context, contractPathData),
                getRegisterRecordParameter(targetFile),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(s);
                        boolean success = jsonParsingUtil.getResponseSuccess();
                        String msg = jsonParsingUtil.getResponseMessage();

                        if (success) {
                            Log.i(context.getPackageName(), "records file register complete.");
                            // remove(File) matches by File.equals, which compares path names; this
                            // removal is what moves the chain to the next file.
                            fileList.remove(targetFile);
                            if (fileList.size() > 0)
                                register(contractPathData, getLastFile(), callBack);
                            else {
                                if (callBack != null)
                                    callBack.callBack(success, msg);
                            }
                        } else {
                            if (!DuplicateLoginUtil.isValidToken(context, msg)) return;

                            Log.e(context.getPackageName(), "records file register fail.");
                            if (callBack != null) {
                                callBack.callBack(success, msg);
                            }
                        }
                    }
                },
                new ResponseErrorWorker(context, true, callBack)
        );
    }

    /**
     * Uses a blank RecordDataBean when there is no record metadata; returns null when EntityUtil
     * throws UnsupportedEncodingException.
     */
    private final MultipartEntity getRegisterRecordParameter(File voice) {

        RecordDataBean bean;

        if (currentRecordList == null || currentRecordList.size() == 0) {
            bean = new RecordDataBean();
        } else {
            int index = getTargetRecordIndex(voice);
            bean = currentRecordList.get(index);
        }

        MultipartEntity entity = null;

        try {
            entity = EntityUtil.getRecordFileParameter(currentLoginData, currentServerData, bean, voice);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Linear scan comparing each bean's recordFilePath with the file's absolute path, skipping
     * null entries; with no match it falls back to index 0, so the first bean's metadata is sent.
     * Example: list [null, bean with /x/a.3gp] and file /x/a.3gp returns 1.
     */
    private int getTargetRecordIndex(File voice) {
        int size = currentRecordList.size();
        for (int i = 0; i < size; ++i) {
            RecordDataBean dataBean = currentRecordList.get(i);
            if (dataBean == null) continue;

            if (dataBean.recordFilePath.equals(voice.getAbsolutePath())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Requires a non-empty fileList, otherwise get(-1) throws.
     */
    private File getLastFile() {
        return fileList.get(fileList.size() - 1);
    }
}
