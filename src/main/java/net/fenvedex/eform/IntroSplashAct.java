package net.fenvedex.eform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.util.VoiceRecordUtil;

/**
 * 스플래시 화면을 잠시 보여준 뒤 로그인 화면으로 이동한다.
 */
public class IntroSplashAct extends Activity {
	private Handler splashHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppData.isTabletDevice = AppData.isTabletDevice(this);
		
		if (!AppData.isTabletDevice) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		VoiceRecordUtil.deleteRecordFiles(IntroSplashAct.this, false);

		setContentView(R.layout.intro_act);

		// Each instance schedules its own jump to the login screen; a pending jump is cancelled
		// when the instance is destroyed, such as on rotation. It is cleared once the jump has run.
		if (splashHandler == null) {
			splashHandler = new Handler();
			splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(IntroSplashAct.this,
							LoginActivity.class));
					// Cleared, so onDestroy has nothing left to cancel.
					splashHandler.removeCallbacks(this);
					splashHandler = null;
					overridePendingTransition(R.anim.hold, R.anim.fade_out);
					IntroSplashAct.this.finish();
				}
			}, getResources().getInteger(R.integer.splash_holding_time));
		}
	}

	@Override
	protected void onDestroy() {
		if (splashHandler != null) {
			splashHandler.removeCallbacksAndMessages(null);
			splashHandler = null;
		}
		super.onDestroy();
	}

}
