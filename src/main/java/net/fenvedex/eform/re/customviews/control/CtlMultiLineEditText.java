/*
 * An edit text that keeps its text inside a fixed box by changing the font size as lines are added
 * or removed. setTextSizeRange should be called first: it stores the min and max pixel sizes,
 * works out from the box height how many lines fit at each size and a resize step, and fixes the
 * line count. On every text change the watcher lays the text out with StaticLayout at the current,
 * max and min sizes and picks a new size. When even the min size overflows, it can drop the newly
 * inserted characters. Focus changes and the back key are reported to an optional OnListener.
 */
package net.fenvedex.eform.re.customviews.control;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;

import net.fenvedex.eform.re.util.JUtil;

public class CtlMultiLineEditText extends CtlEditText{

    /**
     * Callbacks for gaining focus, losing focus and hiding the keyboard with the back key.
     */
    public static interface OnListener {
        public void onFocusGet();

        public void onFocusLose();

        public void onKeyboardHidden();
    }

    /**
     * One-character string laid out in setTextSizeRange to measure the height of a single line at
     * a given size.
     */
    static final String MEASURE_TEXT = "\ud573";
    private OnListener mOnListener = null;
    /**
     * Sizes are in pixels, because they are applied with unit 0 (COMPLEX_UNIT_PX); these defaults
     * hold until setTextSizeRange replaces them.
     */
    private float mMinTextSize = 7f;
    private float mMaxTextSize = 10f;
    /**
     * Number of lines that fit at the max size; text that needs no more lines than this at the max
     * size gets the max size.
     */
    private int mCalculatedMinLines = 1;
    /**
     * Number of lines that fit at the min size; text that needs more lines than this even at the
     * min size counts as overflow.
     */
    private int mCalculatedMaxLines = 2;
    /**
     * Step by which the size grows or shrinks in the watcher's loops; setTextSizeRange derives it
     * from the box height.
     */
    private float mTextSizeOffset = 0.5f;
    private boolean mDisableInputOnMinSize = true;

    public CtlMultiLineEditText(Context context) {
        super(context);

        setIncludeFontPadding(false);
        setHorizontallyScrolling(false);

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        clearFocus();

        setDisableInputOnMinSize(true);

        this.addTextChangedListener(new TextWatcher() {

            private int lastLineCount = 1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Remembers the line count before the edit, so onTextChanged can tell whether the
                // edit added or removed lines.
                lastLineCount = getLineCount();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                // Before the first layout pass the view has no measured size, so nothing can be
                // measured and the size is left alone.
                if (width < 1 || height < 1)
                    return;

                String text = s.toString();
                float textSize = getTextSize();
                StaticLayout layout = new StaticLayout(text, getMeasureTextPaint(textSize),
                        width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                // Three cases: short text gets the max size, overflowing text gets the min size,
                // and anything in between is resized step by step.
                if (new StaticLayout(text, getMeasureTextPaint(mMaxTextSize), width,
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, false).getLineCount() <= mCalculatedMinLines) {
                    // 글자 수가 적을때
                    textSize = mMaxTextSize;
                } else if (new StaticLayout(text, getMeasureTextPaint(mMinTextSize), width,
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, false).getLineCount() > mCalculatedMaxLines) {
                    // 글자 수가 넘칠때
                    textSize = mMinTextSize;
                    if (mDisableInputOnMinSize) {
                        // before <= 0 limits the rollback to pure insertions, and count != length
                        // skips a change that replaced the whole text; replacements are kept even
                        // when they overflow.
                        if (before <= 0) {
                            if (count != text.length()) {
                                // Rebuilds the text without the inserted run. Example: inserting
                                // "abc" at start 5 gives count 3, so fix = text[0,5) +
                                // text[8,end).
                                String fix = text.substring(0, start);
                                if (start < text.length()) {
                                    int from = start + count;
                                    int max = text.length();
                                    if (max > from) {
                                        fix += text.substring(from, max);
                                    }
                                }
                                // The watcher is detached around setText so the rollback does not
                                // re-enter this method; the cursor goes back to where the
                                // insertion began.
                                removeTextChangedListener(this);
                                setText(fix);
                                setSelection(start);
                                addTextChangedListener(this);
                            }
                        }
                    }
                } else {
                    float offset = mTextSizeOffset;
                    if (offset < 0f) {
                        // A negative step would reverse the loops, so it falls back to 0.5.
                        offset = 0.5f;
                    }

                    // The size only changes when the line count changed; edits within a line keep
                    // the current size.
                    if (layout.getLineCount() != lastLineCount) {
                        if (layout.getLineCount() < lastLineCount) {
                            // -> 줄수가 줄어들었을 경우 폰트 크게처리 시작한다
                            while (layout.getHeight() < height) {
                                float sz = textSize + offset;
                                if (sz > mMaxTextSize) {
                                    textSize = mMaxTextSize;
                                    break;
                                } else {
                                    layout = new StaticLayout(text, getMeasureTextPaint(sz), width,
                                            Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                                    if (layout.getHeight() > height)
                                        break;
                                    else
                                        textSize = sz;
                                }
                            }
                        } else if (layout.getLineCount() > lastLineCount) {
                            // -> 줄수가 늘어났을 경우 폰트 작게 처리 시작한다
                            while (layout.getHeight() > height) {
                                // Shrinks by one step per pass and re-lays the text, until it fits
                                // or reaches the min size.
                                textSize -= offset;
                                if (textSize < mMinTextSize) {
                                    textSize = mMinTextSize;
                                    break;
                                } else {
                                    layout = new StaticLayout(text, getMeasureTextPaint(textSize),
                                            width,
                                            Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                                }
                            }
                        }
                    }
                }

                // Unit 0 is pixels. In the overflow case the min size is applied even when the
                // inserted text was rolled back.
                setTextSize(0, textSize);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mOnListener != null) {
            if (focused)
                mOnListener.onFocusGet();
            else
                mOnListener.onFocusLose();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While unfocused, touches are consumed without reaching the EditText handling, so they
        // place no cursor there.
        if (!hasFocus()) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only a completed, not cancelled back-key release hides the keyboard; it is consumed so
        // the back action does not go further.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !event.isCanceled()
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Back key hides the ime keyboard
            JUtil.keyboardHide(self());

            if (mOnListener != null) {
                mOnListener.onKeyboardHidden();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private TextPaint getMeasureTextPaint(float sz) {
        // Measures with a copy of the view's paint, so trying sizes never changes the size the
        // view draws with.
        TextPaint textPaint = new TextPaint(getPaint());
        textPaint.setTextSize(sz);
        return textPaint;
    }

    public CtlMultiLineEditText setOnListener(OnListener l) {
        mOnListener = l;
        return self();
    }

    /**
     * width and height include padding, which is removed first. Example: an inner height of 100
     * with line heights of 10 at the min size and 20 at the max size gives 10 max lines and 5 min
     * lines.
     */
    public CtlMultiLineEditText setTextSizeRange(float minSize, float maxSize, int width,
            int height)
    {
        mMinTextSize = minSize;
        mMaxTextSize = maxSize;

        width -= (getPaddingLeft() + getPaddingRight());
        height -= (getPaddingTop() + getPaddingBottom());

        TextPaint minSizeTextPaint = getMeasureTextPaint(mMinTextSize);
        TextPaint maxSizeTextPaint = getMeasureTextPaint(mMaxTextSize);
        StaticLayout minLayout = new StaticLayout(MEASURE_TEXT, minSizeTextPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        StaticLayout maxLayout = new StaticLayout(MEASURE_TEXT, maxSizeTextPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int minLineHeight = minLayout.getHeight();
        int maxLineHeight = maxLayout.getHeight();
        minLineHeight = minLineHeight > 0 ? minLineHeight : minLayout
                .getHeight();
        maxLineHeight = maxLineHeight > 0 ? maxLineHeight : maxLayout
                .getHeight();
        // If the layout reports no height, the glyph bounds of the measure character are used as
        // the line height.
        if (minLineHeight <= 0) {
            Rect bound = new Rect();
            minSizeTextPaint.getTextBounds(MEASURE_TEXT, 0, 1, bound);
            minLineHeight = bound.height();
        }
        if (maxLineHeight <= 0) {
            Rect bound = new Rect();
            maxSizeTextPaint.getTextBounds(MEASURE_TEXT, 0, 1, bound);
            maxLineHeight = bound.height();
        }

        if (minLineHeight > 0) {
            mCalculatedMaxLines = (height / minLineHeight);
        } else {
            // Last fallback: the text size itself is treated as the line height.
            mCalculatedMaxLines = (int) (height / mMinTextSize);
        }
        if (maxLineHeight > 0) {
            mCalculatedMinLines = (height / maxLineHeight);
        } else {
            mCalculatedMinLines = (int) (height / mMaxTextSize);
        }

        // With a height of 100, 10 max lines and a first line bottom of 10, the step is 100 / (10
        // * 10) = 1.0.
        mTextSizeOffset = (float) height
                / (mCalculatedMaxLines * minLayout.getLineBottom(0));

        // The view is fixed at the max line count, ellipsizes at the end and starts at the max
        // size.
        setMinLines(mCalculatedMinLines);
        setMaxLines(mCalculatedMaxLines);
        setLines(mCalculatedMaxLines);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        return self();
    }

    /**
     * If this flag is enabled, input that would overflow the maximum line
     * count at the min text size is rejected.
     * 
     * @param disableInputOnMinSize whether overflowing input is rejected
     */
    public CtlMultiLineEditText setDisableInputOnMinSize(boolean disableInputOnMinSize) {
        mDisableInputOnMinSize = disableInputOnMinSize;
        return self();
    }

    /**
     * Returns this so the setters can be chained.
     */
    private CtlMultiLineEditText self() {
        return this;
    }
}
