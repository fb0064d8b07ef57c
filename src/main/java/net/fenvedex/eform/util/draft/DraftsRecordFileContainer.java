/*
 * Writes recorded audio byte arrays to .3gp files in an app-private directory chosen by the
 * caller. It keeps that directory's absolute path so callers can read it back afterwards.
 */
package net.fenvedex.eform.util.draft;

import android.content.Context;

import java.io.File;
import java.util.List;

import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.util.ConvertUtils;

public class DraftsRecordFileContainer {
	
	private static final String CONTRACT_RESEND_WORK_PATH = "/contractResend";
	private Context 	context;
	
	private String 		recordDirectoryPath;
	
	public DraftsRecordFileContainer(Context context) {
		this.context = context;
		init();
	}
	
	private void init() {
		
	}
	
	public void writeDataListToFiles(List<RecordDataBean> originBeanList, List<byte[]> reSourceList, DraftOpener opener) {
		File recordDir;
		// DRAFT_MENU and TEMPORARY_SAVE fall through to default, so they share "/record" and only
		// CONTRACT_RESEND_SERVICE gets its own directory.
		switch(opener) {
		case CONTRACT_RESEND_SERVICE:
			recordDir = new File(context.getFilesDir() + CONTRACT_RESEND_WORK_PATH);
			break;
		case DRAFT_MENU:
		case TEMPORARY_SAVE:
			;
		default:
			recordDir = new File(context.getFilesDir() + "/record");
			break;
		}
		if (!recordDir.isDirectory()) {
			recordDir.mkdirs();
		}
		recordDirectoryPath = recordDir.getAbsolutePath();
		
		int end = reSourceList.size();
		byte[] reSource;
		String recordFileName;
		// Index n pairs each byte array with the bean at the same position. A null entry ends the
		// whole write, but a failure on one file is printed and the loop goes on. For example,
		// names "a" and "b.3gp" become "a.3gp" and "b.3gp".
		for (int n = 0; n < end; n++) {
			reSource = reSourceList.get(n);
			if (reSource == null) {
				return;
			}
			try {
				recordFileName = originBeanList.get(n).fileName;
				if (!recordFileName.endsWith(".3gp")) {
					recordFileName += ".3gp";
				}
				ConvertUtils.bytesToFile(reSource, recordDirectoryPath, recordFileName);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * @return directory the record files were last written to
	 */
	public final String getContractResendWorkPath() {
		// Null until writeDataListToFiles has run once.
		return recordDirectoryPath;
	}
	
	public enum DraftOpener {
		CONTRACT_RESEND_SERVICE,
		DRAFT_MENU,
		TEMPORARY_SAVE
	}
}
