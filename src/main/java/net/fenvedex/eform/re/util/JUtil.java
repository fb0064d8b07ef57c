/*
 * Static Android helpers for logging, choosing the right API for the SDK level when setting
 * backgrounds, removing layout listeners and loading drawables, parsing color codes, checking the
 * UI thread, showing and hiding the soft keyboard, and resolving a media content URI to a file
 * path. The keyboard methods share a contract: the optional after callback runs at once when there
 * is no view or the input method manager reports failure. Otherwise it is posted to the view when
 * the manager sends its result.
 */
package net.fenvedex.eform.re.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class JUtil {
    /**
     * String.format runs only when arguments are given, so a lone format containing % is logged
     * verbatim. The message is logged at error level and also returned.
     */
    public static String log(String format, Object... args) {
        if (args != null && args.length >= 1) {
            format = String.format(format, args);
        }
        Log.e("kjhkjh", format);
        return format;
    }

    @SuppressLint("NewApi")
    public static void setBackgroundByVersion(View v, Drawable drawable) {
        if (v == null)
            return;

        if (Build.VERSION.SDK_INT >= 16)
            v.setBackground(drawable);
        else
            v.setBackgroundDrawable(drawable);
    }

    public static void removeViewGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view == null)
            return;

        if (Build.VERSION.SDK_INT < 16) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @SuppressLint("NewApi")
    public static Drawable getDrawableByVersion(@NonNull Context context, int drawableRes) {
        if (Build.VERSION.SDK_INT < 21) {
            return context.getResources().getDrawable(drawableRes);
        }
        return context.getResources().getDrawable(drawableRes, null);
    }

    /**
     * A null code becomes opaque black, and a missing leading # is added, so "ff0000" is parsed as
     * "#ff0000". Color.parseColor throws IllegalArgumentException for text it cannot read.
     */
    public static int parseColor(String code) {
        if (code == null) {
            code = "#ff000000";
        } else if (code.startsWith("#") == false) {
            code = "#".concat(code);
        }
        return Color.parseColor(code);
    }

    //// THREAD ////

    public static boolean isUiThread() {
        // Compares thread ids with the main looper's thread, so it works from any thread without a
        // handler.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    //// INPUT METHOD ////

    public static boolean keyboardShow(final View focusView) {
        return keyboardShow(focusView, null);
    }

    /**
     * Focus is requested before showSoftInput because the input method shows for the focused view.
     * Posting after through focusView puts it on the view's thread instead of the thread that
     * delivered the result.
     */
    public static boolean keyboardShow(final View focusView, final Runnable after) {
        if (focusView == null) {
            if (after != null)
                after.run();
            return false;
        }
        focusView.requestFocus();
        InputMethodManager imm = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isShow = imm.showSoftInput(focusView, 0, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (after != null)
                    focusView.post(after);
            }
        });
        if (!isShow) {
            if (after != null)
                after.run();
        }
        return isShow;
    }

    public static boolean keyboardHide(final View focusView) {
        return keyboardHide(focusView, null);
    }

    /**
     * Focus is cleared if the view has it, otherwise requested. The keyboard is then hidden using
     * the view's window token, so the view should be attached to a window.
     */
    public static boolean keyboardHide(final View focusView, final Runnable after) {
        if (focusView == null) {
            if (after != null)
                after.run();
            return false;
        }
        if (focusView.hasFocus())
            focusView.clearFocus();
        else
            focusView.requestFocus();
        InputMethodManager imm = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isHide = imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (after != null)
                    focusView.post(after);
            }
        });
        if (!isHide) {
            if (after != null)
                after.run();
        }
        return isHide;
    }

    /**
     * The loader is queried synchronously on the calling thread for the media DATA column. A null
     * cursor, an empty result or a missing column falls into the catch, so the method returns ""
     * rather than throwing. The cursor is closed in every case.
     */
    public static String getRealPathFromUri(Activity activity, Uri contentUri) {
        if (contentUri == null)
            return "";
        String path = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;

        try {
            CursorLoader cursorLoader = new CursorLoader(activity, contentUri, proj, null, null, null);
            cursor = cursorLoader.loadInBackground();
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
            path = cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
            path = "";
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return path;
    }
}
