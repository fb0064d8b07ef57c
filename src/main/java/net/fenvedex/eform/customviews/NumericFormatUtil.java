package net.fenvedex.eform.customviews;

import android.content.Context;

import java.util.ArrayList;

import net.fenvedex.eform.model.reference.Formats;
import net.fenvedex.eform.util.numeric.NumericFormatDecorator;

/**
 * Picks the number formats a typed number can be written in.
 */
public class NumericFormatUtil {

    public interface SelectedFormatsListener {
        void selectedValue(ArrayList<Formats> selectedFormats);
    }

    public NumericFormatUtil() {
    }

    /**
     * Hands the formats that fit the value, as getList gives them, to the listener at once.
     */
    public NumericFormatUtil(Context context, ArrayList<Formats> formats, String value, SelectedFormatsListener listener) {
        // The listener is called before the constructor returns.
        listener.selectedValue(getList(formats, value));
    }

    /**
     * One entry per format that the digits of value fill, its format being the value written in
     * it: "1234567" with "###-####" gives "123-4567". Formats that need more digits are left out.
     */
    public ArrayList<Formats> getList(ArrayList<Formats> formats, String value) {
        NumericFormatDecorator decorator = new NumericFormatDecorator();
        ArrayList<Formats> list = new ArrayList<Formats>();
        // Format order is kept. The result is empty when no format fits or formats is empty.
        for (Formats format : formats) {
            try {
                // A new entry, so the given formats keep their patterns.
                Formats formatted = new Formats();
                formatted.name = format.name;
                formatted.format = decorator.decorate(value, format.format);
                list.add(formatted);
            } catch (NumberFormatException e) {
                // too few digits, or not a number
            }
        }
        return list;
    }
}
