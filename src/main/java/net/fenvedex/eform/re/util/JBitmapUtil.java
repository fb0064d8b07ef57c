/*
 * Helpers that resize, rotate, round, circle-crop and center-crop Android bitmaps, plus a
 * sample-size calculator for decoding. Each transform follows the same pattern: it checks the
 * source with isUsable, builds a new bitmap inside a try block, and on OutOfMemoryError recycles
 * what it can and requests a GC. It then recycles the source when isReleaseSrcBitmap is set and
 * the result is a different object, and sets DENSITY_NONE on a usable result. recycle only frees
 * bitmaps that isRecyclable accepts, so an immutable bitmap is never recycled here. Failures
 * return null, not an exception.
 */
package net.fenvedex.eform.re.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class JBitmapUtil {
	//// ETC/BASIC ////

	public static boolean isUsable(Bitmap bitmap) {
		if (bitmap == null)
			return false;
		return !bitmap.isRecycled();
	}

	/**
	 * Only a non-null, non-recycled, mutable bitmap passes, so every recycle path in this class
	 * leaves immutable bitmaps alive.
	 */
	public static boolean isRecyclable(Bitmap bitmap) {
		if (!isUsable(bitmap))
			return false;
		if (!bitmap.isMutable())
			return false;
		return true;
	}

	public static void recycle(Bitmap bitmap) {
		if (isRecyclable(bitmap))
			bitmap.recycle();
	}

	/**
	 * Any exception from getting or recycling the inner bitmap is swallowed, so the callback is
	 * still cleared afterwards and the drawable stops holding on to its view.
	 */
	public static void recycle(Drawable drawable) {
		if (drawable == null)
			return;
		try {
			if (drawable instanceof BitmapDrawable) {
				recycle(((BitmapDrawable) drawable).getBitmap());
			}
		} catch (Exception e) {
		}
		drawable.setCallback(null);
	}

	/**
	 * ARGB_8888 is the fallback when the bitmap is null or recycled.
	 */
	public static Bitmap.Config getConfig(Bitmap bitmap) {
		if (!isUsable(bitmap))
			return Bitmap.Config.ARGB_8888;
		return bitmap.getConfig();
	}

	//// ETC/CALCULATE SIZE ////

	public static int calculateSampleSize(int width, int height, int destWidth, int destHeight) {
		return calculateSampleSize(new JSize().setWidth(width).setHeight(height), new JSize().setWidth(destWidth).setHeight(destHeight));
	}

	/**
	 * The ratio is taken per axis and the larger one wins, then rounded down to a power of two. A
	 * zero width or height in dest skips that axis, and if both are zero the result is 1. Example:
	 * src 1000x800 and dest 100x100 give 10 and 8, so the ratio is 10; 10 & 9 is 8, not 0, so
	 * highestOneBit(9) gives 8. For 16, 16 & 15 is 0, so 16 is kept.
	 */
	public static int calculateSampleSize(@NonNull JSize src, @NonNull JSize dest) {
		int sampleSize = 1;
		if (!dest.isZeroWidth()) {
			sampleSize = Math.max(1, src.getWidth() / dest.getWidth());
		}
		if (!dest.isZeroHeight()) {
			sampleSize = Math.max(sampleSize, src.getHeight() / dest.getHeight());
		}
		// 1보다 큰 경우, 특정 sample size로 bitmap을 생성함
		// 2의 승수 형태만 가능하므로 해당 수치 내림함
		// 16(0b0000_0000_0001_0000) -> 15(0b0000_0000_0000_1111) -> 0b0000_0000_0000_1111 & 0b0000_0000_0001_0000 = 0
		// 15(0b0000_0000_0000_1111) -> 14(0b0000_0000_0000_1110) -> 0b0000_0000_0000_1110 & 0b0000_0000_0000_1111 = 1110(2진수)
		// 15(0b0000_0000_0000_1111) -> Integer.highestOneBit( 14 ) -> 0b0000_0000_0000_1000 -> sampleSize 8 (=1/8)
		if (sampleSize > 1) {
			int prevSampleSize = sampleSize;
			sampleSize--;
			sampleSize = (prevSampleSize & sampleSize) == 0 ? prevSampleSize : Integer.highestOneBit(sampleSize);
		}
		return sampleSize;
	}

	//// Scale Bitmap ////

	/**
	 * 입력 된 bitmap을 width x height 크기로 변경, degree 만큼 회전한 bitmap 생성
	 * @param degree 변경할 각도
	 */
	public static Bitmap to(Bitmap src, int width, int height, int degree, boolean isReleaseSrcBitmap) {
		Bitmap dest = null;
		if (isUsable(src)) {
			if (src.getWidth() == width && src.getHeight() == height && degree % 360 == 0) {
				// 동일 크기 요청시 복사본 생성하지 않고 그대로 넘김
				dest = src;
			} else {
				try {
					float pivotX = src.getWidth() / 2f;
					float pivotY = src.getHeight() / 2f;
					float scaleX = width / (float) src.getWidth();
					float scaleY = height / (float) src.getHeight();

					Matrix matrix = new Matrix();
					matrix.postScale(scaleX, scaleY, pivotX, pivotY);
					matrix.postRotate(degree, pivotX, pivotY);

					dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					recycle((Bitmap) null);
					// On OutOfMemoryError the source is recycled only when isReleaseSrcBitmap is
					// true, so the caller's bitmap is otherwise kept.
					if (isReleaseSrcBitmap)
						recycle(src);
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (isReleaseSrcBitmap && src != dest)
			recycle(src);
		if (isUsable(dest))
			dest.setDensity(Bitmap.DENSITY_NONE);
		return dest;
	}

	/**
	 * A picture with width or height below 1 yields null. Otherwise it is drawn at its own size
	 * into an ARGB_8888 bitmap, which is passed on with release set to true. That temporary bitmap
	 * is therefore recycled unless to() returns it unchanged.
	 */
	public static Bitmap to(Picture src, int width, int height, int degree) {
		Bitmap dest = null;
		if (src != null && src.getWidth() >= 1 && src.getHeight() >= 1) {
			Bitmap tmp = null;
			try {
				tmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
				new Canvas(tmp).drawPicture(src);
				dest = to(tmp, width, height, degree, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				recycle((Bitmap) null);
				recycle(tmp);
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isUsable(dest))
			dest.setDensity(Bitmap.DENSITY_NONE);
		return dest;
	}

	//// Edit Bitmap ////

	public static Bitmap toRounded(Bitmap src, float rx, boolean isReleaseSrcBitmap) {
		Bitmap dest = null;
		if (isUsable(src)) {
			try {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
				new Canvas(dest).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), rx, rx, paint);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				recycle(dest);
				if (isReleaseSrcBitmap)
					recycle(src);
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isReleaseSrcBitmap && src != dest)
			recycle(src);
		if (isUsable(dest))
			dest.setDensity(Bitmap.DENSITY_NONE);
		return dest;
	}

	/**
	 * The largest centered square is cut out and then painted as a circle. Example: for 300x200,
	 * size is 200, the square starts at x 50, y 0, and the circle has radius 100 centered at (100,
	 * 100).
	 */
	public static Bitmap toCircle(Bitmap src, boolean isReleaseSrcBitmap) {
		Bitmap tmp = null;
		Bitmap dest = null;
		if (isUsable(src)) {
			try {
				int size = Math.min(src.getWidth(), src.getHeight());
				float radius = size / 2f;
				tmp = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setShader(new BitmapShader(tmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				dest = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				new Canvas(dest).drawCircle(radius, radius, radius, paint);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				recycle(dest);
				recycle(tmp);
				if (isReleaseSrcBitmap)
					recycle(src);
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// tmp is only an intermediate for the shader, so it is released once dest exists. recycle
		// still skips it if it is immutable.
		if (dest != tmp)
			recycle(tmp);
		if (isReleaseSrcBitmap && src != dest)
			recycle(src);
		if (isUsable(dest))
			dest.setDensity(Bitmap.DENSITY_NONE);
		return dest;
	}

	/**
	 * Center-crops only along axes where the requested size is positive and smaller than the
	 * source; the other axes keep the full source size. The method never enlarges. Example: src
	 * 400x300 with a request of 200x500 crops width only, with x = 100, and returns 200x300. If
	 * neither axis needs cropping, src itself is returned.
	 */
	public static Bitmap crop(Bitmap src, int width, int height, boolean isReleaseSrcBitmap) {
		Bitmap dest = null;
		if (isUsable(src)) {
			if (src.getWidth() == width && src.getHeight() == height) {
				// 동일 크기 요청시 복사본 생성하지 않고 그대로 넘김
				dest = src;
			} else {
				boolean needWidthCrop = width > 0 && src.getWidth() > width;
				boolean needHeightCrop = height > 0 && src.getHeight() > height;
				try {
					if (needWidthCrop || needHeightCrop) {
						int x = 0, y = 0;
						if (needWidthCrop) {
							x = (src.getWidth() - width) / 2;
						} else {
							width = src.getWidth();
							x = 0;
						}
						if (needHeightCrop) {
							y = (src.getHeight() - height) / 2;
						} else {
							height = src.getHeight();
							y = 0;
						}
						dest = Bitmap.createBitmap(src, x, y, width, height);
					} else {
						dest = src;
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					recycle((Bitmap) null);
					if (isReleaseSrcBitmap)
						recycle(src);
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (isReleaseSrcBitmap && src != dest)
			recycle(src);
		if (isUsable(dest))
			dest.setDensity(Bitmap.DENSITY_NONE);
		return dest;
	}
}
