/*
 * Explains the electronic signature step and lets the user start mobile-phone certification. The
 * certification screen is opened for a result, and its outcome is passed straight back to whoever
 * opened this screen: RESULT_OK stays OK, and every other result becomes RESULT_CANCELED. This
 * screen closes in both cases. Two text views are underlined by adding the underline paint flag to
 * their existing flags.
 */
package net.fenvedex.eform.fillform.sms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;

public class ElectronicSignDescriptionActivity extends Activity {

	/**
	 * Request code 0, used to recognise the certification screen's answer in onActivityResult.
	 */
	public static final int ELECTRONIC_SIGN_DESCRIPTION_ACTIVITY = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.electronic_sign_description_layout);
		
		Button cellPhoneCertificationBtn = (Button) findViewById(R.id.cellPhoneCertificationBtn);
		
		cellPhoneCertificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent smsCertiIntent = new Intent(ElectronicSignDescriptionActivity.this, SMSCertificationActivity.class);
				startActivityForResult(smsCertiIntent, ELECTRONIC_SIGN_DESCRIPTION_ACTIVITY);
			}
		});
		
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		// OR-ing the flag keeps the text view's existing paint flags and only adds underlining.
		textView2.setPaintFlags(textView2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		TextView textView4 = (TextView) findViewById(R.id.textView4);
		textView4.setPaintFlags(textView4.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results for any other request code are ignored, and the screen stays open.
		if(requestCode == ELECTRONIC_SIGN_DESCRIPTION_ACTIVITY) {
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
}
