/*
 * An abstract host interface for a form page. It supplies the activity, context, total page count
 * and a non-null fill mode, stores and loads the last clicked field, and forwards picture pick and
 * capture requests along with their byte results. It shows, hides and cancels the sign controller,
 * and reports or queries drawing state: undo and redo per page, enabled and erase mode, pen color
 * and pen size.
 */
package net.fenvedex.eform.re.customviews.var;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.re.var.FormFillMode;

public abstract class FormPageDelegate {

	public abstract Activity requireActivity();

	public abstract Context requireContext();

	public abstract int requireTotalPageCount();

	@NonNull
	public abstract FormFillMode requireFillMode();

	public abstract boolean requestFormDialogCanVisible(int pageIndex);

	public abstract AbstractField requestLoadClickedField();

	public abstract void requestSaveClickedField(AbstractField clickedField);

	public abstract void requestPicturePick(PictureResultDelegate resultDelegate);

	public abstract void requestPictureTake(int width, int height, PictureResultDelegate resultDelegate);

	public abstract void requestAddEmailTarget(String targetAddress);

	public abstract void resultPicturePick(byte[] data);

	public abstract void resultPictureTake(byte[] data);

	/**
	 * Takes the field and form rectangles plus a scale and returns a Point from the
	 * implementation; the result callback must be non-null.
	 */
	public abstract Point showSignController(@NonNull SignField signField, Rect fieldRect, Rect eformRect, @NonNull SignResultDelegate resultDelegate,
			float scale);

	public abstract void cancelSignController();

	public abstract void hideSignController();

	public abstract boolean hasSignController();

	public abstract boolean isShowFormDraw();

	public abstract void resultFormDrawHasUndo(int pageIndex, boolean hasUndo);

	public abstract void resultFormDrawHasRedo(int pageIndex, boolean hasRedo);

	public abstract boolean requestFormDrawIsEnabled();

	public abstract boolean requestFormDrawIsEraseMode();

	public abstract int requestFormDrawPenColor();

	public abstract float requestFormDrawPenSize();
}
