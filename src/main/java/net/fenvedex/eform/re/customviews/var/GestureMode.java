/*
 * Gesture state: none, a drag, or a scale.
 */
package net.fenvedex.eform.re.customviews.var;

public enum GestureMode {
	NONE, DRAG, SCALE
}
