/*
 * Shows each prepared contract as a phone list row with a sub bar that opens and closes, holding
 * four resource check boxes plus copy and renewal actions. getView reads the row's cached child
 * views and sets the check boxes from the contract's resource lists, or from fixed defaults in
 * guest mode. It then wires click handlers that pass the contract to prepContractActionHandle.
 * Open or closed state lives in mSubLayoutDisplayValueList, one Boolean per position, so
 * initSubLayoutDisplayValueList must run after the items change and before rows are drawn outside
 * edit mode. In edit mode the sub bar and the row click are turned off and the selection button is
 * shown.
 */
package net.fenvedex.eform.main.content.prepared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter;

/**
 * The type Phone contract item list adapter.
 */
public class PhoneContractItemListAdapter extends AbstractContractItemListAdapter {

    /**
     * Open flag for each row position. It is null until initSubLayoutDisplayValueList first runs,
     * and its size is fixed at getCount() at that moment, so items added later without rebuilding
     * it make get(position) throw IndexOutOfBoundsException for those rows.
     */
    public ArrayList<Boolean> mSubLayoutDisplayValueList;

    /**
     * Instantiates a new Phone contract item list adapter.
     *
     * @param context               the context
     * @param contractItemList      the contract item list
     * @param prepContractActionHandle the prep contract action handle
     */
    public PhoneContractItemListAdapter(Context context, List<ContractItem> contractItemList, PrepContractActionHandle prepContractActionHandle) {
        // getView later calls renewalContract and copyContract on prepContractActionHandle from
        // the row buttons.
        super(context, prepContractActionHandle);
    }

    /**
     * Rebuilds the flags with one false per current item, which closes every row; with 3 items it
     * becomes [false, false, false]. A new list replaces the old one, so its size matches
     * getCount() at the moment of the call.
     */
    public void initSubLayoutDisplayValueList() {
        ArrayList<Boolean> checkList = new ArrayList<>();

        int count = getCount();

        for (int i = 0; i < count; i++) {
            checkList.add(false);
        }

        mSubLayoutDisplayValueList = checkList;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row handed in by the list is reused; only a null convertView is inflated.
        View item = convertView;

        final ContractItem preparedContract = getItem(position);

        // On first inflation each child view is stored as a tag keyed by its own id, so recycled
        // rows get their children through getTag instead of searching the view hierarchy again.
        if (item == null) {
            item = View.inflate(context, R.layout.contract_form_list_item, null);
            // item layout
            item.setTag(R.id.contractFormItemLayout, item.findViewById(R.id.contractFormItemLayout));
            item.setTag(R.id.contractFormItemCheckBox, item.findViewById(R.id.contractFormItemCheckBox));
            item.setTag(R.id.typeIconImageView, item.findViewById(R.id.typeIconImageView));
            item.setTag(R.id.subViewLayoutStateImageView, item.findViewById(R.id.subViewLayoutStateImageView));
            item.setTag(R.id.contractFormTitleTextView, item.findViewById(R.id.contractFormTitleTextView));
            item.setTag(R.id.contractFormSequenceTextView, item.findViewById(R.id.contractFormSequenceTextView));
            item.setTag(R.id.contractDateTextView, item.findViewById(R.id.contractDateTextView));
            // sub layout
            item.setTag(R.id.contractSubBarLayout, item.findViewById(R.id.contractSubBarLayout));
            item.setTag(R.id.cameraCheckBox, item.findViewById(R.id.cameraCheckBox));
            item.setTag(R.id.imageCheckBox, item.findViewById(R.id.imageCheckBox));
            item.setTag(R.id.voiceCheckBox, item.findViewById(R.id.voiceCheckBox));
            item.setTag(R.id.signCheckBox, item.findViewById(R.id.signCheckBox));
            item.setTag(R.id.cameraImageView, item.findViewById(R.id.cameraImageView));
            item.setTag(R.id.imageImageView, item.findViewById(R.id.imageImageView));
            item.setTag(R.id.voiceImageView, item.findViewById(R.id.voiceImageView));
            item.setTag(R.id.signImageView, item.findViewById(R.id.signImageView));
            item.setTag(R.id.copyTextView, item.findViewById(R.id.copyTextView));
            item.setTag(R.id.renewalTextView, item.findViewById(R.id.renewalTextView));
        }

        RelativeLayout itemLayout = (RelativeLayout) item.getTag(R.id.contractFormItemLayout);

        // The selection control is cast to RadioButton even though its id says check box; the cast
        // must match the widget in the layout or a ClassCastException follows.
        RadioButton checkBox = (RadioButton) item.getTag(R.id.contractFormItemCheckBox);

        ImageView typeIconImageView = (ImageView) item.getTag(R.id.typeIconImageView);
        ImageView subViewLayoutStateImageView = (ImageView) item.getTag(R.id.subViewLayoutStateImageView);

        TextView contractFormTitleTextView = (TextView) item.getTag(R.id.contractFormTitleTextView);

        TextView contractFormSequenceTextView = (TextView) item.getTag(R.id.contractFormSequenceTextView);
        TextView contractDateTextView = (TextView) item.getTag(R.id.contractDateTextView);

        RelativeLayout contractSubBarLayout = (RelativeLayout) item.getTag(R.id.contractSubBarLayout);

        final CheckBox cameraCheckBox = (CheckBox) item.getTag(R.id.cameraCheckBox);
        final CheckBox imageCheckBox = (CheckBox) item.getTag(R.id.imageCheckBox);
        final CheckBox voiceCheckBox = (CheckBox) item.getTag(R.id.voiceCheckBox);
        final CheckBox signCheckBox = (CheckBox) item.getTag(R.id.signCheckBox);

        final ImageView cameraImageView = (ImageView) item.getTag(R.id.cameraImageView);
        final ImageView imageImageView = (ImageView) item.getTag(R.id.imageImageView);
        final ImageView voiceImageView = (ImageView) item.getTag(R.id.voiceImageView);
        final ImageView signImageView = (ImageView) item.getTag(R.id.signImageView);

        TextView copyTextView = (TextView) item.getTag(R.id.copyTextView);
        TextView renewalTextView = (TextView) item.getTag(R.id.renewalTextView);

        GuestModeManager guestModeManager = GuestModeManager.getInstance();

        // Guest mode keeps attachment, image and voice enabled and checked and signature disabled,
        // without reading the contract's lists. Otherwise each box is enabled only when its list
        // is non-empty.
        boolean hasAttachmentRes = true, hasImageRes = true, hasVoiceRes = true, hasSignRes = false;

        if (!guestModeManager.isGuestMode) {
            hasAttachmentRes = preparedContract.attachmentResourceList.size() > 0;
            hasImageRes = preparedContract.imageResourceList.size() > 0;
            hasVoiceRes = preparedContract.voiceResource.size() > 0;
            hasSignRes = preparedContract.signResourceList.size() > 0;
        }

        // Enabled and checked state are set again on every bind because rows are recycled, and a
        // box left checked for another contract would otherwise carry over. For a contract with 2
        // images and no voice, image comes out enabled and checked, and voice disabled and
        // unchecked.
        cameraCheckBox.setEnabled(hasAttachmentRes);
        imageCheckBox.setEnabled(hasImageRes);
        voiceCheckBox.setEnabled(hasVoiceRes);
        signCheckBox.setEnabled(hasSignRes);

        cameraCheckBox.setChecked(hasAttachmentRes);
        imageCheckBox.setChecked(hasImageRes);
        voiceCheckBox.setChecked(hasVoiceRes);
        signCheckBox.setChecked(hasSignRes);

        cameraImageView.setEnabled(hasAttachmentRes);
        imageImageView.setEnabled(hasImageRes);
        voiceImageView.setEnabled(hasVoiceRes);
        signImageView.setEnabled(hasSignRes);

        // Full-recording contracts get a touch limit on the voice box. Other contracts clear any
        // touch listener left behind on a recycled row.
        if (preparedContract.isFullRecording) {
            voiceRecordCheckBoxLimit(voiceCheckBox);
        } else {
            voiceCheckBox.setOnTouchListener(null);
        }

        // One listener serves all four icons and tells them apart by view id. Tapping an icon
        // toggles its box only when the box is enabled, and for full-recording contracts the voice
        // icon calls showFullRecordingDlg instead of toggling.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cameraImageView:
                        if (cameraCheckBox.isEnabled()) {
                            cameraCheckBox.setChecked(!cameraCheckBox.isChecked());
                        }
                        break;
                    case R.id.imageImageView:
                        if (imageCheckBox.isEnabled()) {
                            imageCheckBox.setChecked(!imageCheckBox.isChecked());
                        }
                        break;
                    case R.id.voiceImageView:
                        if (voiceCheckBox.isEnabled()) {
                            if (preparedContract.isFullRecording) {
                                showFullRecordingDlg();
                            } else {
                                voiceCheckBox.setChecked(!voiceCheckBox.isChecked());
                            }
                        }
                        break;
                    case R.id.signImageView:
                        if (signCheckBox.isEnabled()) {
                            signCheckBox.setChecked(!signCheckBox.isChecked());
                        }
                        break;
                }
            }
        };

        cameraImageView.setOnClickListener(clickListener);
        imageImageView.setOnClickListener(clickListener);
        voiceImageView.setOnClickListener(clickListener);
        signImageView.setOnClickListener(clickListener);

        // Edit mode hides the sub bar and disables its arrow whatever the stored flag says, so
        // mSubLayoutDisplayValueList is not read on this branch.
        if (isUsingEditMode) {
            checkBox.setVisibility(View.VISIBLE);
            contractSubBarLayout.setVisibility(View.GONE);

            subViewLayoutStateImageView.setEnabled(false);
            subViewLayoutStateImageView.setImageResource(R.drawable.icon_gray_arrow_drop_down);
        } else {
            checkBox.setVisibility(View.GONE);
            // Visibility and the arrow icon both come from the flag for this position, so a
            // recycled row shows the open state of the contract it now holds.
            contractSubBarLayout.setVisibility(mSubLayoutDisplayValueList.get(position) ? View.VISIBLE : View.GONE);

            subViewLayoutStateImageView.setEnabled(true);
            subViewLayoutStateImageView.setImageResource(mSubLayoutDisplayValueList.get(position) ? R.drawable.icon_green_arrow_drop_up : R.drawable.icon_green_arrow_drop_down);

            // A contract with a pending cancel request keeps its renewal and copy buttons visible
            // but disabled.
            renewalTextView.setEnabled(!preparedContract.cancelRequested);
            copyTextView.setEnabled(!preparedContract.cancelRequested);

            renewalTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Guest mode and a missing upload permission both stop here, before any
                    // resource code is built; each shows its own message and returns.
                    if (guestModeManager.isGuestMode) {
                        Toast.makeText(context, R.string.form_copy_and_update_button_limited_function, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
                        CustomAlertDialog mErrorAlertDialog = new CustomAlertDialog(context);
                        mErrorAlertDialog.setTitle(R.string.permission_error);
                        mErrorAlertDialog.setMessage(R.string.you_are_not_allowed_to_fill_form);
                        mErrorAlertDialog.setPositiveButton(android.R.string.ok, null);
                        mErrorAlertDialog.show();
                        return;
                    }

                    // code for the combination of checked resources (camera, voice, image, sign)
                    int renewalType = cameraCheckBox.isChecked() ? ContractGetter.DOWN_OPTION_ATTACHMENT : 0;

                    // Voice combines with the attachment flag: attachment alone becomes
                    // DOWN_OPT_ATTACH_RECORD, and nothing becomes DOWN_OPTION_RECORD. Each later
                    // step switches only on the values the earlier steps can produce, so each of
                    // the 16 box combinations ends on one constant.
                    if (voiceCheckBox.isChecked()) {
                        switch (renewalType) {
                            case ContractGetter.DOWN_OPTION_ATTACHMENT:
                                renewalType = ContractGetter.DOWN_OPT_ATTACH_RECORD;
                                break;
                            default:
                                renewalType = ContractGetter.DOWN_OPTION_RECORD;
                                break;
                        }
                    }

                    // Image has four possible inputs: none, attachment, record, and attachment
                    // plus record. With camera and image checked and voice not, renewalType goes
                    // 0, then DOWN_OPTION_ATTACHMENT, then DOWN_OPT_ATTACH_IMGCTL.
                    if (imageCheckBox.isChecked()) {
                        switch (renewalType) {
                            case ContractGetter.DOWN_OPT_ATTACH_RECORD:
                                renewalType = ContractGetter.DOWN_OPT_ATTACH_RECORD_IMGCTL;
                                break;
                            case ContractGetter.DOWN_OPTION_ATTACHMENT:
                                renewalType = ContractGetter.DOWN_OPT_ATTACH_IMGCTL;
                                break;
                            case ContractGetter.DOWN_OPTION_RECORD:
                                renewalType = ContractGetter.DOWN_OPT_RECORD_IMGCTL;
                                break;
                            default:
                                renewalType = ContractGetter.DOWN_OPTION_IMAGE_CONTROL;
                                break;
                        }
                    }

                    // Signature handles all eight codes the first three steps can give, with 0
                    // falling to default. With all four boxes checked the code goes ATTACHMENT,
                    // ATTACH_RECORD, ATTACH_RECORD_IMGCTL, then DOWNLOAD_ALL. Because these
                    // constants are case labels, they must all have distinct values.
                    if (signCheckBox.isChecked()) {
                        switch (renewalType) {
                            case ContractGetter.DOWN_OPT_RECORD_IMGCTL:
                                renewalType = ContractGetter.DOWN_OPT_RECORD_IMGCTL_SIGN;
                                break;
                            case ContractGetter.DOWN_OPT_ATTACH_RECORD_IMGCTL:
                                renewalType = ContractGetter.DOWNLOAD_ALL;
                                break;
                            case ContractGetter.DOWN_OPTION_ATTACHMENT:
                                renewalType = ContractGetter.DOWN_OPT_ATTACH_SIGN;
                                break;
                            case ContractGetter.DOWN_OPTION_RECORD:
                                renewalType = ContractGetter.DOWN_OPT_RECORD_SIGN;
                                break;
                            case ContractGetter.DOWN_OPTION_IMAGE_CONTROL:
                                renewalType = ContractGetter.DOWN_OPT_IMGCTL_SIGN;
                                break;
                            case ContractGetter.DOWN_OPT_ATTACH_RECORD:
                                renewalType = ContractGetter.DOWN_OPT_ATTACH_RECORD_SIGN;
                                break;
                            case ContractGetter.DOWN_OPT_ATTACH_IMGCTL:
                                renewalType = ContractGetter.DOWN_OPT_ATTACH_IMGCTL_SIGN;
                                break;
                            default:
                                renewalType = ContractGetter.DOWN_OPTION_SIGNATURE;
                                break;
                        }
                    }

                    // With no box checked the code stays 0 and is still passed on.
                    prepContractActionHandle.renewalContract(renewalType, preparedContract);
                }
            });

            copyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (guestModeManager.isGuestMode) {
                        Toast.makeText(context, R.string.form_copy_and_update_button_limited_function, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
                        CustomAlertDialog mErrorAlertDialog = new CustomAlertDialog(context);
                        mErrorAlertDialog.setTitle(R.string.permission_error);
                        mErrorAlertDialog.setMessage(R.string.you_are_not_allowed_to_fill_form);
                        mErrorAlertDialog.setPositiveButton(android.R.string.ok, null);
                        mErrorAlertDialog.show();
                        return;
                    }

                    // The copy is wrapped in a listener so the same action can run straight away
                    // or from the dialog's positive button.
                    CustomAlertDialog.ButtonClickListener buttonClickListener = new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            prepContractActionHandle.copyContract(preparedContract);
                        }
                    };

                    // If any resource box is checked, the user first sees a notice that attached
                    // data is not used when copying, and the copy runs only after confirming. With
                    // no box checked it copies at once.
                    if (cameraCheckBox.isChecked() || imageCheckBox.isChecked() || voiceCheckBox.isChecked() || signCheckBox.isChecked()) {
                        CustomAlertDialog mAlertDialog = new CustomAlertDialog(context);
                        mAlertDialog.setTitle(R.string.notice_form_copy_function_title);
                        mAlertDialog.setMessage(R.string.cannot_use_attach_data_when_use_copy_mode);
                        mAlertDialog.setPositiveButton(android.R.string.yes, buttonClickListener);
                        mAlertDialog.show();
                    } else {
                        buttonClickListener.buttonClick();
                    }
                }
            });
        }

        // status must be non-null here. Only the exact value "REJECT" gets the reject icon; any
        // other value gets the form icon.
        if (preparedContract.status.equals("REJECT")) {
            typeIconImageView.setImageResource(R.drawable.icon_reject);
        } else {
            typeIconImageView.setImageResource(R.drawable.list_browser_icon_form);
        }

        contractFormTitleTextView.setText(preparedContract.formName);

        // True when there is no sequence value, either null or empty. In that case the
        // placeholder string is shown.
        boolean isSequenceEmpty = (preparedContract.sequenceValue == null || preparedContract.sequenceValue.isEmpty());
        contractFormSequenceTextView.setText(isSequenceEmpty ? getContext().getString(R.string.no_sequence) : preparedContract.sequenceValue);

        // The creation time is formatted through DateUtil with the yyyy_MM_dd_HH_mm_ss pattern
        // type.
        contractDateTextView.setText(DateUtil.getDateTo(DateUtil.DateType.yyyy_MM_dd_HH_mm_ss, preparedContract.created));

        if (isUsingEditMode) {
            // In edit mode the row body is not clickable, so it cannot open its sub bar.
            itemLayout.setClickable(false);
        } else {
            itemLayout.setClickable(true);
            itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping an open row closes only that row. Tapping a closed row first resets
                    // every flag to false and then opens this one, so this path leaves at most one
                    // row open.
                    if (mSubLayoutDisplayValueList.get(position)) {
                        mSubLayoutDisplayValueList.set(position, false);
                        subViewLayoutStateImageView.setImageResource(R.drawable.icon_green_arrow_drop_down);
                    } else {
                        initSubLayoutDisplayValueList();
                        mSubLayoutDisplayValueList.set(position, true);
                        subViewLayoutStateImageView.setImageResource(R.drawable.icon_green_arrow_drop_up);
                    }
                    // Redrawing all rows also closes the sub bar of the row that was open before.
                    notifyDataSetChanged();
                }
            });
        }

        return item;
    }
}
