/*
 * Phone screen that shows a brochure's PDF with a page counter and a button for filling in forms.
 * onCreate first reuses a core kept across a configuration change and restores the file name and
 * page from the bundle. If there is no core, it opens the document from the intent URI, either
 * from a file path or from bytes read through a content provider. It then asks for a password if
 * needed, treats a document with no pages as missing, calls loadPDF and sets up the connected-form
 * popup. finish releases the core and clears the shared brochure data, while
 * onRetainCustomNonConfigurationInstance hands the core to the next instance.
 */
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;

/**
 * 핸드폰에서 사용하기위한 pdf viewer
 */
public class PhonePDFViewerActivity extends AbstractPDFViewerActivity {

	/**
	 * Shown while a form download runs.
	 */
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** backbutton 클릭시 뒤로가기 동작 수행 */
		((ImageView) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		final TextView fillFormTextView = (TextView) findViewById(R.id.fillFormTextView);
		pageCounterTextView = (TextView) findViewById(R.id.pageCountTextView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		/** brochure가 없는 경우, pdf 파일이 없다는 Dialog를 띄움 */
		if (PublicDataContainer.currentBrochureData == null) {
			showNoPDFFileDlg();
			return;
		}

		int docLastPageNum = 0;
		// Non-null only when a previous instance returned state from
		// onRetainCustomNonConfigurationInstance.
		SavedInstances lastState = (SavedInstances) getLastCustomNonConfigurationInstance();

		if (muPDFCore == null) {
			if (lastState != null) {
				muPDFCore = lastState.mainCore;
			}
			// The page index defaults to 0, the first page.
			if (savedInstanceState != null) {
				pdfFileName = savedInstanceState.getString(TAG_PDF_FILE_PATH);
				docLastPageNum = savedInstanceState.getInt(TAG_PDF_LAST_PAGE_NUMBER, 0);
			}
		}

		// Nothing was retained, so the document is opened from the intent.
		if (muPDFCore == null) {
			Intent intent = getIntent();
			final TextView brochureTitleTextView = (TextView) findViewById(R.id.brochureTitleTextView);
			brochureTitleTextView.setSelected(true);
			brochureTitleTextView.setText(intent.getStringExtra(TAG_BROCHURE_NAME));
			// Intent로 넘어오는 오프라인 모드 여부
			isOfflineMode = intent.getBooleanExtra("isOfflineMode", false);
			Uri uri = intent.getData();
			byte buffer[] = null;

			if (uri != null && uri.toString().startsWith("content://")) {
				String reason = null;
				// Asks the provider for its _data column. A path there is opened as a file below;
				// a null value means the bytes are read from the stream instead.
				Cursor cursor = getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
				if (cursor.moveToFirst()) {
					String filePath = cursor.getString(0);
					if (filePath != null) {
						// Replacing the URI with the path lets the file branch below use its path.
						uri = Uri.parse(filePath);
					}
					else {
						try {
							InputStream is = getContentResolver().openInputStream(uri);
							// The stream is read in chunks until its end to collect the full
							// content.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] chunk = new byte[8192];
							int len;
							while ((len = is.read(chunk)) != -1) bos.write(chunk, 0, len);
							buffer = bos.toByteArray();
							is.close();
						}
						catch (OutOfMemoryError e) {
							System.out.println("Out of memory during buffer reading");
							reason = e.toString();
						}
						catch (Exception e) {
							reason = e.toString();
						}
						// Any read error shows a dialog that closes the activity.
						if (reason != null) {
							showOpenDocumentErrorDlg();
							return;
						}
					}
				}
			}

			// buffer is set only when the content was read from the stream; every other case opens
			// by path.
			if (buffer != null) {
				muPDFCore = openPDFByBuffer(buffer);
			}
			else {
				// Decodes escapes in the path, for example "%20" becomes a space.
				String path = Uri.decode(uri.getEncodedPath());
				File pdfFile = new File(path);
				String pdfPath = pdfFile.getAbsolutePath();
				muPDFCore = openPDFByFile(pdfPath);
			}
			SearchTaskResult.set(null);
		}
		// Returns before the fill-form button is set up. After the password is accepted, loadPDF
		// runs from page 0.
		if (muPDFCore != null && muPDFCore.needsPassword()) {
			requestDocumentPassword(savedInstanceState);
			return;
		}
		// With the core set to null, loadPDF returns without adding a view.
		if (muPDFCore != null && muPDFCore.countPages() == 0) {
			muPDFCore = null;
		}

		try {
			loadPDF(savedInstanceState, docLastPageNum);
		}
		/** PDF 문서를 읽는 중 오류가 생길 경우 Dialog를 띄움 */
		catch (NullPointerException e){
			e.printStackTrace();
			showNoPDFFileDlg();
			return;
		}

		// offline 모드이거나 연결된 form이 없으면 form 선택 popupWindow를 띄우지 않음
		if (isOfflineMode | PublicDataContainer.currentBrochureData.selectedForms == null || PublicDataContainer.currentBrochureData.selectedForms.size() <= 0) fillFormTextView.setVisibility(View.GONE);
		else {
			generateConnectedFormPopup(fillFormTextView);
			fillFormTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Guest mode skips the check; other users need contract upload permission.
					if (!guestModeManager.isGuestMode && !PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
						showPermissionErrorDlg();
						return;
					}
					// Each tap toggles the popup.
					if (listPopupWindow.isShowing()) listPopupWindow.dismiss();
					else listPopupWindow.show();
				}
			});
		}
	}

	/** Mupdf Pdf file을 읽어서 PDFReaderView를 붙이는 메소드 */
	@Override
	protected void loadPDF(Bundle savedInstanceState, int lastPageNum) throws NullPointerException{
		// Nothing is shown when no document was opened.
		if (muPDFCore == null) return;
		// Now create the UI.
		// First create the document view making use of the MuPDF library
		muPDFReaderView = new MuPDFReaderView(this) {
			@Override
			protected void onMoveToChild(int i) {
				// %3d pads to three characters, so index 0 of 12 pages shows "  1 /  12".
				pageCounterTextView.setText(String.format("%3d / %3d", (i + 1), muPDFCore.countPages()));
				super.onMoveToChild(i);
			}

			@Override
			protected void onTapMainDocArea() {
				super.onTapMainDocArea();
			}
		};
		muPDFReaderView.setAdapter(new MuPDFPageAdapter(this, new FilePicker.FilePickerSupport() {
			@Override
			public void performPickFor(FilePicker picker) {
			}
		}, muPDFCore, null));

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.pdfViewerMainContainer);
		// Index 0 places the reader first, so it is drawn beneath the container's other children.
		frameLayout.addView(muPDFReaderView, 0);

		// The zero-based index restored from state, or 0.
		muPDFReaderView.setDisplayedViewIndex(lastPageNum);
	}

	@Override
	protected void progressBarVisible(final int value) {
		// Posts to the UI thread, so callers on other threads can change the progress bar.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(value);
			}
		});
	}

	/** PDF 문서를 보는 중 화면이 전환되었을 경우 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Saved only for documents opened from a file that have a reader view.
		if (pdfFileName != null && muPDFReaderView != null) {
			outState.putString(TAG_PDF_FILE_PATH, pdfFileName);
			outState.putInt(TAG_PDF_LAST_PAGE_NUMBER, muPDFReaderView.getDisplayedViewIndex());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (muPDFReaderView != null) {
			// Frees the page bitmaps of every child view before the activity goes away.
			muPDFReaderView.applyToChildren(new ReaderView.ViewMapper() {
				void applyToView(View view) {
					((MuPDFView) view).releaseBitmaps();
				}
			});
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// The core is released here, not in onDestroy, so a configuration change that does not
		// finish the activity keeps it.
		if (muPDFCore != null) muPDFCore.onDestroy();
		muPDFCore = null;
		// Clears the brochure data, so a later onCreate without new data shows the no-PDF dialog.
		PublicDataContainer.clearBrochureData();
		super.finish();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		SavedInstances saveState = new SavedInstances();
		// The core moves into the returned state, and the field is cleared.
		saveState.mainCore = muPDFCore;
		muPDFCore = null;
		return saveState;
	}
}
