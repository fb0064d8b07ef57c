/*
 * Turns image data from byte arrays, streams, resources, files, bitmaps and pictures into Bitmaps
 * sized to a target width and height under a resize policy, with optional rotation and cropping.
 * The outer class holds the target size, policy and pixel config, set through chainable setters,
 * and passes them with each decode call to a static method of the nested Decode class. Most Decode
 * methods first read only the image bounds, then let optionsPost choose the output size and sample
 * size, then decode fully, scale and rotate with JBitmapUtil.to, and crop when the policy asks for
 * it. Exceptions and OutOfMemoryError are caught and printed rather than thrown.
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class JBitmapDecoder {

    /**
     * Target size handed unchanged to the resize policy, whose verify decides whether it is
     * usable; init sets both to 0.
     */
    private int dstWidth;
    private int dstHeight;
    private JResizePolicy resizePolicy;
    /**
     * Pixel config for decoding; RGB_565 also clears the alpha flag on the decoded source bitmap.
     */
    private Bitmap.Config quality;


    public JBitmapDecoder() {
        // Runs init so every setting has its default before the first decode.
        init();
    }

    /**
     * Resets all four settings to size 0x0, WH_MAX_N_CROP and ARGB_8888, and returns this so a
     * reused decoder can be reset and reconfigured in one chain.
     */
    public JBitmapDecoder init() {
        return setDstWidth(0).setDstHeight(0).setResizePolicy(JResizePolicy.WH_MAX_N_CROP).setQuality(Bitmap.Config.ARGB_8888);
    }

    public int getDstWidth() {
        return dstWidth;
    }

    public int getDstHeight() {
        return dstHeight;
    }

    public JResizePolicy getResizePolicy() {
        return resizePolicy;
    }

    public Bitmap.Config getQuality() {
        return quality;
    }

    public JBitmapDecoder setDstWidth(int dstWidth) {
        this.dstWidth = dstWidth;
        return this;
    }

    public JBitmapDecoder setDstHeight(int dstHeight) {
        this.dstHeight = dstHeight;
        return this;
    }

    /**
     * optionsPost calls verify and calculate on the policy without a null check, so a policy must
     * be set before decoding.
     */
    public JBitmapDecoder setResizePolicy(@NonNull JResizePolicy resizePolicy) {
        this.resizePolicy = resizePolicy;
        return this;
    }

    /**
     * A null config reaching the Decode methods is replaced with ARGB_8888 there.
     */
    public JBitmapDecoder setQuality(@NonNull Bitmap.Config quality) {
        this.quality = quality;
        return this;
    }

    public Bitmap decode(byte[] bytes) {
        // A rotation of 0 degrees does not swap width and height in optionsPost.
        return decode(bytes, 0);
    }

    public Bitmap decode(byte[] bytes, int degrees) {
        return Decode.ofBytes(bytes, resizePolicy, dstWidth, dstHeight, degrees, quality);
    }

    public Bitmap decode(InputStream is) {
        return decode(is, 0);
    }

    public Bitmap decode(InputStream is, int degrees) {
        return Decode.ofStream(is, resizePolicy, dstWidth, dstHeight, degrees, quality);
    }

    public Bitmap decode(int resId, Context context) {
        return decode(resId, context, 0);
    }

    public Bitmap decode(int resId, Context context, int degrees) {
        return Decode.ofResource(context, resId, resizePolicy, dstWidth, dstHeight, degrees, quality);
    }

    public Bitmap decode(String path) {
        // Passing fromAttr as true means the rotation comes from the file's EXIF data, and the 0
        // given here is ignored.
        return decode(path, true, 0);
    }

    /**
     * When fromAttr is true, degrees is ignored and the rotation is read with
     * JImageUtil.degreeOfExifInfo; when false, the given degrees are used as is.
     */
    public Bitmap decode(String path, boolean fromAttr, int degrees) {
        if (fromAttr) {
            return Decode.ofFile(path, resizePolicy, dstWidth, dstHeight, quality);
        } else {
            return Decode.ofFile(path, resizePolicy, dstWidth, dstHeight, degrees, quality);
        }
    }

    public Bitmap decode(File file) {
        return decode(file, true, 0);
    }

    /**
     * Same choice as the path overload: EXIF rotation when fromAttr is true, otherwise the given
     * degrees.
     */
    public Bitmap decode(File file, boolean fromAttr, int degrees) {
        if (fromAttr) {
            return Decode.ofFile(file, resizePolicy, dstWidth, dstHeight, quality);
        } else {
            return Decode.ofFile(file, resizePolicy, dstWidth, dstHeight, degrees, quality);
        }
    }


    public static class Decode {

        /**
         * Options come back in bounds-only mode, so the first decode fills outWidth and outHeight
         * without allocating pixels.
         */
        private static BitmapFactory.Options optionsPre(Bitmap.Config quality) {

            BitmapFactory.Options options = new BitmapFactory.Options();

            if (null == quality) {
                quality = Bitmap.Config.ARGB_8888;
            }

            options.inJustDecodeBounds = true;
            options.inPreferredConfig = quality;

            return options;
        }

        /**
         * Returns the size for JBitmapUtil.to and, as a side effect, sets inSampleSize and turns
         * off bounds-only mode so the caller's second decode loads pixels. If the policy rejects
         * the target size, it returns the target size unchanged and leaves the options in
         * bounds-only mode.
         */
        private static JSize optionsPost(@NonNull BitmapFactory.Options options, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees) {

            JSize finalSize = new JSize();
            finalSize.setWidth(dstWidth).setHeight(dstHeight);

            if (!policy.verify(dstWidth, dstHeight)) {
                return finalSize;
            }

            JSize srcSize = new JSize();
            srcSize.setWidth(options.outWidth).setHeight(options.outHeight);

            // A 90 or 270 degree rotation exchanges width and height
            if (degrees % 180 == 90) {
                // Only degrees whose remainder by 180 is 90 swap, such as 90, 270 or 450; in Java
                // -90 % 180 is -90, so negative angles do not swap.
                srcSize.swap();
            }

            // The policy works in the rotated frame: a 4000x3000 source turned 90 degrees is
            // measured as 3000x4000 against the target.
            finalSize = policy.calculate(srcSize.getWidth(), srcSize.getHeight(), dstWidth, dstHeight);

            if (degrees % 180 == 90) {
                // Swapped back to the source's own orientation, since these dimensions go to
                // JBitmapUtil.to together with degrees.
                finalSize.swap();
            }

            // The sample size is computed from the rotated source size and the target, so the full
            // decode can load a reduced image before exact scaling.
            options.inSampleSize = JBitmapUtil.calculateSampleSize(srcSize.getWidth(), srcSize.getHeight(), dstWidth, dstHeight);
            options.inJustDecodeBounds = false;

            return finalSize;
        }

        /**
         * Returns 0x0 for a null, missing, non-regular or empty file; otherwise reports whatever
         * bounds a bounds-only decode of the file produces.
         */
        public static JSize justBoundsOfFile(File file) {

            JSize finalSize = new JSize().setWidth(0).setHeight(0);

            if (null == file) {
                return finalSize;
            }

            if (!file.exists()) {
                return finalSize;
            }

            if (!file.isFile()) {
                return finalSize;
            }

            if (file.length() < 1) {
                return finalSize;
            }

            BitmapFactory.Options options = optionsPre(null);

            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            finalSize.setWidth(options.outWidth).setHeight(options.outHeight);

            return finalSize;
        }

        /**
         * Decodes nothing; it copies the bitmap's size into outWidth and outHeight so optionsPost
         * can compute the output size, and the inSampleSize it sets has no use here.
         */
        public static Bitmap ofBitmap(Bitmap srcBitmap, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees, Bitmap.Config quality, boolean recycle) {

            if (!JBitmapUtil.isUsable(srcBitmap)) {
                return null;
            }

            if (null == quality) {
                quality = Bitmap.Config.ARGB_8888;
            }

            Bitmap dstBitmap = null;

            try {

                BitmapFactory.Options options = optionsPre(quality);

                options.outWidth = srcBitmap.getWidth();
                options.outHeight = srcBitmap.getHeight();

                JSize finalSize = optionsPost(options, policy, dstWidth, dstHeight, degrees);

                if (null != finalSize) {

                    // Marks the source opaque when RGB_565 is requested and as having alpha
                    // otherwise.
                    srcBitmap.setHasAlpha(quality != Bitmap.Config.RGB_565);

                    dstBitmap = JBitmapUtil.to(srcBitmap, finalSize.getWidth(), finalSize.getHeight(), degrees, recycle);

                    if (policy.needCrop()) {
                        // When the policy asks for cropping, the scaled result is cut to exactly
                        // dstWidth x dstHeight.
                        dstBitmap = JBitmapUtil.crop(dstBitmap, dstWidth, dstHeight, true);
                    }

                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On OutOfMemoryError any partial result is recycled and dropped, and the
                // collector is asked to run before null is returned.
                JBitmapUtil.recycle(dstBitmap);
                dstBitmap = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // With recycle true the caller's bitmap is recycled on every path, success or
                // failure, so the caller must not use it afterwards.
                if (recycle) {
                    JBitmapUtil.recycle(srcBitmap);
                }
            }

            return dstBitmap;
        }

        /**
         * A null or empty array returns null at once; otherwise the same array is decoded twice,
         * once for bounds and once for pixels.
         */
        public static Bitmap ofBytes(byte[] srcBytes, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees, Bitmap.Config quality) {

            if (null == srcBytes) {
                return null;
            }

            if (srcBytes.length < 1) {
                return null;
            }

            if (null == quality) {
                quality = Bitmap.Config.ARGB_8888;
            }

            Bitmap srcBitmap = null;
            Bitmap dstBitmap = null;

            try {

                BitmapFactory.Options options = optionsPre(quality);

                BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length, options);

                JSize finalSize = optionsPost(options, policy, dstWidth, dstHeight, degrees);

                if (null != finalSize) {
                    // This decode applies inSampleSize; for example a sample size of 4 loads a
                    // 4000x3000 image as 1000x750 before JBitmapUtil.to scales it to the final
                    // size.
                    srcBitmap = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length, options);
                    srcBitmap.setHasAlpha(quality != Bitmap.Config.RGB_565);
                    // Passes true because srcBitmap exists only inside this method; the finally
                    // block also recycles it.
                    dstBitmap = JBitmapUtil.to(srcBitmap, finalSize.getWidth(), finalSize.getHeight(), degrees, true);

                    if (policy.needCrop()) {
                        dstBitmap = JBitmapUtil.crop(dstBitmap, dstWidth, dstHeight, true);
                    }

                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                JBitmapUtil.recycle(dstBitmap);
                dstBitmap = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                JBitmapUtil.recycle(srcBitmap);
            }

            return dstBitmap;
        }

        /**
         * A stream can be read only once, but decoding needs two passes, so the whole stream is
         * first copied into memory in 8 KB chunks and then handed to ofBytes.
         */
        public static Bitmap ofStream(InputStream stream, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees, Bitmap.Config quality) {

            if (null == stream) {
                return null;
            }

            Bitmap dstBitmap = null;
            ByteArrayOutputStream baos = null;
            BufferedInputStream bis = null;

            try {

                baos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(stream);
                byte[] temp = new byte[8192];
                int read;

                while ((read = bis.read(temp)) != -1) {
                    baos.write(temp, 0, read);
                }
                baos.flush();

                // ofBytes catches its own errors, so the catches below mostly cover reading and
                // buffering the stream.
                dstBitmap = ofBytes(baos.toByteArray(), policy, dstWidth, dstHeight, degrees, quality);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                JBitmapUtil.recycle(dstBitmap);
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (null != baos) {
                    try {
                        baos.close();
                    } catch (Exception ex) {

                    }
                }

                // Closing the BufferedInputStream also closes the caller's stream.
                if (null != bis) {
                    try {
                        bis.close();
                    } catch (Exception ex) {

                    }
                }
            }

            return dstBitmap;
        }

        public static Bitmap ofResource(Context context, int resId, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees, Bitmap.Config quality) {

            if (null == context) {
                return null;
            }

            // Resource ids below 1 are rejected and return null.
            if (resId < 1) {
                return null;
            }

            if (null == quality) {
                quality = Bitmap.Config.ARGB_8888;
            }

            Bitmap srcBitmap = null;
            Bitmap dstBitmap = null;

            try {

                BitmapFactory.Options options = optionsPre(quality);

                // Turns off density scaling so the bounds, the sample size and the full decode all
                // use the resource's stored pixel size.
                options.inScaled = false;

                BitmapFactory.decodeResource(context.getResources(), resId, options);

                JSize finalSize = optionsPost(options, policy, dstWidth, dstHeight, degrees);

                if (null != finalSize) {
                    srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                    srcBitmap.setHasAlpha(quality != Bitmap.Config.RGB_565);
                    dstBitmap = JBitmapUtil.to(srcBitmap, finalSize.getWidth(), finalSize.getHeight(), degrees, true);

                    if (policy.needCrop()) {
                        dstBitmap = JBitmapUtil.crop(dstBitmap, dstWidth, dstHeight, true);
                    }

                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                JBitmapUtil.recycle(dstBitmap);
                dstBitmap = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                JBitmapUtil.recycle(srcBitmap);
            }

            return dstBitmap;
        }

        public static Bitmap ofFile(File file, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, Bitmap.Config quality) {
            // Reads the rotation from the file's EXIF data and then applies the full file path.
            return ofFile(file, policy, dstWidth, dstHeight, JImageUtil.degreeOfExifInfo(file), quality);
        }

        public static Bitmap ofFile(String filePath, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, Bitmap.Config quality) {
            return ofFile(filePath, policy, dstWidth, dstHeight, JImageUtil.degreeOfExifInfo(filePath), quality);
        }

        /**
         * Rejects null, missing, non-regular and empty files before decoding by absolute path.
         */
        public static Bitmap ofFile(File file, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees, Bitmap.Config quality) {

            if (null == file) {
                return null;
            }

            if (!file.exists()) {
                return null;
            }

            if (!file.isFile()) {
                return null;
            }

            if (file.length() < 1) {
                return null;
            }

            return ofFile(file.getAbsolutePath(), policy, dstWidth, dstHeight, degrees, quality);
        }

        public static Bitmap ofFile(String filePath, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees, Bitmap.Config quality) {

            // Null or empty paths return null without touching the file system.
            if (null == filePath || filePath.isEmpty()) {
                return null;
            }

            if (null == quality) {
                quality = Bitmap.Config.ARGB_8888;
            }

            Bitmap srcBitmap = null;
            Bitmap dstBitmap = null;

            try {

                BitmapFactory.Options options = optionsPre(quality);

                // The first pass fills only the bounds; the second decode below runs after
                // optionsPost has changed the same options object.
                BitmapFactory.decodeFile(filePath, options);

                JSize finalSize = optionsPost(options, policy, dstWidth, dstHeight, degrees);

                if (null != finalSize) {

                    srcBitmap = BitmapFactory.decodeFile(filePath, options);
                    srcBitmap.setHasAlpha(quality != Bitmap.Config.RGB_565);
                    dstBitmap = JBitmapUtil.to(srcBitmap, finalSize.getWidth(), finalSize.getHeight(), degrees, true);

                    if (policy.needCrop()) {
                        dstBitmap = JBitmapUtil.crop(dstBitmap, dstWidth, dstHeight, true);
                    }

                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                JBitmapUtil.recycle(dstBitmap);
                dstBitmap = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                JBitmapUtil.recycle(srcBitmap);
            }

            return dstBitmap;
        }

        /**
         * Always renders at ARGB_8888 and leaves the source Picture alone; the sample size from
         * optionsPost has no use here.
         */
        public static Bitmap ofPicture(Picture srcPicture, @NonNull JResizePolicy policy, int dstWidth, int dstHeight, int degrees) {

            if (null == srcPicture) {
                return null;
            }

            Bitmap.Config quality = Bitmap.Config.ARGB_8888;
            Bitmap dstBitmap = null;

            try {

                BitmapFactory.Options options = optionsPre(quality);

                options.outWidth = srcPicture.getWidth();
                options.outHeight = srcPicture.getHeight();

                JSize finalSize = optionsPost(options, policy, dstWidth, dstHeight, degrees);

                if (null != finalSize) {
                    // The picture's reported size stands in for decoded bounds, and JBitmapUtil.to
                    // renders it straight at the final size with the rotation.
                    dstBitmap = JBitmapUtil.to(srcPicture, finalSize.getWidth(), finalSize.getHeight(), degrees);

                    if (policy.needCrop()) {
                        dstBitmap = JBitmapUtil.crop(dstBitmap, dstWidth, dstHeight, true);
                    }

                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                JBitmapUtil.recycle(dstBitmap);
                dstBitmap = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return dstBitmap;
        }

    }

}
