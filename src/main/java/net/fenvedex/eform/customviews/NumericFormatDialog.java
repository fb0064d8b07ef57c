/*
 * Lists the given formats in a dialog through FormatterListAdapter and shows it as soon as the
 * constructor runs, so building one is all a caller does. Tapping a row dismisses the dialog and
 * hands that row's format string to the listener. The cancel button hands null instead, so the
 * listener has to handle both a value and null.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.fenvedex.eform.adapters.FormatterListAdapter;
import net.fenvedex.eform.model.reference.Formats;

/**
 * Shows the formatted values of a number to choose from; cancel hands back null.
 */
public class NumericFormatDialog {

    public interface SelectFormattedValue {
        void selectedValue(String selectedValue);
    }

    public NumericFormatDialog(Context context, ArrayList<Formats> formats, final SelectFormattedValue listener) {
        final FormatterListAdapter adapter = new FormatterListAdapter(context, formats);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        final CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setView(listView).setCancelable(false).setNegativeButton(android.R.string.cancel, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                listener.selectedValue(null);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the listener runs, so a listener that opens another dialog or
                // screen finds this one already closed.
                dialog.dismiss();
                listener.selectedValue(adapter.getItem(position).format);
            }
        });
        dialog.show();
    }
}
