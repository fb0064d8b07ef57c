/*
 * Drives a photo attachment panel: it fills a given parent with the photo layout, shows a
 * horizontal thumbnail strip through an AttachPhotoListAdapter, and opens a paged viewer dialog
 * when a thumbnail is tapped. The controller keeps no photo list of its own. The adapter's
 * Delegate calls (itemsCount, itemAt) are forwarded straight to the ActionDelegate, which owns the
 * data and performs close, delete, camera and album requests. initialize must run before any other
 * instance method, because it sets the activity, delegate and view fields they all dereference.
 * The camera and album buttons and the viewer's delete button act only while the delegate reports
 * FormFillMode.EDIT.
 */
package net.fenvedex.eform.re.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.re.customviews.TransformablePage;
import net.fenvedex.eform.re.customviews.TransformablePagePager;
import net.fenvedex.eform.re.customviews.TransformablePagePagerAdapter;
import net.fenvedex.eform.re.var.FormFillMode;

public class AttachLayoutControllerPhoto implements AttachPhotoListAdapter.Delegate
{
    private String myId = "";

    /**
     * Activity, delegate and views are all null until initialize sets them.
     */
    private Activity activity;
    private ActionDelegate actionDelegate;
    private View innerView;

    private AttachPhotoListAdapter photoListAdapter;

    private RecyclerView vPhotoList;
    private TextView vNoPhotoListDesc;
    private Button vFromCameraButton;
    private Button vFromAlbumButton;

    /**
     * Only records the id; the controller cannot be used until initialize has been called.
     */
    public AttachLayoutControllerPhoto(@NonNull String myId)
    {
        this.myId = myId;
    }

    /**
     * Binds the panel to its activity, delegate and parent and returns this, so construction and
     * initialization can be chained in one expression.
     */
    public AttachLayoutControllerPhoto initialize(
            @NonNull Activity activity,
            @NonNull ActionDelegate actionDelegate,
            @NonNull ViewGroup parent)
    {
        this.activity = activity;
        this.actionDelegate = actionDelegate;

        // With a non-null parent, View.inflate attaches the layout and returns the parent itself,
        // so innerView is the parent and the lookups below search it.
        innerView = View.inflate(this.activity, R.layout.re_attach_layout_photo, parent);

        // An empty listener still makes the view clickable, so taps on the panel are consumed here
        // rather than passing to views beneath it.
        innerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        vPhotoList = (RecyclerView) innerView.findViewById(R.id.photos_recyclerview);
        vNoPhotoListDesc = (TextView) innerView.findViewById(R.id.no_attachment_desc);
        vFromCameraButton = (Button) innerView.findViewById(R.id.attachFromCameraButton);
        vFromAlbumButton = (Button) innerView.findViewById(R.id.attachFromAlbumButton);

        // Must follow the view lookups, because it uses vPhotoList and the two buttons found
        // above.
        setClickListeners();

        return this;
    }

    /**
     * Besides the close button, this builds the thumbnail adapter and layout manager, loads the
     * list once and applies the current fill mode.
     */
    private void setClickListeners()
    {
        innerView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionDelegate.onClose();
            }
        });

        // The adapter derives its vertical thumbnail padding from this container height.
        int containerHeight = activity.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_container_height);
        photoListAdapter = new AttachPhotoListAdapter(activity, containerHeight, this);
        ViewModeLayoutManager layoutManager = new ViewModeLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // A cell is imageWidth wide plus imagePadding / 2 on each side, so this is the per-item
        // width the layout manager uses to centre a short row.
        layoutManager.setItemWidth(photoListAdapter.getImageWidth() + photoListAdapter.getImagePadding());
        vPhotoList.setLayoutManager(layoutManager);
        vPhotoList.setAdapter(photoListAdapter);

        // The first load scrolls to item 0 if any exist, sets the empty message and already calls
        // the delegate's onRefreshed.
        refreshPhotoList(0);

        fillModeChagned();
    }

    /**
     * Can be called again whenever the delegate's mode changes, and replaces the listeners each
     * time. Outside EDIT, the buttons become INVISIBLE, so they keep their place in the layout,
     * and lose their listeners.
     */
    public void fillModeChagned()
    {
        if (actionDelegate.giveMeFillMode() == FormFillMode.EDIT)
        {
            vFromCameraButton.setVisibility(View.VISIBLE);
            vFromAlbumButton.setVisibility(View.VISIBLE);

            vFromCameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actionDelegate.requestFromCamera();
                }
            });
            vFromAlbumButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actionDelegate.requestFromAlbum();
                }
            });
        }
        else
        {
            vFromCameraButton.setVisibility(View.INVISIBLE);
            vFromAlbumButton.setVisibility(View.INVISIBLE);
            vFromCameraButton.setOnClickListener(null);
            vFromAlbumButton.setOnClickListener(null);
        }
    }

    /**
     * Reloads every thumbnail from the delegate, scrolls to showingPosition only if it is a valid
     * index, toggles the empty message and then notifies the delegate. An out-of-range position
     * just skips the scroll: after deleting item 0 the viewer passes -1, so nothing scrolls.
     */
    public void refreshPhotoList(int showingPosition)
    {
        photoListAdapter.notifyDataSetChanged();

        if (showingPosition >= 0 && showingPosition < itemsCount())
        {
            vPhotoList.smoothScrollToPosition(showingPosition);
        }

        if (itemsCount() < 1)
        {
            vNoPhotoListDesc.setVisibility(View.VISIBLE);
        }
        else
        {
            vNoPhotoListDesc.setVisibility(View.GONE);
        }

        actionDelegate.onRefreshed();
    }

    public void resume()
    {

    }

    public void pause()
    {

    }

    public void destroy()
    {

    }

    /**
     * Owner of the photo bytes and of the actions the panel cannot perform itself; itemAt and
     * deleteAt take indexes in the range 0 to itemsCount() - 1.
     */
    public static interface ActionDelegate
    {
        void onClose();

        int itemsCount();

        byte[] itemAt(int index);

        void deleteAt(int index);

        void requestFromCamera();

        void requestFromAlbum();

        @NonNull
        FormFillMode giveMeFillMode();

        void onRefreshed();
    }

    /**
     * Answered live from actionDelegate, so the thumbnail list and the viewer always reflect the
     * delegate's current data.
     */
    @Override
    public int itemsCount()
    {
        return this.actionDelegate.itemsCount();
    }

    @Override
    public byte[] itemAt(int position)
    {
        return this.actionDelegate.itemAt(position);
    }

    /**
     * Builds a dialog whose content is a vertical LinearLayout, fills that layout with the viewer
     * opened at the tapped position and shows it.
     */
    @Override
    public void onImageClick(int position)
    {
        final LinearLayout selector = new LinearLayout(activity);
        selector.setOrientation(LinearLayout.VERTICAL);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle_Attachment);
        builder.setView(selector);

        final AlertDialog dialog = builder.create();

        // Children are added to selector after create(); the dialog holds selector itself, so they
        // appear when it is shown.
        addImageClickDialogContentView(dialog, selector, position);

        dialog.show();
    }

    /**
     * Puts a page counter title, a fixed-size pager and a button row, in that order, into parent.
     * The pager's adapter reads itemsCount and itemAt live, so after a delete it rebuilds from the
     * delegate's shortened list.
     */
    private void addImageClickDialogContentView(final AlertDialog dialog, LinearLayout parent, int clickedPosition)
    {
        int dialogPadding = activity.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_dialog_padding);
        parent.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);

        int dialogItemsMargin = activity.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_dialog_items_margin);

        int viewerWidth = activity.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_dialog_image_viewer_width);
        int viewerHeight = activity.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_dialog_image_viewer_height);

        final TextView cvTitle = new TextView(activity);
        LinearLayout buttonLayout = new LinearLayout(activity);
        final TransformablePagePager<ViewModeView, byte[]> cvContentPager = new TransformablePagePager<>(activity);

        cvTitle.setGravity(Gravity.CENTER);
        cvContentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Titles are 1-based: selecting index 2 of five items shows "3 / 5".
                cvTitle.setText(String.format("%d / %d", position + 1, itemsCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        cvContentPager.setAdapter(new TransformablePagePagerAdapter<ViewModeView, byte[]>(activity)
        {
            @Override
            public ViewModeView makeNewView(Context context)
            {
                return new ViewModeView(activity);
            }

            @Override
            public int getCount()
            {
                return itemsCount();
            }

            @Override
            public byte[] getDataAt(int position)
            {
                return itemAt(position);
            }
        });

        // The adapter receives the viewer's fixed size and is refreshed before the pager jumps to
        // the tapped page.
        cvContentPager.getAdapter().setParentSize(viewerWidth, viewerHeight);
        cvContentPager.getAdapter().notifyDataSetChanged();
        cvContentPager.setCurrentItem(clickedPosition);

        // Set here as well as in the listener, so the title is filled even if opening on a page
        // reports no selection.
        cvTitle.setText(String.format("%d / %d", cvContentPager.getCurrentItem() + 1, itemsCount()));

        {
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Delete is offered only in EDIT mode; otherwise the row holds just the spacer and the
            // close button.
            if (actionDelegate.giveMeFillMode() == FormFillMode.EDIT)
            {
                final Button button = new Button(activity);
                button.setText(R.string.delete);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                blp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                buttonLayout.addView(button, blp);

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Deletes the page shown and refreshes the thumbnails, scrolling to the
                        // one before it. Then the pager is rebuilt, and the dialog either closes
                        // when nothing is left or stays on the same index clamped to the new last.
                        // With 3 items, deleting index 2 leaves 2, min(2, 1) shows index 1 and the
                        // title reads "2 / 2".
                        int position = cvContentPager.getCurrentItem();

                        actionDelegate.deleteAt(position);
                        refreshPhotoList(position - 1);

                        // Stored views are cleared before notifying, so the pager builds its pages
                        // again from the shortened list.
                        cvContentPager.getAdapter().clearStoredViews().notifyDataSetChanged();

                        if (itemsCount() < 1)
                        {
                            dialog.dismiss();
                        }
                        else
                        {
                            cvContentPager.setCurrentItem(Math.min(position, itemsCount() - 1));
                            cvTitle.setText(String.format("%d / %d", cvContentPager.getCurrentItem() + 1, itemsCount()));
                        }
                    }
                });
            }

            // A zero-width spacer with weight 1 takes all the free width, pushing the close button
            // to the right edge whether or not a delete button precedes it.
            buttonLayout.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

            {
                final Button button = new Button(activity);
                button.setText(R.string.close);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                blp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                buttonLayout.addView(button, blp);

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
            }
        }

        parent.addView(cvTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        {
            // The pager gets the fixed viewer width and height, the same size given to its adapter
            // above.
            LinearLayout.LayoutParams binp = new LinearLayout.LayoutParams(viewerWidth, viewerHeight);
            binp.topMargin = dialogItemsMargin;
            parent.addView(cvContentPager, binp);
        }
        {
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.topMargin = dialogItemsMargin;
            parent.addView(buttonLayout, blp);
        }
    }

    /**
     * One viewer page. It decodes a photo's bytes into a bitmap bounded by the image width and
     * height dimensions and shows it centred and unscaled, with scaling and dragging turned off.
     */
    class ViewModeView extends TransformablePage<ViewModeView, byte[]>
    {
        private ImageView vImage;

        private final JResizePolicy resizePolicy = JResizePolicy.WH_MIN;
        private int imageWidth = 0;
        private int imageHeight = 0;

        public ViewModeView(Context context)
        {
            super(context);

            this.imageWidth = context.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_container_image_width_size);
            this.imageHeight = context.getResources().getDimensionPixelSize(R.dimen.fill_form_attachment_container_image_height_size);

            // Minimum and maximum are both 1, which fixes the scale; isScaleable and isDraggable
            // below also return false.
            setScaleRange(1f, 1f);

            afterConstructor();
        }

        @Override
        public void destroy()
        {
            // The bitmap is released from the ImageView before the base page is torn down.
            vImage.setImageBitmap(null);

            super.destroy();
        }

        @Override
        protected void initializeContent()
        {
            vImage = new ImageView(getContext());
            vImage.setScaleType(ImageView.ScaleType.CENTER);

            addView(vImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        @Override
        protected void resetContent(Handler handler)
        {
            // The ImageView is changed only through the given handler, not directly from this
            // method's calling thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    vImage.setImageBitmap(null);
                }
            });
        }

        @Override
        protected void setContent(Handler handler, byte[] data)
        {
            final Bitmap image = JBitmapDecoder.Decode.ofBytes(data, resizePolicy,
                                                               imageWidth, imageHeight,
                                                               0,
                                                               Bitmap.Config.ARGB_8888);

            if (JBitmapUtil.isUsable(image))
            {
                getContentSize().set(image.getWidth(), image.getHeight());

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        vImage.setImageBitmap(image);
                    }
                });
            }
        }

        @Override
        protected void applyMatrixToContent()
        {

        }

        @Override
        public boolean isScaleable()
        {
            return false;
        }

        @Override
        public boolean isDraggable()
        {
            return false;
        }

        @Override
        public void onGotFocus()
        {

        }

        @Override
        protected void resetPageWithoutContent()
        {

        }

        @Override
        protected void resetPageOnResume()
        {

        }
    }

    // Centers the items horizontally while they don't fill the whole width.
    class ViewModeLayoutManager extends LinearLayoutManager
    {
        public ViewModeLayoutManager(Context context)
        {
            super(context);
        }

        public ViewModeLayoutManager(Context context, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
        }

        public ViewModeLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Width of one item including its padding. Until setItemWidth is called it is 0, so items
         * count as zero width.
         */
        private int itemWidth = 0;

        public void setItemWidth(int itemWidth)
        {
            this.itemWidth = itemWidth;
        }

        @Override
        public int getPaddingLeft()
        {
            // Width 1000, itemWidth 200, 3 items and no own padding gives a total of 600 < 1000,
            // so each side returns (1000 - 600) / 2 = 200 and the row is centred. With 5 or more
            // items the total reaches 1000 and the real padding is used.
            int itemsTotalWidth = itemWidth * getItemCount() + (super.getPaddingLeft() + super.getPaddingRight());

            if (itemsTotalWidth >= getWidth())
            {
                return super.getPaddingLeft();
            }

            return (getWidth() - itemsTotalWidth) / 2;
        }

        @Override
        public int getPaddingRight()
        {
            // Mirrors getPaddingLeft so that both sides get the same centring padding.
            int itemsTotalWidth = itemWidth * getItemCount() + (super.getPaddingLeft() + super.getPaddingRight());

            if (itemsTotalWidth >= getWidth())
            {
                return super.getPaddingRight();
            }

            return (getWidth() - itemsTotalWidth) / 2;
        }
    }
}
