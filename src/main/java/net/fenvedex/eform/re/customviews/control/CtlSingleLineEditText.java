/*
 * A single-line edit text that refits its font size on every text change. It grows the size in
 * steps while the text fits, and shrinks it while the text is too wide or too tall. At the minimum
 * size it can undo the characters just inserted. When a visible length is set, it trims the text
 * to that many characters, counting only digits in number mode. Done-type editor actions and the
 * back key hide the keyboard and notify the listener. Touches are ignored unless editing is
 * allowed and the view is focused.
 */
package net.fenvedex.eform.re.customviews.control;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import net.fenvedex.eform.re.util.JUtil;

public class CtlSingleLineEditText extends CtlEditText {

	public interface OnListener {
		public void onKeyboardHidden();

		public void onFocusGet();

		public void onFocusLose();
	}

	/**
	 * A single fixed sample character, measured at the minimum and maximum sizes in
	 * setTextSizeRange to derive the resize step.
	 */
	static final String MEASURE_TEXT = "\ud573";

	private OnListener mOnListener = null;

	/**
	 * Size bounds and the resize step are all in pixels, because they are compared with
	 * getTextSize and applied with COMPLEX_UNIT_PX. These defaults hold until setTextSizeRange
	 * replaces them.
	 */
	private float mMinTextSize = 7.0f;
	private float mMaxTextSize = 10.0f;
	private float mTextSizeOffset = 0.5f;

	/**
	 * Zero or less turns off trimming in afterTextChanged; in number mode only digits count toward
	 * the limit.
	 */
	private int maxVisibleLength = 0;
	private boolean isNumberMode = false;

	private boolean mIsCanBeEditMode = true;
	/**
	 * When true, an insertion that would need text smaller than the minimum size is undone.
	 */
	private boolean mDisableInputOnMinSize = true;

	public CtlSingleLineEditText(Context context) {
		super(context);

		this.setIncludeFontPadding(false);
		this.setLines(1);
		this.setHorizontallyScrolling(true);
		this.clearFocus();

		this.setIsCanBeEditMode(true);
		this.setDisableInputOnMinSize(true);

		// 키보드 엔터키 이벤트
		this.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// All resizing and trimming run in this watcher, so they also fire when the text is set
		// from code with setText.
		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, final int start,
					final int before, final int count) {
				int width = CtlSingleLineEditText.this.getMeasuredWidth()
						- CtlSingleLineEditText.this.getPaddingLeft()
						- CtlSingleLineEditText.this.getPaddingRight();
				int height = CtlSingleLineEditText.this.getMeasuredHeight()
						- CtlSingleLineEditText.this.getPaddingTop()
						- CtlSingleLineEditText.this.getPaddingBottom();

				// Before the first measure pass the measured sizes are zero, so nothing is resized
				// until the view has been laid out.
				if (width < 1 || height < 1) {
					return;
				}

				final String text = s.toString();

				float textSize = CtlSingleLineEditText.this.getTextSize();

				TextPaint textPaint = getMeasureTextPaint(textSize);
				float length = textPaint.measureText(text);
				// Grow branch: steps up by the offset while the text still fits and keeps the last
				// size that fits, e.g. 8px with step 0.5 and max 10 tries 8.5, 9, 9.5 and 10.
				if (length < width) {
					while (true) {
						if (textSize >= CtlSingleLineEditText.this.mMaxTextSize) {
							textSize = CtlSingleLineEditText.this.mMaxTextSize;
							break;
						}

						float updatedTextSize = textSize
								+ CtlSingleLineEditText.this.mTextSizeOffset;
						// The final step is clamped to the maximum and is taken only if the text
						// still fits at that size.
						if (updatedTextSize >= CtlSingleLineEditText.this.mMaxTextSize) {
							updatedTextSize = CtlSingleLineEditText.this.mMaxTextSize;

							textPaint.setTextSize(updatedTextSize);
							length = textPaint.measureText(text);
							if (length > width) {
								// do nothing
							} else {
								textSize = updatedTextSize;
							}
							break;
						}

						textPaint.setTextSize(updatedTextSize);
						length = textPaint.measureText(text);
						if (length > width) {
							break;
						} else if (length < width) {
							// 확대가 가능함으로 적용한다
							textSize = updatedTextSize;
						} else {
							// 사이즈 업이 딱 맞음
							textSize = updatedTextSize;
							break;
						}
					}
				} else {
					// stays true only when the text was shrunk down to the minimum size
					boolean needDispatch = true;
					// Shrink branch, also taken when the text is exactly as wide as the area:
					// steps down until the text fits, or clamps to the minimum.
					while (true) {
						textSize -= CtlSingleLineEditText.this.mTextSizeOffset;
						if (textSize <= CtlSingleLineEditText.this.mMinTextSize) {
							textSize = CtlSingleLineEditText.this.mMinTextSize;
							break;
						}

						textPaint.setTextSize(textSize);
						length = textPaint.measureText(text);
						if (length > width) {

						} else {
							needDispatch = false;
							break;
						}
					}

					if (needDispatch) {
						// Only a pure insertion is undone. before <= 0 means nothing was replaced,
						// and count != length leaves out replacing the whole text, e.g. setText.
						// For example, inserting X at 2 in abcd gives abXcd with start 2 and count
						// 1, so the rebuilt text is ab + cd.
						if (CtlSingleLineEditText.this.mDisableInputOnMinSize
								&& before <= 0 && count != text.length()) {
							String newText = text.substring(0, start);
							if (start < text.length()) {
								int srcTextEnd = start + count;
								int srcTextLength = text.length();
								if (srcTextLength > srcTextEnd) {
									newText += text.substring(srcTextEnd,
											srcTextLength);
								}
							}
							// The watcher is detached while the text is rewritten, so this setText
							// does not re-enter onTextChanged; it is reattached afterwards.
							CtlSingleLineEditText.this
									.removeTextChangedListener(this);
							CtlSingleLineEditText.this.setText(newText);
							CtlSingleLineEditText.this.setSelection(start);
							CtlSingleLineEditText.this
									.addTextChangedListener(this);
						}
					}
				}

				// Second pass, on height: the text is laid out with wrapping at the available
				// width. If the wrapped height exceeds the available height, the size keeps
				// shrinking until it fits or reaches the minimum.
				StaticLayout staticLayout = new StaticLayout(text, textPaint,
						width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				int checkHeight = staticLayout.getHeight();

				if (checkHeight > height) {
					while (true) {
						textSize -= CtlSingleLineEditText.this.mTextSizeOffset;
						if (textSize <= CtlSingleLineEditText.this.mMinTextSize) {
							textSize = CtlSingleLineEditText.this.mMinTextSize;
							break;
						}

						textPaint.setTextSize(textSize);

						staticLayout = new StaticLayout(text, textPaint,
								width, Layout.Alignment.ALIGN_NORMAL, 1.0f,
								0.0f, false);
						checkHeight = staticLayout.getHeight();
						if (checkHeight > height) {

						} else {
							break;
						}
					}
				}

				// 최종 크기 조절
				CtlSingleLineEditText.this
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			};

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trims the text so the counted characters do not exceed maxVisibleLength; in
				// number mode, non-digits before the cut are kept.
				if (maxVisibleLength > 0) {
					String str = s.toString();
					if (isNumberMode) {
						str = str.replaceAll("[^0-9]", ""); // 0-9 이외의 글자들 제거
					}

					if (str.length() > maxVisibleLength) {
						// Keeps the total length minus the excess count. E.g. 12-34-56 in number
						// mode has 8 characters and 6 digits; with a maximum of 4 it keeps 8 - 6 +
						// 4 = 6 characters, giving 12-34-.
						String displayStr = s.toString()
								.substring(
										0,
										s.toString().length() - str.length()
												+ maxVisibleLength);
						int selection = CtlSingleLineEditText.this
								.getSelectionStart();
						// The caret is clamped so it never lies past the shortened text.
						if (selection > displayStr.length()) {
							selection = displayStr.length();
						}
						CtlSingleLineEditText.this
								.removeTextChangedListener(this);
						CtlSingleLineEditText.this.setText(displayStr);
						CtlSingleLineEditText.this.setSelection(selection);
						CtlSingleLineEditText.this.addTextChangedListener(this);
					}
				}
			}
		});
	}

	/**
	 * Forwards focus gain and loss to the listener after the base class has handled the change.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		if (this.mOnListener != null) {
			if (focused) {
				this.mOnListener.onFocusGet();
			} else {
				this.mOnListener.onFocusLose();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed and ignored when editing is off or the view has no focus, so focus
		// must come from elsewhere, such as requestFocus, before a tap can place the caret.
		if (!this.mIsCanBeEditMode) {
			return true;
		}

		if (this.hasFocus() == false) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onEditorAction(int actionCode) {
		// The listed actions hide the keyboard and notify the listener instead of reaching the
		// base handling, so NEXT, for example, does not move focus. Other codes go to the base
		// class.
		switch (actionCode) {
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:

			JUtil.keyboardHide(this.self());

			if (this.mOnListener != null) {
				this.mOnListener.onKeyboardHidden();
			}

			break;
		default:
			super.onEditorAction(actionCode);
			break;
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// A back-key release that is not canceled hides the keyboard, notifies the listener and is
		// consumed, so it is not delivered further as a back press.
		if (event.isCanceled() == false) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					JUtil.keyboardHide(this.self());

					if (this.mOnListener != null) {
						this.mOnListener.onKeyboardHidden();
					}

					return true;
				}
			}
		}

		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Measures with a copy of the view's paint, so trying sizes never changes the size the view
	 * draws with.
	 */
	private TextPaint getMeasureTextPaint(float textSize) {
		TextPaint measureTextPaint = new TextPaint(this.getPaint());
		measureTextPaint.setTextSize(textSize);
		return measureTextPaint;
	}

	/**
	 * Returns this for chaining, like the other setters.
	 */
	public CtlSingleLineEditText setOnListener(OnListener listener) {
		this.mOnListener = listener;
		return this.self();
	}

	/**
	 * Sets the pixel size range, derives the step from the padded width, and applies the maximum
	 * size right away.
	 */
	public CtlSingleLineEditText setTextSizeRange(float minSize, float maxSize,
			int width, int height) {
		this.mMinTextSize = minSize;
		this.mMaxTextSize = maxSize;

		int paddedWidth = width - (this.getPaddingLeft() + this.getPaddingRight());
		int paddedHeight = height - (this.getPaddingTop() + this.getPaddingBottom());

		float minTextWidth = getMeasureTextPaint(this.mMinTextSize)
				.measureText(MEASURE_TEXT);
		float maxTextWidth = getMeasureTextPaint(this.mMaxTextSize)
				.measureText(MEASURE_TEXT);

		// per is how many sample characters fit across the padded width at the minimum size, so
		// the step reduces to minTextWidth / maxTextWidth; e.g. widths of 7 and 10 px give a step
		// of 0.7.
		float per = paddedWidth / minTextWidth;
		this.mTextSizeOffset = paddedWidth / (per * maxTextWidth);

		// 최종 크기 조절
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
		return this.self();
	}

	@Override
	public void setInputType(int type) {
		super.setInputType(type);

		// Number mode follows the class bits of the new type. The phone class shares the number
		// bit, and any value set earlier through setIsNumberMode is overwritten.
		this.setIsNumberMode((this.getInputType() & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER);
	}

	public CtlSingleLineEditText setIsCanBeEditMode(boolean is) {
		this.mIsCanBeEditMode = is;
		return this.self();
	}

	public CtlSingleLineEditText setDisableInputOnMinSize(boolean is) {
		this.mDisableInputOnMinSize = is;
		return this.self();
	}

	public CtlSingleLineEditText setMaxVisibleLength(int max) {
		this.maxVisibleLength = max;
		return this.self();
	}

	public CtlSingleLineEditText setIsNumberMode(boolean is) {
		this.isNumberMode = is;
		return this.self();
	}

	private CtlSingleLineEditText self() {
		return this;
	}
}
