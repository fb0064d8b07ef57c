/*
 * Binds one favorites row: an icon by item type, the name, a description with a fallback text,
 * and, in edit mode, the check and move controls. Child views are cached on the row the first time
 * it is inflated, and each time a row is bound its move-to-top and move-to-bottom views are handed
 * to MoveControllerListener.
 */
package net.fenvedex.eform.main.content.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

class FavoriteItemAdapter extends AbstractFavoriteItemAdapter {

    /**
     * Receives every bound row's position and move views, so the buttons are wired by the caller
     * rather than by the adapter.
     */
    private MoveControllerListener controllerListener;

    public FavoriteItemAdapter(Context context,
                               List<FavoritesNetworkManager.FavoritesData> data, MoveControllerListener listener) {
        super(context, data, false);
        controllerListener = listener;
    }

    @Override
    public View initGetView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View updatingView;
        if (convertView == null) {
            updatingView = inflater.inflate(R.layout.favorite_item, parent, false);
            // Each child view is stored as a tag keyed by its own id, so recycled rows reuse them
            // without looking them up again.
            updatingView.setTag(R.id.favoriteItemImageView, updatingView.findViewById(R.id.favoriteItemImageView));
            updatingView.setTag(R.id.favoriteItemImageViewLayout, updatingView.findViewById(R.id.favoriteItemImageViewLayout));
            updatingView.setTag(R.id.favoriteItemCheckBoxLayout, updatingView.findViewById(R.id.favoriteItemCheckBoxLayout));
            updatingView.setTag(R.id.moveLayout, updatingView.findViewById(R.id.moveLayout));
            updatingView.setTag(R.id.favoriteNameTextView, updatingView.findViewById(R.id.favoriteNameTextView));
            updatingView.setTag(R.id.favoriteDescTextView, updatingView.findViewById(R.id.favoriteDescTextView));
            updatingView.setTag(R.id.moveToTop, updatingView.findViewById(R.id.moveToTop));
            updatingView.setTag(R.id.moveToBottom, updatingView.findViewById(R.id.moveToBottom));
        } else {
            updatingView = convertView;
        }

        FavoritesNetworkManager.FavoritesData item = getItem(position);

        ImageView imageView = (ImageView) updatingView.getTag(R.id.favoriteItemImageView);
        LinearLayout imageViewLayout = (LinearLayout) updatingView.getTag(R.id.favoriteItemImageViewLayout);
        LinearLayout checkLayout = (LinearLayout) updatingView.getTag(R.id.favoriteItemCheckBoxLayout);
        LinearLayout moveLayout = (LinearLayout) updatingView.getTag(R.id.moveLayout);
        if (item.type.equals("form")) {
            imageView.setImageResource(R.drawable.favorite_list_document);
        } else {
            imageView.setImageResource(R.drawable.favorite_list_catalog);
        }

        LinearLayout.LayoutParams imageTextParam =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // Edit mode widens the icon area to weight 4 and shows the check and move controls; normal
        // mode uses weight 2 and hides both.
        if (mUseEditMode) {
            // Edit mode.
            imageTextParam.weight = 4;
            imageViewLayout.setLayoutParams(imageTextParam);
            checkLayout.setVisibility(View.VISIBLE);
            moveLayout.setVisibility(View.VISIBLE);
        } else {
            // Normal mode.
            imageTextParam.weight = 2;
            imageViewLayout.setLayoutParams(imageTextParam);
            checkLayout.setVisibility(View.GONE);
            moveLayout.setVisibility(View.GONE);
        }

        TextView name = (TextView) updatingView.getTag(R.id.favoriteNameTextView);
        name.setText(item.name);

        // A null or empty description shows the no_descriptions string; otherwise each literal
        // backslash-n pair is turned into a space so the text stays on one line.
        boolean descriptionUnknown = item.desc == null || item.desc.length() <= 0;
        String description = descriptionUnknown
                ? context.getString(R.string.no_descriptions)
                : item.desc.replace("\\n", " ");
        TextView desc = (TextView) updatingView.getTag(R.id.favoriteDescTextView);
        desc.setText(description);

        // Called on every bind, including recycled rows, so the move views always refer to the
        // position now shown.
        controllerListener.controlListener(position,
                (View)updatingView.getTag(R.id.moveToTop), (View)updatingView.getTag(R.id.moveToBottom));

        return updatingView;
    }

    /**
     * Lets the owner attach its own move handlers to a row's move-to-top and move-to-bottom views
     * for that row's position.
     */
    public interface MoveControllerListener {
        void controlListener(int itemPosition, View viewOfMoveToTop, View viewOfMoveToBottom);
    }
}
