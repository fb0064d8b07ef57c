/*
 * Edits the target email address directly on the shared application FormBean. The field starts
 * with the stored address. When the intent extra "isStateConfirm" is true, the field is disabled
 * and no validation is attached. Otherwise each edit is checked against an email pattern, and
 * confirm is enabled only for a match or an empty field. Confirm writes the text back and
 * finishes; back leaves the bean unchanged.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.RegularExpressions;

public class EmailAddActivity extends Activity {
	
	private FormBean formBean;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_add_layout);
		
		formBean = EFormApplicationCaster.getApplicationData(this).formBean;
		
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		final EditText emailEditText = (EditText) findViewById(R.id.emailEditText);
		final TextView checkEmailFormatTextView = (TextView) findViewById(R.id.checkEmailFormatTextView);
		
		emailEditText.setText(formBean.sendingTargetEmail);
		// This puts the caret after the prefilled text.
		emailEditText.setSelection(emailEditText.getText().length());
			
		final TextView confirmTextView = (TextView) findViewById(R.id.confirmTextView);
		
		// A stored address is shown as valid without being checked. Confirm's enabled state is not
		// set here, so it keeps the layout's state until the first edit.
		if (!TextUtils.isEmpty(formBean.sendingTargetEmail)) {
			checkEmailFormatTextView.setText(R.string.valid_email_address);
		}
		
		boolean isStateConfirm = getIntent().getBooleanExtra("isStateConfirm", false);
		if (isStateConfirm) {
			emailEditText.setEnabled(false);
		}else{
			emailEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence pCharSequence, int pStart, int pCount, int pAfter) {}
				
				@Override
				public void afterTextChanged(Editable pEditable) {
					final boolean MATCH = RegularExpressions.validate("[a-zA-Z0-9_.-]+@[a-zA-Z0-9_-]+([.][a-zA-Z0-9_-]+)+", pEditable.toString());
					// An empty field also enables confirm, so the address can be cleared.
					confirmTextView.setEnabled(MATCH || TextUtils.isEmpty(pEditable.toString()));
					checkEmailFormatTextView.setText(
						TextUtils.isEmpty(pEditable.toString()) ? "" : (MATCH ? getString(R.string.valid_email_address) : getString(R.string.invalid_email_address))
					);
				}
			});
			
		}
		
		confirmTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();

				// This also runs in confirm mode, where it writes back the unchanged address.
				formBean.sendingTargetEmail = emailEditText.getText().toString();
				finish();
			}
		});
		
	}
	
	/**
	 * If no view has focus, there is no window token to use, so nothing is done.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus == null) return;
		imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
}
