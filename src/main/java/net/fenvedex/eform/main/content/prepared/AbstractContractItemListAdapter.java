/*
 * Base list adapter for ContractItem rows that holds the context, an edit-mode flag and the
 * callback that receives copy and renewal requests. Subclasses read isUsingEditMode while building
 * rows, and calling usingEditMode redraws the list so the flag takes effect.
 */
package net.fenvedex.eform.main.content.prepared;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.ContractItem;

public class AbstractContractItemListAdapter extends ArrayAdapter<ContractItem>{

	/**
	 * The hosting screen implements this callback. Rows call it only after their guest-mode and
	 * permission checks pass.
	 */
	public interface PrepContractActionHandle {
		
		public void copyContract(ContractItem preparedContract);
		
		public void renewalContract(int resourceGrantType,ContractItem preparedContract);
	}

	protected boolean isUsingEditMode;
	protected Context context;
	protected final static int LAYOUT_ID = R.layout.contract_form_list_item;
	protected PrepContractActionHandle prepContractActionHandle;

	public AbstractContractItemListAdapter(Context context, PrepContractActionHandle prepContractActionHandle) {
		super(context, LAYOUT_ID);
		this.context = context;
		this.isUsingEditMode = false;
		this.prepContractActionHandle = prepContractActionHandle;
	}

	public void usingEditMode(boolean isUsingEditMode){
		this.isUsingEditMode = isUsingEditMode;

		notifyDataSetChanged();
	}
	
	/**
	 * The listener returns true for every touch, so the check box never gets the events and its
	 * checked state cannot change. Only a finished touch (ACTION_UP) opens the explanation dialog.
	 */
	protected final void voiceRecordCheckBoxLimit(CheckBox checkBox) {
		checkBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					showFullRecordingDlg();
				}
				return true;
			}
		});
	}
	
	protected final void showFullRecordingDlg() {
		new CustomAlertDialog(context)
				.setTitle(R.string.dialog_title_can_not_turn_off)
				.setMessage(R.string.dialog_message_impossible_to_turn_off_record_file)
				.setNegativeButton(R.string.confirm, null).show();
	}
}
