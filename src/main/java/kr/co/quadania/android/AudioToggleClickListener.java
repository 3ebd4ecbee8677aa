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
		// Checked in order: device audio support (flagAudio > 0), live mode, then single-channel
		// view.
		if(liveView.liveView.flagAudio <= 0)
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
			// liveAudio is the live audio on/off flag. It is 1 after startLiveAudio for the
			// selected channel and 0 after disconnect. The mix playback task plays only while it
			// is 1.
			if(liveView.liveView.liveAudio == 0)
			{
				liveView.liveView.startLiveAudio(liveView.liveView.selectedChannel);
				liveView.liveView.liveAudio = 1;
				audioButton.setBackgroundResource(R.drawable.btn_audio_toggled);
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_mode_on));
			}
			else
			{
				liveView.liveView.stopLiveAudio();
				liveView.liveView.liveAudio = 0;
				audioButton.setBackgroundResource(R.drawable.btn_audio_normal);
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_mode_off));
			}
		}
	}
}
