/*
 * Makes the activity's help panel visible. Nothing here hides it again.
 */
package kr.co.quadania.android;

import android.view.View;

class ShowViewClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	ShowViewClickListener(DvrLiveView activity)
	{
		liveView = activity;
	}

	@Override
	public void onClick(View v)
	{
		liveView.helpPanel.setVisibility(View.VISIBLE);
	}
}
