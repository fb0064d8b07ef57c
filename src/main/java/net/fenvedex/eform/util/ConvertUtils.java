/*
 * Static helpers that move data between files and byte arrays and convert between dp and pixels
 * using the display density.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ConvertUtils {

    /**
     * Reads the whole file into memory.
     */
    public static final byte[] fileToBytes(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        byte[] bytes = IOUtils.toByteArray(inputStream);
        inputStream.close();
        return bytes;
    }

    /**
     * Creates or overwrites the file path/filename.
     */
    public static final File bytesToFile(byte[] bytes, String path, String filename) throws IOException {
        File newFile = new File(path, filename);
        FileOutputStream fos = new FileOutputStream(newFile);
        fos.write(bytes);
        fos.close();
        return newFile;
    }

    /**
     * Density is densityDpi over 160, so at 320 dpi 10 dp gives 20 pixels; pixelsToDp applies the
     * inverse.
     */
    public static final float dpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.densityDpi / 160f;
        return dp * density;
    }

    public static final float pixelsToDp(Context context, float pixels) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return pixels / (metrics.densityDpi / 160f);
    }
}
