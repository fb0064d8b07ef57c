/*
 * Builds each row of the prepared-contract list. It fills the title, sequence, date and status
 * icon from the ContractItem, sets the four resource check boxes (attachment, image, voice, sign)
 * from the item's resource lists, and wires the copy and renewal buttons to the
 * PrepContractActionHandle. In edit mode a row shows a selection check box and hides its action
 * bar; otherwise the bar appears when a checkable row is checked. The copy and renewal buttons
 * share one lastClickTime, so a click on either within a second of the last recorded click on
 * either, in any row, is ignored. Renewal packs the checked boxes into one ContractGetter
 * download-option code.
 */
package net.fenvedex.eform.main.content.prepared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CheckableRelativeLayout;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter;

class ContractItemListAdapter extends AbstractContractItemListAdapter {

	/**
	 * This value is shared by the copy and renewal listeners of every row this adapter builds.
	 * Starting at 0 lets the first click pass.
	 */
	private long lastClickTime = 0;

	public ContractItemListAdapter(Context context, PrepContractActionHandle prepContractActionHandle) {
		super(context, prepContractActionHandle);
	}

	/**
	 * Rows are recycled through convertView, so enabled state, checked state and the voice touch
	 * listener are assigned on each call rather than only when a row is inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ContractItem preparedContract = getItem(position);
		boolean hasAttachment = false;
		boolean hasImage = false;
		boolean hasVoice = false;
		boolean hasSign = false;

		// Only a newly inflated row caches its children as tags keyed by their own ids. Recycled
		// rows reach the same children through getTag below.
		if (v == null) {
			v = View.inflate(context, R.layout.contract_form_list_item, null);
			v.setTag(R.id.attachmentIconImageView, v.findViewById(R.id.attachmentIconImageView));
			v.setTag(R.id.imageIconImageView, v.findViewById(R.id.imageIconImageView));
			v.setTag(R.id.voiceIconImageView, v.findViewById(R.id.voiceIconImageView));
			v.setTag(R.id.signIconImageView, v.findViewById(R.id.signIconImageView));
			v.setTag(R.id.contractFormTitleTextView, v.findViewById(R.id.contractFormTitleTextView));
			v.setTag(R.id.contractDateTextView, v.findViewById(R.id.contractDateTextView));
			v.setTag(R.id.contractFormSequenceTextView, v.findViewById(R.id.contractFormSequenceTextView));
			v.setTag(R.id.contractFormItemCheckBox, v.findViewById(R.id.contractFormItemCheckBox));
			v.setTag(R.id.typeIconImageView, v.findViewById(R.id.typeIconImageView));
			v.setTag(R.id.renewalButton, v.findViewById(R.id.renewalButton));
			v.setTag(R.id.copyButton, v.findViewById(R.id.copyButton));

			v.setTag(R.id.checkAttachmentCheckBox, v.findViewById(R.id.checkAttachmentCheckBox));
			v.setTag(R.id.checkImageCheckBox, v.findViewById(R.id.checkImageCheckBox));
			v.setTag(R.id.checkVoiceRecordCheckBox, v.findViewById(R.id.checkVoiceRecordCheckBox));
			v.setTag(R.id.checkSignCheckBox, v.findViewById(R.id.checkSignCheckBox));

			v.setTag(R.id.cameraImageView, v.findViewById(R.id.cameraImageView));
			v.setTag(R.id.imageImageView, v.findViewById(R.id.imageImageView));
			v.setTag(R.id.voiceRecodeImageView, v.findViewById(R.id.voiceRecodeImageView));
			v.setTag(R.id.signImageView, v.findViewById(R.id.signImageView));

			v.setTag(R.id.itemHeaderLayout, v.findViewById(R.id.itemHeaderLayout));
			v.setTag(R.id.contractFormTitleTextView, v.findViewById(R.id.contractFormTitleTextView));
			v.setTag(R.id.contractFormSequenceTextView, v.findViewById(R.id.contractFormSequenceTextView));
			v.setTag(R.id.contractSubBarLayout, v.findViewById(R.id.contractSubBarLayout));
		}

		final TextView titleTextView = (TextView) v.getTag(R.id.contractFormTitleTextView);
		TextView dateTextView = (TextView) v.getTag(R.id.contractDateTextView);
		final TextView sequenceTextView = (TextView) v.getTag(R.id.contractFormSequenceTextView);
		CheckBox itemCheckBox = (CheckBox) v.getTag(R.id.contractFormItemCheckBox);
		ImageView typeIconImageView = (ImageView) v.getTag(R.id.typeIconImageView);
		final CheckBox checkAttachmentCheckBox = (CheckBox) v.getTag(R.id.checkAttachmentCheckBox);
		final CheckBox checkVoiceRecordCheckBox = (CheckBox) v.getTag(R.id.checkVoiceRecordCheckBox);
		final CheckBox checkImageControlCheckBox = (CheckBox) v.getTag(R.id.checkImageCheckBox);
		final CheckBox checkSignCheckBox = (CheckBox) v.getTag(R.id.checkSignCheckBox);
		final GuestModeManager guestModeManager = GuestModeManager.getInstance();

		// In guest mode the item's resource lists are not read: attachment, image and voice are
		// enabled and preselected, while signature is disabled.
		if(guestModeManager.isGuestMode){
			hasAttachment = true;
			hasImage = true;
			hasVoice = true;
			hasSign = false;
		} else{
			// A box is enabled and pre-checked only when its list is non-empty. For example, two
			// images and no attachments give an enabled, checked image box and a disabled,
			// unchecked attachment box.
			hasAttachment = preparedContract.attachmentResourceList.size() > 0;
			hasImage = preparedContract.imageResourceList.size() > 0;
			hasVoice = preparedContract.voiceResource.size() > 0;
			hasSign = preparedContract.signResourceList.size() > 0;
		}

		// enable and check the resource check boxes by the available resources
		checkAttachmentCheckBox.setEnabled(hasAttachment);
		checkImageControlCheckBox.setEnabled(hasImage);
		checkSignCheckBox.setEnabled(hasSign);
		checkVoiceRecordCheckBox.setEnabled(hasVoice);

		checkAttachmentCheckBox.setChecked(hasAttachment);
		checkImageControlCheckBox.setChecked(hasImage);
		checkSignCheckBox.setChecked(hasSign);
		checkVoiceRecordCheckBox.setChecked(hasVoice);

		// icon image set check focus
		v.findViewById(R.id.attachmentIconImageView).setEnabled(hasAttachment);
		v.findViewById(R.id.imageIconImageView).setEnabled(hasImage);
		v.findViewById(R.id.voiceIconImageView).setEnabled(hasVoice);
		v.findViewById(R.id.signIconImageView).setEnabled(hasSign);

		// For a fully recorded contract the voice box is locked by a touch listener. Otherwise the
		// listener is cleared, because a recycled box may still carry the lock from another item.
		if(preparedContract.isFullRecording){
			voiceRecordCheckBoxLimit(checkVoiceRecordCheckBox);
		} else {
			checkVoiceRecordCheckBox.setOnTouchListener(null);
		}

		// ▽ icon image click event listener ▽
		View.OnClickListener imageClickListener = new View.OnClickListener() {

			// Tapping one of the four icons toggles its matching check box, but only while that
			// box is enabled. If the box is disabled, the tap does nothing.
			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.cameraImageView:
					if(checkAttachmentCheckBox.isEnabled()){
						checkAttachmentCheckBox.setChecked(!checkAttachmentCheckBox.isChecked());
						break;
					} else {
						break;
					}
				case R.id.imageImageView:
					if(checkImageControlCheckBox.isEnabled()){
						checkImageControlCheckBox.setChecked(!checkImageControlCheckBox.isChecked());
						break;
					} else {
						break;
					}
				case R.id.voiceRecodeImageView:
					if(checkVoiceRecordCheckBox.isEnabled()){
						// This matches the touch lock: a fully recorded contract gets the
						// explanation dialog instead of a toggle.
						if(preparedContract.isFullRecording){
							showFullRecordingDlg();
						} else {
							checkVoiceRecordCheckBox.setChecked(!checkVoiceRecordCheckBox.isChecked());
						}
						break;
					} else {
						break;
					}
				case R.id.signImageView:
					if(checkSignCheckBox.isEnabled()){
						checkSignCheckBox.setChecked(!checkSignCheckBox.isChecked());
						break;
					} else {
						break;
					}
				}
			}
		};
		((View) v.getTag(R.id.cameraImageView)).setOnClickListener(imageClickListener);
		((View) v.getTag(R.id.imageImageView)).setOnClickListener(imageClickListener);
		((View) v.getTag(R.id.voiceRecodeImageView)).setOnClickListener(imageClickListener);
		((View) v.getTag(R.id.signImageView)).setOnClickListener(imageClickListener);

		// △ icon image click event listener △

		if (isUsingEditMode) {
			((RelativeLayout) v.getTag(R.id.itemHeaderLayout)).setBackgroundResource(R.drawable.list_browser_bg_item_unselected);
			// Edit mode resets the header to the unselected look and hides the sub bar. The
			// checked-state listener below leaves these alone while the flag is set.
			itemCheckBox.setVisibility(View.VISIBLE);
			titleTextView.setTextColor(context.getResources().getColor(R.color.list_browser_text_color_item_unselected));
			sequenceTextView.setTextColor(context.getResources().getColor(R.color.list_browser_text_color_item_unselected));
			v.findViewById(R.id.contractSubBarLayout).setVisibility(View.GONE);

		} else {
			itemCheckBox.setVisibility(View.GONE);

			Button renewalButton = (Button) v.getTag(R.id.renewalButton);
			Button copyButton = (Button) v.getTag(R.id.copyButton);

			// A contract with a cancel request keeps both buttons but disables them.
			if (preparedContract.cancelRequested) {
				renewalButton.setEnabled(false);
				copyButton.setEnabled(false);
			} else {
				renewalButton.setEnabled(true);
				copyButton.setEnabled(true);
			}

			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click within 1000 ms of the last recorded click does nothing. Guest mode
					// shows a toast and a missing upload permission shows a dialog; both return
					// before lastClickTime is updated.
					if(System.currentTimeMillis() - lastClickTime > 1000) {
						if(guestModeManager.isGuestMode){
							Toast.makeText(context,R.string.form_copy_and_update_button_limited_function,Toast.LENGTH_SHORT).show();
							return;
						} else if (PublicDataContainer.currentLoginData.hasContractUploadPermission() == false) {// permission check
							CustomAlertDialog dialog = new CustomAlertDialog(context);
							dialog.setTitle(R.string.permission_error);
							dialog.setMessage(R.string.you_are_not_allowed_to_fill_form);
							dialog.setPositiveButton(android.R.string.ok, null);
							dialog.show();
							return;
						} else {
							CustomAlertDialog.ButtonClickListener listener = new CustomAlertDialog.ButtonClickListener() {
								@Override
								public void buttonClick() {
									prepContractActionHandle.copyContract(preparedContract);
								}
							};
							// If any resource box is checked, the user must first confirm a notice
							// that attached data is not used when copying, and only then does
							// copyContract run. With no box checked it runs at once.
							if (checkAttachmentCheckBox.isChecked() || checkImageControlCheckBox.isChecked()
									|| checkVoiceRecordCheckBox.isChecked() || checkSignCheckBox.isChecked()) {
								CustomAlertDialog dialog = new CustomAlertDialog(context);
								dialog.setTitle(R.string.notice_form_copy_function_title);
								dialog.setMessage(R.string.cannot_use_attach_data_when_use_copy_mode);
								dialog.setPositiveButton(android.R.string.yes, listener);
								dialog.show();
							} else {
								listener.buttonClick();
							}

						}
					}
					// Throttled clicks also reach this line, so rapid repeated taps keep pushing
					// the one-second window forward.
					lastClickTime = System.currentTimeMillis();
				}
			});

			// Renewal uses the same throttle, guest check and permission check as copy, and shares
			// lastClickTime with it.
			renewalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(System.currentTimeMillis() - lastClickTime > 1000) {
						if(guestModeManager.isGuestMode){
							Toast.makeText(context,R.string.form_copy_and_update_button_limited_function,Toast.LENGTH_SHORT).show();
							return;
						} else if (PublicDataContainer.currentLoginData.hasContractUploadPermission() == false) {// permission check
							CustomAlertDialog dialog = new CustomAlertDialog(context);
							dialog.setTitle(R.string.permission_error);
							dialog.setMessage(R.string.you_are_not_allowed_to_fill_form);
							dialog.setPositiveButton(android.R.string.ok, null);
							dialog.show();
							return;
						} else {
							// combine the selected resources into one grant type code
							int resourceGrantType = 0;

							// Each checked box upgrades the code to the constant for the
							// combination so far, in the order attachment, voice, image, sign. For
							// example, attachment and voice give DOWN_OPT_ATTACH_RECORD, image
							// then gives DOWN_OPT_ATTACH_RECORD_IMGCTL, and sign then gives
							// DOWNLOAD_ALL. With no box checked the code stays 0.
							if (checkAttachmentCheckBox.isChecked()) {
								resourceGrantType = ContractGetter.DOWN_OPTION_ATTACHMENT;
							}

							// The default branch handles the case where attachment was not
							// checked, giving the voice-only code.
							if (checkVoiceRecordCheckBox.isChecked()) {
								switch (resourceGrantType) {
									case ContractGetter.DOWN_OPTION_ATTACHMENT:
										resourceGrantType = ContractGetter.DOWN_OPT_ATTACH_RECORD;
										break;
									default:
										resourceGrantType = ContractGetter.DOWN_OPTION_RECORD;
								}
							}

							// There are three cases for the combinations built so far; default
							// handles nothing checked yet, giving the image-only code.
							if (checkImageControlCheckBox.isChecked()) {
								switch (resourceGrantType) {
									case ContractGetter.DOWN_OPTION_ATTACHMENT:
										resourceGrantType = ContractGetter.DOWN_OPT_ATTACH_IMGCTL;
										break;
									case ContractGetter.DOWN_OPTION_RECORD:
										resourceGrantType = ContractGetter.DOWN_OPT_RECORD_IMGCTL;
										break;
									case ContractGetter.DOWN_OPT_ATTACH_RECORD:
										resourceGrantType = ContractGetter.DOWN_OPT_ATTACH_RECORD_IMGCTL;
										break;
									default:
										resourceGrantType = ContractGetter.DOWN_OPTION_IMAGE_CONTROL;
								}
							}

							// There is one case for each of the seven combinations the three
							// earlier steps can produce; default handles nothing checked yet,
							// giving the signature-only code.
							if (checkSignCheckBox.isChecked()) {
								switch (resourceGrantType) {
									case ContractGetter.DOWN_OPTION_ATTACHMENT:
										resourceGrantType = ContractGetter.DOWN_OPT_ATTACH_SIGN;
										break;
									case ContractGetter.DOWN_OPTION_RECORD:
										resourceGrantType = ContractGetter.DOWN_OPT_RECORD_SIGN;
										break;
									case ContractGetter.DOWN_OPTION_IMAGE_CONTROL:
										resourceGrantType = ContractGetter.DOWN_OPT_IMGCTL_SIGN;
										break;
									case ContractGetter.DOWN_OPT_ATTACH_IMGCTL:
										resourceGrantType = ContractGetter.DOWN_OPT_ATTACH_IMGCTL_SIGN;
										break;
									case ContractGetter.DOWN_OPT_ATTACH_RECORD:
										resourceGrantType = ContractGetter.DOWN_OPT_ATTACH_RECORD_SIGN;
										break;
									case ContractGetter.DOWN_OPT_RECORD_IMGCTL:
										resourceGrantType = ContractGetter.DOWN_OPT_RECORD_IMGCTL_SIGN;
										break;
									case ContractGetter.DOWN_OPT_ATTACH_RECORD_IMGCTL:
										resourceGrantType = ContractGetter.DOWNLOAD_ALL;
										break;
									default:
										resourceGrantType = ContractGetter.DOWN_OPTION_SIGNATURE;
								}
							}
							// Unlike copy, renewal calls the handler without a confirmation
							// dialog.
							prepContractActionHandle.renewalContract(resourceGrantType, preparedContract);
						}
					}
					lastClickTime = System.currentTimeMillis();
				}
			});
		}
		// Outside edit mode, checking a row turns the title and sequence to the selected colour
		// and shows the sub bar with the buttons. Unchecking a row reverses this.
		if (v instanceof CheckableRelativeLayout) {
			((CheckableRelativeLayout) v).setOnCheckedChangeListener(new CheckableRelativeLayout.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CheckableRelativeLayout view, boolean checked) {
					if (!isUsingEditMode) {
						((TextView) view.findViewById(R.id.contractFormTitleTextView)).setTextColor(checked ? context.getResources().getColor(R.color.list_browser_text_color_item_selected) : context.getResources().getColor(R.color.list_browser_text_color_item_unselected));
						((TextView) view.findViewById(R.id.contractFormSequenceTextView)).setTextColor(checked ? context.getResources().getColor(R.color.list_browser_text_color_item_selected) : context.getResources().getColor(R.color.list_browser_text_color_item_unselected));
						view.findViewById(R.id.contractSubBarLayout).setVisibility(checked ? View.VISIBLE : View.GONE);
					}
				}
			});
		}

		// Only the exact status "REJECT" gets the reject icon; any other status gets the normal
		// form icon.
		if (preparedContract.status.equals("REJECT")) {
			typeIconImageView.setImageResource(R.drawable.icon_reject);
		} else {
			typeIconImageView.setImageResource(R.drawable.list_browser_icon_form);
		}

		titleTextView.setText(preparedContract.formName);
		sequenceTextView.setText(preparedContract.sequenceValue);

		// The date is the creation time, formatted with DateUtil's yyyyMMdd_hhmmss type.
		dateTextView.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd_hhmmss, preparedContract.created));

		return v;
	}
}
