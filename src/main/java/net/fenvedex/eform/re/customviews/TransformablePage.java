package net.fenvedex.eform.re.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fenvedex.eform.re.customviews.var.CalculatedTranslation;
import net.fenvedex.eform.re.customviews.var.GestureMode;

/**
 * A pager page whose content can be scaled and dragged inside the page. The content is loaded off
 * the UI thread by setContent, which reports its size through getContentSize(); the page then fits
 * it into the parent area and keeps a matrix from content to page coordinates, which subclasses
 * apply in applyMatrixToContent. The scale range is relative to that fit.
 */
public abstract class TransformablePage<V extends TransformablePage, D> extends FrameLayout {

	// Pages load one after another, so a page bound again shows the latest data last.
	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int touchSlop;

	private float scaleMin = 1f;
	private float scaleMax = 3f;
	private float fitScale = 1f;
	private float userScale = 1f;
	private float translateX = 0f;
	private float translateY = 0f;
	private final Matrix matrix = new Matrix();
	private final CalculatedTranslation translation = new CalculatedTranslation();

	private final Point contentSize = new Point();
	private final Point parentSize = new Point();
	private final Rect parentPadding = new Rect();

	private int position = -1;
	private D data;
	private int loadToken = 0;
	private boolean isDestroyed = false;

	private GestureMode gestureMode = GestureMode.NONE;
	private boolean isTapCandidate = false;
	private float downX, downY, lastX, lastY, lastSpacing;

	public TransformablePage(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected void afterConstructor() {
		initializeContent();
	}

	public void setScaleRange(float min, float max) {
		scaleMin = min;
		// max is kept at least min so clampScale always has a valid range.
		scaleMax = Math.max(min, max);
		userScale = clampScale(userScale);
	}

	public Point getContentSize() {
		return contentSize;
	}

	public int getPosition() {
		return position;
	}

	protected D getData() {
		return data;
	}

	protected boolean isDestroyed() {
		return isDestroyed;
	}

	protected Matrix getContentMatrix() {
		return matrix;
	}

	/** Content to page scale: the fit scale times the user scale. */
	protected float getContentScale() {
		return fitScale * userScale;
	}

	protected float getUserScale() {
		return userScale;
	}

	/** Width of the area the content is fitted into. */
	protected int getViewportWidth() {
		// Before layout getWidth() is 0, so the parent frame minus padding stands in.
		return getWidth() > 0 ? getWidth() : parentSize.x - parentPadding.left - parentPadding.right;
	}

	protected int getViewportHeight() {
		return getHeight() > 0 ? getHeight() : parentSize.y - parentPadding.top - parentPadding.bottom;
	}

	void setParentFrame(int width, int height, Rect padding) {
		parentSize.set(width, height);
		parentPadding.set(padding);
	}

	/**
	 * Shows data at position: the page is reset, then resetContent and setContent run on the loader
	 * thread, and the content is fitted once it is set.
	 */
	void bind(int position, final D data) {
		this.position = position;
		this.data = data;
		// Each bind and each destroy bumps the token, so a queued load or a posted fit for older
		// data finds a newer token and does nothing.
		final int token = ++loadToken;
		resetPageWithoutContent();
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				// The page was bound again before this load ran, so the newer load alone sets the
				// content.
				if (token != loadToken) {
					return;
				}
				resetContent(handler);
				// Cleared before setContent so that content that sets no size leaves fitScale at 1
				// instead of fitting a stale size.
				contentSize.set(0, 0);
				setContent(handler, data);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, since a bind or destroy may come while
						// the loader was busy.
						if (token != loadToken || isDestroyed) {
							return;
						}
						// The fit uses the parent frame minus padding, which is known before this
						// page is laid out.
						final int fitWidth = parentSize.x - parentPadding.left - parentPadding.right;
						final int fitHeight = parentSize.y - parentPadding.top - parentPadding.bottom;
						fitScale = 1f;
						// A zero content or area size keeps fitScale at 1 and avoids a division by
						// zero. E.g. content 2000x1000 in a 1000x800 area gives min(0.5, 0.8) =
						// 0.5, shown as 1000x500.
						if (contentSize.x > 0 && contentSize.y > 0 && fitWidth > 0 && fitHeight > 0) {
							fitScale = Math.min((float) fitWidth / contentSize.x, (float) fitHeight / contentSize.y);
						}
						resetTransform();
						onContentReady();
					}
				});
			}
		});
	}

	/** Back to the fitted content, without the page's own state such as an input in use. */
	void resetPage() {
		resetPageWithoutContent();
		resetTransform();
	}

	/** Called on the UI thread once the content of the current data is set and fitted. */
	protected void onContentReady() {
	}

	public void destroy() {
		isDestroyed = true;
		loadToken++;
		data = null;
		position = -1;
	}

	//// TRANSFORM ////

	private float clampScale(float scale) {
		return Math.max(scaleMin, Math.min(scaleMax, scale));
	}

	/** Back to the fitted, centred content. */
	protected void resetTransform() {
		// With scaleMin above 1 the reset starts at scaleMin, not at the plain fit.
		userScale = clampScale(1f);
		translateX = (getViewportWidth() - contentSize.x * getContentScale()) / 2f;
		translateY = (getViewportHeight() - contentSize.y * getContentScale()) / 2f;
		updateMatrix(true);
	}

	protected void scaleBy(float factor, float focusX, float focusY) {
		final float scale = clampScale(userScale * factor);
		// The ratio is taken after clamping, so the point under the focus stays put even at a
		// scale limit. E.g. userScale 2, factor 2, max 3 gives scale 3 and applied 1.5; focus 100
		// with translateX -100 gives 100 - 200 * 1.5 = -200.
		final float applied = scale / userScale;
		userScale = scale;
		translateX = focusX - (focusX - translateX) * applied;
		translateY = focusY - (focusY - translateY) * applied;
		updateMatrix(true);
	}

	/** Moves the content; without clamp it may leave the edges, e.g. to line up with an overlay. */
	protected void translateBy(float dx, float dy, boolean clamp) {
		translateX += dx;
		translateY += dy;
		updateMatrix(clamp);
	}

	/**
	 * Scales to userScale and moves the content so that rect (in content coordinates) is in the
	 * middle of the page, or, without center, just inside it.
	 */
	protected void showContentRect(RectF rect, float scale, boolean center) {
		userScale = clampScale(scale);
		final float s = getContentScale();
		final float width = getViewportWidth();
		final float height = getViewportHeight();
		final float left = rect.left * s + translateX;
		final float top = rect.top * s + translateY;
		final float right = rect.right * s + translateX;
		final float bottom = rect.bottom * s + translateY;
		if (center) {
			translateX += width / 2f - (left + right) / 2f;
			translateY += height / 2f - (top + bottom) / 2f;
		} else {
			if (left < 0) {
				translateX -= left;
			} else if (right > width) {
				// The shift is capped at left, so a rect wider than the page ends with its left
				// edge on the page edge. E.g. width 1000, left 300, right 1500 moves by min(500,
				// 300) = 300.
				translateX -= Math.min(right - width, left);
			}
			if (top < 0) {
				translateY -= top;
			} else if (bottom > height) {
				translateY -= Math.min(bottom - height, top);
			}
		}
		updateMatrix(true);
	}

	/**
	 * Content smaller than the page is centred; larger content may move only until its edge meets
	 * the page edge, which the edge flags report.
	 */
	private CalculatedTranslation calculateTranslation() {
		// One shared instance is filled on every call; callers read it at once.
		translation.reset();
		final float width = getViewportWidth();
		final float height = getViewportHeight();
		final float contentWidth = contentSize.x * getContentScale();
		final float contentHeight = contentSize.y * getContentScale();
		if (contentWidth <= width) {
			translation.x = (width - contentWidth) / 2f;
			translation.isEdgeOfLeft = true;
			translation.isEdgeOfRight = true;
		} else {
			// Kept between width - contentWidth, right edge on the page edge, and 0, left edge on
			// the page edge.
			translation.x = Math.max(width - contentWidth, Math.min(0f, translateX));
			translation.isEdgeOfLeft = translation.x >= 0f;
			translation.isEdgeOfRight = translation.x <= width - contentWidth;
		}
		if (contentHeight <= height) {
			translation.y = (height - contentHeight) / 2f;
			translation.isEdgeOfTop = true;
			translation.isEdgeOfBottom = true;
		} else {
			translation.y = Math.max(height - contentHeight, Math.min(0f, translateY));
			translation.isEdgeOfTop = translation.y >= 0f;
			translation.isEdgeOfBottom = translation.y <= height - contentHeight;
		}
		return translation;
	}

	private void updateMatrix(boolean clamp) {
		if (clamp) {
			calculateTranslation();
			translateX = translation.x;
			translateY = translation.y;
		}
		// Scale before translate: page = content * scale + translate, the same form
		// showContentRect uses.
		matrix.setScale(getContentScale(), getContentScale());
		matrix.postTranslate(translateX, translateY);
		applyMatrixToContent();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix(true);
	}

	/** The pager turns the page only when the content cannot be dragged further that way. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isDraggable()) {
			return false;
		}
		calculateTranslation();
		// A negative direction asks about the left; the pager may turn only once the content sits
		// on that edge.
		return direction < 0 ? !translation.isEdgeOfLeft : !translation.isEdgeOfRight;
	}

	//// GESTURE ////

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		handleGesture(ev, false);
		// Once a drag or scale has started the page takes the touch from its children; until then
		// they still get taps.
		return gestureMode != GestureMode.NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleGesture(ev, true);
		// Claiming every event keeps the rest of the touch sequence coming to this page.
		return true;
	}

	protected GestureMode getGestureMode() {
		return gestureMode;
	}

	/** A tap on the page that no drag or scale followed, in page coordinates. */
	protected void onTapped(float x, float y) {
	}

	private static float spacing(MotionEvent ev) {
		final float dx = ev.getX(0) - ev.getX(1);
		final float dy = ev.getY(0) - ev.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void handleGesture(MotionEvent ev, boolean isOwnTouch) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			gestureMode = GestureMode.NONE;
			isTapCandidate = true;
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isTapCandidate = false;
			if (isScaleable() && ev.getPointerCount() >= 2) {
				gestureMode = GestureMode.SCALE;
				lastSpacing = spacing(ev);
				lastX = (ev.getX(0) + ev.getX(1)) / 2f;
				lastY = (ev.getY(0) + ev.getY(1)) / 2f;
				final ViewParent parent = getParent();
				if (parent != null) {
					// Keeps the pager from taking a pinch as a page turn.
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (gestureMode == GestureMode.SCALE) {
				if (ev.getPointerCount() < 2) {
					break;
				}
				final float spacing = spacing(ev);
				final float midX = (ev.getX(0) + ev.getX(1)) / 2f;
				final float midY = (ev.getY(0) + ev.getY(1)) / 2f;
				// Two fingers on one spot give spacing 0, which would make the factor infinite.
				if (lastSpacing > 0f) {
					scaleBy(spacing / lastSpacing, midX, midY);
				}
				// Moving both fingers pans as well as scales.
				translateBy(midX - lastX, midY - lastY, true);
				lastSpacing = spacing;
				lastX = midX;
				lastY = midY;
			} else if (gestureMode == GestureMode.DRAG) {
				translateBy(ev.getX() - lastX, ev.getY() - lastY, true);
				lastX = ev.getX();
				lastY = ev.getY();
			} else if (isTapCandidate && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
				isTapCandidate = false;
				if (isDraggable()) {
					gestureMode = GestureMode.DRAG;
					// Starting from here keeps the content from jumping by the slop distance.
					lastX = ev.getX();
					lastY = ev.getY();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (gestureMode == GestureMode.SCALE) {
				// The finger that stays goes on dragging.
				final int stay = ev.getActionIndex() == 0 ? 1 : 0;
				gestureMode = isDraggable() ? GestureMode.DRAG : GestureMode.NONE;
				// The drag goes on from the remaining finger, not from the old midpoint, so the
				// content does not jump.
				lastX = ev.getX(stay);
				lastY = ev.getY(stay);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only a touch the page handles itself reports a tap; a tap a child takes stays with
			// the child.
			if (isOwnTouch && isTapCandidate) {
				onTapped(ev.getX(), ev.getY());
			}
			gestureMode = GestureMode.NONE;
			isTapCandidate = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			gestureMode = GestureMode.NONE;
			isTapCandidate = false;
			break;
		default:
			break;
		}
	}

	//// CONTENT ////

	/** Builds the content views; called once from afterConstructor. */
	protected abstract void initializeContent();

	/** Runs on the loader thread before setContent; UI work goes through handler. */
	protected abstract void resetContent(Handler handler);

	/** Loads data on the loader thread, sets getContentSize() and posts UI work through handler. */
	protected abstract void setContent(Handler handler, D data);

	/** Applies getContentMatrix() to the content views. */
	protected abstract void applyMatrixToContent();

	public boolean isScaleable() {
		return true;
	}

	public boolean isDraggable() {
		return true;
	}

	/** The page became the pager's current page. */
	public abstract void onGotFocus();

	/** Resets the page state that does not depend on the content, before new data is bound. */
	protected abstract void resetPageWithoutContent();

	/** The screen came back to the page, e.g. from another activity. */
	protected abstract void resetPageOnResume();
}
