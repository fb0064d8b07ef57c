/*
 * Sends cancel requests for contracts one at a time. cancelContracts takes the last item of the
 * list and sends it through process. On success it removes that item and repeats with the shorter
 * list, so requests run in reverse list order and never overlap. cancel sends a single request
 * through the same process path. Each request goes to the prepare-cancel URL built from the
 * contract's contractRoot, with the base login and server parameters, and the parsed success flag
 * and message go to the caller's ResponseCallBack.
 */
package net.fenvedex.eform.util.network.contract;

import android.content.Context;

import com.android.volley.Response;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * 展開された契約情報に対してキャンセル依頼を行うためのユーティリティ
 */
public class ContractCanceler extends BaseNetworkModule {
    /**
     * キャンセル依頼を行う契約情報リスト
     */
    private List<ContractItem> contracts;

    public ContractCanceler(Context context) {
        super(context);
    }

    @Override
    protected void init() {
    }

    /**
     * 契約情報群に対してキャンセル依頼を送信する
     *
     * @param contracts キャンセル依頼を行う契約情報群
     * @param callBack  キャンセル完了後の応答
     */
    public void cancelContracts(final List<ContractItem> contracts, final ResponseCallBack callBack) {
        this.contracts = contracts;
        if (contracts.size() > 0) {
            // The list is used from its end and the caller's own list is shrunk by remove, so it
            // must be mutable. With [A, B, C] the requests go C, then B, then A, and the final
            // callBack carries A's result.
            final ContractItem currentContract = contracts.get(contracts.size() - 1);
            process(currentContract, new ResponseCallBack() {
                @Override
                public void callBack(boolean success, String resultMessage) {
                    if (success) {
                        contracts.remove(currentContract);
                        if (contracts.size() > 0) {
                            cancelContracts(contracts, callBack);
                        } else {
                            callBack.callBack(success, resultMessage);
                        }
                    } else {
                        callBack.callBack(success, resultMessage);
                    }
                }
            });
        } else {
            // An empty list sends no request and reports success at once.
            callBack.callBack(true, "no has contact(s)");
        }
    }


    /**
     * 指定契約情報に対して送信待ち契約削除請求を行う<br>
     *
     * @param contract キャンセル依頼を行う契約情報
     * @param callBack キャンセル処理完了後の応答
     */
    public void cancel(ContractItem contract, final ResponseCallBack callBack) {
        process(contract, callBack);
    }

    private void process(ContractItem contract, final ResponseCallBack callBack) {
        // Transport errors go to ResponseErrorWorker with the same callBack, so the caller hears
        // from either this listener or that worker.
        RequestUtil.executeStringRequest(
                "GET_CONTRACTS",
                URLAddressUtils.getFormattingURL(
                        context,
                        R.string.url_prepare_cancel,
                        contract.contractRoot
                ),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String responseString) {
                        JsonParsingUtil parsingUtil = new JsonParsingUtil(responseString);
                        String responseMessage = parsingUtil.getResponseMessage();
                        // When DuplicateLoginUtil rejects the token in the message, the listener
                        // returns without calling callBack, so neither cancel nor cancelContracts
                        // gets an answer for that request and the chain stops there.
                        if (!DuplicateLoginUtil.isValidToken(context, responseMessage)) {
                            return;
                        }
                        callBack.callBack(
                                parsingUtil.getResponseSuccess(),
                                responseMessage
                        );
                    }
                },
                new ResponseErrorWorker(context, callBack)
        );
    }

}
