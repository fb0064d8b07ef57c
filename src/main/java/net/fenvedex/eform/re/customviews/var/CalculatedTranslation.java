/*
 * A mutable x/y translation with four flags for which edges were hit; both constructors reset
 * first, and reset returns the object so calls can be chained.
 */
package net.fenvedex.eform.re.customviews.var;

public class CalculatedTranslation {

	public float x;
	public float y;
	public boolean isEdgeOfLeft;
	public boolean isEdgeOfTop;
	public boolean isEdgeOfRight;
	public boolean isEdgeOfBottom;

	public CalculatedTranslation() {
		this.reset();
	}

	public CalculatedTranslation(float x, float y) {
		this.reset();

		this.x = x;
		this.y = y;
	}

	public CalculatedTranslation reset() {
		this.x = 0.0f;
		this.y = 0.0f;
		this.isEdgeOfLeft = false;
		this.isEdgeOfTop = false;
		this.isEdgeOfRight = false;
		this.isEdgeOfBottom = false;
		return this;
	}

}
