package net.fenvedex.eform.databeans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One pen stroke on a page: its start point and the points it moves through.
 * mode 0 is a normal stroke, 9 a deleted one.
 */
public class DrawData implements Serializable {

	private static final long serialVersionUID = 1407294460165320448L;

	/**
	 * Move is an inner, non-static class: it can only be created from a DrawData, and serializing
	 * a Move also writes that DrawData.
	 */
	public class Move implements Serializable {

		private static final long serialVersionUID = -3402978105424683008L;

		/**
		 * One point the stroke passes through.
		 */
		public float x1, y1;
	}

	public int mode;
	public int color;
	public float pointSize;
	public float startX, startY;
	public float endX, endY;
	public ArrayList<Move> move = new ArrayList<Move>();
}
