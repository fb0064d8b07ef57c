/*
 * Text view that, after its normal drawing, paints a badge centred on its top-left corner: a
 * drawable background with white text on top. Each constructor loads the background and reads its
 * padding. setBadgeText stores the text and triggers a redraw. onDraw sizes the badge from the
 * measured text plus padding, keeps it at least as wide as its 20dp height, widens the clip up and
 * left so the overhanging part shows, and then draws; null or empty text draws no badge.
 */
package net.fenvedex.eform.re.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.re.util.JUtil;

/**
 * TextView that draws a round badge with text at its top-left corner.
 *
 */

public class AttachmentBadgeTextView extends TextView {

    public AttachmentBadgeTextView(final Context context) {
        super(context);
        internalInitialize();
    }

    public AttachmentBadgeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        internalInitialize();
    }

    public AttachmentBadgeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        internalInitialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AttachmentBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInitialize();
    }

    /**
     * Reused on every draw and reset from the view's paint at the start of each onDraw.
     */
    private final TextPaint badgeTextPaint = new TextPaint();
    private Drawable badgeBackground;
    private String badgeText = "";
    private final Rect badgeBackgroundPadding = new Rect();

    private void internalInitialize() {
        badgeBackground = JUtil.getDrawableByVersion(getContext(), R.drawable.round_rect_menu_badge);
        // The padding is read once here and later added to the measured text width.
        badgeBackground.getPadding(badgeBackgroundPadding);
    }

    public void setBadgeText(final String badgeText) {
        this.badgeText = badgeText;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if(badgeBackground == null || badgeText == null || badgeText.isEmpty()) {
            return;
        }

        // Copies the view's paint for its typeface, then overrides alignment, size and colour.
        badgeTextPaint.set(getPaint());
        badgeTextPaint.setAntiAlias(true);
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        badgeTextPaint.setTextSize(getResources().getDimension(R.dimen.text_size_badge));
        badgeTextPaint.setColor(Color.WHITE);

        // For example, text measuring 13.2px with 6px padding on each side gives 14 + 12 = 26px.
        final int textWidth = (int) Math.ceil(badgeTextPaint.measureText(badgeText)) + badgeBackgroundPadding.left + badgeBackgroundPadding.right;
        final float descent = badgeTextPaint.descent();
        final float ascent = badgeTextPaint.ascent();

        final int badgeHeight = getDpToPx(20); // set default to dp
        // The badge is never narrower than it is tall; at density 2.0 the height is 40px, so a
        // text width of 26 still gives 40.
        final int badgeWidth = Math.max(badgeHeight, textWidth);
        // Change position of badge after calculated badgeWidth
        final int badgeOffsetX = -badgeWidth / 2;
        // Negative half-size offsets centre the badge on the view's origin, so half of it lies
        // above and left of the view.
        final int badgeOffsetY = -badgeHeight / 2;

        final Rect viewRect = new Rect();
        canvas.getClipBounds(viewRect);
        viewRect.left += badgeOffsetX;
        viewRect.top += badgeOffsetY;
        // The clip is extended by the offsets and replaced rather than intersected, so the
        // overhanging half is not cut off.
        canvas.clipRect(viewRect, Region.Op.REPLACE);

        // For example, a 40x40 badge gets bounds (-20, -20, 20, 20).
        badgeBackground.setBounds(
                0 + badgeOffsetX,
                0 + badgeOffsetY,
                badgeWidth + badgeOffsetX,
                badgeHeight + badgeOffsetY);

        // The background is drawn first so the text lands on top; x=0 with centre alignment
        // centres the text horizontally. The baseline is (badgeHeight - (descent - ascent)) / 2 +
        // descent, so height 40, ascent -22 and descent 6 give 12.
        badgeBackground.draw(canvas);
        // drawText(String text, float x, float y, Paint paint)
        canvas.drawText(
                badgeText,
                0,
                0 + ((badgeHeight - (descent - ascent)) / 2) +
                        (descent),
                badgeTextPaint);
    }

    /**
     * pxをdpに比例してスケールする
     *
     * @param dp dpに比例する数値
     * @return dpに対応した相対値 (px)
     */
    private final int getDpToPx(final int dp) {
        // Converts dp to px; 20dp at density 2.0 gives 40px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
