/*
 * Shows a form's fields one per page in a swipeable pager, with a seek bar and a "n/total" label
 * kept in step with the current page. On a fresh start it initializes every field of every
 * resource, drops label and null fields and repeated CheckBase entries per field id, then
 * concatenates each resource's remaining fields into a static list that the pager adapter reads by
 * index. Choosing a field from a list activity, picking a picture for an image field, clearing all
 * entered data and showing voice-recording time are handled here. Finishing resets each listed
 * field's fragment and empties the static list.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.LabelField;
import net.fenvedex.eform.model.NullField;
import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;

public class CardFillFormActivity extends FragmentActivity {

    private final static String TAG = "CardFillFormActivity";
    /**
     * Replaced in onCreate by the resources of the application's current form bean; every loop
     * below iterates it in this order.
     */
    protected ArrayList<ResourceBean> resourceList =  new ArrayList<ResourceBean>();
    private RelativeLayout recordTimeLayout;
    private TextView recordTimeTextView;
    private VoiceRecordUtil mVoiceRecordUtil;
    private TimerUtil.OnTimeChangeListener mOnRecordTimeChangeListener;
    private ImageView micImageView;
    /**
     * Static, so it outlives this activity instance: filled in onCreate only when there is no
     * saved state, emptied in finish, and read by index for each pager page.
     */
    private static ArrayList<AbstractField> fieldList = new ArrayList<AbstractField>() ;
    /**
     * Maps a resource id to its visible fields after filtering; the whole map is replaced by
     * radioBaseCheckOfFieldListMap.
     */
    public HashMap<String, ArrayList<AbstractField>> fieldListMap = new HashMap<String, ArrayList<AbstractField>>();
    protected EFormApplication eFormApplication;
    private ViewPager viewPager;
    /**
     * Holds one false per visible field, in page order; it is saved to and restored from the
     * instance state bundle.
     */
    public ArrayList<Boolean> subViewDisplayValueList;
    private static final String SUB_VIEW_DISPLAY_VALUE_LIST = "subViewDisplayValueList";
    private static final String PAGE_COUNT = "PAGE_COUNT";
    /**
     * Page count reported by the adapter; it is saved so a restored instance reports the same
     * count without rebuilding the field list.
     */
    private int pageCount;
    public static final int IMAGE_FIELD_PICK_PICTURE = 11;
    public static final int LIST_FILL_FORM_RESULT = 12;
    public static final int SELECT_FIELD = 13;
    /**
     * A result code rather than a request code: FieldListViewActivity may return it to ask this
     * screen to close too.
     */
    public static final int FINISH = 100;
    public static final String FIELD_POSITION = "position";
    /**
     * Index of the page shown first; it stays 0 unless the launching intent names a matching
     * field.
     */
    private int selectFieldPosition = 0; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_fill_form_layout);
        eFormApplication = EFormApplicationCaster.getApplicationData(getApplicationContext());
        resourceList = eFormApplication.formBean.resources;
        final FragmentManager fm = getSupportFragmentManager();
        TextView fieldViewBtn = (TextView)findViewById(R.id.filedViewBtn);
        final TextView completeBtn = (TextView)findViewById(R.id.completeBtn);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the image-update result code is set before
                // closing.
                onBackPressed();
            }
        });
        fieldViewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears any EditText focus before leaving for the field list, whose result is
                // handled under SELECT_FIELD.
                currentFocusClear();
                Intent intent = new Intent(CardFillFormActivity.this, FieldListViewActivity.class);
                startActivityForResult(intent, SELECT_FIELD);
            }
        });

        viewPager = (ViewPager)findViewById(R.id.resourceViewPager);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.card_fill_form_view_pager_page_margin));
        final TextView pagePosition = (TextView) findViewById(R.id.pagePosition);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Progress maps straight to the page index; the bar's max is pageSize - 1, so
                // progress 0..max covers every page.
                viewPager.setCurrentItem(arg1, true);
            }
        });
        // On restore only the display flags and page count come back; fieldList, being static,
        // keeps the contents it had earlier in the process.
        if(savedInstanceState != null){

            subViewDisplayValueList = (ArrayList<Boolean>)savedInstanceState.getSerializable(SUB_VIEW_DISPLAY_VALUE_LIST);
            pageCount = savedInstanceState.getInt(PAGE_COUNT);
        }else{

            // Order matters: fields are initialized before filtering, and initFieldList must fill
            // fieldListMap before initSubViewDisplayValueList reads it.
            initActivateStateOfField();
            initFieldList();
            initSubViewDisplayValueList();
            selectFieldPosition =  0;
            // Concatenating in resourceList order groups pages by resource, so page index i is
            // position i in fieldList.
            for (ResourceBean resourceBean : resourceList) {
                fieldList.addAll(fieldListMap.get(resourceBean.id));
            }
            pageCount = fieldList.size();
            if(resourceList != null && resourceList.size() > 0){
                // The first resource is current until a page change sets the resource of that
                // page's field.
                CurrentResource.setResourceId(resourceList.get(0).id);
            }
        }

        final ViewAdapters adapter = new ViewAdapters(fm);
        viewPager.setAdapter(adapter);
        // Keeps three pages on each side of the current one alive instead of the default one.
        viewPager.setOffscreenPageLimit(3);
        Intent intent = this.getIntent();
        String resourceId = intent.getStringExtra("resourceId");
        String fieldId = intent.getStringExtra("fieldId");
        // Looks for the page whose field matches both intent ids; the loop does not stop, so the
        // last match wins. With five pages and a match at index 3, the label reads "4/5" and the
        // seek bar sits at 3.
        if(!TextUtils.isEmpty(resourceId)){
            for (int i = 0 ; i < fieldList.size() ; i++){
                AbstractField field =  fieldList.get(i);
                if(field.resourceId.equals(resourceId) && field.fieldId.equals(fieldId)){
                    selectFieldPosition = i;
                }
            }
        }
        // Captured once; the listener below labels pages against this size.
        final int pageSize = fieldList.size();
        pagePosition.setText((selectFieldPosition + 1) + "/" + pageSize );
        seekBar.setMax(pageSize - 1);
        seekBar.setProgress(selectFieldPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                currentFocusClear();
                // Moving the bar fires onProgressChanged, which asks the pager for the same page
                // it is already on.
                seekBar.setProgress(arg0);
                pagePosition.setText((arg0 + 1) + "/" + pageSize );
                // instantiateItem hands back the fragment already attached for this position, or
                // creates one through getItem.
                BaseFragment baseFragment = (BaseFragment)adapter.instantiateItem(viewPager ,arg0);
                if(baseFragment != null ){
                    // Any exception thrown while the fragment refreshes itself is swallowed, so
                    // the page switch still completes.
                    try{
                        baseFragment.update();
                    }
                    catch (Exception e){
                    }
                    CurrentResource.setResourceId(fieldList.get(arg0).resourceId);
                }
                // Every page change hides the recording time until the mic icon is tapped again.
                recordTimeTextView.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });


        TextView formNameTextView = (TextView)findViewById(R.id.formNameTextView);
        // A TextView scrolls as a marquee only while it is selected, so the form name can scroll
        // if the layout sets marquee ellipsizing.
        formNameTextView.setSelected(true);
        formNameTextView.setText(eFormApplication.formBean.name);
        TextView all_delete = (TextView) findViewById(R.id.all_delete);
        all_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Resets the data of every field of every resource, including label and null
                // fields that have no page, then refreshes only the current page; other pages
                // refresh through update when they are selected.
                if(fieldList != null && fieldList.size()>0){
                    for (ResourceBean resourceBean : resourceList) {
                        for(AbstractField field : resourceBean.fieldList){
                            field.dataInit();
                        }
                    }
                    BaseFragment baseFragment = (BaseFragment)adapter.instantiateItem(viewPager ,viewPager.getCurrentItem());
                    try{
                        if(baseFragment != null){
                                baseFragment.update();
                        }
                    }
                    catch (Exception e){

                    }
                }
            }
        });
        recordTimeLayout = (RelativeLayout) findViewById(R.id.recordTimeLayout);
        micImageView = (ImageView)findViewById(R.id.micImageView);
        recordTimeTextView = (TextView)findViewById(R.id.recordTimeTextView);

        // One shared recorder instance, bound to this activity; a successful stop hides the
        // recording bar.
        mVoiceRecordUtil = VoiceRecordUtil.getInstance();
        mVoiceRecordUtil.init(this);
        mVoiceRecordUtil.setOnStopCompletionListeners(new RecordUtil.OnStopRecordCompletionListener() {
            @Override
            public void onCompletion(boolean success, String path) {
                if(success){
                    recordTimeLayout.setVisibility(View.GONE);
                }
            }
        }, null);

        mOnRecordTimeChangeListener = new TimerUtil.OnTimeChangeListener() {
            @Override
            public void onTimeChanged(final long time) {
                // Only whole-second ticks reach the UI: time 3000 gives a remainder of 0 and
                // updates the text, while 3250 gives 250 and is skipped.
                long millisecond = time % 1000;
                if(millisecond == 0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the posted runnable because recording may have
                            // stopped before it runs on the UI thread.
                            if(recordTimeTextView != null && mVoiceRecordUtil != null && mVoiceRecordUtil.isRecording()){
                                recordTimeTextView.setText(TimerUtil.getTime(time));
                            }
                        }
                    });
                }
            }
        };
        micImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The mic icon toggles only the time text; the surrounding layout's visibility is
                // driven by the recording state.
                if(recordTimeTextView.getVisibility() == View.VISIBLE){
                    recordTimeTextView.setVisibility(View.GONE);
                }else{
                    recordTimeTextView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Runs init on every field, including those later filtered out of the pages.
     */
    private void initActivateStateOfField(){
        for (ResourceBean resourceBean : resourceList) {
            for (AbstractField field : resourceBean.fieldList) {
                field.init();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time listener is attached only while resumed and detached again in onPause, so ticks
        // do not update a hidden screen.
        mVoiceRecordUtil.setOnRecordTimeChangeListener(mOnRecordTimeChangeListener);

        // Resuming mid-recording shows the elapsed time at once instead of waiting for the next
        // whole-second tick.
        if(mVoiceRecordUtil.isRecording()){
            recordTimeTextView.setText(mVoiceRecordUtil.getCurrentRecordingTime());
            recordTimeLayout.setVisibility(View.VISIBLE);
        }else{
            recordTimeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVoiceRecordUtil.setOnRecordTimeChangeListener(null);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {

            
            // A picked picture is resolved to a file path, rotated by its stored orientation, and
            // saved as JPEG at quality 100 into the application's image field data.
            case IMAGE_FIELD_PICK_PICTURE:
                if(resultCode == Activity.RESULT_OK) {
                    String filePath;

                    try {
                        filePath = getRealPathFromURI(data.getData());
                        String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
                        Cursor orientationCursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);

                        int orientation = 0;
                        // Orientation is read only when the query returns exactly one row;
                        // otherwise it stays 0 and the image is not rotated. A stored value of 90
                        // rotates the bitmap 90 degrees.
                        if (orientationCursor.getCount() == 1) {
                            orientationCursor.moveToFirst();
                            orientation = orientationCursor.getInt(0);
                        }

                        Matrix matrix = new Matrix();
                        matrix.setRotate(orientation);

                        Bitmap image = BitmapFactory.decodeFile(filePath);
                        // Copied to a mutable RGB_565 bitmap, which uses two bytes per pixel
                        // instead of four for ARGB_8888.
                        image=image.copy(Bitmap.Config.RGB_565, true);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                        // The unrotated copy is released once the rotated bitmap exists, since
                        // only the rotated one is compressed.
                        image.recycle();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] data2 = bos.toByteArray();
                        if(data2 != null){
                            eFormApplication.imageFieldData = data2;
                        }
                        rotatedBitmap.recycle();
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A request started with code 0 that returns OK closes this screen too and passes OK
            // back to its caller.
            case 0:
                if(resultCode == Activity.RESULT_OK){
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case SELECT_FIELD:
                switch(resultCode) {
                    // FINISH from the field list closes this screen; finish then resets the field
                    // fragments.
                    case FINISH:
                        finish();
                        break;
                    case Activity.RESULT_OK:
                        // Jumps to the chosen page, falling back to page 0 when no position extra
                        // is present.
                        int position = data.getIntExtra(FIELD_POSITION, 0);
                        viewPager.setCurrentItem(position, true);
                        break;
                }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SUB_VIEW_DISPLAY_VALUE_LIST, subViewDisplayValueList);
        outState.putInt(PAGE_COUNT, pageCount);
    }



    /**
     * 리소스별로 필드를 선택한다.
     */
    private void initFieldList() {
        // This local shadows the field only for readability; both refer to the same list.
        ArrayList<ResourceBean> resourceList = this.resourceList;
        HashMap<String, ArrayList<AbstractField>> rtnFieldListMap = new HashMap<String, ArrayList<AbstractField>>();
        for (ResourceBean resourceBean : resourceList) {
            ArrayList<AbstractField> resourceFieldList = new ArrayList<AbstractField>();
            for (AbstractField field : resourceBean.fieldList) {
                // isFieldFilter returns true for fields to keep, so label and null fields are
                // skipped here.
                if( !isFieldFilter(field) ){
                    continue;
                }
                resourceFieldList.add(field);
            }
            rtnFieldListMap.put(resourceBean.id, resourceFieldList);
        }
        // The filtered map is refined once more there, and the result becomes fieldListMap.
        radioBaseCheckOfFieldListMap(rtnFieldListMap);
    }
    /**
     * 리스트뷰에 보이는 것인지 판별한다.
     * @param field
     */
    private boolean isFieldFilter(AbstractField field){
        // Label and null fields get no page of their own.
        if( field instanceof LabelField ||
                field instanceof NullField ){
            return false;
        }
        return true;
    }
    /**
     * CheckBase 필드는 fieldId별로 하나만 남긴다.
     * @param rtnFieldListMap
     */
    private void radioBaseCheckOfFieldListMap(HashMap<String, ArrayList<AbstractField>> rtnFieldListMap) {
        ArrayList<ResourceBean> resourceList = this.resourceList;
        HashMap<String, ArrayList<AbstractField>> rdField = new HashMap<String, ArrayList<AbstractField>>();
        for (ResourceBean resourceBean : resourceList) {
            ArrayList<AbstractField> fields = rtnFieldListMap.get(resourceBean.id);
            // Tracks seen CheckBase field ids per resource, so the same id in two resources keeps
            // one entry in each. For [A (CheckBase, id x), B (CheckBase, id x), C (text)] the
            // result is [A, C].
            HashMap<String, Boolean> checkMap = new HashMap<String, Boolean>();
            if (fields != null) {
                ArrayList<AbstractField> checkField = new ArrayList<AbstractField>();
                boolean isCheckBaseCheck = false;
                int size = fields.size();
                for (int i = 0; i < size; i++) {
                    AbstractField abstractField = fields.get(i);
                    // From here isCheckBaseCheck means "a repeated CheckBase to drop"; the first
                    // field with an id resets it to false so that field is kept.
                    isCheckBaseCheck = abstractField instanceof CheckBase;
                    if (isCheckBaseCheck) {
                        // checkField에 경우 하나만 체크 한다.
                        if (checkMap.get(abstractField.fieldId) == null) {
                            checkMap.put(abstractField.fieldId, true);
                            isCheckBaseCheck = false;
                        } else
                            isCheckBaseCheck = true;
                    }
                    if (!(isCheckBaseCheck)) {
                        // Label and null fields are skipped again, whether or not they are
                        // CheckBase.
                        if (abstractField instanceof LabelField
                                || abstractField instanceof NullField) {
                            continue;
                        }
                        checkField.add(fields.get(i));
                    }
                }
                // A resource whose filtered list is null gets no entry in the new map.
                rdField.put(resourceBean.id, checkField);
            }
        }
        fieldListMap = rdField;
    }
    /**
     * 필드마다 false 값으로 초기화한다.
     */
    private void initSubViewDisplayValueList() {
        // One false per visible field, in the same resource order used to build fieldList, so the
        // indices line up with pages.
        ArrayList<Boolean> array = new ArrayList<Boolean>();
        for (ResourceBean resourceBean : resourceList) {
            ArrayList<AbstractField> arrFields = fieldListMap.get(resourceBean.id);
            if(arrFields != null){
                int subViewSize = arrFields.size();
                for (int i = 0; i < subViewSize; i++) {
                    array.add(false);
                }
            }
        }
        subViewDisplayValueList = array;
    }

    private String getRealPathFromURI(Uri contentUri) {
        String [] proj={MediaStore.Images.Media.DATA};
        // loadInBackground runs the query on the calling thread and returns the cursor directly.
        CursorLoader loader = new CursorLoader( this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        // Throws when the data column is absent; the picture handler's catch absorbs it.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    private  void currentFocusClear(){
        View view = getCurrentFocus();
        // Only an EditText's focus is cleared; other focused views keep it.
        if( view != null && view instanceof EditText){
            view.clearFocus();
        }
    }

    @Override
    public void finish() {
        // Each listed field resets its fragment, then the static list is replaced so the next
        // launch starts empty rather than appending to old pages.
        if(fieldList != null){
            for (AbstractField abstractField : fieldList) {
                abstractField.initFragment();
            }
        }
        fieldList = new ArrayList<AbstractField>();
        super.finish();
    }

    private class ViewAdapters extends FragmentPagerAdapter {

        public ViewAdapters(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Uses pageCount rather than fieldList.size(), so the count survives a restore even
            // though the list is rebuilt only on a fresh start.
            return pageCount;
        }

        @Override
        public Fragment getItem(int arg0) {
            // Each field builds its own page fragment; the pager calls this only when no fragment
            // exists yet for the position.
            return fieldList.get(arg0).createFragment();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
    }
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so the caller receives the image-update
        // code whether the complete button or back closes the screen.
        setResult(AbstractPreViewActivity.RESULT_OK_IMAGE_UPDATE);
        currentFocusClear();
        super.onBackPressed();
    }
}
