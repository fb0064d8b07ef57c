/*
 * Base screen for viewing a PDF with MuPDF and for starting form filling from the forms connected
 * to the current brochure. A subclass opens the document with openPDFByFile or openPDFByBuffer,
 * which keep the core in muPDFCore, and then calls loadPDF. If the document is locked,
 * requestDocumentPassword keeps asking until the password is accepted or the user cancels.
 * Choosing a form in the popup from generateConnectedFormPopup leads to startWriting, which gets
 * the form either locally in guest mode or through contentDownloader. downloadFormCallBack then
 * stores the form and starts the fill or preview screen, so startWriting relies on onResume and
 * generateConnectedFormPopup having run first.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.custom.CustomBaseAdapter;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.AbstractWrittenConsentDialogFragment;
import net.fenvedex.eform.main.WrittenConsentDialogFragment;
import net.fenvedex.eform.phone.OnlinePreViewActivity;
import net.fenvedex.eform.re.activities.ReOnlineFillFormActt;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.network.mainitem.ContentDownloader;

/**
 * pdf viewer의 abstract class
 */
public abstract class AbstractPDFViewerActivity extends FragmentActivity implements ContentDownloader.DownloadFormCallBack, AbstractWrittenConsentDialogFragment.ConsentHandler {

	/**
	 * Key for the bundle entry that holds pdfFileName, which is a bare file name and not a full
	 * path.
	 */
	public static final String	TAG_PDF_FILE_PATH			= "PDF_FILE_PATH";
	/**
	 * Key for the zero-based index of the page shown when the state was saved.
	 */
	public static final String	TAG_PDF_LAST_PAGE_NUMBER	= "LAST_PAGE_NUMBER";
	public static final String	TAG_BROCHURE_NAME			= "BROCHURE_NAME";

	protected static final int	LAYOUT_ID					= R.layout.pdf_viewer_layout;

	/** 현재 pdf 문서의 page를 나타내는 뷰 */
	protected TextView			pageCounterTextView;

	/**
	 * Shared with subclasses. It is set only when a core is built successfully, and a failed open
	 * leaves the field unchanged.
	 */
	protected MuPDFCore			muPDFCore;
	protected MuPDFReaderView	muPDFReaderView;
	/**
	 * Set only by openPDFByFile or restored by a subclass, so it stays null for documents opened
	 * from a byte buffer.
	 */
	protected String			pdfFileName;
	/**
	 * Created lazily in onResume and then reused on later resumes.
	 */
	protected ContentDownloader	contentDownloader;
	/** 오프라인 모드이면 true */
	protected boolean			isOfflineMode;
	/**
	 * Built by generateConnectedFormPopup and dismissed again in startWriting.
	 */
	protected ListPopupWindow	listPopupWindow;
	protected GuestModeManager	guestModeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LAYOUT_ID);

		guestModeManager = GuestModeManager.getInstance();

		// Defaults to online mode; a subclass may override it from its intent.
		isOfflineMode = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps one downloader for the life of the activity.
		if (contentDownloader == null) contentDownloader = new ContentDownloader(this);
	}

	/**
	 * Mupdf로 pdf파일 읽는 작업
	 * @param filename 파일경로
	 * @return Mupdf Core
	 */
	protected MuPDFCore openPDFByFile(String filename) {
		// Keeps only the part after the last '/', so pdfFileName stores a bare file name, e.g.
		// "/sdcard/a/b.pdf" gives "b.pdf".
		int lastPathSepIndex = filename.lastIndexOf('/');
		pdfFileName = (lastPathSepIndex == -1) ? filename : filename.substring(lastPathSepIndex + 1);
		// On failure the caller gets null, so callers should use the return value rather than the
		// field.
		try {
			muPDFCore = new MuPDFCore(this, filename);
		}
		catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return muPDFCore;
	}

	/**
	 * Same as openPDFByFile but from memory; pdfFileName is not touched.
	 */
	protected MuPDFCore openPDFByBuffer(byte buffer[]) {
		try {
			muPDFCore = new MuPDFCore(this, buffer);
		}
		catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return muPDFCore;
	}

	/**
	 * A wrong password opens a fresh dialog by recursion, the OK path loads from page 0, and No
	 * closes the activity. It expects muPDFCore to be non-null.
	 */
	protected void requestDocumentPassword(final Bundle savedInstanceState) {
		final EditText mPasswordView = new EditText(this);
		mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Masks the typed characters on screen.
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());

		CustomAlertDialog builder = new CustomAlertDialog(this);
		builder.setTitle(R.string.enter_password);
		builder.setView(mPasswordView);
		builder.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
			public void buttonClick() {
				if (muPDFCore.authenticatePassword(mPasswordView.getText().toString())) {
					loadPDF(savedInstanceState, 0);
				}
				else {
					requestDocumentPassword(savedInstanceState);
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new CustomAlertDialog.ButtonClickListener() {
			public void buttonClick() {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * pdf 위에서 연결된 서식을 지정하는 ListPopupWindow 생성하는 작업
	 */
	@SuppressLint("NewApi")
	protected void generateConnectedFormPopup(View anchorView) {
		// The rows come from PublicDataContainer.currentBrochureData.selectedForms, which must be
		// non-null when this runs.
		listPopupWindow = new ListPopupWindow(this);
		listPopupWindow.setAnchorView(anchorView);
		// Uses the older getDrawable overload below API 22 and the overload that takes a theme
		// otherwise.
		if (Build.VERSION.SDK_INT < 22) listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_popupwindow_round));
		else listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_popupwindow_round, null));
		listPopupWindow.setAdapter(new CustomBaseAdapter<BrochureCoverBean.ConnectedForm>(
				this,
				PublicDataContainer.currentBrochureData.selectedForms) {

			@Override
			public View initGetView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
				if (convertView == null) convertView = inflater.inflate(R.layout.item_text, parent, false);
				TextView formName = (TextView) convertView.findViewById(R.id.text);
				formName.setText(getItem(position).name);

				// Once the height of the rows before this one reaches the dimension, the popup
				// height is capped at that same value. For example, with 100px rows and a 300px
				// dimension, the row at position 3 sets the cap.
				if (position * convertView.getMeasuredHeight() >= (int) getResources().getDimension(R.dimen.dialog_min_width))
					listPopupWindow.setHeight((int) getResources().getDimension(R.dimen.dialog_min_width));

				return convertView;
			}

			@Override
			public View initGetDropDownView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
				return null;
			}

			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public BrochureCoverBean.ConnectedForm getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row position doubles as the item id.
				return position;
			}
		});
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the form id is copied into the new FormCoverBean that is passed on.
				BrochureCoverBean.ConnectedForm form = (BrochureCoverBean.ConnectedForm) parent.getAdapter().getItem(position);
				final FormCoverBean formCoverBean = new FormCoverBean();
				formCoverBean.id = form.id;
				final AbstractPDFViewerActivity thisActivity = AbstractPDFViewerActivity.this;
				// If the consent dialog is required, it is shown with the form; otherwise writing
				// starts at once.
				if (WrittenConsentDialogFragment.shouldDisplayed(thisActivity)) WrittenConsentDialogFragment.show(thisActivity, formCoverBean);
				else startWriting(formCoverBean);
			}
		});
		// The width uses the same dimension as the height cap, so a long list is shown in a square
		// area.
		listPopupWindow.setWidth((int) getResources().getDimension(R.dimen.dialog_min_width));

	}

	/**
	 * Form 내부 데이터 가져오기 성공 또는 실패시 실행되는 콜백 메소드
	 */
	@Override
	public void downloadFormCallBack(boolean isSuccess, String errorMessage, FormBean formBean) {
		// On failure the progress bar is hidden and an empty-form dialog is shown; no screen is
		// started.
		if (!isSuccess) {
			progressBarVisible(View.GONE);
			CustomAlertDialog builder = new CustomAlertDialog(this);
			builder.setTitle(R.string.empty_form);
			builder.setMessage(R.string.please_add_form_contents_on_sever);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return;
		}

		progressBarVisible(View.GONE);

		// The form reaches the next screen through application data, while login, server and time
		// stamp data go as intent extras.
		EFormApplicationCaster.getApplicationData(this).formBean = formBean;

		// Tablets open the fill-form screen and other devices open the online preview screen.
		Intent formIntent = new Intent(this, AppData.isTabletDevice ? ReOnlineFillFormActt.class : OnlinePreViewActivity.class);
		formIntent.putExtra("LoginData", PublicDataContainer.currentLoginData);
		formIntent.putExtra("ServerData", PublicDataContainer.currentServerData);
		formIntent.putExtra("TimeStampData", PublicDataContainer.timeStampConf);
		startActivity(formIntent);
	}

	/**
	 * Closes the activity when OK is pressed.
	 */
	protected void showOpenDocumentErrorDlg() {
		CustomAlertDialog builder = new CustomAlertDialog(this);
		builder.setMessage(R.string.cannot_open_document_Reason);
		builder.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
			public void buttonClick() {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Closes the activity when OK is pressed.
	 */
	protected void showNoPDFFileDlg() {
		CustomAlertDialog builder = new CustomAlertDialog(this);
		builder.setTitle(R.string.read_brochure_failed);
		builder.setMessage(R.string.there_is_no_pdf_file_in_this_brochure);
		builder.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {

			@Override
			public void buttonClick() {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Unlike the other two dialogs, this one leaves the activity open.
	 */
	protected void showPermissionErrorDlg() {
		CustomAlertDialog builder = new CustomAlertDialog(this);
		builder.setTitle(R.string.permission_error);
		builder.setMessage(R.string.you_are_not_allowed_to_fill_form);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	@Override
	public void startWriting(Serializable data) {
		FormCoverBean formCoverBean = (FormCoverBean) data;
		// Guest mode gets the form at once and calls the callback directly, without a progress
		// bar. Otherwise the request is asynchronous and the progress bar stays visible until the
		// callback runs.
		if (guestModeManager.isGuestMode) downloadFormCallBack(true, null, guestModeManager.getForm(formCoverBean));
		else {
			contentDownloader.getForm(formCoverBean, this);
			progressBarVisible(View.VISIBLE);
		}
		// The popup is dismissed on both paths, so it must already have been built.
		listPopupWindow.dismiss();
	}

	/**
	 * 화면 설정 변경 시 유지할 상태를 담는 클래스.
	 */
	protected static class SavedInstances {

		/**
		 * The open document core, passed over to the new activity instance after a configuration
		 * change.
		 */
		MuPDFCore								mainCore;

		// for eform drawing
		List<PenItem>							latestStatePenItems;
		List<PenItem>							latestDrawnPenItems;
		List<List<HLItem>>						latestSavedStateHLItems;
		/**
		 * -1 means no pen page is recorded.
		 */
		int										latestPenPage							= -1;
		List<List<HLItem>>						latestDrawingHLItems;
		SparseArray<List<List<HLItem>>>			latestDrawnHLItemsGroup;

		// for delete annotations
		int										deletePage								= -1;
		RectF									deleteSelectedBox						= null;
		List<HLItem>							deleteHLItems							= null;
		int										deleteIndexOfAnnotations				= -1;
	}

	/**
	 * PDF 문서를 읽기위한 메소드
	 * */
	protected abstract void loadPDF (Bundle savedInstanceState, int lastPageNum) throws NullPointerException;

	/**
	 * 프로그레스 바 표시 유무 설정하는 메소드
	 * @param value View의 visibility 값
	 * */
	protected abstract void progressBarVisible (int value);
}
