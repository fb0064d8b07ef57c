/*
 * Base for list adapters that builds the LayoutInflater once from the context and passes it to
 * subclass hooks for both the normal row view and the drop-down view. getView and getDropDownView
 * are final, so subclasses fill rows only through initGetView and initGetDropDownView, and must
 * still supply getCount, getItem and getItemId themselves.
 */
package net.fenvedex.eform.adapters.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CustomBaseAdapter<T> extends BaseAdapter {

    protected LayoutInflater inflater;
    /**
     * Stored as given, not copied, so changes the caller makes to this list are seen by the
     * adapter.
     */
    protected List<T> dataList;
    protected Context context;

    public CustomBaseAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public abstract View initGetView(final int position, View convertView, final ViewGroup parent, LayoutInflater inflater);

    public abstract View initGetDropDownView(final int position, View convertView, final ViewGroup parent, LayoutInflater inflater);

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        return initGetView(position, convertView, parent, inflater);
    }

    @Override
    public final View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        return initGetDropDownView(position, convertView, parent, inflater);
    }
}
