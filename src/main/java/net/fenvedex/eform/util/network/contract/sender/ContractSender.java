/*
 * Drives the whole upload of a filled form as a chain of asynchronous steps, each started from the
 * success callback of the step before it. sendContract stores the form, attachments, voice files,
 * GPS data, SMS flag and callback in fields. A form without a contractPath first opens a contract,
 * and a RENEWAL form that has a path is updated first. Then chapters, attachments, voice records,
 * signs and images are registered in that order, and the contract is marked completed. Each step
 * reads the callBack field only when it finishes, so setCallBack during a send redirects the
 * remaining results, and a successful marking also starts the e-mail requests.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.gps.GPSModule;
import net.fenvedex.eform.util.network.BaseNetworkModule.ResponseCallBack;

public class ContractSender{
	/**
	 * The Volley tag given to the requests made in ContractCreator, ChapterRegister and
	 * AttachmentRegister during a send.
	 */
	public static final String REQUEST_TAG_SEND_CONTRACT = "SEND_CONTRACT";
	private boolean isSMSCompleted;
	private Context context;
	private FormBean currentContract;
	private List<byte[]> attachmentList;
	private List<File> voiceRecordFileList;
	private GPSModule.GPSDataBean gpsData;
	private ResponseCallBack callBack;
	private ContractPathData contractPathData;

	/**
	 * Selects registerChapterFormViewVersion instead of registerChapter when the chapters are
	 * built.
	 */
	private boolean isFormViewVersion = false;

	public ContractSender(Context context) {
		this.context = context;
		isFormViewVersion = false;
		init();
	}

	public ContractSender(Context context, boolean isFormViewVersion) {
		this.context = context;
		this.isFormViewVersion = isFormViewVersion;
		init();
	}

	private void init() {
	}

	/**
	 * Only updateContract assigns this, so it stays null after sends that take the other branches,
	 * unless this object ran a renewal earlier.
	 */
	public ContractPathData getContractPathData() {
		return contractPathData;
	}

	/**
	 * Hands the result of a send in progress to another receiver, such as the activity that
	 * takes the sender over after a rotation.
	 */
	public void setCallBack(ResponseCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * The stored fields are read by later steps long after this call returns, so one object should
	 * handle only one send at a time.
	 */
	public void sendContract(FormBean form,
							 List<byte[]> attachmentList,
							 List<File> voiceRecordFileList,
							 GPSModule.GPSDataBean gpsData,
							 boolean isSMSCompleted,
							 ResponseCallBack callback) {
		this.currentContract = form;
		this.attachmentList = attachmentList;
		this.voiceRecordFileList = voiceRecordFileList;
		this.gpsData = gpsData;
		this.isSMSCompleted = isSMSCompleted;
		this.callBack = callback;

		sendContract();
	}

	private void sendContract() {
		// A form that already holds a contractPath skips opening a new contract; only RENEWAL
		// status goes through the update request first, while every other status, COPY included,
		// registers chapters directly.
		if (currentContract.contractPath != null) {
			if (currentContract.contractStatus == ContractStatus.RENEWAL) {
				updateContract(currentContract.contractPath, currentContract);
			}
			else {
				registerChapter(currentContract.contractPath, currentContract);
			}
		} else {
			getContractPath(currentContract);
		}
	}

	private void getContractPath(final FormBean targetForm) {
		// The server is told how many attachments will follow; a null list counts as zero.
		int attachmentFileSize = attachmentList != null ? attachmentList.size() : 0;
		new ContractCreator(context).getOpenContractData(targetForm,
				attachmentFileSize,
				new ContractCreator.GetContractDataCallBack() {
					@Override
					public void callback(boolean success, String msg, final ContractPathData contractPath) {
						if (!success) {
							callBack.callBack(false, msg);
						} else {
							// Storing the path on the form means a later sendContract with the
							// same form takes the branch that skips opening a contract.
							targetForm.contractPath = contractPath;
							registerChapter(contractPath, targetForm);
						}
					}
				}
		);
	}

	private void registerChapter(final ContractPathData data, final FormBean targetForm) {
		ChapterRegister register = new ChapterRegister(context);
		// The two branches differ only in how ChapterRegister builds the entities; both go on to
		// registerAttachment on success.
		if(isFormViewVersion) {
			register.registerChapterFormViewVersion(data, targetForm, gpsData, new ResponseCallBack() {
				@Override
				public void callBack(boolean success, String msg) {
					if (!success) {
						callBack.callBack(false, msg);
					} else {
						registerAttachment(data, targetForm);
					}
				}
			});
		}
		else {
			register.registerChapter(data, targetForm, gpsData, new ResponseCallBack() {
				@Override
				public void callBack(boolean success, String msg) {
					if (!success) {
						callBack.callBack(false, msg);
					} else {
						registerAttachment(data, targetForm);
					}
				}
			});
		}
	}

	private void updateContract(final ContractPathData data, final FormBean targetForm) {
		// The update request carries the voice file count, which is zero when the list is null.
		int voiceRecordFileSize = voiceRecordFileList != null ? voiceRecordFileList.size() : 0;
		UpdateContractRequester updateContractRequester = new UpdateContractRequester(context);
		updateContractRequester.updateContract(data, targetForm, voiceRecordFileSize, new UpdateContractRequester.GetContractDataCallBack() {
			@Override
			public void callback(boolean success, String msg, final ContractPathData contractPath) {
				if (!success) {
					callBack.callBack(false, msg);
					return;
				}
				// This runs only on success.
				registerChapter(contractPath, targetForm);
				contractPathData = contractPath;
			}
		});
	}

	private void registerAttachment(final ContractPathData data, final FormBean targetForm) {
		AttachmentRegister attachmentRegister = new AttachmentRegister(context);
		attachmentRegister.registerAttachment(data,
				attachmentList,
				new ResponseCallBack() {
					@Override
					public void callBack(boolean success, String msg) {
						// From here to images, a failure is reported and the chain stops, so
						// callBack is called once and a success comes only from markAsCompleted.
						if (!success) {
							callBack.callBack(false, msg);
							return;
						}
						registerVoiceRecord(data, targetForm);
					}
				});

	}

	private void registerVoiceRecord(final ContractPathData data,
			final FormBean targetForm) {
		RecordRegister recordRegister = new RecordRegister(context);
		recordRegister.registerRecordFile(data,
				voiceRecordFileList,
				new ResponseCallBack() {
					@Override
					public void callBack(boolean success, String msg) {
						if (!success) {
							callBack.callBack(false, msg);
							return;
						}
						registerSign(data, targetForm);
					}
				});

	}

	private void registerSign(final ContractPathData data,
			final FormBean targetForm) {
		SignRegister signRegister = new SignRegister(context);
		signRegister.registerSignsData(data,
				targetForm,
				new ResponseCallBack() {
					@Override
					public void callBack(boolean success, String msg) {
						if (!success) {
							callBack.callBack(false, msg);
							return;
						}
						registerImage(data, targetForm);
					}
				});
	}

	private void registerImage(final ContractPathData data,
			final FormBean targetForm) {
		ImageControlRegister imageControlRegister = new ImageControlRegister(context);
		imageControlRegister.registerImageData(data,
				targetForm,
				new ResponseCallBack() {
					@Override
					public void callBack(boolean success, String msg) {
						if (!success) {
							callBack.callBack(false, msg);
							return;
						}
						markAsCompleted(data, targetForm);
					}
				});
	}

	private void markAsCompleted(final ContractPathData data,
			final FormBean targetForm) {
		MarkAsCompletedRequester markAsCompletedRequester =
				new MarkAsCompletedRequester(context);
		markAsCompletedRequester.markingComplete(data,
				new ResponseCallBack() {
					@Override
					public void callBack(boolean success, String msg) {
						// Mail is requested only after a successful marking, and its outcome never
						// reaches callBack.
						if(success) {
							requestSendMail(data, targetForm);
						}
						// The temporary image folder is cleared on success and failure alike,
						// before the caller is told the result.
						ResourceFileController.clearContractTemporaryImageFolder(context);
						callBack.callBack(success, msg);
					}
				},
				isSMSCompleted);
	}

	private void requestSendMail(ContractPathData data, FormBean targetForm) {
		// The primary address is skipped when it is null or empty; each address in emails then
		// gets its own request, so emails must not be null.
		if(targetForm.sendingTargetEmail != null && targetForm.sendingTargetEmail.length() > 0) {
			SendEmailRequester sendEmailRequester = new SendEmailRequester(context);
			sendEmailRequester.requestSendEmail(data, targetForm.sendingTargetEmail, new ResponseCallBack() {
				@Override
				public void callBack(boolean success, String msg) {
					if(!success) {
						Log.e(context.getPackageName(), "Request sending email has been failed.");
					}
					Log.i(context.getPackageName(), "Request sending email has been complete successfully.");
				}
			});
		}
		for(String email : targetForm.emails) {
			SendEmailRequester sendEmailRequester = new SendEmailRequester(context);
			sendEmailRequester.requestSendEmail(data, email, new ResponseCallBack() {
				@Override
				public void callBack(boolean success, String msg) {
					if(!success) {
						Log.e(context.getPackageName(), "Request sending email has been failed.");
					}
					Log.i(context.getPackageName(), "Request sending email has been complete successfully.");
				}
			});
		}
	}

	/**
	 * Each URL helper fills one URL resource with a single folder id from the path data; both
	 * chapter URLs use chaptersFolderId, while the update URL uses contractRoot.
	 */
	protected static String getRegisterChapterURL(Context context,
												  ContractPathData data) {
		return URLAddressUtils.getFormattingURL(context,
				R.string.url_register_chapter,
				data.chaptersFolderId);
	}

	protected static String getRegisterRenewalChapterURL(Context context,
												  ContractPathData data) {
		return URLAddressUtils.getFormattingURL(context,
				R.string.url_register_renewal_chapter,
				data.chaptersFolderId);
	}

	protected static String getUpdateContractURL(Context context,
														  ContractPathData data) {
		return URLAddressUtils.getFormattingURL(context,
				R.string.url_update_contract,
				data.contractRoot);
	}

	protected static String getRegisterAttachmentURL(Context context,
													 ContractPathData data) {
		return URLAddressUtils.getFormattingURL(context,
				R.string.url_register_attachment,
				data.attachmentsFolderId);
	}

	protected static String getRegisterVoiceURL(Context context, ContractPathData data) {
		return URLAddressUtils.getFormattingURL(context,
				R.string.url_register_voice,
				data.voiceFolderId);
	}

	protected static String getRegisterSignURL(Context context, ContractPathData data) {

		return URLAddressUtils.getFormattingURL(context,
				R.string.url_register_sign,
				data.signFoldersFolderId);
	}

	protected static String getRegisterImageControlURL(Context context, ContractPathData data) {
		return URLAddressUtils.getFormattingURL(context,
				R.string.url_register_images,
				data.imageControlFolderId);
	}
}
