/*
 * Supplies image views for a Gallery from the JPEG byte arrays held in the application's shared
 * attachment bean. init fetches that list from the EFormApplication on construction and again on
 * every notifyDataSetChanged, so the adapter follows whatever list the application holds at that
 * moment. When the application has no bean, or the bean has no list, a new empty one local to the
 * adapter is used. getView decodes each entry at a sample size picked by the view type, sizes the
 * view from dimension resources and rotates it by the EXIF orientation. The count listener hears
 * the new size on each data change, before the views refresh.
 */
package net.fenvedex.eform.fillform.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.fillform.camera.Exif;

public class AttachmentAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds the same list object as the application's bean when one exists, so removeBy changes
	 * the shared data directly.
	 */
	private List<byte[]> attachmentList;
	private AttachmentDataBean attachmentData;
	private ViewType viewType;

	public enum ViewType {
		Thumbnail,
		Viewer
	}

	public static interface OnCountChangeListener {
		public void onCountChanged(int count);
	}

	private OnCountChangeListener noAttachListener;

	public AttachmentAdapter(Context context, OnCountChangeListener noAttachListener) {
		this.context = context;
		this.noAttachListener = noAttachListener;
		init();
	}

	private void init() {
		// The context must be an Activity whose application is an EFormApplication, or these casts
		// throw ClassCastException.
		attachmentData = ((EFormApplication) ((Activity) this.context).getApplication()).attachmentData;
		if (attachmentData == null) {
			attachmentData = new AttachmentDataBean();
		}

		attachmentList = attachmentData.attachmentList;
		if (attachmentList == null) {
			attachmentList = new ArrayList<byte[]>();
		}

		// Only the first init applies the Thumbnail default, so a type chosen through setViewType
		// survives later notifyDataSetChanged calls.
		if( viewType == null ){
			viewType = ViewType.Thumbnail;
		}
	}

	@Override
	public int getCount() {
		return attachmentList.size();
	}

	@Override
	public Object getItem(int position) {
		return attachmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		byte[] imageData = attachmentList.get(position);

		View result = null;
		
		Gallery.LayoutParams params;
		
		// A recycled view is reused as is; it can only be an ImageView because this adapter
		// creates nothing else.
		if (v == null) {
			result = new ImageView(context);
		} else {
			result = v;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		switch (viewType) {
			case Viewer:
				options.inPurgeable = true;
				options.inDither = false;
				// A sample size of 2 halves each side, so a 1280x960 shot decodes to 640x480; the
				// thumbnail branch uses 4 and gives 320x240.
				options.inSampleSize = 2;
				
				params = new Gallery.LayoutParams(
						(int)(context.getResources().getDimension(R.dimen.fill_form_attachment_container_image_width_size)), 
						(int)(context.getResources().getDimension(R.dimen.fill_form_attachment_container_image_height_size)));
				break;
	
			default:
				options.inPurgeable = true;
				options.inDither = false;
				options.inSampleSize = 4;
				
				params = new Gallery.LayoutParams(
						(int)(context.getResources().getDimension(R.dimen.fill_form_attachment_container_thumb_width_size)), 
						(int)(context.getResources().getDimension(R.dimen.fill_form_attachment_container_thumb_height_size)));
				break;
		}
		
		((ImageView) result).setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options));
		((ImageView) result).setScaleType((viewType==ViewType.Viewer)?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);
		
		// The view is turned by whatever Exif.getOrientation returns for the raw bytes, so the
		// decoded bitmap itself stays unrotated.
		result.setRotation(Exif.getOrientation(imageData));
        
		result.setLayoutParams(params);

		return result;
	}

	@Override
	public void notifyDataSetChanged() {
		// Re-reads the application's list before counting, so a list the application replaced
		// after construction is picked up.
		init();
		if (this.noAttachListener != null) {
			this.noAttachListener.onCountChanged(getCount());
		}
		super.notifyDataSetChanged();
	}

	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

	public void removeBy(int position) {
		// An empty list returns quietly; otherwise the position must be in range or List.remove
		// throws IndexOutOfBoundsException.
		if (attachmentList.size() == 0) {
			return;
		}
		else{
			this.attachmentList.remove(position);
			notifyDataSetChanged();
		}
	}
}
