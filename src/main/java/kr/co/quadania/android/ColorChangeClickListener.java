/*
 * Opens the color dialog for the selected channel after loading its brightness and contrast into
 * the two seek bars. In the grid view it only shows a message.
 */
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
		if(liveView.liveView.selectedChannel < 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_color_change_single));
		}
		else
		{
			// map the -100..100 values onto the 0..100 seek bars
			int brightness = liveView.liveView.getBrightness();
			int contrast = liveView.liveView.getContrast();
			// Each value is shifted by 100 and halved. For example, -100 gives 0, 0 gives 50, 100
			// gives 100, and -99 rounds down to 0.
			int brightnessProgress = (brightness + 100)/2;
			int contrastProgress = (contrast + 100)/2;
			liveView.brightnessBar.setProgress(brightnessProgress);
			liveView.contrastBar.setProgress(contrastProgress);

			liveView.colorDialog.show();
		}
	}
}
