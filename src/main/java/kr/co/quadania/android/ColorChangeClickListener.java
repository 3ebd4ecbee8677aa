package kr.co.quadania.android;

import android.view.View;

class ColorChangeClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	ColorChangeClickListener(DvrLiveView activity)
	{
		liveView = activity;
	}

	@Override
	public void onClick(View v)
	{
		// Colour can only be adjusted for a single channel.
		if(liveView.liveView.selectedChannel < 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_color_change_single));
		}
		else
		{
			// map the -100..100 values onto the 0..100 seek bars
			int pi = liveView.liveView.getBrightness();
			int pj = liveView.liveView.getContrast();
			// For example, brightness -40 maps to 30, 0 maps to 50 and 100 maps to 100.
			int pk = (pi + 100)/2;
			int pl = (pj + 100)/2;
			liveView.brightnessBar.setProgress(pk);
			liveView.contrastBar.setProgress(pl);

			liveView.colorDialog.show();
		}
	}
}
