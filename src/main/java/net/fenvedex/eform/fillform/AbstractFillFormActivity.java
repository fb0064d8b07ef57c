/*
 * Base screen for filling in the form held in EFormApplication. onCreate reads the shared
 * formBean, sets the save button to open FormSaveActivity with the saved index, hands both menu
 * buttons to the subclass, then calls customizeOnCreate. Subclasses call initResourceViewPager
 * once the form data is ready. It reads formBean again, prepares AppData and builds a pager that
 * creates one page view per resource when needed. A RESULT_OK from the save screen or the result
 * viewer closes this activity.
 */
package net.fenvedex.eform.fillform;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomViewPager;
import net.fenvedex.eform.customviews.EFormImageView;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.phone.FormSaveActivity;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.FieldUtil;

import org.json.JSONException;

/**
 * 서식 작성 액티비티 공통부. Each page is a FrameLayout holding one EFormImageView; subclasses
 * build the pager through initResourceViewPager once the form data is ready.
 */
public abstract class AbstractFillFormActivity extends FragmentActivity {

	protected FormBean formBean;
	protected EFormApplication eFormApplication;
	protected GuestModeManager guestModeManager;
	protected ArrayList<ResourceBean> resourceList = new ArrayList<ResourceBean>();
	protected CustomViewPager resourceViewPager;
	protected long savedIndex;

	protected abstract void customizeOnCreate(Bundle savedInstanceState);

	protected abstract void customizeSaveInstance(Bundle outState);

	/**
	 * @param saveButton 임시저장 버튼
	 * @param completeButton 작성완료 버튼
	 */
	protected abstract void menuButtonsHandle(View saveButton, View completeButton);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fill_form_layout);

		guestModeManager = GuestModeManager.getInstance();
		eFormApplication = EFormApplicationCaster.getApplicationData(getApplicationContext());
		formBean = eFormApplication.formBean;
		// 0 when the intent carries no index. It is passed on unchanged to the save screen.
		savedIndex = getIntent().getLongExtra("SAVED_INDEX", 0L);

		// The field is public and can be set to null elsewhere; this keeps an attachment bean
		// present for the screens that follow.
		if (eFormApplication.attachmentData == null) {
			eFormApplication.attachmentData = new AttachmentDataBean();
		}
		// Runs only on a fresh start. After recreation the form still lives in the Application, so
		// it is not run again.
		if (savedInstanceState == null) {
			FieldUtil.initDisplayRequiredStrokeValue(formBean.resources);
		}

		((TextView) findViewById(R.id.formNameTextView)).setText(formBean.name);
		View saveButton = findViewById(R.id.saveBtn);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AbstractFillFormActivity.this, FormSaveActivity.class);
				intent.putExtra("SAVED_INDEX", savedIndex);
				// Request code 0 is what onActivityResult matches to close this form after a save.
				startActivityForResult(intent, 0);
			}
		});
		// Runs after the default save listener is set and before customizeOnCreate, so a subclass
		// can replace that listener or hide either button.
		menuButtonsHandle(saveButton, findViewById(R.id.completeBtn));

		customizeOnCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		customizeSaveInstance(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0: 임시저장 화면, 20: 결과 확인(전송) 화면. Either one done closes this form.
		if ((requestCode == 0 || requestCode == AbstractResultViewerActivity.CONTRACT_RESULT_VIEWER) && resultCode == RESULT_OK) {
			finish();
		}
	}

	protected final void initResourceViewPager() {
		resourceViewPager = (CustomViewPager) findViewById(R.id.resourceViewPager);
		// Keeps one page on each side alive. Farther pages go through destroyItem and are rebuilt
		// by instantiateItem when the user returns.
		resourceViewPager.setOffscreenPageLimit(1);

		// Page views use this to switch the pager's touch handling and swiping on and off.
		final CustomViewPager.ViewPagerInterface viewPagerInterface = new CustomViewPager.ViewPagerInterface() {
			@Override
			public void setTouchEvent(boolean useTouchEvent, boolean useScrolling) {
				resourceViewPager.setUseTouchEvent(useTouchEvent);
				resourceViewPager.setUseScrolling(useScrolling);
			}
		};

		// Read again because the application's formBean can have been replaced, for example by
		// clear(), since onCreate ran.
		formBean = eFormApplication.formBean;
		resourceList = formBean.resources;
		// AppData gets the page list before the adapter creates any page view.
		AppData.initFillFormData(this, resourceList);

		resourceViewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The wrapper is added even if building the page view fails, so pager positions
				// stay in step with resourceList. On a JSONException the page stays empty and the
				// pager background shows the splash image.
				FrameLayout page = new FrameLayout(AbstractFillFormActivity.this);
				try {
					EFormImageView view = new EFormImageView(AbstractFillFormActivity.this,
							viewPagerInterface, resourceList.get(position));
					view.setScaleType(ImageView.ScaleType.MATRIX);
					page.addView(view);
				} catch (JSONException e) {
					resourceViewPager.setBackgroundResource(R.drawable.ion_splash);
				}
				container.addView(page);
				return page;
			}

			@Override
			public int getCount() {
				// The count follows resourceList as set in initResourceViewPager.
				return resourceList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the FrameLayout returned by instantiateItem, which is also the key
				// checked by isViewFromObject.
				container.removeView((View) object);
			}
		});
	}
}
