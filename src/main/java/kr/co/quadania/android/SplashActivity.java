/*
 * Shows the splash layout in portrait and, three seconds later, sends message 0 to
 * SplashFinishHandler, which holds this activity.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
	private void startDelayedEnter() {
		final Handler handler = new SplashFinishHandler(this);
		// The delay is 3000 milliseconds.
		handler.sendEmptyMessageDelayed( 0, 3000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PORTRAIT ONLY
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splash);
		
		startDelayedEnter();
	}
}
