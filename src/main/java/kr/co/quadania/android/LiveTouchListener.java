/*
 * Passes every touch to the live view's gesture detector and returns false. The event is left
 * unconsumed, so the view's own touch handling still runs.
 */
package kr.co.quadania.android;

import android.view.MotionEvent;
import android.view.View;

class LiveTouchListener implements View.OnTouchListener
{
	final LiveView liveView;

	LiveTouchListener(LiveView activity)
	{
		liveView = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		liveView.gestureDetector.onTouchEvent(event);

		return false;
	}

}
