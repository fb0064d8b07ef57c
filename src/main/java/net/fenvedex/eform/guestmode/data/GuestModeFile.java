/*
 * Maps the bundled sample form and brochure ids to their raw JSON resources, and caches image
 * resources as files. Each sample exists under a KR, an EN and a JA id, and open returns the same
 * raw resource for all three. getImgResourceFile checks the app cache directory first; on a miss
 * it calls back into GuestModeManager.getImgResource to copy the raw image into the cache.
 */
package net.fenvedex.eform.guestmode.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.fenvedex.eform.R;
import net.fenvedex.eform.guestmode.GuestModeManager;

public class GuestModeFile {
    // sample form / brochure ids
    public static final String SAMPLE_KR_EFORM_JOIN_FORM = "54237982062a737e302b377d";
    public static final String SAMPLE_KR_ION_EFORM_BROCHURE = "544f3feae4b0462329f3902b";
    public static final String SAMPLE_KR_SERVICE_GUIDE_BROCHURE = "544f442fe4b0462329f39d9e";
    public static final String SAMPLE_KR_APPLICATION_TUTORIAL_BROCHURE = "544f4442e4b0462329f39ec7";

    public static final String SAMPLE_EN_EFORM_JOIN_FORM = "5434ca00e4b079243253d292";
    public static final String SAMPLE_EN_ION_EFORM_BROCHURE = "544f4961e4b0462329f3d290";
    public static final String SAMPLE_EN_SERVICE_GUIDE_BROCHURE = "544f499be4b0462329f3d423";
    public static final String SAMPLE_EN_APPLICATION_TUTORIAL_BROCHURE = "544f49ace4b0462329f3d562";

    public static final String SAMPLE_JA_EFORM_JOIN_FORM = "553dc044e4b0fbe8583604b4";
    public static final String SAMPLE_JA_ION_EFORM_BROCHURE = "55da84d7e4b032f82e294d7d";
    public static final String SAMPLE_JA_SERVICE_GUIDE_BROCHURE = "55da8535e4b032f82e29560b";
    public static final String SAMPLE_JA_APPLICATION_TUTORIAL_BROCHURE = "55da85bbe4b032f82e2974e2";

    /**
     * Used to open raw resources and to locate the cache directory.
     */
    private Context context;

    public GuestModeFile(Context context) {
        this.context = context;
    }

    /**
     * Returns null for any id outside the twelve constants, and callers receive that null
     * unchanged.
     */
    public InputStream open(String id) {
        return getInputStream(id);
    }

    private InputStream getInputStream(String id) {
        InputStream inputStream = null;
        if (id.equals(SAMPLE_KR_EFORM_JOIN_FORM) ||
                id.equals(SAMPLE_EN_EFORM_JOIN_FORM) ||
                id.equals(SAMPLE_JA_EFORM_JOIN_FORM)
                ) {
            inputStream = context.getResources().openRawResource(R.raw.sample_form_eform_join);
        } else if (id.equals(SAMPLE_KR_ION_EFORM_BROCHURE) ||
                id.equals(SAMPLE_EN_ION_EFORM_BROCHURE) ||
                id.equals(SAMPLE_JA_ION_EFORM_BROCHURE)
                ) {
            inputStream = context.getResources().openRawResource(R.raw.sample_brochure_ion_eform);
        } else if (id.equals(SAMPLE_KR_SERVICE_GUIDE_BROCHURE) ||
                id.equals(SAMPLE_EN_SERVICE_GUIDE_BROCHURE) ||
                id.equals(SAMPLE_JA_SERVICE_GUIDE_BROCHURE)
                ) {
            inputStream = context.getResources().openRawResource(R.raw.sample_brochure_service_guide);
        } else if (id.equals(SAMPLE_KR_APPLICATION_TUTORIAL_BROCHURE) ||
                id.equals(SAMPLE_EN_APPLICATION_TUTORIAL_BROCHURE) ||
                id.equals(SAMPLE_JA_APPLICATION_TUTORIAL_BROCHURE)
                ) {
            inputStream = context.getResources().openRawResource(R.raw.sample_brochure_application_tutorial);
        }

        return inputStream;
    }

    /**
     * get img file in cache, if not in cache, create cache
     */
    public File getImgResourceFile(GuestModeManager guestModeManager, String fileName) {
        //TODO : 아래와 같이 2개의 기능이 섞여있는 것이 아닌가로 보이는 겨웅 command. query pattern 입력 권장

        File cacheDirectory = context.getCacheDir();
        cacheDirectory.mkdirs();

        File cacheFile = new File(cacheDirectory, fileName);
        // A cached file is reused only when it is a non-empty regular file; a missing or empty
        // file counts as a miss.
        if(cacheFile.exists() && cacheFile.isFile() && cacheFile.length() > 0) {
            return cacheFile;
        }
        else {
            // 1 remove empty or invalid cache entry
            cacheFile.delete();
            // 2 copy rawFile to cache
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = guestModeManager.getImgResource(fileName);
                // On a miss, the cache file name doubles as the raw resource name, and
                // getImgResource strips its last four characters to find the image.
                out = new FileOutputStream(cacheFile);

                int count = 0;
                // Copies in 4086-byte chunks until read returns -1.
                byte[] buffer = new byte[4086];

                while((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                out.close();
                in.close();
            }
            catch (Exception e) {
                // Failures are printed and not rethrown, and both streams are closed again in
                // finally with any close errors ignored. The cache file is returned even when the
                // copy failed, and an empty file is replaced on the next call.
                e.printStackTrace();
                try {
                    out.close();
                }
                catch (Exception ignored){}
                try {
                    if(in != null) in.close();
                }
                catch (Exception ignored){}
            }
            finally {
                try {
                    out.close();
                }
                catch (Exception ignored){}
                try {
                    if(in != null) in.close();
                }
                catch (Exception ignored){}
            }
            // 3 out file
            return cacheFile;
        }
    }
}
