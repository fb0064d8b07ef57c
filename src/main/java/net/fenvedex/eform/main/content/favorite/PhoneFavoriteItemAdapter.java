/*
 * Builds the row views for the favorites list from FavoritesNetworkManager.FavoritesData items,
 * passing false to the shared base adapter. Each row shows a type icon, a name and a description.
 * The check box and move handle appear only while the inherited mUseEditMode flag is set.
 */
package net.fenvedex.eform.main.content.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

class PhoneFavoriteItemAdapter extends AbstractFavoriteItemAdapter {

    public PhoneFavoriteItemAdapter(Context context, List<FavoritesNetworkManager.FavoritesData> objects) {
        super(context, objects, false);
    }

    @Override
    public View initGetView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        // A new row stores each child view as a tag keyed by that view's own id, so a recycled row
        // reuses them without calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_item, parent, false);
            convertView.setTag(R.id.favoriteItemCheckBox, convertView.findViewById(R.id.favoriteItemCheckBox));
            convertView.setTag(R.id.typeIconImageView, convertView.findViewById(R.id.typeIconImageView));
            convertView.setTag(R.id.favoriteNameTextView, convertView.findViewById(R.id.favoriteNameTextView));
            convertView.setTag(R.id.favoriteDescTextView, convertView.findViewById(R.id.favoriteDescTextView));
            convertView.setTag(R.id.moveFree, convertView.findViewById(R.id.moveFree));
        }

        FavoritesNetworkManager.FavoritesData data = getItem(position);
        // The check box and the move handle both follow the edit flag. GONE, unlike INVISIBLE,
        // also frees their space in normal mode.
        if (mUseEditMode) {
            ((View)convertView.getTag(R.id.favoriteItemCheckBox)).setVisibility(View.VISIBLE);
            ((View)convertView.getTag(R.id.moveFree)).setVisibility(View.VISIBLE);
        }
        else {
            ((View)convertView.getTag(R.id.favoriteItemCheckBox)).setVisibility(View.GONE);
            ((View)convertView.getTag(R.id.moveFree)).setVisibility(View.GONE);
        }

        // Only the exact type "form" gets the form icon, and every other type falls to the catalog
        // icon. data.type must not be null here.
        if (data.type.equals("form")) {
            ((ImageView)convertView.getTag(R.id.typeIconImageView)).setImageResource(R.drawable.list_browser_icon_form);
        }
        else {
            ((ImageView)convertView.getTag(R.id.typeIconImageView)).setImageResource(R.drawable.list_browser_icon_catalog);
        }

        ((TextView)convertView.getTag(R.id.favoriteNameTextView)).setText(data.name);
        // A null or empty description shows the fallback string. Otherwise each literal
        // two-character backslash-n sequence is replaced by a space, so "a\\nb" is shown as "a b".
        boolean isNullDesc = data.desc == null || data.desc.length() <=0 ? true : false;
        ((TextView)convertView.getTag(R.id.favoriteDescTextView)).setText(isNullDesc? context.getString(R.string.no_descriptions) :data.desc.replace("\\n", " "));
        return convertView;
    }
}
