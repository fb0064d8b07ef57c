/*
 * Previews an online form and gates its completion. Login and server data come from saved state or
 * the launching intent and go into PublicDataContainer, with placeholders in guest mode, before
 * the base onCreate runs. Sequence values are then fetched unless the contract is a renewal, and
 * the callbacks fill sequence fields and build the pager. Any sequence failure shows a dialog that
 * closes the screen. The complete button checks the sequence value, then every required field
 * across all resources, then emails, before opening the result viewer.
 */
package net.fenvedex.eform.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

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
import net.fenvedex.eform.fillform.AbstractResultViewerActivity;
import net.fenvedex.eform.fillform.EmailValidator;
import net.fenvedex.eform.fillform.PhoneResultViewerActivity;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.util.network.sequence.SequenceDataContainer;
import net.fenvedex.eform.util.network.sequence.SequenceValueGetter;

public class OnlinePreViewActivity extends AbstractPreViewActivity implements SequenceValueGetter.GetInternalSequenceCallBack, SequenceValueGetter.GetHttpSequenceCallBack {
	/**
	 * Read from the "SAVED_INDEX" extra (default 0) and passed unchanged to the result viewer.
	 */
	private long savedIndex = 0;
	private SequenceValueGetter sequenceValueGetter;
	/**
	 * Together with requiredFieldId, this identifies the first missing required field. Both are
	 * reset on each complete tap and read by the dialog's Go button.
	 */
	private String requiredResourceId = "";
	private String requiredFieldId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		savedIndex = getIntent().getLongExtra("SAVED_INDEX", 0);

		LoginDataBean loginData;
		ServerDataBean serverData;
		TssBean timeData;

        // Saved state takes precedence over intent extras, so after recreation the values written
        // by onSaveInstanceState are used; the bundle keys match.
        if (savedInstanceState != null) {

            loginData = (LoginDataBean) savedInstanceState.getSerializable("LoginData");
            serverData = (ServerDataBean) savedInstanceState.getSerializable("ServerData");
            timeData = (TssBean) savedInstanceState.getSerializable("TimeStampData");

        } else {
            loginData = (LoginDataBean) getIntent().getSerializableExtra("LoginData");
            serverData = (ServerDataBean) getIntent().getSerializableExtra("ServerData");
            timeData = (TssBean) getIntent().getSerializableExtra("TimeStampData");
        }

        guestModeManager = GuestModeManager.getInstance();

        if (!guestModeManager.isGuestMode) {

            PublicDataContainer.currentLoginData = loginData;
            // Outside guest mode loginData must be non-null, or this call throws
            // NullPointerException.
            PublicDataContainer.currentUserId = PublicDataContainer.currentLoginData.getCurrentUserId();
            PublicDataContainer.currentServerData = serverData;

        } else {

            PublicDataContainer.currentLoginData = new LoginDataBean();
            // Guest mode uses fresh empty beans and the fixed user id "guest".
            PublicDataContainer.currentUserId = "guest";
            PublicDataContainer.currentServerData = new ServerDataBean();

        }

        super.onCreate(savedInstanceState);

        // formBean is read only after super.onCreate. For a renewal the pager is built directly;
        // otherwise the sequence callbacks build it.
        if (this.formBean.contractStatus != ContractStatus.RENEWAL) {
            sequenceValueGetter = new SequenceValueGetter(this);
            // The activity is passed as both the internal and the HTTP sequence callback.
            sequenceValueGetter.getSequenceValue(this.formBean, this, this);
        } else {
            initResourceViewPager();
        }

        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean hasSequenceError = false;

                // Only NORMAL contracts have their sequence value checked.
                if (formBean.contractStatus == ContractStatus.NORMAL) {
                    String seqValue = null;
                    String seqName = null;

                    try {

                        // INTERNAL fails only when a sequence name is set but the value is empty:
                        // name "A" with value "" fails, and name "" never fails. EXTERNAL fails
                        // when httpOption is set and the value is empty.
                        if (formBean.formSequenceType.equals("INTERNAL")) {

                            seqName = formBean.sequenceName;
                            seqValue = formBean.sequenceValue;
                            if (seqName != null && seqName.length() > 0 && (seqValue == null || seqValue.length() <= 0))
                                hasSequenceError = true;

                        } else if (formBean.formSequenceType.equals("EXTERNAL")) {

                            if (formBean.httpOption != null) {
                                seqValue = formBean.sequenceValue;
                                if ((seqValue == null || seqValue.length() <= 0)) {
                                    hasSequenceError = true;
                                }
                            }
                        }

                    } catch (NullPointerException e) {
                        // A null along the way, such as a null formSequenceType, counts as a
                        // sequence error.
                        hasSequenceError = true;
                        e.printStackTrace();
                    }
                }

                if (hasSequenceError) {
                    // The dialog's OK button finishes the activity.
                    showGettingSequenceHasBeenFailedDlg();
                    return;
                }

                boolean hasError = false;
                Integer invalidIndex = null;

                requiredResourceId = "";
                requiredFieldId = "";

                // Resources are walked in order, and i is the pager page of each resource.
                int size = resourceList.size();
                for (int i = 0; i < size; i++) {

                    ResourceBean resourceBean = resourceList.get(i);
                    final String key = resourceBean.id;
                    // Fields and check groups are looked up by resource id in the static AppData
                    // maps, and both lookups must be non-null for the loops below.
                    final ArrayList<AbstractField> fields = AppData.fieldListMap.get(key);
                    final HashMap<String, ArrayList<CheckBase>> radioOrCheckBoxList = AppData.checkBaseGroupMap.get(key);

                    // A required check group passes once any member is checked; for example, three
                    // boxes with only the second checked pass. A non-required group passes.
                    for (AbstractField field : fields) {
                        if (field instanceof CheckBase) {
                            boolean isValid = false;
                            ArrayList<CheckBase> checkBaseList = radioOrCheckBoxList.get(field.fieldId);
                            for (CheckBase check : checkBaseList) {
                                if (field.isRequired) {
                                    if (isValid || check.isChecked)
                                        isValid = true;
                                } else {
                                    isValid = true;
                                }
                            }
                            if (!isValid) {
                                // This flag marks the field for the required-field stroke drawn
                                // when the pages are updated below.
                                field.mIsDisplayRequiredStroke = true;
                                hasError = true;
                            }
                        } else {
                            if (field.isRequired && !field.hasValue()) {
                                field.mIsDisplayRequiredStroke = true;
                                hasError = true;
                            }
                        }
                        // hasError stays true for the rest of the walk, so the ids of the first
                        // failing field are recorded and later fields never overwrite them.
                        if (hasError && TextUtils.isEmpty(requiredResourceId) && TextUtils.isEmpty(requiredFieldId)) {
                            requiredResourceId = field.resourceId;
                            requiredFieldId = field.fieldId;
                        }
                        // This holds the page of the first failing resource. For example, if the
                        // first error is in resource 1 of three, the pager jumps to page 1.
                        if (hasError && invalidIndex == null)
                            invalidIndex = i;
                    }
                }

                if (hasError) {
                    final CustomAlertDialog dialog = new CustomAlertDialog(OnlinePreViewActivity.this);
                    dialog.setTitle(R.string.required_fields_empty);
                    dialog.setMessage(R.string.please_fill_required_field_phone);
                    dialog.setPositiveButton(R.string.action_go, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            // Go opens the fill screen with the recorded resource and field ids,
                            // so it can point at the first missing field.
                            Intent intent = new Intent(OnlinePreViewActivity.this, CardFillFormActivity.class);
                            intent.putExtra("resourceId", requiredResourceId);
                            intent.putExtra("fieldId", requiredFieldId);
                            startActivityForResult(intent, CardFillFormActivity.LIST_FILL_FORM_RESULT);
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, null);
                    dialog.show();

                    // Each current pager child is cast to EFormImageView and updated, so the new
                    // required strokes are drawn.
                    int viewCount = previewViewPager.getChildCount();
                    for (int i = 0; i < viewCount; i++) {
                        EFormImageView imageView = (EFormImageView) previewViewPager.getChildAt(i);
                        imageView.update();
                        imageView.invalidate();
                    }

                    previewViewPager.setCurrentItem(invalidIndex != null ? invalidIndex : 0, true);
                    return;
                }

                // The collected emails are cleared before EmailValidator.validate runs against the
                // form.
                formBean.emails.clear();
                if (!EmailValidator.validate(formBean)) {
                    final CustomAlertDialog dialog = new CustomAlertDialog(OnlinePreViewActivity.this);
                    dialog.setTitle(R.string.reference_email_value_error);
                    dialog.setMessage(R.string.please_check_email_field);
                    dialog.setPositiveButton(android.R.string.ok, null);
                    dialog.show();
                    return;
                }

                // All checks passed: the result viewer opens with the saved index.
                Intent result = new Intent(OnlinePreViewActivity.this, PhoneResultViewerActivity.class);
                result.putExtra("SAVED_INDEX", savedIndex);
                startActivityForResult(result, AbstractResultViewerActivity.CONTRACT_RESULT_VIEWER);
            }
        });
	}

	@Override
	public void httpSequenceCallBack(boolean isSuccess, String errorMsg, String sequenceValue) {
		// The boolean is switched on as the string "true" or "false".
		switch (isSuccess+"") {
		case "true":
			formBean.sequenceValue = sequenceValue;
			// The fetched value is copied into FORMSEQUENCE fields, and that call also builds the
			// pager.
			setFormSequenceToFields(formBean);
			break;
		case "false":
			// The value is blanked, so an EXTERNAL form with httpOption would also fail the
			// complete-button check; the dialog then ends the screen.
			formBean.sequenceValue = "";
			showGettingSequenceHasBeenFailedDlg();
			break;
		}
	}

	@Override
	public void internalSequenceCallBack(boolean isSuccess, String errorMsg, SequenceDataContainer seqData) {
		// A null name is normalized to "", so the complete check treats it as having no sequence
		// name.
		if (formBean.sequenceName == null)
				formBean.sequenceName = "";

		switch (isSuccess+"") {
		case "true":
			// For INTERNAL forms an existing value is kept. Only an empty value is filled from
			// seqData, and if seqData has none either, the dialog is shown and the pager is never
			// built.
			if(formBean.formSequenceType.equals("INTERNAL")) {
				String curSequenceValue = seqData.getFormSequenceValue(formBean);
				if(formBean.sequenceValue == null || formBean.sequenceValue.length() <= 0) {
					if (curSequenceValue != null && curSequenceValue.length() > 0)
						formBean.sequenceValue = curSequenceValue;
					else {
						showGettingSequenceHasBeenFailedDlg();
						return;
					}
				}
			}

			for(ResourceBean resource : formBean.resources) {
				for(AbstractField field : resource.fieldList) {
					// Only INTERNAL SequenceFields without a value receive one from seqData, so
					// values already entered are kept.
					if(!(field instanceof SequenceField))
						continue;

					try {

						if(((SequenceField)field).sequenceType.equals("INTERNAL")) {
							if(!field.hasValue()) {
								field.value = seqData.getSequenceValueBy(field);
							}
						}

					} catch(Throwable e) {
						// Any failure here, such as a null sequenceType, shows the dialog and
						// stops before the pager is built.
						e.printStackTrace();
						showGettingSequenceHasBeenFailedDlg();
						return;
					}
				}
			}
			// setFormSequenceToFields already calls initResourceViewPager, so on this path the
			// pager is initialised twice.
			setFormSequenceToFields(formBean);
			initResourceViewPager();
			break;

		case "false":
			showGettingSequenceHasBeenFailedDlg();
			break;
		}
	}

	/**
	 * Copies the form-level sequence value into each FORMSEQUENCE field, then builds the pager. A
	 * failing field shows the dialog, but the loop continues.
	 */
	private void setFormSequenceToFields(FormBean formBean) {
		String formSequenceValue = formBean.sequenceValue;
		for(ResourceBean resource : formBean.resources) {
			for(AbstractField field : resource.fieldList) {
				if(!(field instanceof SequenceField))
					continue;

				try {
					if(((SequenceField)field).sequenceType.equals("FORMSEQUENCE")) {
						field.value = formSequenceValue;
					}
				} catch(Throwable e) {
					e.printStackTrace();
					showGettingSequenceHasBeenFailedDlg();
				}
			}
		}
		initResourceViewPager();
	}

	private void showGettingSequenceHasBeenFailedDlg() {
		final CustomAlertDialog alertDialog = new CustomAlertDialog(OnlinePreViewActivity.this);
		alertDialog.setTitle(R.string.sequence_error);
		alertDialog.setMessage(R.string.failed_to_getting_sequence_data);
		// Only an OK button is set, and it finishes the activity, so every sequence error ends
		// this preview.
		alertDialog.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
                OnlinePreViewActivity.this.finish();
            }
		});
		alertDialog.show();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static containers are saved under the same keys onCreate reads from the bundle on
        // recreation.
        outState.putSerializable("LoginData", PublicDataContainer.currentLoginData);
        outState.putSerializable("ServerData", PublicDataContainer.currentServerData);
        outState.putSerializable("TimeStampData", PublicDataContainer.timeStampConf);
        super.onSaveInstanceState(outState);
    }
}
