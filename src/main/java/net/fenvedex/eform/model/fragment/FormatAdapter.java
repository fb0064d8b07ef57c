package net.fenvedex.eform.model.fragment;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import net.fenvedex.eform.adapters.FormatterListAdapter;
import net.fenvedex.eform.model.reference.Formats;

/**
 * Format suggestion list of the text card: starts empty and is refilled as the number is typed.
 */
public class FormatAdapter extends FormatterListAdapter {
    /**
     * The list handed to the base adapter is kept here so it can be changed in place; every change
     * is followed by notifyDataSetChanged so the shown list follows.
     */
    private final ArrayList<Formats> formats;

    public FormatAdapter(Context context) {
        this(context, new ArrayList<Formats>());
    }

    private FormatAdapter(Context context, ArrayList<Formats> formats) {
        super(context, formats);
        this.formats = formats;
    }

    public void clear() {
        formats.clear();
        notifyDataSetChanged();
    }

    public void addAll(Collection<Formats> items) {
        formats.addAll(items);
        notifyDataSetChanged();
    }
}
