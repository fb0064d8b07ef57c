package net.fenvedex.eform.databeans;

import android.app.Application;

import java.util.ArrayList;

import net.fenvedex.eform.util.draft.TempStoreManager;

/**
 * Holds the form being written and its attachments for all screens.
 */
public class EFormApplication extends Application {

	public FormBean formBean = new FormBean();
	public FormBean originalFormBean;
	public FormBean tempFormBean;
	public AttachmentDataBean attachmentData = new AttachmentDataBean();
	public ArrayList<ContractItem.ImageResource> imageList = new ArrayList<ContractItem.ImageResource>();
	public ArrayList<ContractItem.SignResource> signList = new ArrayList<ContractItem.SignResource>();
	public boolean isUseDraw;
	public boolean isDraw;
	public byte[] imageFieldData;

	private TempStoreManager tempStoreManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// RequestUtil takes the queue when first loaded, which may precede any login.
		EformVolley.init(this);
		// The draft store opens in the background, so it is started here to be open by the main screen.
		getTempStoreManager();
	}

	/**
	 * Created on first call. onCreate makes that call, so every later caller gets the same
	 * instance.
	 */
	public TempStoreManager getTempStoreManager() {
		if (tempStoreManager == null) {
			tempStoreManager = new TempStoreManager(this);
		}
		return tempStoreManager;
	}

	/** Drops the form being written and its attachments. */
	public void clear() {
		// formBean and attachmentData get new objects rather than being emptied. A screen that
		// still holds the old reference keeps the old form.
		formBean = new FormBean();
		originalFormBean = null;
		tempFormBean = null;
		attachmentData = new AttachmentDataBean();
		imageFieldData = null;
		// The two lists are emptied in place, so anyone holding them sees them empty.
		imageList.clear();
		signList.clear();
		isUseDraw = false;
		isDraw = false;
	}
}
