package kr.co.quadania.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

class LiveGestureListener implements GestureDetector.OnDoubleTapListener
{
	final LiveView liveView;

	LiveGestureListener(LiveView activity)
	{
		liveView = activity;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		// While gestureLock is set, taps are consumed and ignored.
		if(liveView.gestureLock == true) return true;

		// ignore taps on the top and bottom 44px bands
		if((event.getY() > 44.0) && ((event.getY() < (liveView.viewRect.height()-44.0))))
		{
			// Taps within 44 px of the top or bottom edge do not toggle the panels.
			liveView.postEmptyMessage(1);
		}

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		if(liveView.gestureLock == true) return true;

		// When zoomed is 1, a double tap only resets the shared display matrix and does not
		// switch channels.
		if(liveView.zoomed == 1)
		{
			LiveView.displayMatrix.reset();
			liveView.zoomed = 0;
		}
		else
		{
			liveView.postEmptyMessage(12);

			if(liveView.selectedChannel < 0)
			{
				// pick the tapped cell of the grid as the single channel
				float x = event.getX();
				float y = event.getY();
				int col, row, g0;

				if(liveView.layoutMode == 1)
				{
					col = 2;
					row = 2;
					g0 = liveView.firstChannel;
				}
				else if(liveView.layoutMode == 2)
				{
					col = 3;
					row = 3;
					g0 = liveView.firstChannel;
				}
				else
				{
					col = 4;
					row = 4;
					g0 = 0;
				}

				int colw = liveView.viewRect.width()/col;
				int rowh = liveView.viewRect.height()/row;

				// Example: layoutMode 2 gives a 3x3 grid. On a 900x600 view, colw is 300 and rowh
				// is 200, so a tap at (450,250) gives 1*3+1 = 4.
				int cell = ((int) (y/rowh))*col + (int) (x/colw);
				// Offset by firstChannel and wrapped to 16, e.g. base 14 plus cell 4 gives 2. The
				// 4x4 layout always starts at 0.
				cell = (g0 + cell)%16;

				liveView.pendingChannel = cell;
				liveView.pendingLayout = 0;
				liveView.lastStamp = 0;

				if(liveView.flagHighQuality == 1)
				{
					liveView.postEmptyMessage(14);
				}

				liveView.gestureEnabled = 1;
			}
			else
			{
				// A second double tap returns to the grid and clears the zoom state.
				liveView.pendingChannel = -1;

				if(liveView.flagHighQuality == 1)
				{
					liveView.postEmptyMessage(15);
				}

				liveView.gestureEnabled = 0;

				LiveView.displayMatrix.reset();
				liveView.zoomed = 0;
			}

			liveView.postEmptyMessage(6);
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event)
	{
		return false;
	}
}
