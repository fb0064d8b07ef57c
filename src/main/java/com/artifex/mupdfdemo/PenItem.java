/*
 * Holds a pen drawing as lists of point lists, together with its color and pen width.
 */
package com.artifex.mupdfdemo;

import android.graphics.PointF;

import java.util.List;

class PenItem {
	List<List<PointF>>	drawingPath;
	int					color;
	float				penWidth;

	PenItem(List<List<PointF>> drawingPath, int color, float penWidth) {
		this.drawingPath = drawingPath;
		this.color = color;
		this.penWidth = penWidth;
	}
}
