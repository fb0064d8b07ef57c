/*
 * Feeds the search-type spinner from a list of strings given by the caller, using each item's
 * position as its id. The closed spinner shows the current item in search_type_spinner_item with a
 * fixed text color, while drop-down rows use form_name_list_item. Both layouts must contain a
 * TextView with id android.R.id.text1.
 */
package net.fenvedex.eform.main.content.prepared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.R;

class SearchTypeBaseAdapter extends BaseAdapter{

    private Context context;
    private List<String> mSearchTypeArrayList = null;

    SearchTypeBaseAdapter(Context context, List<String> mSearchTypeArrayList) {
        this.context = context;
        this.mSearchTypeArrayList = mSearchTypeArrayList;
    }

    @Override
    public int getCount() {
        return mSearchTypeArrayList.size();
    }

    @Override
    public String getItem(int position) {
        return mSearchTypeArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when convertView is null; text and color are set every time
        // because a reused view may hold another position.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.search_type_spinner_item, null);
        }
        TextView searchTypeText = (TextView) convertView.findViewById(android.R.id.text1);
        searchTypeText.setTextColor(context.getResources().getColor(R.color.contract_form_list_form_selector_text_color));
        searchTypeText.setText(mSearchTypeArrayList.get(position));
        searchTypeText.setSelected(true);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.form_name_list_item, null);
        }
        TextView searchTypeText = (TextView) convertView.findViewById(android.R.id.text1);
        searchTypeText.setText(mSearchTypeArrayList.get(position));
        return convertView;
    }
}
