package net.fenvedex.eform.util.mime;

import eu.medsea.mimeutil.MimeUtil2;

import java.io.ByteArrayInputStream;
import java.io.File;

public class MimeTypeUtil {

    /**
     * A new MimeUtil2 with only the header detector is built on every call, so the type comes from
     * content, not from the file extension.
     */
    private static final MimeUtil2 getMimeUtil() {
        MimeUtil2 mime_util = new MimeUtil2();
        mime_util.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector"); // MagicMimeMimeDetector is a file header based detector
        return mime_util;
    }

    public static final String getMimeTypeBy(byte[] srcFileData) {
        // get MIME-type by passing the byte array of file's binary data
        return getMimeUtil().getMimeTypes(new ByteArrayInputStream(srcFileData)).toString();
    }
    public static final String getMimeTypeBy(File srcFile) {
        // get MIME-type by passing the file itself
        return getMimeUtil().getMimeTypes(srcFile).toString();
    }
    public static final String getMimeTypeBy(String srcFilePath) {
        // get MIME-type by passing the absolute file path
        return getMimeUtil().getMimeTypes(srcFilePath).toString();
    }
}
