package net.fenvedex.eform.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

import net.fenvedex.eform.databeans.ResourceBean;

public class ResourceFileController {
	/**서식 이미지 저장 폴더명*/
	static public String RESOURCE_FOLDER = "resource";
	/**임시 파일 저장 폴더명*/
	static public String TEMPORARY = "temporary";

	/**
	 * 서식 이미지 저장 폴더 경로
	 *
	 * @return 서식 이미지 저장 폴더
	 */
	public final static File getResourceFolder(Context context) {
		// Only builds the path; the folder is created by createFormResourceImageFolder().
		return new File(String.format("%s/%s", context.getFilesDir(), RESOURCE_FOLDER));
	}

	/**
	 * 임시 파일 저장 폴더 경로
	 *
	 * @return 임시 파일 저장 폴더
	 */
	public final static File getTemporaryFolder(Context context) {
		return new File(String.format("%s/%s", context.getFilesDir(), TEMPORARY));
	}


	/**
	 * 서식 이미지를 담아낼 폴더를 생성하는 메소드 입니다.
	 *
	 * @param context
	 * @return 폴더가 있거나 생성에 성공하면 true
	 */
	public static final boolean createFormResourceImageFolder(Context context) {
		File resourceFolder = getResourceFolder(context);

		if (resourceFolder.isDirectory()) {
			Log.v(context.getPackageName(), "already exist resource folder");
			return true;
		}
		// mkdirs() returns false when the folder cannot be created.
		return returnResult(context, resourceFolder.mkdirs());
	}

	public static final String getResourceFileName(ResourceBean bean) {

		/** id, touch, 확장자를 조합한 파일 이름 */
		String fileName = String.format("%s%d%s", bean.id, bean.touch, RegularExpressions.getFileExtension(bean.fileName));

		return fileName;
	}

	/**
	 * 임시 이미지를 담아낼 폴더를 생성하는 메소드 입니다.
	 *
	 * @param context
	 * @return 폴더가 있거나 생성에 성공하면 true
	 */
	public static final boolean createContractTemporaryImageFolder(Context context) {
		File temporaryFolder = getTemporaryFolder(context);

		if (temporaryFolder.isDirectory()) {
			Log.v(context.getPackageName(), "already exist temporary folder");
			return true;
		}
		return returnResult(context, temporaryFolder.mkdirs());
	}

	public static final boolean clearContractTemporaryImageFolder(Context context) {
		boolean result = false;

		File folder = getTemporaryFolder(context);

		File[] list = folder.listFiles();

		// Returns true whenever the folder had entries, even if some deletes failed. Returns false
		// when the folder is empty or missing.
		if (list != null && list.length > 0) {
			for (File file : list) {
				result = file.delete();
			}

			result = true;
		}

		return result;
	}

	/**
	 * Logs the outcome and passes the mkdirs result through unchanged.
	 */
	private static final boolean returnResult(Context context, boolean createdResult) {
		if (createdResult) Log.i(context.getPackageName(), "folder create success.");
		else Log.e(context.getPackageName(), "folder create failed.");

		return createdResult;
	}
}
