/*
 * Opens the live view's modeDialog on a long press and returns true, so the press counts as
 * handled.
 */
package kr.co.quadania.android;

import android.view.View;

class ShowModeDialogLongClickListener implements View.OnLongClickListener
{
	final DvrLiveView liveView;

	ShowModeDialogLongClickListener(DvrLiveView activity)
	{
		liveView = activity;
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Shows the OSD and PTZ mode dialog.
		liveView.modeDialog.show();
		return true;
	}
}
