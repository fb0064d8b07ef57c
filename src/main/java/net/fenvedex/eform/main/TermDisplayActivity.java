/*
 * Shows either the terms of use or the personal-information policy as HTML held in string
 * resources, chosen by the TYPE intent extra. onCreate picks the title and HTML from that extra
 * and hands the HTML to showWebView, which configures mWebView and loads the HTML as inline data
 * rather than from a URL. On tablets the cancel image closes the screen, and on other devices it
 * is hidden.
 */
package net.fenvedex.eform.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;

public class TermDisplayActivity extends Activity {

    public static final String TYPE = "TYPE";
    public static final String TYPE_PERSONAL = "TYPE_PERSONAL";
    public static final String TYPE_TERM = "TYPE_TERM";

    private static final String MIME_TYPE = "text/html; charset=UTF-8";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_display);

        final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        mWebView = (WebView) findViewById(R.id.webView);
        ImageView cancelBtn = (ImageView) findViewById(R.id.cancelBtn);

        // 태블릿 사이즈
        if (AppData.isTabletDevice) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            cancelBtn.setVisibility(View.GONE);
        }

        // Callers must set TYPE to TYPE_TERM or TYPE_PERSONAL. A missing extra makes this string
        // switch throw NullPointerException, and any other value leaves the title and WebView
        // unchanged.
        switch (getIntent().getStringExtra(TYPE)) {
            case TYPE_TERM: {
                titleTextView.setText(getString(R.string.terms_of_use));
                showWebView(getString(R.string.html_contents_terms));
            }
            break;

            case TYPE_PERSONAL: {
                titleTextView.setText(getString(R.string.personal_information_processing_policy));
                showWebView(getString(R.string.html_contents_personal));
            }
            break;
        }
    }

    private final void showWebView(String contentdata) {
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        mWebView.loadData(contentdata, MIME_TYPE, "UTF-8");
    }

}
