/*
 * Builds a working form from a stored contract for either a renewal or a copy. It first fetches
 * the meta data through ContractMetaDownloader, then runs optional download stages in the fixed
 * order attachment, record, image control, signature. The fields downloadOption and
 * renewalOperation carry state between these asynchronous stages. After a stage succeeds, its
 * callback rewrites downloadOption to the combination still left and calls switchDownloadOption
 * again; an option of 0 or any unlisted value ends the chain with success. A failing stage ends it
 * at once with false and a null form, and listing stored contracts is handed to
 * ContractListGetter.
 */
package net.fenvedex.eform.util.network.contract.getter;

import android.content.Context;

import java.util.List;

import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SequenceField;

/**
 * 展開された契約情報を取得するためのユーティリティ
 */
public class ContractGetter {

    /**
     * Tag used by ContractListGetter and AttachmentDownloader for their requests.
     */
    public static final String REQUEST_TAG_GET_CONTRACT = "GET_CONTRACTS";

    /**
     * 転送添付ファイルのみ
     */
    public static final int DOWN_OPTION_ATTACHMENT = 1;
    /**
     * 転送記録情報のみ
     */
    public static final int DOWN_OPTION_RECORD = 2;
    /**
     * 転送画像コントロールのみ
     */
    public static final int DOWN_OPTION_IMAGE_CONTROL = 3;
    /**
     * 転送サインのみ
     */
    public static final int DOWN_OPTION_SIGNATURE = 4;

    /**
     * 転送添付ファイル・記録情報
     */
    public static final int DOWN_OPT_ATTACH_RECORD = 11;
    /**
     * 転送添付ファイル・画像コントロール
     */
    public static final int DOWN_OPT_ATTACH_IMGCTL = 12;
    /**
     * 転送添付ファイル・サイン
     */
    public static final int DOWN_OPT_ATTACH_SIGN = 13;
    /**
     * 転送記録情報・画像コントロール
     */
    public static final int DOWN_OPT_RECORD_IMGCTL = 21;
    /**
     * 転送記録情報・サイン
     */
    public static final int DOWN_OPT_RECORD_SIGN = 22;
    /**
     * 転送画像コントロール・サイン
     */
    public static final int DOWN_OPT_IMGCTL_SIGN = 31;


    /**
     * 転送添付ファイル・記録情報・画像コントロール
     */
    public static final int DOWN_OPT_ATTACH_RECORD_IMGCTL = 41;
    /**
     * 転送添付ファイル・記録情報・サイン
     */
    public static final int DOWN_OPT_ATTACH_RECORD_SIGN = 42;
    /**
     * 転送添付ファイル・画像コントロール・サイン
     */
    public static final int DOWN_OPT_ATTACH_IMGCTL_SIGN = 51;
    /**
     * 転送記録情報・画像コントロール・サイン
     */
    public static final int DOWN_OPT_RECORD_IMGCTL_SIGN = 52;

    /**
     * 転送添付ファイル・記録情報・画像コントロール・サイン
     */
    public static final int DOWNLOAD_ALL = 61;

    /**
     * ダウンロード処理に渡すコンテキスト
     */
    private Context context;

    /**
     * コピー・更新処理を切り替えるフラグ
     */
    private boolean renewalOperation;
    /**
     * ダウンロードオプション
     */
    private int downloadOption;

    /**
     * コンテキストを指定してインスタンスを生成する
     *
     * @param context 契約情報取得用のコンテキスト
     */
    public ContractGetter(Context context) {
        // Both stage fields start cleared; renewalContract and copyContract set them again before
        // each run.
        this.context = context;
        downloadOption = 0;
        renewalOperation = false;
    }

    /**
     * 指定条件で一致する作成済み帳票を取得する
     *
     * @param searchProperties 取得する作成済み帳票の条件
     * @param getContractListCallBack 帳票一覧を取得したときのコールバック
     */
    public void getContractList(ContractSearchProperties searchProperties, GetContractListCallBack getContractListCallBack) {
        // A new ContractListGetter is made per call, so list requests share no state with the
        // renewal and copy chain.
        new ContractListGetter(context).getList(searchProperties, getContractListCallBack);
    }

    /**
     * 指定契約情報に対して更新を行う
     *
     * @param attachmentTransferRequest 添付情報のダウンロードオプション
     * @param contractData              更新するための契約情報
     * @param getContractCallBack   展開された契約情報のコールバック
     */
    public void renewalContract(int attachmentTransferRequest, ContractItem contractData, GetContractCallBack getContractCallBack) {
        // The option is stored in a field because each stage's callback reads and rewrites it.
        // Starting another renewal or copy on this instance before the first one answers changes
        // the value that the first chain reads next.
        this.downloadOption = attachmentTransferRequest;
        this.renewalOperation = true;
        getMetaData(contractData, getContractCallBack);
    }

    /**
     * 指定契約情報をコピーする
     *
     * @param contract            コピーする契約情報
     * @param getContractCallBack 展開された契約情報のコールバック
     */
    public void copyContract(ContractItem contract, GetContractCallBack getContractCallBack) {
        // A copy always uses option 0, so only meta data is fetched and no attachment, record,
        // image control or signature stage runs.
        this.renewalOperation = false;
        this.downloadOption = 0;
        getMetaData(contract, getContractCallBack);
    }

    /**
     * 指定契約情報のメタ情報を取得する
     *
     * @param contractData        メタ情報を取得する契約情報
     * @param getContractCallBack 展開された契約情報のコールバック
     */
    private void getMetaData(final ContractItem contractData, final GetContractCallBack getContractCallBack) {
        ContractMetaDownloader metaDownloader = new ContractMetaDownloader(context);
        // renewalOperation is passed to the meta download and read again in the callback, so it
        // must not change until the meta answer arrives.
        metaDownloader.getMeta(contractData, renewalOperation, new GetContractCallBack() {
            @Override
            public void getContractCallBack(boolean success, String resultMessage, FormBean contract) {
                // The success branch reads the form without a null check, so the meta download
                // must return one whenever it reports success; the status is set before any
                // further stage runs.
                if (success) {
                    contract.contractStatus = renewalOperation ? ContractStatus.RENEWAL : ContractStatus.COPY;
                    // For a copy, contractPath is cleared and the form's sequence value and every
                    // SequenceField value in every resource are blanked, so the copy carries
                    // neither the source's path nor its sequence values.
                    if (!renewalOperation) {
                        contract.contractPath = null;
                        contract.sequenceValue = "";
                        for (ResourceBean resourceBean : contract.resources) {
                            for (AbstractField field : resourceBean.fieldList) {
                                if (field instanceof SequenceField) {
                                    field.value = "";
                                }
                            }
                        }
                    }
                    // The field is passed, not a parameter; for a copy it is 0, so this goes
                    // straight to the default branch.
                    switchDownloadOption(downloadOption, contractData, contract, getContractCallBack);
                } else {
                    getContractCallBack.getContractCallBack(false, resultMessage, null);
                }
            }
        });
    }

    /**
     * ダウンロードオプションに従って添付情報を取得する
     *
     * @param downOption          添付情報取得オプション（ダウンロード処理の分岐）
     * @param contractData        添付情報取得の対象となる契約情報
     * @param currentContract     添付情報を適用する展開された契約情報
     * @param getContractCallBack 添付ファイルを適用した契約情報のコールバック（再帰用）
     */
    private void switchDownloadOption(
            int downOption,
            ContractItem contractData,
            FormBean currentContract,
            GetContractCallBack getContractCallBack) {
        // Each case starts the earliest stage the option includes; e.g. DOWN_OPT_RECORD_SIGN
        // starts the record stage, whose callback then turns it into DOWN_OPTION_SIGNATURE.
        switch (downOption) {
            // 添付ファイルのみ取得
            case DOWN_OPTION_ATTACHMENT:
                // 添付ファイルを含むオプションの場合
            case DOWN_OPT_ATTACH_RECORD:
            case DOWN_OPT_ATTACH_IMGCTL:
            case DOWN_OPT_ATTACH_SIGN:
            case DOWN_OPT_ATTACH_RECORD_IMGCTL:
            case DOWN_OPT_ATTACH_RECORD_SIGN:
            case DOWN_OPT_ATTACH_IMGCTL_SIGN:
            case DOWNLOAD_ALL:
                // With DOWNLOAD_ALL the path is attachment, then record with
                // DOWN_OPT_RECORD_IMGCTL_SIGN, image control with DOWN_OPT_IMGCTL_SIGN, signature
                // with DOWN_OPTION_SIGNATURE, and finally the default branch with 0.
                getAttachmentData(contractData, currentContract, getContractCallBack);
                break;
            // 記録情報のみ取得
            case DOWN_OPTION_RECORD:
                // 記録情報を含むオプションの場合
            case DOWN_OPT_RECORD_IMGCTL:
            case DOWN_OPT_RECORD_SIGN:
            case DOWN_OPT_RECORD_IMGCTL_SIGN:
                getRecordData(contractData, currentContract, getContractCallBack);
                break;
            // 画像コントロールのみ取得するオプションだった場合
            case DOWN_OPTION_IMAGE_CONTROL:
                // 画像コントロールを含むオプションの場合
            case DOWN_OPT_IMGCTL_SIGN:
                getImageControlData(contractData, currentContract, getContractCallBack);
                break;
            // サイン情報のみ取得する場合
            case DOWN_OPTION_SIGNATURE:
                getSignatureData(contractData, currentContract, getContractCallBack);
                break;
            // ここに来る場合はメタ情報のみ取得したとき（コピーなどで使用）
            default:
                // Reached with 0 once every requested stage has run, and with any value not listed
                // above, which therefore yields only the meta data.
                getContractCallBack.getContractCallBack(true, "", currentContract);
                break;
        }
    }

    /**
     * 契約情報を指定して添付ファイルを取得する
     *
     * @param contractData            添付ファイルを取得する契約情報
     * @param currentContract         添付情報を適用する展開された契約情報
     * @param getAttachmentCallBack 添付ファイル取得完了後の応答
     */
    private void getAttachmentData(
            final ContractItem contractData,
            final FormBean currentContract,
            final GetContractCallBack getAttachmentCallBack) {
        // A new downloader per call gives each run its own download counter.
        AttachmentDownloader attachmentDownloader = new AttachmentDownloader(context);
        attachmentDownloader.getContractAttachments(
                contractData,
                currentContract,
                new GetContractCallBack() {
                    @Override
                    public void getContractCallBack(boolean success, String resultMessage, FormBean contract) {
                        if (success) {
                            // Reads the field, not the option the stage started with, and strips
                            // the attachment part. DOWNLOAD_ALL becomes
                            // DOWN_OPT_RECORD_IMGCTL_SIGN, and DOWN_OPTION_ATTACHMENT falls
                            // through default to 0.
                            switch (downloadOption) {
                                case DOWNLOAD_ALL:
                                    downloadOption = DOWN_OPT_RECORD_IMGCTL_SIGN;
                                    break;
                                case DOWN_OPT_ATTACH_RECORD_SIGN:
                                    downloadOption = DOWN_OPT_RECORD_SIGN;
                                    break;
                                case DOWN_OPT_ATTACH_IMGCTL_SIGN:
                                    downloadOption = DOWN_OPT_IMGCTL_SIGN;
                                    break;
                                case DOWN_OPT_ATTACH_RECORD_IMGCTL:
                                    downloadOption = DOWN_OPT_RECORD_IMGCTL;
                                    break;
                                case DOWN_OPT_ATTACH_RECORD:
                                    downloadOption = DOWN_OPTION_RECORD;
                                    break;
                                case DOWN_OPT_ATTACH_IMGCTL:
                                    downloadOption = DOWN_OPTION_IMAGE_CONTROL;
                                    break;
                                case DOWN_OPT_ATTACH_SIGN:
                                    downloadOption = DOWN_OPTION_SIGNATURE;
                                    break;
                                default:
                                    downloadOption = 0;
                            }
                            // The form returned by the stage is passed on, so each later stage
                            // works on the result of the one before.
                            switchDownloadOption(
                                    downloadOption,
                                    contractData,
                                    contract,
                                    getAttachmentCallBack
                            );
                        } else {
                            // A failed stage ends the chain; later stages are skipped and the form
                            // is dropped.
                            getAttachmentCallBack.getContractCallBack(false, resultMessage, null);
                        }
                    }
                }
        );
    }

    /**
     * 契約情報を指定して記録情報を取得する
     *
     * @param contract               記録情報を取得する契約情報
     * @param currentContract        記録情報を適用する展開された契約情報
     * @param getRecordDataCallBack 記録情報の取得が完了したときの応答
     */
    private void getRecordData(
            final ContractItem contract,
            final FormBean currentContract,
            final GetContractCallBack getRecordDataCallBack
    ) {
        RecordDownloader recordDownloader = new RecordDownloader(context);
        recordDownloader.getContractRecord(
                contract,
                currentContract,
                new GetContractCallBack() {
                    @Override
                    public void getContractCallBack(boolean success, String resultMessage, FormBean resultContract) {
                        if (success) {
                            // Strips the record part: DOWN_OPT_RECORD_IMGCTL_SIGN becomes
                            // DOWN_OPT_IMGCTL_SIGN, and DOWN_OPTION_RECORD falls through default
                            // to 0.
                            switch (downloadOption) {
                                case DOWN_OPT_RECORD_IMGCTL_SIGN:
                                    downloadOption = DOWN_OPT_IMGCTL_SIGN;
                                    break;
                                case DOWN_OPT_RECORD_SIGN:
                                    downloadOption = DOWN_OPTION_SIGNATURE;
                                    break;
                                case DOWN_OPT_RECORD_IMGCTL:
                                    downloadOption = DOWN_OPTION_IMAGE_CONTROL;
                                    break;
                                default:
                                    downloadOption = 0;
                            }
                            switchDownloadOption(
                                    downloadOption,
                                    contract,
                                    resultContract,
                                    getRecordDataCallBack
                            );
                        } else {
                            getRecordDataCallBack.getContractCallBack(false, resultMessage, null);
                        }
                    }
                }
        );
    }

    /**
     * 契約情報を指定して画像コントロールを取得する
     *
     * @param contract                   画像コントロールを取得する契約情報
     * @param currentContract            画像コントロールを適用する展開された契約情報
     * @param getImageControlDataCallBack 画像コントロールの取得が完了したときのコールバック
     */
    private void getImageControlData(
            final ContractItem contract,
            final FormBean currentContract,
            final GetContractCallBack getImageControlDataCallBack) {
        ImageControlDownloader imageControlDownloader = new ImageControlDownloader(context);
        imageControlDownloader.getContractImageControl(contract, currentContract, new GetContractCallBack() {
            @Override
            public void getContractCallBack(boolean success, String resultMessage, FormBean resultContract) {
                if (success) {
                    // Only DOWN_OPT_IMGCTL_SIGN leaves a signature stage to run; any other value
                    // reaching here ends the chain.
                    if (downloadOption == DOWN_OPT_IMGCTL_SIGN) {
                        downloadOption = DOWN_OPTION_SIGNATURE;
                    } else {
                        downloadOption = 0;
                    }
                    switchDownloadOption(
                            downloadOption,
                            contract,
                            resultContract,
                            getImageControlDataCallBack
                    );
                } else {
                    getImageControlDataCallBack.getContractCallBack(false, resultMessage, null);
                }
            }
        });
    }

    /**
     * 契約情報を指定してサインを取得する
     *
     * @param contract              サインを取得する対象の契約情報
     * @param currentContract       サインを適用する展開された契約情報
     * @param getSignatureDataCallBack サインの取得完了したときのコールバック
     */
    private void getSignatureData(
            final ContractItem contract,
            final FormBean currentContract,
            final GetContractCallBack getSignatureDataCallBack) {
        SignatureDownloader signatureDownloader = new SignatureDownloader(context);
        signatureDownloader.getContractSignatures(
                contract,
                currentContract,
                new GetContractCallBack() {
                    @Override
                    public void getContractCallBack(boolean success, String resultMessage, FormBean resultContract) {
                        if (success) {
                            // Signature is the last stage, so the option is reset to 0 and the
                            // next switch reports success.
                            downloadOption = 0;
                            switchDownloadOption(
                                    downloadOption,
                                    contract,
                                    resultContract,
                                    getSignatureDataCallBack
                            );
                        } else {
                            getSignatureDataCallBack.getContractCallBack(false, resultMessage, null);
                        }
                    }
                });
    }

    /**
     * Every failure path in this class passes null as the form, so receivers should read the form
     * only when success is true.
     */
    public interface GetContractCallBack {
        void getContractCallBack(boolean success, String resultMessage, FormBean contract);
    }

    /**
     * ContractListGetter passes an empty list, not null, on failure.
     */
    public interface GetContractListCallBack {
        void getContractListCallBack(boolean success, List<ContractItem> contractList);
    }

    /**
     * Filter and paging values for the contract list, all strings, which ContractListGetter hands
     * to EntityUtil.getPreparedContractListParameters.
     */
    public static class ContractSearchProperties {
        public String start;
        public String limit;
        public String startDate;
        public String endDate;
        public String formId;
        public String searcher;
        public String searchType;
    }
}
