/*
 * Shows SelectOption entries as simple_list_item_1 rows at the general text size. On non-tablet
 * devices, rows get the in_visible colour unless setVisible(true) has been called.
 */
package net.fenvedex.eform.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.Serializable;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.SelectOption;

public class SelectAdapter extends ArrayAdapter<SelectOption> implements Serializable {
	
	private Context 	context;
	
	public SelectAdapter(Context context) {
		
		super(context, android.R.layout.simple_list_item_1);
		this.context = context;
	}
	
	public void setVisible(boolean visibility) {
		this.isVisible = visibility;
	}
	
	/**
	 * Defaults to false, so non-tablet devices show the in_visible colour until setVisible(true)
	 * is called.
	 */
	private boolean isVisible;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectOption item = getItem(position);

		if(convertView == null) {
			convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
		}

		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(item.text);
		// getDimension already returns pixels, hence COMPLEX_UNIT_PX.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_general));
		if(!AppData.isTabletDevice && !isVisible) {
			textView.setTextColor(context.getResources().getColor(R.color.in_visible));
		}
		return convertView;
	}

}
