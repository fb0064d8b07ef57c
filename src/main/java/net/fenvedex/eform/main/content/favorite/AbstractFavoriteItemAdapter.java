/*
 * Base adapter for the favorites list, backed by CustomBaseAdapter's dataList. Subclasses build
 * the rows. Each call that changes the edit-mode flag or the list calls notifyDataSetChanged so
 * the view redraws. The drop-down view is always null.
 */
package net.fenvedex.eform.main.content.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.fenvedex.eform.adapters.custom.CustomBaseAdapter;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

/**
 * 즐겨찾기 아이템을 위한 Adapter 추상 클래스입니다.
 */
public abstract class AbstractFavoriteItemAdapter extends CustomBaseAdapter<FavoritesNetworkManager.FavoritesData> {

	/**
	 * Subclasses read this flag to decide how rows are drawn in edit mode.
	 */
	protected boolean mUseEditMode;	// 편집모드
	
	/** Constructor */
	public AbstractFavoriteItemAdapter(Context context, List<FavoritesNetworkManager.FavoritesData> objects, boolean useEditMode) {
		super(context, objects);
		this.mUseEditMode = useEditMode;
	}

	@Override
	public View initGetDropDownView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
		return null;
	}
	
	/** 아이템 갯수 */
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public FavoritesNetworkManager.FavoritesData getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift after any insert or remove.
		return position;
	}
	
	/** 편집모드 세팅 */
	public void useEditMode(boolean enable) {
		mUseEditMode = enable;
		notifyDataSetChanged();
	}

	/** 아이템 삭제 */
	public void remove(FavoritesNetworkManager.FavoritesData object) {
        dataList.remove(object);
        notifyDataSetChanged();
    }
	
	/** 아이템 삭제 */
	public void remove(int index) {
        // Passing an int selects this index-based overload rather than removal by object.
        dataList.remove(index);
        notifyDataSetChanged();
    }

	/** 아이템 추가 */
	public void insert(FavoritesNetworkManager.FavoritesData object, int index) {
		// Inserts at the index and shifts later items back by one.
		dataList.add(index, object);
        notifyDataSetChanged();
    }
	
	/** 편집모드 여부 */
	public boolean isEditMode(){
		return mUseEditMode;
	}
}
