/*
 * Shows a list of Formats entries as single-line rows, writing each entry's format text into the
 * platform simple_list_item_1 layout and reusing recycled row views when the list supplies them.
 */
package net.fenvedex.eform.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.reference.Formats;

public class FormatterListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Formats> formats;
	
	public FormatterListAdapter(Context context, ArrayList<Formats> formats)
	{
		this.context = context;
		this.formats = formats;
	}
	
	
	@Override
	public int getCount() {
		return formats.size();
	}

	@Override
	public Formats getItem(int position) {
		return formats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Formats item = getItem(position);

		// A new row is inflated only when no recycled view is offered; text1 is still looked up on
		// every call.
		if(convertView == null) {
			convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
		}
		
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		
		textView.setText(item.format);
		// getDimension already returns pixels for the screen density, so the size is applied in
		// COMPLEX_UNIT_PX to avoid scaling it a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_general));

		return convertView;
	}

}
