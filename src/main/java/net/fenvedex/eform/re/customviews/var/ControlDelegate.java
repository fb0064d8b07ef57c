/*
 * An abstract bridge that a form control uses to reach its host. The host supplies the context,
 * page index and size, original and drawn image sizes, and the fill mode. It also takes requests
 * to group and set check boxes, fit or check a view on screen, route touches, pick or take
 * pictures, manage a sign controller, search zip codes, add email targets and fire field events.
 * Only requireValidContext has a body; subclasses supply everything else.
 */
package net.fenvedex.eform.re.customviews.var;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.re.util.JSize;
import net.fenvedex.eform.re.var.FormFillMode;

public abstract class ControlDelegate {
	public static final int ERROR_COLOR = Color.RED;
	public static final int ERROR_SIZE = 4;

	public boolean someLock = false;

	/**
	 * Prefers the activity and falls back to the plain context when requireActivity returns null;
	 * requireActivity is called twice per call.
	 */
	public Context requireValidContext() {
		return this.requireActivity() != null ? this.requireActivity() : this.requireContext();
	}

	public abstract Activity requireActivity();

	public abstract Context requireContext();

	public abstract int requirePageIndex();

	public abstract int requirePageWidth();

	public abstract int requirePageHeight();

	public abstract JSize requireImageSizeOrigin();

	public abstract JSize requireImageSizeDrawn();

	public abstract FormFillMode requireFormFillMode();

	public abstract ArrayList<CheckBase> getCheckBaseGroup(String groupingName);

	public abstract void performSetCheckBaseValue(CheckBase checkBase, boolean isChecked);

	public abstract boolean requestFormDialogCanVisible(int pageIndex);

	public abstract void requestFitControlToScreen(View view, float scale);

	public abstract void requestFitControlToScreenTo(View view, float scale);

	public abstract void requestCheckControlToScreen(View view);

	public abstract void requestRestoreTransform();

	public abstract View requireTouchEventView();

	public abstract AbstractField requireTouchEventField();

	public abstract void eventTouchEventRequired(View to, AbstractField field);

	public abstract void eventTouchEventConsumed(View view);

	public abstract void requestAddEmailTarget(String email);

	public abstract void requestZipcodeSearch(@NonNull ZipcodeField zipcodeField);

	public abstract void requestPicturePick(PictureResultDelegate resultDelegate);

	public abstract void requestPictureTake(int width, int height, PictureResultDelegate resultDelegate);

	public abstract void addSignController(@NonNull SignField signField, @NonNull SignResultDelegate resultDelegate);

	public abstract void removeSignController();

	public abstract boolean hasSignController();

	public abstract AbstractField requestLastSavedField();

	public abstract void fireEvent(AbstractField field);

	public abstract void fireTouchEvent(AbstractField field);

	public abstract void firePostEvent(AbstractField field, HashMap<String, String> params);
}
