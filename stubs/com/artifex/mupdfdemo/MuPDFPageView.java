// Stand-in for the MuPDF viewer's MuPDFPageView: a page from MuPDFCore with its saved ink annotations, its highlight
// groups (saved and being drawn, with undo/redo states) and the selection of one item for deletion.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps per-page annotation state on top of PageView and hands it to the core and to the
 * annotation handler. setPage resets highlights and the selection and reloads a copy of the core's
 * ink annotations; saveDraw moves drawnPenItems into the core before it reloads. A drag in
 * highlight mode adds a one-rectangle group to drawingHLGroup and clears the redo list.
 * backStatesHLGroup and revertStatesHLItems move the newest group between drawingHLGroup and
 * savedStatesHLGroup, with undo stopping at MAX_STATES. A tap is tested in page units against the
 * delete mark first, then against saved highlight groups and then ink annotations, newest first.
 * The item it hits gets a blue box, the handler's dialog and its delete action.
 */
public class MuPDFPageView extends PageView implements MuPDFView {

	public interface HandleDeleteHLItemDlg {
		Runnable deleteHLItemAction(int currentPageNumber, List<HLItem> targetHLItems);

		void showHLDeleteHLItemDlg(int popupX, int popupY, int currentPageNumber, List<HLItem> targetHLItems);
	}

	public interface HandleDeletePenItemDlg {
		Runnable deletePenItemAction(int currentPage, int indexOfAnnotations);

		void showDeletePenItemDlg(int popupX, int popupY, int currentPageNumber, int indexOfAnnotations);
	}

	/** Radius in pixels of the delete mark at the selection box's top right corner. */
	private static final float								MARK_RADIUS			= 24;

	private final MuPDFCore									core;
	private final MuPDFPageAdapter.PageViewAnnotationHandler	annotationHandler;
	private final Paint										paint				= new Paint(Paint.ANTI_ALIAS_FLAG);

	private List<PenItem>									annotations			= new ArrayList<>();
	/** The page's saved highlight groups, shared with the reader. */
	private List<List<HLItem>>								hlItemGroupList		= new ArrayList<>();
	/** Groups highlighted since the mode was entered, oldest first. */
	private List<List<HLItem>>								drawingHLGroup		= new ArrayList<>();
	/** Groups taken back by undo, for redo. */
	private List<List<HLItem>>								savedStatesHLGroup	= new ArrayList<>();
	private PointF											hlStart;
	private RectF											hlRect;

	private RectF											itemSelectBox;
	private PenItem											selectedPen;
	private Runnable										deleteViewAction;

	public MuPDFPageView(Context context, MuPDFCore core, MuPDFPageAdapter.PageViewAnnotationHandler annotationHandler) {
		super(context);
		this.core = core;
		this.annotationHandler = annotationHandler;
	}

	@Override
	protected Bitmap drawPage(int width, int height) {
		return core.drawPage(page, width, height);
	}

	@Override
	public void setPage(int page, PointF size) {
		super.setPage(page, size);
		hlItemGroupList = new ArrayList<>();
		drawingHLGroup.clear();
		savedStatesHLGroup.clear();
		hlRect = null;
		deselectAnnotation();
		loadAnnotations();
	}

	public void loadAnnotations() {
		annotations = core.getAnnotations(page);
		invalidate();
	}

	/** Writes the drawn strokes into the core as ink annotations, then runs the given action. */
	public void saveDraw(Runnable after) {
		for (PenItem item : drawnPenItems) core.addInkAnnotation(page, item);
		drawnPenItems.clear();
		statePenItems.clear();
		loadAnnotations();
		after.run();
	}

	public void update(Runnable after) {
		invalidate();
		if (after != null) after.run();
	}

	/** One touch of the highlighting mode: the dragged rectangle becomes a highlight group. */
	void highlight(int action, float x, float y) {
		if (scale() <= 0) return;
		PointF p = toPage(x, y);
		if (action == MotionEvent.ACTION_DOWN) hlStart = p;
		if (hlStart == null) return;
		hlRect = new RectF(Math.min(hlStart.x, p.x), Math.min(hlStart.y, p.y), Math.max(hlStart.x, p.x), Math.max(hlStart.y, p.y));
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (!hlRect.isEmpty()) {
				List<HLItem> group = new ArrayList<>();
				group.add(new HLItem(hlRect, highlightColor));
				drawingHLGroup.add(group);
				savedStatesHLGroup.clear();
			}
			hlStart = null;
			hlRect = null;
		}
		invalidate();
	}

	public void setHLItemGroupList(List<List<HLItem>> list) {
		hlItemGroupList = list != null ? list : new ArrayList<List<HLItem>>();
		invalidate();
	}

	public List<List<HLItem>> getDrawingHLGroup() {
		return drawingHLGroup;
	}

	public List<List<HLItem>> getSavedStatesHLGroup() {
		return savedStatesHLGroup;
	}

	public void putAllStateHLGroup(List<List<HLItem>> drawing, List<List<HLItem>> savedStates) {
		drawingHLGroup = drawing != null ? new ArrayList<>(drawing) : new ArrayList<List<HLItem>>();
		savedStatesHLGroup = savedStates != null ? new ArrayList<>(savedStates) : new ArrayList<List<HLItem>>();
		invalidate();
	}

	public void clearAllStatesHLGroup() {
		drawingHLGroup.clear();
		savedStatesHLGroup.clear();
		invalidate();
	}

	public boolean isDrawingHLItemsEmpty() {
		return drawingHLGroup.isEmpty();
	}

	public boolean isStatusHLItemsFull() {
		return savedStatesHLGroup.size() >= MAX_STATES;
	}

	public boolean isStatusHLItemsEmpty() {
		return savedStatesHLGroup.isEmpty();
	}

	public void backStatesHLGroup() {
		if (drawingHLGroup.isEmpty() || isStatusHLItemsFull()) return;
		savedStatesHLGroup.add(drawingHLGroup.remove(drawingHLGroup.size() - 1));
		invalidate();
	}

	public void revertStatesHLItems() {
		if (savedStatesHLGroup.isEmpty()) return;
		drawingHLGroup.add(savedStatesHLGroup.remove(savedStatesHLGroup.size() - 1));
		invalidate();
	}

	/**
	 * A tap of the viewing mode: the delete mark of the selection runs its delete action, a highlight group or an ink
	 * annotation under the tap is selected and offered for deletion. False when the tap hit nothing.
	 */
	boolean selectAt(float x, float y) {
		if (annotationHandler == null || scale() <= 0) return false;
		PointF p = toPage(x, y);
		if (itemSelectBox != null && deleteViewAction != null
				&& Math.hypot(p.x - itemSelectBox.right, p.y - itemSelectBox.top) <= MARK_RADIUS / scale()) {
			deleteViewAction.run();
			return true;
		}
		for (int i = hlItemGroupList.size() - 1; i >= 0; i--) {
			List<HLItem> group = hlItemGroupList.get(i);
			RectF box = hlBounds(group);
			if (!box.contains(p.x, p.y)) continue;
			HandleDeleteHLItemDlg handler = annotationHandler.getHLItemDeleteHandler();
			setItemSelectBox(box);
			setDeleteViewActionRuunable(handler.deleteHLItemAction(page, group));
			handler.showHLDeleteHLItemDlg(popupX(box), popupY(box), page, group);
			return true;
		}
		for (int i = annotations.size() - 1; i >= 0; i--) {
			RectF box = penBounds(annotations.get(i));
			if (!box.contains(p.x, p.y)) continue;
			HandleDeletePenItemDlg handler = annotationHandler.getPenItemDeleteHandler();
			setItemSelectBox(box);
			selectedPen = annotations.get(i);
			setDeleteViewActionRuunable(handler.deletePenItemAction(page, i));
			handler.showDeletePenItemDlg(popupX(box), popupY(box), page, i);
			return true;
		}
		deselectAnnotation();
		return false;
	}

	private int popupX(RectF box) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return (int) (location[0] + left() + box.centerX() * scale());
	}

	private int popupY(RectF box) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return (int) (location[1] + top() + box.bottom * scale());
	}

	private static RectF hlBounds(List<HLItem> group) {
		RectF box = new RectF();
		for (HLItem item : group) box.union(item.rect);
		return box;
	}

	private static RectF penBounds(PenItem item) {
		RectF box = null;
		for (List<PointF> arc : item.drawingPath)
			for (PointF p : arc) {
				if (box == null) box = new RectF(p.x, p.y, p.x, p.y);
				else box.union(p.x, p.y);
			}
		if (box == null) return new RectF();
		box.inset(-item.penWidth / 2, -item.penWidth / 2);
		return box;
	}

	/** Sets the selection box; an ink annotation with exactly these bounds becomes the selected one. */
	public void setItemSelectBox(RectF box) {
		itemSelectBox = box;
		selectedPen = null;
		if (box != null) for (PenItem item : annotations) if (penBounds(item).equals(box)) selectedPen = item;
		invalidate();
	}

	public RectF getItemSelectBox() {
		return itemSelectBox;
	}

	public void setDeleteViewActionRuunable(Runnable action) {
		deleteViewAction = action;
		invalidate();
	}

	/** Removes the selected ink annotation from the core if it is still there, drops the selection, then runs after. */
	public void deleteSelectedAnnotation(Runnable after) {
		if (selectedPen != null) core.deleteAnnotation(page, core.getAnnotations(page).indexOf(selectedPen));
		deselectAnnotation();
		loadAnnotations();
		if (after != null) after.run();
	}

	public void deselectAnnotation() {
		itemSelectBox = null;
		selectedPen = null;
		deleteViewAction = null;
		invalidate();
	}

	private void drawHighlights(Canvas canvas, List<List<HLItem>> groups) {
		for (List<HLItem> group : groups)
			for (HLItem item : group) {
				paint.setColor(item.color);
				canvas.drawRect(item.rect, paint);
			}
	}

	@Override
	protected void drawItems(Canvas canvas) {
		for (PenItem item : annotations) drawPen(canvas, item);
		paint.setStyle(Paint.Style.FILL);
		drawHighlights(canvas, hlItemGroupList);
		drawHighlights(canvas, drawingHLGroup);
		if (hlRect != null) {
			paint.setColor(highlightColor);
			canvas.drawRect(hlRect, paint);
		}
		super.drawItems(canvas);
		if (itemSelectBox == null) return;
		float unit = 1 / scale();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * unit);
		paint.setColor(Color.BLUE);
		canvas.drawRect(itemSelectBox, paint);
		if (deleteViewAction == null) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawCircle(itemSelectBox.right, itemSelectBox.top, MARK_RADIUS * unit, paint);
		paint.setColor(Color.WHITE);
		float d = MARK_RADIUS * unit / 2;
		canvas.drawLine(itemSelectBox.right - d, itemSelectBox.top - d, itemSelectBox.right + d, itemSelectBox.top + d, paint);
		canvas.drawLine(itemSelectBox.right - d, itemSelectBox.top + d, itemSelectBox.right + d, itemSelectBox.top - d, paint);
	}
}
