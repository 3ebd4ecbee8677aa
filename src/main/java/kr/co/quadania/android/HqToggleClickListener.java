package kr.co.quadania.android;

import android.view.View;

class HqToggleClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	HqToggleClickListener(DvrLiveView activity)
	{
		liveView = activity;
	}

	@Override
	public void onClick(View v)
	{
		// Does nothing in the grid view. The toast reports the state that toggleHighQuality returns.
		if(liveView.liveView.selectedChannel >= 0)
		{
			if(liveView.liveView.toggleHighQuality() == true)
			{
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_hq_on));
			}
			else
			{
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_hq_off));
			}
		}
	}
}
