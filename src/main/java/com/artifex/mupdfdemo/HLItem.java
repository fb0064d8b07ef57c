/*
 * Pairs a rectangle with a color for one highlight; instances are serializable.
 */
package com.artifex.mupdfdemo;

import android.graphics.RectF;

import java.io.Serializable;

class HLItem implements Serializable {
	RectF	rect;
	int		color;

	HLItem(RectF rect, int color) {
		this.rect = rect;
		this.color = color;
	}
}
