/*
 * Supplies the progress view to show for a given mode string.
 */
package net.fenvedex.eform.main;

import android.view.View;

public interface IndicatorConnector {
    View getIndicator(String mode);
}
