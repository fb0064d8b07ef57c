/*
 * Shows one page of a form in the tablet pager. The TransformablePage base calls setContent with a
 * handler: the page image is decoded to fit the viewport, then buildPage is posted. buildPage lays
 * the image into vContent and adds one positioned control per field, binding each field's
 * drawnView and controlDelegate to this page. vContent and the pen layer vDraw follow one content
 * matrix in applyMatrixToContent. Touches go to the control that owns them, to the pen layer while
 * drawing is enabled, or to the base gestures and onTapped, which clicks fields. The shared
 * touchEventView and touchEventField record which control is taking input; clearPage unbinds all
 * of it before the page is reused. makeSendingPage renders a page for sending without any view.
 */
package net.fenvedex.eform.re.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvedex.eform.customviews.OverlapCreator;
import net.fenvedex.eform.databeans.CheckImg;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.BarcodeField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.LabelField;
import net.fenvedex.eform.model.NullField;
import net.fenvedex.eform.model.RadioField;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.TextAreaField;
import net.fenvedex.eform.model.TextBase;
import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.phone.ZipcodeSearchActivity;
import net.fenvedex.eform.re.customviews.control.CtlBase;
import net.fenvedex.eform.re.customviews.control.CtlImageView;
import net.fenvedex.eform.re.customviews.control.CtlMultiLineEditText;
import net.fenvedex.eform.re.customviews.control.CtlSingleLineEditText;
import net.fenvedex.eform.re.customviews.var.ControlDelegate;
import net.fenvedex.eform.re.customviews.var.FormPageDelegate;
import net.fenvedex.eform.re.customviews.var.GestureMode;
import net.fenvedex.eform.re.customviews.var.PictureResultDelegate;
import net.fenvedex.eform.re.customviews.var.ReEventManager;
import net.fenvedex.eform.re.customviews.var.SignResultDelegate;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;
import net.fenvedex.eform.re.util.JBitmapDecoder;
import net.fenvedex.eform.re.util.JBitmapUtil;
import net.fenvedex.eform.re.util.JResizePolicy;
import net.fenvedex.eform.re.util.JSize;
import net.fenvedex.eform.re.util.JUtil;
import net.fenvedex.eform.re.var.FormFillMode;
import net.fenvedex.eform.re.var.TextInputType;
import net.fenvedex.eform.util.BitmapUtil;
import net.fenvedex.eform.util.FieldUtil;

/**
 * A form page of the tablet fill-form screens: the page image, a control for every field at its
 * place, and the pen drawing layer, all scaled and dragged together. The page is the
 * ControlDelegate of its fields while it shows them.
 */
public class FormPageView extends TransformablePage<FormPageView, ResourceBean> {

	/**
	 * Host callbacks for page count, pen settings, dialogs, pictures, the signing pad and the fill
	 * mode.
	 */
	private final FormPageDelegate formPageDelegate;
	/**
	 * The single delegate given to every field on this page; clearPage compares against it so that
	 * only fields bound here are unbound.
	 */
	private final PageControlDelegate controlDelegate = new PageControlDelegate();
	private final ReEventManager eventManager = new ReEventManager();

	private FrameLayout vContent;
	private ImageView vImage;
	private FormPageDrawView vDraw;

	/** The resource whose controls are shown, once its image is loaded. */
	private ResourceBean boundResource;
	/**
	 * sizeOrigin is the page image's full pixel size read from its bounds; sizeDrawn is the size
	 * of the bitmap actually decoded. Controls get both through PageControlDelegate.
	 */
	private final JSize sizeOrigin = new JSize();
	private final JSize sizeDrawn = new JSize();
	/**
	 * A reused buffer for reading the content matrix in applyMatrixToContent.
	 */
	private final float[] matrixValues = new float[9];

	/** The control that takes its own touches, e.g. a text input with the keyboard up. */
	private View touchEventView;
	/**
	 * Set and cleared together with touchEventView.
	 */
	private AbstractField touchEventField;
	/**
	 * Decided on ACTION_DOWN and kept for every later event of that gesture.
	 */
	private boolean isTouchOfControl = false;
	/**
	 * A pen stroke in progress. It keeps onTouchEvent on the drawing path until the stroke ends,
	 * even if drawing is switched off meanwhile.
	 */
	private boolean isDrawing = false;

	public FormPageView(Context context, FormPageDelegate formPageDelegate) {
		super(context);
		this.formPageDelegate = formPageDelegate;
		afterConstructor();
	}

	public int totalPageCount() {
		return formPageDelegate.requireTotalPageCount();
	}

	public String getPageResourceId() {
		final ResourceBean resource = getData();
		// Empty id while no resource is bound.
		return resource == null ? "" : resource.id;
	}

	@Override
	protected void initializeContent() {
		// Focus given back to the window when an input lets it go lands on the page, not on
		// another input.
		setFocusableInTouchMode(true);
		// The pivot is the top-left corner so that the view's scale and translation reproduce the
		// content matrix, which also maps from that corner.
		vContent = new FrameLayout(getContext());
		vContent.setPivotX(0f);
		vContent.setPivotY(0f);
		vImage = new ImageView(getContext());
		// FIT_XY stretches the image over vContent, which buildPage sizes to the bitmap exactly.
		vImage.setScaleType(ImageView.ScaleType.FIT_XY);
		vContent.addView(vImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// vContent starts at zero size and gets the bitmap's size in buildPage.
		addView(vContent, new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));

		// The pen layer is not inside vContent: it spans the whole page and follows the matrix
		// through applyMatrix, not through view scaling.
		vDraw = new FormPageDrawView(getContext()) {
			@Override
			public int giveMePenColor() {
				return formPageDelegate.requestFormDrawPenColor();
			}

			@Override
			public float giveMePenSize() {
				return formPageDelegate.requestFormDrawPenSize();
			}

			@Override
			public void hasUndo(boolean has) {
				// The pager position tells the host which page's undo state changed.
				formPageDelegate.resultFormDrawHasUndo(getPosition(), has);
			}

			@Override
			public void hasRedo(boolean has) {
				formPageDelegate.resultFormDrawHasRedo(getPosition(), has);
			}
		};
		vDraw.setScaleType(ImageView.ScaleType.MATRIX);
		addView(vDraw, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void resetContent(Handler handler) {
		// clearPage touches views, so it is posted to the handler instead of run in place.
		handler.post(new Runnable() {
			@Override
			public void run() {
				clearPage();
			}
		});
	}

	/** Decodes the page image to fit the page, then builds the controls on the UI thread. */
	@Override
	protected void setContent(Handler handler, final ResourceBean resource) {
		// A null resource leaves the page empty.
		if (resource == null) {
			return;
		}
		final File file = OverlapCreator.getPageFile(getContext(), resource);
		// The bounds give the full image size; the bitmap itself is decoded smaller, to fit the
		// viewport under WH_MIN.
		final JSize origin = JBitmapDecoder.Decode.justBoundsOfFile(file);
		final Bitmap bitmap = JBitmapDecoder.Decode.ofFile(file, JResizePolicy.WH_MIN, getViewportWidth(), getViewportHeight(), 0,
				Bitmap.Config.ARGB_8888);
		// An unusable bitmap or a zero original size leaves the page empty, since drawScale would
		// divide by zero.
		if (!JBitmapUtil.isUsable(bitmap) || origin.isZero()) {
			JBitmapUtil.recycle(bitmap);
			return;
		}
		// The content size is set before posting so that the base can fit the page to the
		// viewport.
		getContentSize().set(bitmap.getWidth(), bitmap.getHeight());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// If the page was destroyed or rebound to another resource before the post ran,
				// the bitmap is freed and nothing is built.
				if (isDestroyed() || getData() != resource) {
					JBitmapUtil.recycle(bitmap);
					return;
				}
				buildPage(resource, origin, bitmap);
			}
		});
	}

	private void buildPage(ResourceBean resource, JSize origin, Bitmap bitmap) {
		// boundResource is set first; findField, clearPage and onContentReady work only with it.
		boundResource = resource;
		sizeOrigin.set(origin);
		sizeDrawn.setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight());
		vImage.setImageBitmap(bitmap);
		final ViewGroup.LayoutParams lp = vContent.getLayoutParams();
		lp.width = bitmap.getWidth();
		lp.height = bitmap.getHeight();
		vContent.setLayoutParams(lp);

		// For example, an original width of 2480 and a decoded width of 1240 give a draw scale of
		// 0.5 for every field's position and size.
		final float drawScale = (float) bitmap.getWidth() / origin.getWidth();
		if (resource.fieldList != null) {
			for (AbstractField field : resource.fieldList) {
				addControl(field, drawScale);
			}
		}

		// Strokes are kept in the page image's own pixels.
		final Matrix matrixOrigin = new Matrix();
		// The reverse of drawScale: for example 2480 / 1240 gives 2 both ways, mapping drawn
		// pixels to original ones.
		matrixOrigin.setScale((float) origin.getWidth() / bitmap.getWidth(), (float) origin.getHeight() / bitmap.getHeight());
		// The stroke, undo and redo lists are the resource's own, so strokes made on this page
		// stay with the resource.
		vDraw.setDrawDatas(resource.drawList).setDrawUndoDatas(resource.drawUndoList).setDrawRedoDatas(resource.drawRedoList);
		vDraw.initialize(bitmap.getWidth(), bitmap.getHeight(), getContentMatrix(), matrixOrigin);
		// The host decides whether the pen layer shows.
		vDraw.setVisibility(formPageDelegate.isShowFormDraw() ? View.VISIBLE : View.GONE);
	}

	/** Unbinds the fields from this page and removes their controls, the image and the strokes. */
	private void clearPage() {
		// Input is ended while touchEventView still refers to a control here.
		controlInputClear();
		touchEventView = null;
		touchEventField = null;
		if (boundResource != null && boundResource.fieldList != null) {
			for (AbstractField field : boundResource.fieldList) {
				// Only references into this page's vContent are cleared, so a field already bound
				// to another page keeps its view.
				if (field.drawnView != null && field.drawnView.getParent() == vContent) {
					field.drawnView = null;
				}
				if (field.controlDelegate == controlDelegate) {
					field.controlDelegate = null;
				}
			}
		}
		boundResource = null;
		// Child 0 is vImage, which is kept; all the controls after it are removed.
		if (vContent.getChildCount() > 1) {
			vContent.removeViews(1, vContent.getChildCount() - 1);
		}
		final Drawable image = vImage.getDrawable();
		vImage.setImageDrawable(null);
		// The old bitmap is freed only after the image view no longer shows it.
		JBitmapUtil.recycle(image);
		vDraw.destroy();
	}

	@Override
	protected void onContentReady() {
		// Text sizes fit the controls only once they are laid out.
		post(new Runnable() {
			@Override
			public void run() {
				// The page may have been cleared before this post ran.
				if (boundResource == null || boundResource.fieldList == null) {
					return;
				}
				for (AbstractField field : boundResource.fieldList) {
					// The instanceof test also covers the edit-text controls, since they extend
					// TextView.
					if (field.drawnView instanceof TextView && field.drawnView.getParent() == vContent) {
						field.setViewValue(false, field.drawnView);
					}
				}
				// Runs after the texts are set, so a reopened signing pad sees the finished page.
				restoreSignController();
			}
		});
	}

	/** Signing that was going on before the screen was made again goes on at its field. */
	private void restoreSignController() {
		final AbstractField saved = formPageDelegate.requestLoadClickedField();
		if (!(saved instanceof SignField) || saved.drawnView == null || saved.drawnView.getParent() != vContent) {
			return;
		}
		// Nothing is reopened while a pad already shows or while the host allows no dialog for
		// this page.
		if (formPageDelegate.hasSignController() || !formPageDelegate.requestFormDialogCanVisible(getPosition())) {
			return;
		}
		// The field is registered first so that its onClicked finds itself as the field taking
		// touches.
		controlDelegate.eventTouchEventRequired(saved.drawnView, saved);
		saved.onClicked(saved.drawnView);
	}

	@Override
	protected void applyMatrixToContent() {
		if (vContent == null) {
			return;
		}
		// Only scale and translation are read from the matrix and copied onto vContent.
		getContentMatrix().getValues(matrixValues);
		vContent.setScaleX(matrixValues[Matrix.MSCALE_X]);
		vContent.setScaleY(matrixValues[Matrix.MSCALE_Y]);
		vContent.setTranslationX(matrixValues[Matrix.MTRANS_X]);
		vContent.setTranslationY(matrixValues[Matrix.MTRANS_Y]);
		vDraw.applyMatrix(getContentMatrix());
	}

	@Override
	public void onGotFocus() {
		// When the page becomes current it tells the host its undo and redo state, once the pen
		// layer exists.
		if (vDraw.isInitialized()) {
			vDraw.hasUndoRedo();
		}
	}

	@Override
	protected void resetPageWithoutContent() {
		// Keeps the content and only ends any input in use.
		controlInputClear();
		touchEventView = null;
		touchEventField = null;
	}

	/** Shows the fields' values and states again, as they may have changed meanwhile. */
	@Override
	protected void resetPageOnResume() {
		if (boundResource == null || boundResource.fieldList == null) {
			return;
		}
		for (AbstractField field : boundResource.fieldList) {
			if (field.drawnView != null && field.drawnView.getParent() == vContent) {
				// States are refreshed before the value so that the control shows its value in its
				// current state.
				field.updateStates();
				field.setViewValue(false, field.drawnView);
			}
		}
		vDraw.setVisibility(formPageDelegate.isShowFormDraw() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void destroy() {
		// Cleared before super.destroy while the views still exist.
		clearPage();
		super.destroy();
	}

	/**
	 * Ends the input of the control in use: the keyboard is hidden and the text is taken. Returns
	 * whether there was such a control.
	 */
	public boolean controlInputClear() {
		// Kept in a local because eventTouchEventConsumed sets the field to null.
		final View view = touchEventView;
		if (view == null) {
			return false;
		}
		// The keyboard is hidden only if the control still has focus.
		if (view.hasFocus()) {
			JUtil.keyboardHide(view);
		}
		// While a signing pad is up, the control stays registered so the signing field keeps its
		// touches.
		if (!formPageDelegate.hasSignController()) {
			controlDelegate.eventTouchEventConsumed(view);
		}
		return true;
	}

	//// PEN DRAWING ////

	public void drawSaveStatus() {
		// Unlike undo and redo, this runs even before the pen layer is initialized.
		vDraw.saveStatus();
	}

	public void drawUndo() {
		if (vDraw.isInitialized()) {
			vDraw.doUndo();
		}
	}

	public void drawRedo() {
		if (vDraw.isInitialized()) {
			vDraw.doRedo();
		}
	}

	public void drawEraseAll() {
		if (vDraw.isInitialized()) {
			vDraw.doEraseAll(false);
		}
	}

	private boolean isDrawEnabled() {
		// Drawing needs an initialized and visible pen layer, and the host's pen switch on.
		return vDraw.isInitialized() && vDraw.getVisibility() == View.VISIBLE && formPageDelegate.requestFormDrawIsEnabled();
	}

	//// TOUCH ////

	/** The page takes every touch, except those on the control that takes its own touches. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// For example, with the keyboard up on a text field and the pen off, a down inside
			// that field lets the control take the whole gesture; with the pen on the page takes
			// it.
			isTouchOfControl = !isDrawEnabled() && touchEventField != null && touchEventField.needOwnTouchEvent()
					&& isInField(touchEventField, ev.getX(), ev.getY());
		}
		// true takes the events from the children, so the page handles them in onTouchEvent.
		return !isTouchOfControl;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With the pen off and no stroke going, the base handles pan, zoom and taps.
		if (!isDrawEnabled() && !isDrawing) {
			return super.onTouchEvent(ev);
		}

		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			final ViewParent parent = getParent();
			if (parent != null) {
				// Stops the parent pager from taking the stroke as a page swipe.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// The base also sees the down, so a second finger can start scaling.
			super.onTouchEvent(ev);
		}
		// A second finger scales the page instead of drawing.
		if (ev.getPointerCount() > 1 || getGestureMode() != GestureMode.NONE) {
			// A stroke already begun is cancelled rather than kept when scaling starts.
			if (isDrawing) {
				vDraw.touchCancel();
				isDrawing = false;
			}
			return super.onTouchEvent(ev);
		}

		// Screen coordinates are mapped back through the inverse content matrix into content
		// coordinates, the space the pen layer works in.
		final float[] point = toContent(ev.getX(), ev.getY());
		final boolean isErase = formPageDelegate.requestFormDrawIsEraseMode();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Erasing runs on both down and move and needs no stroke state.
			if (isErase) {
				vDraw.doEraseOf(point[0], point[1]);
			} else {
				vDraw.touchStart(point[0], point[1]);
				isDrawing = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isErase) {
				vDraw.doEraseOf(point[0], point[1]);
			} else if (isDrawing) {
				vDraw.touchIng(point[0], point[1]);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDrawing) {
				vDraw.touchEnd();
			}
			// Cleared on every up, whether a stroke was going or not.
			isDrawing = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isDrawing) {
				vDraw.touchCancel();
			}
			isDrawing = false;
			break;
		default:
			break;
		}
		// Every event on the drawing path is consumed.
		return true;
	}

	/**
	 * A tap first ends the input in use; unless that field waits for it, the tap then clicks the
	 * field under it.
	 */
	@Override
	protected void onTapped(float x, float y) {
		// Kept before controlInputClear clears touchEventField.
		final AbstractField active = touchEventField;
		// For example, a tap that takes focus away from a field whose needWaitLoseTouchEvent is
		// true only ends that input and clicks nothing.
		if (controlInputClear() && active != null && active.needWaitLoseTouchEvent()) {
			return;
		}
		final AbstractField field = findField(x, y);
		// No field is clicked when the host allows no dialog for this page.
		if (field == null || !formPageDelegate.requestFormDialogCanVisible(getPosition())) {
			return;
		}
		final View view = field.drawnView;
		// The field is registered before onClicked so its handler sees itself as the touch field.
		if (field.needOwnTouchEvent()) {
			controlDelegate.eventTouchEventRequired(view, field);
		}
		// When onClicked returns false the field does not keep the touches, so it is released at
		// once.
		if (!field.onClicked(view)) {
			controlDelegate.eventTouchEventConsumed(view);
		}
	}

	private float[] toContent(float x, float y) {
		final float[] point = { x, y };
		// If the matrix cannot be inverted, invert returns false and the new matrix stays
		// identity, so points pass through unchanged.
		final Matrix inverse = new Matrix();
		getContentMatrix().invert(inverse);
		inverse.mapPoints(point);
		return point;
	}

	private static RectF contentRectOf(View view) {
		// Controls are placed by margins in vContent, so the margins and size give the control's
		// rect in content coordinates, before the matrix.
		final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		return new RectF(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
	}

	private boolean isInField(AbstractField field, float x, float y) {
		// A field not shown on this page never matches.
		if (field.drawnView == null || field.drawnView.getParent() != vContent) {
			return false;
		}
		final float[] point = toContent(x, y);
		return contentRectOf(field.drawnView).contains(point[0], point[1]);
	}

	/** The topmost shown field at the page point, or null. */
	private AbstractField findField(float x, float y) {
		if (boundResource == null || boundResource.fieldList == null) {
			return null;
		}
		// Searched from the end, because later fields are added later and so lie on top.
		for (int i = boundResource.fieldList.size() - 1; i >= 0; i--) {
			final AbstractField field = boundResource.fieldList.get(i);
			if (isInField(field, x, y)) {
				return field;
			}
		}
		return null;
	}

	//// CONTROLS ////

	private void addControl(AbstractField field, float drawScale) {
		// The scale is given first because the drawScaled values below depend on it.
		field.setDrawScale(drawScale);
		final View view = makeControl(field);
		// A NullField or a field type without a control gets no view, and its drawnView is left
		// alone.
		if (view == null) {
			return;
		}
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(field.drawScaledWidth, field.drawScaledHeight,
				Gravity.TOP | Gravity.LEFT);
		lp.leftMargin = field.drawScaledX;
		lp.topMargin = field.drawScaledY;
		vContent.addView(view, lp);

		// The field is bound to its view and this page before its states and value are applied.
		field.drawnView = view;
		field.controlDelegate = controlDelegate;
		field.updateStates();
		field.setViewValue(false, view);
	}

	private View makeControl(AbstractField field) {
		final Context context = getContext();
		if (field instanceof NullField) {
			return null;
		}
		if (field instanceof LabelField) {
			final TextView view = new TextView(context);
			setTextStyle(view, field, ((LabelField) field).textAlign);
			return view;
		}
		if (field instanceof CheckBase) {
			final CtlImageView view = new CtlImageView(context);
			view.setScaleType(ImageView.ScaleType.FIT_START);
			// The drawable shows the mark only while the control is selected.
			view.setImageDrawable(makeCheckDrawable((CheckBase) field));
			JUtil.setBackgroundByVersion(view, makeStateBackground(field));
			return view;
		}
		if (field instanceof ImageField || field instanceof SignField) {
			final CtlImageView view = new CtlImageView(context);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			JUtil.setBackgroundByVersion(view, makeStateBackground(field));
			return view;
		}
		if (field instanceof BarcodeField) {
			final CtlImageView view = new CtlImageView(context);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			// A barcode has a plain deactivated-colour background without the state drawable.
			view.setBackgroundColor(JUtil.parseColor(field.deactivateFieldColor));
			return view;
		}
		if (field instanceof TextAreaField) {
			final CtlMultiLineEditText view = new CtlMultiLineEditText(context);
			JUtil.setBackgroundByVersion(view, makeStateBackground(field));
			setTextStyle(view, field, null);
			view.setGravity(Gravity.TOP | Gravity.LEFT);
			// Auto-sizing is set only with more than 1 pixel of room inside the padding both ways.
			if (hasTextRoom(view, field)) {
				final float max = maxTextSize(field);
				// For example, a max of 40 in a 30-pixel-high area gives sizes from 15 to 40.
				view.setTextSizeRange(Math.min(max, field.drawScaledHeight) / 2f, max, field.drawScaledWidth, field.drawScaledHeight);
			}
			view.setOnListener(new TextInputListener((TextBase) field, view));
			return view;
		}
		if (field instanceof TextBase) {
			// Select, sequence, date and the like show their text but take no typing.
			boolean isEditable = false;
			// Only text and select fields carry an alignment; other text fields stay left-aligned.
			String textAlign = null;
			final CtlSingleLineEditText view = new CtlSingleLineEditText(context);
			if (field instanceof TextField) {
				final TextField textField = (TextField) field;
				final TextInputType inputType = TextInputType.get(textField.textType);
				// Whether typing is allowed depends on the text type.
				isEditable = inputType.isDirectEdtiable();
				textAlign = textField.textAlign;
				view.setInputType(inputType.inputType(textField));
				view.setMaxVisibleLength(textField.maxLength);
			} else if (field instanceof SelectField) {
				textAlign = ((SelectField) field).textAlign;
			}
			JUtil.setBackgroundByVersion(view, makeStateBackground(field));
			setTextStyle(view, field, textAlign);
			if (hasTextRoom(view, field)) {
				final float max = maxTextSize(field);
				// For example, a 50-pixel-high field without a font size gets a max of 35 and a
				// min of 17.5.
				view.setTextSizeRange(max / 2f, max, field.drawScaledWidth, field.drawScaledHeight);
			}
			// A control that cannot be edited cannot take focus either, so taps reach it only
			// through onTapped and onClicked.
			view.setIsCanBeEditMode(isEditable);
			view.setFocusable(isEditable);
			view.setFocusableInTouchMode(isEditable);
			view.setOnListener(new TextInputListener((TextBase) field, view));
			return view;
		}
		return null;
	}

	private static float maxTextSize(AbstractField field) {
		// Without a display font size, 70% of the height is used, e.g. 28 pixels for a 40-pixel
		// field.
		return field.drawScaledDisplayFontSize > 0 ? field.drawScaledDisplayFontSize : field.drawScaledHeight * 0.7f;
	}

	private static boolean hasTextRoom(TextView view, AbstractField field) {
		// The left and right padding comes from setTextStyle, which sets ERROR_SIZE on each side.
		return field.drawScaledWidth - view.getPaddingLeft() - view.getPaddingRight() > 1
				&& field.drawScaledHeight - view.getPaddingTop() - view.getPaddingBottom() > 1;
	}

	private static void setTextStyle(TextView view, AbstractField field, String textAlign) {
		// The side padding keeps the text clear of the error stroke, which is also ERROR_SIZE
		// wide.
		view.setPadding(ControlDelegate.ERROR_SIZE, 0, ControlDelegate.ERROR_SIZE, 0);
		view.setIncludeFontPadding(false);
		view.setTextColor(JUtil.parseColor(field.fontColor));
		// Pixel units, since the field's sizes are already scaled pixels.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize(field));
		// Any other value, including null, aligns left.
		if ("right".equals(textAlign)) {
			view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if ("center".equals(textAlign)) {
			view.setGravity(Gravity.CENTER);
		} else {
			view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * The field's colour by state: deactivated, required, or its own; an error adds the error
	 * frame.
	 */
	private static Drawable makeStateBackground(AbstractField field) {
		final int background = JUtil.parseColor(field.backgroundColor);
		final int required = JUtil.parseColor(field.requiredFieldColor);
		final StateListDrawable drawable = new StateListDrawable();
		// A StateListDrawable uses the first state that matches, so the order sets priority:
		// disabled first, error with required before error alone, and the empty set last as the
		// fallback.
		drawable.addState(new int[] { -android.R.attr.state_enabled }, makeFill(JUtil.parseColor(field.deactivateFieldColor), false));
		drawable.addState(CtlBase.STATE_SET_ERROR_REQUIRED, makeFill(required, true));
		drawable.addState(CtlBase.STATE_SET_ERROR, makeFill(background, true));
		drawable.addState(CtlBase.STATE_SET_REQUIRED, makeFill(required, false));
		drawable.addState(new int[0], makeFill(background, false));
		return drawable;
	}

	private static Drawable makeFill(int color, boolean isError) {
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		if (isError) {
			// The error frame is the only difference between the error and plain fills.
			drawable.setStroke(ControlDelegate.ERROR_SIZE, ControlDelegate.ERROR_COLOR);
		}
		return drawable;
	}

	/** The check or radio mark in the field's font colour, shown while the control is selected. */
	private Drawable makeCheckDrawable(CheckBase field) {
		final StateListDrawable drawable = new StateListDrawable();
		final Bitmap mask = field instanceof RadioField ? CheckImg.RADIO_BOX : CheckImg.CHECK_BOX;
		// The mark is square at the smaller side, e.g. 40 for a 60 by 40 field; a missing mask or
		// a zero size gives no mark.
		final int size = Math.min(field.drawScaledWidth, field.drawScaledHeight);
		if (JBitmapUtil.isUsable(mask) && size > 0) {
			final Bitmap mark = BitmapUtil.applyColorToMaskImage(Bitmap.createScaledBitmap(mask, size, size, true),
					JUtil.parseColor(field.fontColor));
			drawable.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), mark));
		}
		// The unselected state is transparent. The container keeps a constant size so the
		// control's size does not change between states.
		drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		((DrawableContainer.DrawableContainerState) drawable.getConstantState()).setConstantSize(true);
		return drawable;
	}

	/** Shows the value to edit while the input has focus, and takes the typed text when it loses it. */
	private class TextInputListener implements CtlSingleLineEditText.OnListener, CtlMultiLineEditText.OnListener {
		private final TextBase field;
		private final EditText view;

		TextInputListener(TextBase field, EditText view) {
			this.field = field;
			this.view = view;
		}

		@Override
		public void onFocusGet() {
			// Focus shows the editable form of the value; a null value shows empty.
			view.setText(field.value == null ? "" : field.getValueToEdit());
			// The cursor goes to the end of the text.
			view.setSelection(view.length());
		}

		@Override
		public void onFocusLose() {
			// The text is saved only while the field is still bound to this view; in every case
			// the control releases its touches below.
			if (field.drawnView == view) {
				final String text = view.getText().toString();
				// Unchanged text is only shown again, without the changed flag.
				if (text.equals(field.value == null ? "" : field.getValueToEdit())) {
					field.setViewValue(false, view);
				} else {
					field.setValueToSave(text);
					if (field instanceof TextField) {
						// The new text is saved first, then checked; a validation failure is shown
						// by the field, not thrown on.
						try {
							((TextField) field).checkValidationInput(field.getValueToEdit());
						} catch (TextVerifierException e) {
							// the field shows the error
						}
					}
					// true marks the value as newly entered.
					field.setViewValue(true, view);
				}
			}
			// Losing focus ends this control's hold on the touches.
			controlDelegate.eventTouchEventConsumed(view);
		}

		@Override
		public void onKeyboardHidden() {
			// Hiding the keyboard releases the touches but saves nothing; saving waits for
			// onFocusLose.
			controlDelegate.eventTouchEventConsumed(view);
		}
	}

	//// CONTROL DELEGATE ////

	private class PageControlDelegate extends ControlDelegate {

		@Override
		public Activity requireActivity() {
			return formPageDelegate.requireActivity();
		}

		@Override
		public Context requireContext() {
			return formPageDelegate.requireContext();
		}

		@Override
		public int requirePageIndex() {
			// The pager position serves as the page index.
			return getPosition();
		}

		@Override
		public int requirePageWidth() {
			return getViewportWidth();
		}

		@Override
		public int requirePageHeight() {
			return getViewportHeight();
		}

		@Override
		public JSize requireImageSizeOrigin() {
			return sizeOrigin;
		}

		@Override
		public JSize requireImageSizeDrawn() {
			return sizeDrawn;
		}

		@Override
		public FormFillMode requireFormFillMode() {
			return formPageDelegate.requireFillMode();
		}

		@Override
		public ArrayList<CheckBase> getCheckBaseGroup(String groupingName) {
			// Without a bound resource the group is empty. The result is a new list, so callers
			// can change it freely.
			final List<CheckBase> group = boundResource == null ? null : FieldUtil.searchCheckBaseFields(boundResource.id, groupingName);
			return group == null ? new ArrayList<CheckBase>() : new ArrayList<CheckBase>(group);
		}

		/** Sets the other members of the field's group, with their events. */
		@Override
		public void performSetCheckBaseValue(CheckBase checkBase, boolean isChecked) {
			// The group is looked up by the field's own fieldId. Members already in the wanted
			// state are skipped, and the others get it through setCheckForce.
			for (CheckBase member : getCheckBaseGroup(checkBase.fieldId)) {
				if (member != checkBase && member.isChecked != isChecked) {
					member.setCheckForce(member.drawnView, isChecked);
				}
			}
		}

		@Override
		public boolean requestFormDialogCanVisible(int pageIndex) {
			return formPageDelegate.requestFormDialogCanVisible(pageIndex);
		}

		@Override
		public void requestFitControlToScreen(View view, float scale) {
			// Both fit requests pass the control's rect in content coordinates, with the scale the
			// caller gives.
			showContentRect(contentRectOf(view), scale, true);
		}

		@Override
		public void requestFitControlToScreenTo(View view, float scale) {
			showContentRect(contentRectOf(view), scale, false);
		}

		@Override
		public void requestCheckControlToScreen(View view) {
			if (view != null && view.getParent() == vContent) {
				// Brings a control shown on this page into view at the current user scale.
				showContentRect(contentRectOf(view), getUserScale(), false);
			}
		}

		@Override
		public void requestRestoreTransform() {
			resetTransform();
		}

		@Override
		public View requireTouchEventView() {
			return touchEventView;
		}

		@Override
		public AbstractField requireTouchEventField() {
			return touchEventField;
		}

		@Override
		public void eventTouchEventRequired(View to, AbstractField field) {
			// Switching to another control ends the input of the previous one first.
			if (touchEventView != null && touchEventView != to) {
				controlInputClear();
			}
			touchEventView = to;
			touchEventField = field;
		}

		@Override
		public void eventTouchEventConsumed(View view) {
			// A release from a control that no longer holds the touches is ignored.
			if (view == touchEventView) {
				touchEventView = null;
				touchEventField = null;
			}
		}

		@Override
		public void requestAddEmailTarget(String email) {
			formPageDelegate.requestAddEmailTarget(email);
		}

		@Override
		public void requestZipcodeSearch(@NonNull ZipcodeField zipcodeField) {
			// The extras name the zip code field's location, resource and id.
			final Context context = requireValidContext();
			final Intent intent = new Intent(context, ZipcodeSearchActivity.class);
			intent.putExtra(ZipcodeSearchActivity.LOCATION, zipcodeField.location);
			intent.putExtra(ZipcodeSearchActivity.RESOURCE_ID, zipcodeField.resourceId);
			intent.putExtra(ZipcodeSearchActivity.FIELD_ID, zipcodeField.fieldId);
			context.startActivity(intent);
		}

		@Override
		public void requestPicturePick(PictureResultDelegate resultDelegate) {
			formPageDelegate.requestPicturePick(resultDelegate);
		}

		@Override
		public void requestPictureTake(int width, int height, PictureResultDelegate resultDelegate) {
			formPageDelegate.requestPictureTake(width, height, resultDelegate);
		}

		/**
		 * Zooms the field to fill the page and has the host lay the signing pad over it, in the
		 * coordinates of the pager's parent; the page follows the pad if the host moves it.
		 */
		@Override
		public void addSignController(@NonNull SignField signField, @NonNull SignResultDelegate resultDelegate) {
			final View view = signField.drawnView;
			if (view == null || view.getParent() != vContent || !(getParent() instanceof View)) {
				return;
			}
			// The rect is zoomed first. For example, a drawingScale of 2 with a user scale of 1.5
			// and a content scale of 0.5 asks for a scale of 6.
			final RectF rect = contentRectOf(view);
			// drawingScale is in page pixels per drawn pixel, the user scale is relative to the fit.
			showContentRect(rect, signField.drawingScale() * getUserScale() / getContentScale(), true);
			// After zooming, the matrix maps the rect into this view's own coordinates.
			getContentMatrix().mapRect(rect);

			final int[] page = new int[2];
			final int[] host = new int[2];
			getLocationInWindow(page);
			// The host is the pager's parent, whose coordinates the pad uses.
			final ViewParent hostParent = getParent().getParent();
			if (hostParent instanceof View) {
				((View) hostParent).getLocationInWindow(host);
			}
			// For example, a page at (100, 200) in the window and a host at (0, 50) give an offset
			// of (100, 150).
			final int offsetX = page[0] - host[0];
			final int offsetY = page[1] - host[1];
			final Rect fieldRect = new Rect(Math.round(rect.left) + offsetX, Math.round(rect.top) + offsetY,
					Math.round(rect.right) + offsetX, Math.round(rect.bottom) + offsetY);
			final Rect pageRect = new Rect(offsetX, offsetY, offsetX + getViewportWidth(), offsetY + getViewportHeight());

			// The host may return how far it moved the pad; the page is moved by the same amount.
			final Point moveOffset = formPageDelegate.showSignController(signField, fieldRect, pageRect, resultDelegate, getContentScale());
			if (moveOffset != null) {
				translateBy(moveOffset.x, moveOffset.y, false);
			}
		}

		@Override
		public void removeSignController() {
			formPageDelegate.hideSignController();
			// The page's transform is reset once the pad is gone.
			resetTransform();
		}

		@Override
		public boolean hasSignController() {
			return formPageDelegate.hasSignController();
		}

		@Override
		public AbstractField requestLastSavedField() {
			return formPageDelegate.requestLoadClickedField();
		}

		@Override
		public void fireEvent(AbstractField field) {
			eventManager.fireEvent(field);
		}

		@Override
		public void fireTouchEvent(AbstractField field) {
			eventManager.fireTouchEvent(field);
		}

		@Override
		public void firePostEvent(AbstractField field, HashMap<String, String> params) {
			eventManager.firePostEvent(field, params);
		}
	}

	//// SENDING ////

	/**
	 * Writes the page as sent with the contract to destPath as a JPEG: the page image at full size
	 * with its field values and, with isUseDraw, its pen strokes. A rate between 0 and 1 scales the
	 * picture down.
	 */
	public static File makeSendingPage(Context context, boolean isUseDraw, ResourceBean resource, String destPath, float optimizeRate)
			throws IOException {
		// The page is decoded at full size, the size strokes and field values are drawn at.
		Bitmap page = OverlapCreator.decodePage(context, resource);
		if (page == null) {
			throw new IOException("no page image of resource " + resource.id);
		}

		final Canvas canvas = new Canvas(page);
		if (resource.fieldList != null) {
			for (AbstractField field : resource.fieldList) {
				// Check and radio fields are drawn only when checked; other fields only when
				// hasValue is true.
				if (field instanceof CheckBase ? ((CheckBase) field).isChecked : field.hasValue()) {
					field.drawValue(canvas);
				}
			}
		}

		if (isUseDraw && resource.drawList != null && !resource.drawList.isEmpty()) {
			// The pen colour and size are not used here, since existing strokes are only replayed.
			final FormPageDrawView drawView = new FormPageDrawView(context) {
				@Override
				public int giveMePenColor() {
					return 0;
				}

				@Override
				public float giveMePenSize() {
					return 0;
				}

				@Override
				public void hasUndo(boolean has) {
				}

				@Override
				public void hasRedo(boolean has) {
				}
			};
			drawView.setDrawDatas(resource.drawList);
			// Identity matrices: the strokes are kept in full-size page pixels, which is the size
			// of this bitmap.
			drawView.initialize(page.getWidth(), page.getHeight(), new Matrix(), new Matrix());
			canvas.drawBitmap(drawView.getDrawnBitmap(), 0, 0, null);
			drawView.destroy();
		}

		// The scaling happens after all the drawing, so values and strokes shrink with the page.
		page = OverlapCreator.scale(page, optimizeRate);

		final File file = new File(destPath);
		final FileOutputStream out = new FileOutputStream(file);
		try {
			// JPEG at quality 100.
			page.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			// The stream is closed and the bitmap freed even when compress throws.
			out.close();
			page.recycle();
		}
		return file;
	}
}
