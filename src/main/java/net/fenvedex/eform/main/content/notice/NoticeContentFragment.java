/*
 * Shows one notice in detail: its title, a yyyyMMdd date formatted from the created timestamp, and
 * its body in a WebView. Title, timestamp, id and page come from the fragment arguments, and saved
 * instance state overrides them after a restore. On each resume the body is loaded, either from a
 * fixed string resource for guests or through NoticeGetter with this fragment receiving callBack.
 * The host activity must implement NoticeFragment.NoticeFrameEventListener, whose onClose the
 * close button calls.
 */
package net.fenvedex.eform.main.content.notice;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.notice.NoticeGetter;

public class NoticeContentFragment extends Fragment implements NoticeGetter.GetNoticeContentCallBack {

	/**
	 * Callers fill the arguments bundle with the public keys. The private BUNDLE_TAG_ keys are
	 * used only for this fragment's own saved state.
	 */
	public static final String DETAIL_NOTICE_TAG = "Detail Notice Tag";
	public static final String NOTICE_TITLE = "title";
	public static final String NOTICE_CREATED = "created";
	public static final String NOTICE_NOTICE_ID = "noticeId";

	private static final String BUNDLE_TAG_NOTICE_TITLE = "BUNDLE_TAG_NOTICE_TITLE";
	private static final String BUNDLE_TAG_RETURN_NOTICE_PAGE = "BUNDLE_TAG_RETURN_NOTICE_PAGE";
	private static final String BUNDLE_TAG_NOTICE_CREATED = "BUNDLE_TAG_NOTICE_CREATED";
	private static final String BUNDLE_TAG_NOTICE_ID = "BUNDLE_TAG_NOTICE_ID";

	public static final String MAIN_NOTICE_PAGE = "NOTICE_PAGE";
	public static final String RETURN_NOTICE_PAGE = "RETURN_PAGE";

	private WebView noticeWebView;
	private TextView noticeTitleTextView;
	private TextView noticeDateTextView;
	private Button closeNoticeButton;
	private Button returnNoticeButton;
	
	private String title;
	private long created;
	private String noticeId;
	private int page;
	public NoticeGetter noticeGetter;
    private GuestModeManager guestModeManager;
	
	private NoticeFragment.NoticeFrameEventListener closeListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// An activity without the listener fails at attach time rather than at the first close
		// click.
		try {
			closeListener = (NoticeFragment.NoticeFrameEventListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DetailNoticeCloseButtonListener interface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		guestModeManager = GuestModeManager.getInstance();
        super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		// Inflated with no parent, so the XML root's layout params are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.notice_content_layout, null);

		Bundle args = getArguments();
		
		if(args != null) {
			title = args.getString(NOTICE_TITLE);
			created = getArguments().getLong(NOTICE_CREATED);
			noticeId = getArguments().getString(NOTICE_NOTICE_ID);
			// A missing page defaults to 0, and a missing created value reads as 0 by Bundle's
			// default.
			page = getArguments().getInt(MAIN_NOTICE_PAGE, 0);
		}
		// Read after the arguments, so restored values win when both bundles exist.
		if(savedInstanceState != null) {
			title = savedInstanceState.getString(BUNDLE_TAG_NOTICE_TITLE);
			created = savedInstanceState.getLong(BUNDLE_TAG_NOTICE_CREATED);
			noticeId = savedInstanceState.getString(BUNDLE_TAG_NOTICE_ID);
			page = savedInstanceState.getInt(BUNDLE_TAG_RETURN_NOTICE_PAGE, 0);
		}
		
		noticeTitleTextView = (TextView)view.findViewById(R.id.noticeTitleTextView);
		noticeDateTextView = (TextView)view.findViewById(R.id.noticeDateTextView);
		noticeWebView = (WebView)view.findViewById(R.id.noticeWebView);
		
		noticeTitleTextView.setText(title);
		noticeDateTextView.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, created));
		
		closeNoticeButton = (Button)view.findViewById(R.id.closeNoticeButton);
		closeNoticeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeListener.onClose();
			}
		});
		returnNoticeButton = (Button)view.findViewById(R.id.returnNoticeButton);
		returnNoticeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Return pops the top back-stack entry only when one exists; with an empty back
				// stack the tap does nothing.
				if(getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStackImmediate();
					onDetach();
				}
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		// NoticeGetter is created once per instance and reused, and the body is reloaded on every
		// resume.
		if(noticeGetter == null)
			noticeGetter = new NoticeGetter(getActivity());
		if(guestModeManager.isGuestMode) {
			noticeWebView.loadData(getString(R.string.notice_contents), "text/html; charset=UTF-8", "UTF-8");
		}
		else
			noticeGetter.getNoticeContent(noticeId, this);
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_TAG_NOTICE_TITLE, title);
		outState.putLong(BUNDLE_TAG_NOTICE_CREATED, created);
		outState.putString(BUNDLE_TAG_NOTICE_ID, noticeId);
		outState.putInt(BUNDLE_TAG_RETURN_NOTICE_PAGE, page);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
        // Pending "NOTICE_GETTER" requests are cancelled as the view goes away, so a late response
        // cannot reach this WebView. The cancel is skipped in guest mode and during a guest
        // logout.
        if(!guestModeManager.isGuestMode && !guestModeManager.isGuestModeLogingout)
            RequestUtil.cancelRequest("NOTICE_GETTER");
		super.onDestroyView();
	}

	@Override
	public void callBack(boolean isSuccess, String message, String content) {
		// The content is loaded as UTF-8 HTML whatever isSuccess says.
		noticeWebView.loadData(content, "text/html; charset=UTF-8", "UTF-8");
	}
}
