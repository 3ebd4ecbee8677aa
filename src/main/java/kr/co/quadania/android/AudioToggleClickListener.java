package kr.co.quadania.android;

import android.view.View;
import android.widget.Button;

class AudioToggleClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	private final Button audioButton;

	AudioToggleClickListener(DvrLiveView activity, Button audioButton)
	{
		liveView = activity;

		this.audioButton = audioButton;
	}

	@Override
	public void onClick(View v)
	{
		// Checked in order: device audio support (flagExtra > 0), live mode, then single-channel
		// view.
		if(liveView.liveView.flagExtra <= 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_not_support));
		}
		else if(liveView.liveView.mode > 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_not_support_playback));
		}
		else if(liveView.liveView.selectedChannel < 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_change_single));
		}
		else
		{
			// ptzEnabled is the audio on/off flag here. It is 1 after startLiveTask for the
			// selected channel and 0 after disconnect. The mix playback task plays only while it
			// is 1.
			if(liveView.liveView.ptzEnabled == 0)
			{
				liveView.liveView.startLiveTask(liveView.liveView.selectedChannel);
				liveView.liveView.ptzEnabled = 1;
				audioButton.setBackgroundResource(R.drawable.btn_audio_toggled);
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_mode_on));
			}
			else
			{
				liveView.liveView.disconnect();
				liveView.liveView.ptzEnabled = 0;
				audioButton.setBackgroundResource(R.drawable.btn_audio_normal);
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_mode_off));
			}
		}
	}
}
