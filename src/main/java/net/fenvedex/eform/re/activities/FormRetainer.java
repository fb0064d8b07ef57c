/*
 * Holds form-filling state (a picture result delegate and the last clicked field) and
 * signature-pad state in a fragment kept alive across activity re-creation. The signature state is
 * a working copy of the pen-width presets, the index of the selected preset, the drawn strokes and
 * the rect they were laid out in. setSign either initialises this state, when no rect is recorded,
 * or rescales every stored stroke and preset to the new rect. Pen width is chosen by stepping the
 * index through the presets; the prev and next helpers stop at either end.
 */
package net.fenvedex.eform.re.activities;

import android.app.Fragment;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;

import java.util.ArrayList;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.re.customviews.control.CtlSignViewOverlay;
import net.fenvedex.eform.re.customviews.var.PictureResultDelegate;

/**
 * 
 * Retained fragment that keeps form and signing state across activity re-creation.
 *
 */

public class FormRetainer extends Fragment
{
	public final static String TAG = FormRetainer.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps these public fields alive when the host activity is
		// destroyed and re-created.
		setRetainInstance(true);
	}
	
	public PictureResultDelegate pictureResultDelegate = null;
	public AbstractField savedClickedField = null;

	////////////////////
	// about Signing
	public static final float[] SIGN_PEN_WIDTH_SET_DEF = { 2.5f, 5f, 10f, 17f, 25f };
	/**
	 * Holds zeros until clearSign or initSign copies the defaults in, and is then scaled in place
	 * on each resize.
	 */
	public final float[] signPenWidthSet = new float[SIGN_PEN_WIDTH_SET_DEF.length];
	/**
	 * 2 selects the middle preset, 10f with the defaults.
	 */
	public int signPenWidthIndex = 2;
	public final ArrayList<CtlSignViewOverlay.PenData> signPenDatas = new ArrayList<>();
	/**
	 * An empty rect means no layout has been recorded yet; setSign uses this to choose between
	 * initialising and rescaling.
	 */
	public final Rect signRect = new Rect();

	// resets the widths to the defaults; the resize argument is not applied
	private void setSignPenWidthSet(final float resize)
	{
		for(int i =0;i<signPenWidthSet.length;i++)
			signPenWidthSet[i] = SIGN_PEN_WIDTH_SET_DEF[i];
	}

	//screen resizing
	private void modifySignPenWidthSet(final float scale)
	{
		// Scaling compounds across calls; for example 10f scaled by 0.5 and then by 2 returns to
		// 10f.
		for(int i =0;i<signPenWidthSet.length;i++)
			signPenWidthSet[i] *= scale;
	}

	public Drawable getSignPenWidthVisualDrawable(final int v)
	{
		final GradientDrawable ret = new GradientDrawable();
		ret.setColor(v);
		ret.setShape(GradientDrawable.OVAL);
		// The preview dot uses the current width truncated to int; for example 17f gives a 17x17
		// oval filled with colour v.
		ret.setSize((int)getSignPenWidth(), (int)getSignPenWidth());
		return ret;
	}

	public void clearSign()
	{
		signPenWidthIndex = 2;
		setSignPenWidthSet(1f);
		signPenDatas.clear();
		signRect.setEmpty();
	}

	public void initSign(final Rect rectNow, final float resize)
	{
		clearSign();
		setSignPenWidthSet(resize);

		signRect.set(rectNow);
	}

	public void setSign(final Rect rectNow, final float resizeNew)
	{
		if(signRect.isEmpty())
		{
			initSign(rectNow, resizeNew);
		}
		else
		{
			// signRect is non-empty here, so both divisors are positive; for example 800x600 to
			// 400x600 gives x=0.5 and y=1.0.
			final float x = (float)rectNow.width() /signRect.width();
			final float y = (float)rectNow.height() /signRect.height();

			// Thickness follows the smaller ratio, so with min 0.5 a 10f preset and a 10f stroke
			// both become 5f.
			final float min = Math.min(x, y);
			{
				modifySignPenWidthSet(min);
				final Matrix matrix = new Matrix();
				matrix.setScale(x, y);
				{
					final Path reusePath = new Path();
					for(CtlSignViewOverlay.PenData penData : signPenDatas)
					{
						// for aspect
						reusePath.reset(); // not rewind
						// transform writes into reusePath, and the result is then copied back into
						// the stroke's own path object.
						penData.path.transform(matrix, reusePath);
						penData.path.set(reusePath);
						// for Line Thickness
						penData.paint.setStrokeWidth(penData.paint.getStrokeWidth() *min);
					}
				}
			}

			// Later resizes compare against this new rect.
			signRect.set(rectNow);
		}
	}

	public boolean isValidSignPenWidth(final int v)
	{
		return v >= 0 && v < signPenWidthSet.length;
	}

	public boolean hasSignPenWidthPrev()
	{
		return isValidSignPenWidth(signPenWidthIndex -1);
	}

	public boolean hasSignPenWidthNext()
	{
		return isValidSignPenWidth(signPenWidthIndex +1);
	}

	public int setSignPenWidthPrev()
	{
		// At the lowest index the value is left unchanged and returned as is.
		if(hasSignPenWidthPrev()) signPenWidthIndex--;
		return signPenWidthIndex;
	}

	public int setSignPenWidthNext()
	{
		if(hasSignPenWidthNext()) signPenWidthIndex++;
		return signPenWidthIndex;
	}

	public float getSignPenWidth()
	{
		// Returns 0 when the index is out of range.
		return isValidSignPenWidth(signPenWidthIndex) ?signPenWidthSet[signPenWidthIndex] :0;
	}
}
