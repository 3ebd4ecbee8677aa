/*
 * Finishes the splash activity when any message arrives, whatever its code. The sender decides
 * when by posting, for example with a delay.
 */
package kr.co.quadania.android;

import android.os.Handler;
import android.os.Message;

class SplashFinishHandler extends Handler
{
	final SplashActivity splashActivity;

	SplashFinishHandler(SplashActivity activity)
	{
		super();

		splashActivity = activity;
	}

	@Override
	public void handleMessage(Message message)
	{
		splashActivity.finish();
	}
}
