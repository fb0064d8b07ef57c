/*
 * Lists the fillable fields of every page in the current form and returns the chosen row to the
 * caller. Rows come from the application's form bean, skipping labels, null fields and repeated
 * check fields. A tap returns RESULT_OK with the row's position; complete returns
 * CardFillFormActivity.FINISH. The screen also shows the recording time from the shared
 * VoiceRecordUtil singleton. Both listeners are attached in onResume, and the time listener is
 * removed in onPause.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.LabelField;
import net.fenvedex.eform.model.NullField;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;

/**
 * 작성폼 > 필드목록 화면
 * 
 */
public class FieldListViewActivity extends Activity {
	
	private RecordUtil.OnStopRecordCompletionListener mOnStopRecordCompletionListener;
	private TimerUtil.OnTimeChangeListener mOnRecordTimeChangeListener;
	private TextView recordTimeTextView;
	private RelativeLayout recordTimeLayout;
	private VoiceRecordUtil mVoiceRecordUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.field_list_view_layout);
		
		/*
		 * 데이터 읽기
		 */
		EFormApplication app = (EFormApplication) getApplication();
		final ArrayList<ResourceBean> resources = app.formBean.resources;
		final FieldListViewAdapter adapter = new FieldListViewAdapter(this);
		
		TextView formNameTextView = (TextView) findViewById(R.id.formNameTextView);
		formNameTextView.setText(app.formBean.name);
		formNameTextView.setSelected(true);
		
		((TextView)findViewById(R.id.filedViewBtn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		for (ResourceBean bean : resources) {
			// The map is made fresh for each page, so repeated ids are detected only within one
			// page.
			Map<String, Boolean> checkMap = new HashMap<String, Boolean>();
			
			for (AbstractField af : bean.fieldList) {
				boolean isChecked = false;
				
				if (checkMap.get(af.fieldId) == null) {
					checkMap.put(af.fieldId, true);
				} else {
					isChecked = true;
				}
				
				// The first field with a given id is listed. Later fields with the same id are
				// dropped only if they are CheckBase; for example, three checkboxes with id "q1"
				// give one row. The id is marked as seen before the type checks, so a LabelField
				// with "q1" followed by a checkbox with "q1" lists neither.
				if (af instanceof CheckBase && isChecked) continue;
				if (af instanceof LabelField) continue;
				if (af instanceof NullField) continue;
				
				adapter.add(af);
			}
		}
		
		/*
		 * 콜백 등록
		 */
		ListView listView = (ListView) findViewById(R.id.fieldListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View paramView, int position, long id) {
				Intent intent = new Intent();
				// The position counts rows of this filtered list across all pages, not an index
				// into a page's fieldList.
				intent.putExtra("position", position);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		findViewById(R.id.allDelete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This resets every field on every page through dataInit, including skipped ones,
				// and keeps the list open.
				if (resources != null) {
					for (ResourceBean bean : resources) {
						for (AbstractField af : bean.fieldList) {
							af.dataInit();
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		((TextView)findViewById(R.id.completeBtn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The result code is FINISH, not RESULT_OK, and no position is sent.
				setResult(CardFillFormActivity.FINISH, intent);
				finish();
			}
		});
		
		// 녹음버튼
		recordTimeLayout = (RelativeLayout) findViewById(R.id.recordTimeLayout);
		ImageView micImageView = (ImageView) findViewById(R.id.micImageView);
		recordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);
		micImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the mic only shows or hides the time text; it does not start or stop
				// recording.
				if(recordTimeTextView.getVisibility() == View.VISIBLE) {
					recordTimeTextView.setVisibility(View.GONE);
				}else{
					recordTimeTextView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mVoiceRecordUtil = VoiceRecordUtil.getInstance();
		// The shared singleton is initialized with this activity on each create.
		mVoiceRecordUtil.init(this);
		
		mOnStopRecordCompletionListener = new RecordUtil.OnStopRecordCompletionListener() {
			public void onCompletion(boolean success, final String recordFieldPath) {
				// The time layout is hidden only when the recording stopped successfully.
				if(success) {
					recordTimeLayout.setVisibility(View.GONE);
				}
			}
		};
		
		mOnRecordTimeChangeListener = new TimerUtil.OnTimeChangeListener() {
			@Override
			public void onTimeChanged(final long _timeInMilliSeconds) {
				final int STEP = 1000;
				// Only ticks that land on whole seconds update the text; for example, 3000 updates
				// it and 3050 does not.
				if((int)(_timeInMilliSeconds % STEP) == 0) {
					// The tick is posted through runOnUiThread, so the text changes on the UI
					// thread whichever thread delivers it.
					runOnUiThread(new Runnable() {
						public void run() {
							// The recording state is checked again, since it may have stopped by
							// the time the runnable runs.
							if(recordTimeTextView != null && mVoiceRecordUtil != null && mVoiceRecordUtil.isRecording()) {
								recordTimeTextView.setText(TimerUtil.getTime(_timeInMilliSeconds));
							}
						}
					});
				}
			}
		};
		
	}
	
	protected void onResume() {
		super.onResume();
		// The listeners are set again on each resume, because onPause removes the time listener.
		mVoiceRecordUtil.setOnStopCompletionListeners(mOnStopRecordCompletionListener, null);
		mVoiceRecordUtil.setOnRecordTimeChangeListener(mOnRecordTimeChangeListener);
		if(mVoiceRecordUtil.isRecording()){
			// The current time is shown at once, so the label is not blank until the next whole
			// second.
			recordTimeTextView.setText(mVoiceRecordUtil.getCurrentRecordingTime());
			recordTimeLayout.setVisibility(View.VISIBLE);
		}else{
			recordTimeLayout.setVisibility(View.GONE);
		}
	}
	
	protected void onPause() {
		super.onPause();
		// Time updates stop while the screen is paused; the stop-completion listener stays
		// registered.
		mVoiceRecordUtil.setOnRecordTimeChangeListener(null);
	}
}
