/*
 * Runs the online form-filling screen. On create it takes the login, server and timestamp-service
 * beans from the saved state or the launching intent, and publishes them to PublicDataContainer
 * (empty beans in guest mode). Unless the contract is a renewal, it then asks SequenceValueGetter
 * for sequence values. The two callbacks write form-level and field-level sequence values into the
 * form and then build the resource pager. The complete button checks the form sequence, then every
 * required field on every resource page, then the reference e-mails, before it opens
 * ResultViewerActivity for a result. A sequence failure shows a dialog whose OK closes the
 * activity.
 */
package net.fenvedex.eform.fillform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.EFormImageView;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.databeans.TssBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.util.network.sequence.SequenceDataContainer;
import net.fenvedex.eform.util.network.sequence.SequenceValueGetter;

/**
 * Activity : FillForm With Online Mode
 */

public class OnlineFillFormActivity extends AbstractFillFormActivity implements SequenceValueGetter.GetInternalSequenceCallBack, SequenceValueGetter.GetHttpSequenceCallBack {
	/**
	 * Copies of the shared beans, so that a recreated activity can publish them again; filled from
	 * the saved bundle or from the intent.
	 */
	private ServerDataBean currentServerData;
	private LoginDataBean currentLoginData;
	private TssBean currentTimeStampConf;
	private SequenceValueGetter sequenceValueGetter;

	@Override
	protected void customizeOnCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The bundle keys match the ones customizeSaveInstance writes, and a field that
			// already has a value is not replaced.
			if (this.currentLoginData == null) this.currentLoginData = (LoginDataBean) savedInstanceState.getSerializable("LoginData");
			if (this.currentServerData == null) this.currentServerData = (ServerDataBean) savedInstanceState.getSerializable("ServerData");
			if (this.currentTimeStampConf == null) this.currentTimeStampConf = (TssBean) savedInstanceState.getSerializable("TimeStampData");

		} else {
			this.currentLoginData = (LoginDataBean) getIntent().getSerializableExtra("LoginData");
			this.currentServerData = (ServerDataBean) getIntent().getSerializableExtra("ServerData");
			this.currentTimeStampConf = (TssBean) getIntent().getSerializableExtra("TimeStampData");
		}
		// Outside guest mode the login bean must be non-null, because the user id is read from it
		// on the next line.
		if (!guestModeManager.isGuestMode) {
			PublicDataContainer.currentLoginData = this.currentLoginData;
			PublicDataContainer.currentUserId = PublicDataContainer.currentLoginData.getCurrentUserId();
			PublicDataContainer.currentServerData = this.currentServerData;

		} else {
			PublicDataContainer.currentLoginData = new LoginDataBean();
			PublicDataContainer.currentUserId = "guest";
			PublicDataContainer.currentServerData = new ServerDataBean();
		}

		// Published in both modes, even when the intent or bundle gave no timestamp bean.
		PublicDataContainer.timeStampConf = currentTimeStampConf; // timestamp service (tss) 설정정보

		/* get the sequence and data of each field from the server */
		if(formBean.contractStatus != ContractStatus.RENEWAL){
			// This activity serves as both callbacks, so the pager is built in
			// internalSequenceCallBack or setFormSequenceToFields once values arrive.
			sequenceValueGetter = new SequenceValueGetter(this);
			sequenceValueGetter.getSequenceValue(formBean, this, this);

		} else {
			// A renewal fetches no sequence values and shows the pages at once.
			initResourceViewPager();
		}
	}

	@Override
	protected void menuButtonsHandle(View mSaveButton, View mCompleteButton) {
		/*
		 * 임시저장 버튼 활성화 여부 판단
		 */
		if (PublicDataContainer.currentLoginData.serverConfigs != null) {
			// The save button is hidden only when server configs exist and temporary storage is
			// switched off; with no configs it stays visible.
			if (!PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use) mSaveButton.setVisibility(View.GONE);
		}
		
		/**
		 * 작성완료 버튼 클릭 시 sequence 값과 필수 입력 필드를 확인한 후 미입력 시 확인창 print.
		 */
		findViewById(R.id.completeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean isCheckSequenceFailed = false;

				// Only NORMAL contracts need a sequence value before completion; other statuses go
				// straight to the required-field check.
				if(formBean.contractStatus == ContractStatus.NORMAL){

					// INTERNAL fails when a sequence name is set but no value arrived, and
					// EXTERNAL fails when an HTTP option exists but no value arrived. A null field
					// anywhere here, such as formSequenceType, is caught and also counts as a
					// failure.
					try {
						if (formBean.formSequenceType.equals("INTERNAL")) {
							if(formBean.sequenceName != null && formBean.sequenceName.length()>0 && (formBean.sequenceValue == null || formBean.sequenceValue.length() <=0))
								isCheckSequenceFailed = true;

						} else if (formBean.formSequenceType.equals("EXTERNAL")) {
							if (formBean.httpOption != null) {
								if (formBean.sequenceValue == null || formBean.sequenceValue.length() <= 0)
									isCheckSequenceFailed = true;
							}
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						isCheckSequenceFailed = true;
					}
				}

				if(isCheckSequenceFailed){
					showGettingSequenceHasBeenFailedDlg();

				}

				else {
					int i;
					int resourceCount = resourceList.size();

					boolean hasEmptyField = false;
					Integer focusTo = null;

					// Each index i is both a resource page and its pager position. Fields are
					// looked up in AppData by the resource id.
					for (i = 0; i < resourceCount; i++) {
						ResourceBean tempResourceBean = resourceList.get(i);

	                	String tempId = tempResourceBean.id;
	                	ArrayList<AbstractField> tempFieldList = AppData.fieldListMap.get(tempId);
                        HashMap<String, ArrayList<CheckBase>> tempCheckBaseGroupMap = AppData.checkBaseGroupMap.get(tempId);

                        for(AbstractField field : tempFieldList){
                            // Check boxes are judged as a group sharing the field's fieldId. A
                            // required group passes if any member is checked, and an optional
                            // group always passes. Example: a required group of three boxes with
                            // only the second checked passes.
                            if(field instanceof CheckBase) {
                                boolean hasChecked = false;

                                for(CheckBase checkBase : tempCheckBaseGroupMap.get(field.fieldId)){
                                    if(field.isRequired) {
                                        // Once set, hasChecked stays true for the rest of the
                                        // group.
                                        if (hasChecked || checkBase.isChecked) hasChecked = true;
                                    } else {
                                        hasChecked = true;
                                    }
                                }

                                if(!hasChecked){
									// Marks the field so its view draws a required outline after
									// the redraw below.
									field.mIsDisplayRequiredStroke = true;
                                    hasEmptyField = true;
                                }
                            }

                            // String 입력이 필요한 field는 값이 null 일 경우 empty 처리한다.
                            else{
                                if (field.isRequired) {
                                    if (!field.hasValue()) {
										field.mIsDisplayRequiredStroke = true;
                                        hasEmptyField = true;
                                    }
                                }
                            }

							// hasEmptyField never resets, so focusTo keeps the first page index
							// that had a missing field. Example: pages 0 to 2 with gaps on pages 1
							// and 2 give focusTo = 1.
							if(hasEmptyField && focusTo == null){
								focusTo = i;
							}
                        }
					}

					if (hasEmptyField) {
						new CustomAlertDialog(OnlineFillFormActivity.this)
								.setTitle(R.string.required_fields_empty)
								.setMessage(R.string.please_fill_required_field)
								.setPositiveButton(android.R.string.ok, null).show();

						// Each pager child is taken to be a FrameLayout whose first child is an
						// EFormImageView. Updating every child makes the new required outlines
						// visible.
						for (int j = 0; j < resourceViewPager.getChildCount(); j ++) {
							FrameLayout child = (FrameLayout) resourceViewPager.getChildAt(j);
							EFormImageView d = (EFormImageView) child.getChildAt(0);
							d.update();
							d.invalidate();
						}
						// Scrolls with animation to the first page that has a gap, or to page 0 if
						// none was recorded.
						resourceViewPager.setCurrentItem(focusTo != null ? focusTo : 0, true);

					} else {
						/*
						 * formBean 에 참조자 이메일 값은 초기화한다.
						 */
						formBean.emails.clear();

						// Reached only when nothing required is empty. The reference e-mail list
						// was emptied just before, so no addresses from an earlier attempt remain
						// in it.
						if (!EmailValidator.validate(formBean)) {
							new CustomAlertDialog(OnlineFillFormActivity.this)
									.setTitle(R.string.reference_email_value_error)
									.setMessage(R.string.please_check_email_field)
									.setPositiveButton(android.R.string.ok, null).show();

						} else {

							Intent intent = new Intent(OnlineFillFormActivity.this, ResultViewerActivity.class);
							// The saved index goes with the result viewer so it can refer to the
							// same stored entry.
							intent.putExtra("SAVED_INDEX", savedIndex);
							// The request code identifies the result viewer when its result comes
							// back.
							startActivityForResult(intent, AbstractResultViewerActivity.CONTRACT_RESULT_VIEWER);
						}
					}
				}
			}
		});

	}


	@Override
	protected void customizeSaveInstance(Bundle data) {
		// Saves the shared values, not this activity's fields. In guest mode that means the empty
		// beans are saved.
		data.putSerializable("LoginData", PublicDataContainer.currentLoginData);
		data.putSerializable("ServerData", PublicDataContainer.currentServerData);
		data.putSerializable("TimeStampData", PublicDataContainer.timeStampConf);
	}

	@Override
	public void internalSequenceCallBack(boolean isSuccess, String message,
			SequenceDataContainer sequenceDataContainer) {
		// sequenceName is never null after this callback.
		if (formBean.sequenceName == null) formBean.sequenceName = "";

		/*
		 * '값 가져오는 것을 성공'이면 데이터 처리.
		 */
		if (isSuccess) {
			
			// 'Form 단계' sequence
			if (formBean.formSequenceType.equals("INTERNAL")) {
				// The form-level value is taken only for INTERNAL forms, and an existing value is
				// never overwritten.
				String formSequenceValue = sequenceDataContainer.getFormSequenceValue(formBean);

				/*
				 * form sequence 값을 이미 가지고 있으면 덮어쓰지 않도록 한다.
				 */
				if (formBean.sequenceValue == null || formBean.sequenceValue.length() <= 0) {
					if (formSequenceValue != null && formSequenceValue.length() > 0)
						formBean.sequenceValue = formSequenceValue;
					else {
						// An empty result shows the failure dialog and returns, so the pager is
						// not built.
						showGettingSequenceHasBeenFailedDlg();
						return;
					}

				}
			}

			// 'Field 단계' sequence
			for (ResourceBean resourceBean : formBean.resources) {

				// Every INTERNAL SequenceField with no value gets one from the container. Any
				// throw, such as a null sequenceType, shows the dialog and stops processing.
				for (AbstractField field : resourceBean.fieldList) {

					if(field instanceof SequenceField){
						try {
							SequenceField sf = (SequenceField) field;
							String sequenceType = sf.sequenceType;

							if (sequenceType.equals("INTERNAL")) {
								if (!field.hasValue()) field.value = sequenceDataContainer.getSequenceValueBy(field);
							}

						} catch (Throwable e) {
							e.printStackTrace();
							showGettingSequenceHasBeenFailedDlg();
							return;
						}
					}
				}
			}

			/**** form sequence 값을 field 에 setting ****/
			setFormSequenceToFields(formBean);
			// The pager is built only after every field-level value is written.
			initResourceViewPager();

		} else {
			/*
			 * sequence 값 가져오는것을 실패하면 사용자에게 알림.
			 */
			showGettingSequenceHasBeenFailedDlg();
		}
	}


	@Override
	public void httpSequenceCallBack(boolean isSuccess, String message, String sequenceValue) {
		if(isSuccess){
			// The external value becomes the form sequence and is copied into FORMSEQUENCE fields,
			// which also builds the pager.
			formBean.sequenceValue = sequenceValue;
			setFormSequenceToFields(formBean);

		} else {
			// An empty string makes the complete button's EXTERNAL check fail as well.
			formBean.sequenceValue = "";
			showGettingSequenceHasBeenFailedDlg();
		}
	}

	/**
	 * Copies the form sequence into every FORMSEQUENCE field, replacing any existing value. A
	 * throw shows the dialog but the loop goes on, and the pager is still built at the end.
	 */
	private void setFormSequenceToFields(FormBean formBean){
		String sequenceValue = formBean.sequenceValue;

		for (ResourceBean resourceBean : formBean.resources) {
			for (AbstractField field : resourceBean.fieldList) {

				if(field instanceof SequenceField){
					try {
						SequenceField sf = (SequenceField) field;
						String sequenceType = sf.sequenceType;

						if (sequenceType.equals("FORMSEQUENCE")) {
							field.value = sequenceValue;
						}
					} catch (Throwable e) {
						e.printStackTrace();
						showGettingSequenceHasBeenFailedDlg();
					}
				}
			}
		}
		initResourceViewPager();
	}

	/**
	 * Pressing OK finishes the activity, so every sequence failure ends the form screen.
	 */
	private void showGettingSequenceHasBeenFailedDlg() {
		new CustomAlertDialog(this)
		.setTitle(R.string.sequence_error)
		.setMessage(R.string.failed_to_getting_sequence_data)
		.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
				finish();
			}
		}).show();
	}
}
