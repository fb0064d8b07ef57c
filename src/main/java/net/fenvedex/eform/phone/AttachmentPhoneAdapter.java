/*
 * Shows attachment images, stored as byte arrays, as list rows and lets the user delete them. A
 * single isEdit flag covers every row: a long press turns it on and shows every delete button, a
 * normal tap turns it off, and setEdit does the same from outside. A delete removes the entry from
 * the application-wide attachment list, reloads this adapter from that list and asks the hosting
 * PictureAddActivity to refresh its picture count, so the context must be that activity.
 */
package net.fenvedex.eform.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;

public class AttachmentPhoneAdapter extends ArrayAdapter<byte[]> {

    static final int LAYOUT = R.layout.attchment_item;

    protected boolean isEdit = false;

    private Context context; 
    private boolean mIsStateConfirm;
	private EFormApplication eFormApplication;

    public AttachmentPhoneAdapter(Context context, boolean isStateConfirm) {
        super(context, LAYOUT);
        this.context = context;
        this.eFormApplication = (EFormApplication) context.getApplicationContext();
        this.mIsStateConfirm = isStateConfirm;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.attchment_item, null);
            // TODO 이 부분의 리소스 아이디는 index 처리를 해주는 것이 좋겠다.
            convertView.setTag(R.id.attachmentImage, convertView.findViewById(R.id.attachmentImage));
            convertView.setTag(R.id.deleteBtn, convertView.findViewById(R.id.deleteBtn));
        }

        byte[] attachment = getItem(position);
        ImageView  attachmentImage = (ImageView) convertView.getTag(R.id.attachmentImage);
        ImageView  deleteBtn = (ImageView) convertView.getTag(R.id.deleteBtn);

        // Visibility is set on every call because a recycled row may still show the state it had
        // for another item.
        if(isEdit ) {
            deleteBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            deleteBtn.setVisibility(View.GONE);
        }

        // The position is captured when the row is bound, and it indexes the application's
        // attachment list, not this adapter; the adapter is then rebuilt from that list, so the
        // two must stay in the same order.
        deleteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
				// The size check skips remove on an empty list, but the adapter is still cleared
				// and refilled.
				if (eFormApplication.attachmentData.attachmentList.size() != 0 )
				{
					eFormApplication.attachmentData.attachmentList.remove(position);
				}
				AttachmentPhoneAdapter.this.clear();
            	AttachmentPhoneAdapter.this.addAll(eFormApplication.attachmentData.attachmentList);
                ((PictureAddActivity)context).pictureCountUpdate();
            }
        });


    	// In the confirm state no long-press listener is set, so edit mode can then only be turned
    	// on through setEdit.
    	if (!this.mIsStateConfirm) {
    	
	        //이미지 롱클릭시 삭제버튼 보여주기
	        convertView.setOnLongClickListener(new OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	              isEdit= true;
	              AttachmentPhoneAdapter.this.notifyDataSetChanged();
	                // Returning true keeps the click listener from also running after the long click.
	                return true;
	            }
	        });
    	}
    	
        //이미지 클릭시 삭제버튼 삭제
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Any plain tap on a row leaves edit mode and redraws all rows, which hides every
              // delete button.
              isEdit= false;
              AttachmentPhoneAdapter.this.notifyDataSetChanged();
            }
        });

        // The image is decoded again on each getView call; inPurgeable lets the decoded pixels be
        // reclaimed on platforms that honour that option.
        BitmapFactory.Options options = new Options();
        options.inPurgeable = true;
        options.inDither=false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(attachment, 0, attachment.length, options);
        attachmentImage.setImageBitmap(bitmap);


        return convertView;
    }


    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Setting the flag redraws all rows, because every row reads the same isEdit value.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        this.notifyDataSetChanged();
    }
}
