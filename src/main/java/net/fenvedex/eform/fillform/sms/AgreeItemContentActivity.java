/*
 * Shows the full text of one consent item, chosen by the string passed under TAG_AGREE_TYPE. Most
 * types put a string-resource title and body into text views inside a scroll view. The carrier
 * identity-verification type picks its content from the carrier code in TAG_NEW_AGENCY_TYPE. For
 * one pair of carrier codes it hides the text views and loads a URL into a WebView instead. The
 * confirm button just finishes the activity, so no result is returned.
 */
package net.fenvedex.eform.fillform.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;

public class AgreeItemContentActivity extends Activity {
	
	/**
	 * Intent extra keys: the first selects which consent text to show, the second carries a
	 * carrier code from SMSPersonalInfo.
	 */
	public static final String TAG_AGREE_TYPE = "TAG_AGREE_TYPE";
	public static final String TAG_NEW_AGENCY_TYPE = "TAG_NEW_AGENCY_TYPE";
	
	/**
	 * Values accepted for TAG_AGREE_TYPE; any value not matched in onCreate falls back to the
	 * terms-of-service text.
	 */
	public static final String AGREE_TERMS_OF_SERVICE = "AGREE_TERMS_OF_SERVICE";										// 서비스 이용약관 동의
	public static final String AGREE_UNIQUE_IDENTIFICATION_INFO_PROCESSING = "AGREE_UNIQUE_IDENTIFICATION_INFO_PROCESSING";						// 고유식별정보 처리 동의
	public static final String EFORM_PRIVACY_USAGE_AGREEMENT = "EFORM_PRIVACY_USAGE_AGREEMENT";
	public static final String AGENCIES_PRIVACY_USAGE_AGREEMENT = "AGENCIES_PRIVACY_USAGE_AGREEMENT";
	public static final String NEW_AGENCY_IDENTITY_VERIFICATION_SERVICES_AGREEMENT = "NEW_AGENCY_IDENTITY_VERIFICATION_SERVICES_AGREEMENT";

	
	private ScrollView mTermsScrollView;

	private TextView   mTermsContentsTitleTextView;
	private TextView   mTermsContentsTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agree_item_content_layout);
		
		Intent aIntent = getIntent();
		// Precondition: the TAG_AGREE_TYPE extra must be present, because agreeType.equals is
		// called on it with no null check.
		String agreeType = aIntent.getStringExtra(TAG_AGREE_TYPE);
		String newAgencyType = aIntent.getStringExtra(TAG_NEW_AGENCY_TYPE);
		
		mTermsScrollView = (ScrollView) findViewById(R.id.termsScrollView);
		mTermsContentsTitleTextView = (TextView) findViewById(R.id.termsContentsTitleTextView);
		mTermsContentsTextView = (TextView) findViewById(R.id.termsContentsTextView);
		
		Button termsConfirmButton = (Button) findViewById(R.id.termsConfirmButton);
		termsConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(agreeType.equals(AGENCIES_PRIVACY_USAGE_AGREEMENT)) {
			setTermsContents(getString(R.string.agencies_privacy_usage_agreement), getString(R.string.agencies_privacy_usage_agreement_description));
		} else if(agreeType.equals(EFORM_PRIVACY_USAGE_AGREEMENT)) {
			// The description resource is a format string with three slots: the first two get the
			// same literal name and the third gets the service company name. This needs
			// PublicDataContainer.currentLoginData to be populated before the activity starts.
			setTermsContents(getString(R.string.eform_privacy_usage_agreement), String.format(getString(R.string.eform_privacy_usage_agreement_description), 
															"e.Form.io", 
															"e.Form.io", 
															PublicDataContainer.currentLoginData.serviceUseCompanyName));
		} else if(agreeType.equals(AGREE_UNIQUE_IDENTIFICATION_INFO_PROCESSING)) {
			setTermsContents(getString(R.string.agree_unique_identification_info_processing), getString(R.string.agree_unique_identification_info_processing_description));
		} else if(agreeType.equals(NEW_AGENCY_IDENTITY_VERIFICATION_SERVICES_AGREEMENT)) {
			// For this type, TAG_NEW_AGENCY_TYPE must also be present, because
			// setTermsContentsOfNewAgencyType calls equals on it.
			setTermsContentsOfNewAgencyType(newAgencyType);
		} else {
			setTermsContents(getString(R.string.agree_terms_of_service), getString(R.string.agree_terms_of_service_description));
		}
	}

	/**
	 * Used for every plain-text consent; the scroll view and text view stay visible as set up in
	 * the layout.
	 */
	private void setTermsContents(String title, String contents) {
		mTermsContentsTitleTextView.setText(title);
		mTermsContentsTextView.setText(contents);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebTermsContents(String title, String url) {
		mTermsContentsTitleTextView.setText(title);
		mTermsContentsTextView.setVisibility(View.GONE);
		mTermsScrollView.setVisibility(View.GONE);
		
		WebView contentsWebView = (WebView) findViewById(R.id.termsContentsWebView);
		
		contentsWebView.setWebViewClient(new WebViewClient()
		{
		    // Override page so it's load on my view only
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Each link tapped inside the page is loaded into this same view, and returning
				// true stops the system from opening another app for it.
				view.loadUrl(url);
				 
				return true;
			}
		});
		
		// A default chrome client is set, which lets the page's JavaScript dialogs and progress
		// events be handled by the WebView.
		contentsWebView.setWebChromeClient(new WebChromeClient());
		
		WebSettings webSettings = contentsWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); 
		
		contentsWebView.loadUrl(url);
		contentsWebView.setVisibility(View.VISIBLE);
	}	
	
	private void setTermsContentsOfNewAgencyType(String type) {
		String title = getString(R.string.news_agency_identity_verification_services_agreement);
		// Carrier codes come in pairs, 01 with 04, 02 with 05 and 03 with 06, where the second of
		// each pair is the resale-network variant. Each pair shares one text. Any other code
		// matches no branch, so the layout's default title and body stay unchanged.
		if(type.equals(SMSPersonalInfo.TELECOMMUNICATION_COMPANY_SKT) || type.equals(SMSPersonalInfo.TELECOMMUNICATION_COMPANY_STAR_SKT)) {
			setTermsContents(title, getString(R.string.news_agency_identity_verification_services_agreement_skt_description));
		} else if(type.equals(SMSPersonalInfo.TELECOMMUNICATION_COMPANY_KT) || type.equals(SMSPersonalInfo.TELECOMMUNICATION_COMPANY_STAR_KT)) {
			setTermsContents(title, getString(R.string.news_agency_identity_verification_services_agreement_kt_description));
		} else if(type.equals(SMSPersonalInfo.TELECOMMUNICATION_COMPANY_LGU) || type.equals(SMSPersonalInfo.TELECOMMUNICATION_COMPANY_STAR_LGU)) {
			// This pair's resource holds a URL rather than text, so the content is loaded into the
			// WebView.
			setWebTermsContents(title, getString(R.string.news_agency_identity_verification_services_agreement_lgu_description_url));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
