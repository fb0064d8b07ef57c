/*
 * Adapter for the horizontal thumbnail strip. Each item is a padded FrameLayout holding a centred
 * ImageView, whose bitmap is decoded from the delegate's bytes when the item is bound. The count,
 * the data and the tap handling all come from a Delegate. Padding derived from the container
 * height centres each thumbnail vertically.
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.fenvedex.eform.R;

public class AttachPhotoListAdapter extends RecyclerView.Adapter<AttachPhotoListAdapter.PhotoVH>
{
    private Context ctx;
    private Delegate delegate;

    private final JResizePolicy resizePolicy = JResizePolicy.WH_MAX_N_CROP;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int imagePadding = 0;

    public AttachPhotoListAdapter(Context ctx, int containerHeight, Delegate delegate)
    {
        this.ctx = ctx;
        this.delegate = delegate;

        initialize(containerHeight);
    }

    private void initialize(int containerHeight)
    {
        imageWidth = ctx.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_container_thumb_width_size);
        imageHeight = ctx.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_container_thumb_height_size);
        // Splits the spare height evenly: a container 120 high and thumbnails 80 high give 20
        // above and 20 below. The result is negative if the thumbnail is taller.
        imagePadding = (containerHeight - imageHeight) / 2;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    public int getImagePadding()
    {
        return imagePadding;
    }

    @Override
    public int getItemCount()
    {
        return delegate.itemsCount();
    }

    @Override
    public PhotoVH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        FrameLayout layout = new FrameLayout(ctx);
        // Horizontal padding is half the vertical padding on each side, so the whole cell width is
        // imageWidth + imagePadding when imagePadding is even.
        layout.setPadding(imagePadding / 2, imagePadding, imagePadding / 2, imagePadding);

        ImageView image = new ImageView(ctx);
        // The id lets PhotoVH find the ImageView inside the FrameLayout.
        image.setId(R.id.id_inner_image);
        image.setScaleType(ImageView.ScaleType.CENTER);

        layout.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return new PhotoVH(layout);
    }

    @Override
    public void onBindViewHolder(PhotoVH holder, final int position)
    {
        // Bytes are decoded again on every bind; no bitmap is cached.
        holder.setImage(delegate.itemAt(position), resizePolicy, imageWidth, imageHeight);
        holder.vImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is captured when the item is bound; refreshPhotoList's
                // notifyDataSetChanged rebinds every item after a delete, which keeps it current.
                delegate.onImageClick(position);
            }
        });
    }

    public static class PhotoVH extends RecyclerView.ViewHolder
    {
        public ImageView vImage;

        public PhotoVH(View itemView)
        {
            super(itemView);

            vImage = (ImageView) itemView.findViewById(R.id.id_inner_image);
        }

        public void setImage(byte[] bytes, JResizePolicy resizePolicy,
                             int imageWidth, int imageHeight)
        {
            Bitmap image = JBitmapDecoder.Decode.ofBytes(bytes, resizePolicy, imageWidth, imageHeight, 0, Bitmap.Config.ARGB_8888);
            if (false == JBitmapUtil.isUsable(image))
            {
                // A blank bitmap of thumbnail size keeps a failed decode from leaving an empty,
                // differently sized cell.
                image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
            }

            vImage.setImageBitmap(image);
        }
    }

    public static interface Delegate
    {
        int itemsCount();

        byte[] itemAt(int position);

        void onImageClick(int position);
    }
}
