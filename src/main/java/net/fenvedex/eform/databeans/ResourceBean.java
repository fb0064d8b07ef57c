/*
 * One form page, kept serializable with its fields, check groups, saved selections and stroke
 * lists; pages sort by order. The required and email checks run each field's own check over the
 * whole page. Before they do, any field with no control delegate gets a temporary
 * PageControlDelegate. That delegate routes activity, fill-mode, dialog, email and picture
 * requests to the FormPageDelegate, and a finally block removes it again, so the fields end as
 * they were. The text-format check binds nothing and keeps only the first error.
 */
package net.fenvedex.eform.databeans;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.re.customviews.var.ControlDelegate;
import net.fenvedex.eform.re.customviews.var.FormPageDelegate;
import net.fenvedex.eform.re.customviews.var.PictureResultDelegate;
import net.fenvedex.eform.re.customviews.var.SignResultDelegate;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;
import net.fenvedex.eform.re.util.JSize;
import net.fenvedex.eform.re.var.FormFillMode;

/**
 * One page of a form: its image file, its fields and check groups, and its pen strokes.
 */
public class ResourceBean implements Serializable, Comparable<ResourceBean> {

	private static final long serialVersionUID = -1059140532245946368L;

	public String id;
	public String fileName;
	public String ancestorResourceId;
	public int order;
	public int createdOrder;
	public long touch;

	public ArrayList<AbstractField> fieldList;
	public HashMap<String, ArrayList<CheckBase>> group;
	/** Saved selections of check boxes and radios, keyed by fieldId. */
	public HashMap<String, Object> attributes;

	public ArrayList<DrawData> drawList = new ArrayList<DrawData>();
	public ArrayList<DrawData> drawUndoList = new ArrayList<DrawData>();
	public ArrayList<DrawData> drawRedoList = new ArrayList<DrawData>();

	/** Pages sort by order, ascending. */
	@Override
	public int compareTo(ResourceBean other) {
		// Explicit comparisons avoid the overflow that subtracting two extreme orders could cause.
		// Equal orders compare as 0.
		return (order < other.order) ? -1 : (order > other.order) ? 1 : 0;
	}

	/** False when a required field of this page is empty; errors are shown on the fields. */
	public boolean checkValidationRequired(FormPageDelegate delegate) {
		// A page with no field list has nothing required, so it passes.
		if (fieldList == null) return true;
		boolean result = true;
		// Bind runs before the loop so fields of never-shown pages can reach the page delegate.
		// Unbind sits in finally, so it runs even if a field's check throws.
		ArrayList<AbstractField> unbound = bind(delegate);
		try {
			// There is no early exit: every field is checked, so each failing field is marked, not
			// just the first one.
			for (AbstractField field : fieldList) {
				if (!field.checkValidationRequired(true)) {
					result = false;
				}
			}
		} finally {
			unbind(unbound);
		}
		return result;
	}

	/** The first text format error of this page, or null when all text fields are valid. */
	public TextVerifierException checkValidationTextField(FormPageDelegate delegate) {
		// No fields means no format error, so the result is null (valid).
		if (fieldList == null) return null;
		TextVerifierException error = null;
		for (AbstractField field : fieldList) {
			if (!(field instanceof TextField)) continue;
			TextField textField = (TextField) field;
			try {
				textField.checkValidationInput(textField.getValueToEdit());
			} catch (TextVerifierException e) {
				// Only the first failure is kept, with its TextField attached so the caller can
				// point at that field. Later failures are dropped. Example: fields A ok, B bad, C
				// bad returns B's exception.
				if (error == null) {
					e.textField = textField;
					error = e;
				}
			}
		}
		return error;
	}

	/** False when an email field differs from a linked one; matching addresses become send targets. */
	public boolean checkValidationEmailSendEvent(FormPageDelegate delegate) {
		if (fieldList == null) return true;
		boolean result = true;
		// Same bind, check and unbind pattern as the required check.
		ArrayList<AbstractField> unbound = bind(delegate);
		try {
			// Every field is checked, even after a mismatch, so all linked-address matches are
			// still reported as send targets.
			for (AbstractField field : fieldList) {
				if (!field.checkValidationEmailSendEvent(true)) {
					result = false;
				}
			}
		} finally {
			unbind(unbound);
		}
		return result;
	}

	/**
	 * Fields of pages never shown have no control delegate; the checks get one backed by the page
	 * delegate and this page's groups, which is removed again afterwards.
	 */
	private ArrayList<AbstractField> bind(FormPageDelegate delegate) {
		// One delegate is shared by all unbound fields and created only when the first one is
		// found, so a fully shown page creates none. Only fields set here are listed, so unbind
		// never clears the delegate of a field on a shown page.
		ArrayList<AbstractField> unbound = new ArrayList<AbstractField>();
		PageControlDelegate controlDelegate = null;
		for (AbstractField field : fieldList) {
			if (field.controlDelegate == null) {
				if (controlDelegate == null) controlDelegate = new PageControlDelegate(delegate, this);
				field.controlDelegate = controlDelegate;
				unbound.add(field);
			}
		}
		return unbound;
	}

	private static void unbind(ArrayList<AbstractField> fields) {
		for (AbstractField field : fields) {
			field.controlDelegate = null;
		}
	}

	/**
	 * A control delegate with no view behind it: the page index is -1, page sizes are 0, image
	 * sizes and touch targets are null, and layout, touch, zipcode, sign-controller edits and
	 * event calls do nothing. Only the calls that need an activity or a dialog go through to the
	 * page delegate.
	 */
	private static class PageControlDelegate extends ControlDelegate {
		private final FormPageDelegate delegate;
		private final ResourceBean resource;

		PageControlDelegate(FormPageDelegate delegate, ResourceBean resource) {
			this.delegate = delegate;
			this.resource = resource;
		}

		@Override public Activity requireActivity() { return delegate.requireActivity(); }
		@Override public Context requireContext() { return delegate.requireContext(); }
		@Override public int requirePageIndex() { return -1; }
		@Override public int requirePageWidth() { return 0; }
		@Override public int requirePageHeight() { return 0; }
		@Override public JSize requireImageSizeOrigin() { return null; }
		@Override public JSize requireImageSizeDrawn() { return null; }
		@Override public FormFillMode requireFormFillMode() { return delegate.requireFillMode(); }

		@Override
		public ArrayList<CheckBase> getCheckBaseGroup(String groupingName) {
			// A missing group map or an unknown grouping name gives a fresh empty list, so callers
			// can iterate without null checks. Changes made to that list are not stored.
			ArrayList<CheckBase> list = resource.group != null ? resource.group.get(groupingName) : null;
			return list != null ? list : new ArrayList<CheckBase>();
		}

		@Override public void performSetCheckBaseValue(CheckBase checkBase, boolean isChecked) { }
		@Override public boolean requestFormDialogCanVisible(int pageIndex) { return delegate.requestFormDialogCanVisible(pageIndex); }
		@Override public void requestFitControlToScreen(View view, float scale) { }
		@Override public void requestFitControlToScreenTo(View view, float scale) { }
		@Override public void requestCheckControlToScreen(View view) { }
		@Override public void requestRestoreTransform() { }
		@Override public View requireTouchEventView() { return null; }
		@Override public AbstractField requireTouchEventField() { return null; }
		@Override public void eventTouchEventRequired(View to, AbstractField field) { }
		@Override public void eventTouchEventConsumed(View view) { }
		@Override public void requestAddEmailTarget(String email) { delegate.requestAddEmailTarget(email); }
		@Override public void requestZipcodeSearch(ZipcodeField zipcodeField) { }
		@Override public void requestPicturePick(PictureResultDelegate resultDelegate) { delegate.requestPicturePick(resultDelegate); }
		@Override public void requestPictureTake(int width, int height, PictureResultDelegate resultDelegate) { delegate.requestPictureTake(width, height, resultDelegate); }
		@Override public void addSignController(SignField signField, SignResultDelegate resultDelegate) { }
		@Override public void removeSignController() { }
		@Override public boolean hasSignController() { return delegate.hasSignController(); }
		/**
		 * The last saved field is answered by the page delegate's requestLoadClickedField.
		 */
		@Override public AbstractField requestLastSavedField() { return delegate.requestLoadClickedField(); }
		@Override public void fireEvent(AbstractField field) { }
		@Override public void fireTouchEvent(AbstractField field) { }
		@Override public void firePostEvent(AbstractField field, HashMap<String, String> params) { }
	}
}
