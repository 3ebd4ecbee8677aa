/*
 * Switches PTZ mode on or off for the selected single channel. ptzMode toggles between 0 and 1,
 * and the mode button image and preset panel visibility follow it. The new value is saved under
 * the "PTZMode" preference. Playback mode and the grid view are each rejected with a message
 * before anything changes.
 */
package kr.co.quadania.android;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

class PtzToggleClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	private final Button modeButton;

	PtzToggleClickListener(DvrLiveView activity, Button modeButton)
	{
		liveView = activity;

		this.modeButton = modeButton;
	}

	@Override
	public void onClick(View v)
	{
		// Playback is checked first, so its message wins even when the grid view is also showing.
		if(liveView.liveView.mode > 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_ptz_not_support_playback));
		}
		else if(liveView.liveView.selectedChannel < 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_ptz_change_single));
		}
		else
		{
			// Only 0 turns PTZ on. Any other stored value is treated as on and switched off.
			if(liveView.liveView.ptzMode == 0)
			{
				liveView.liveView.ptzMode = 1;
				modeButton.setBackgroundResource(R.drawable.btn_mode_toggled);
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_ptz_mode_on));
				liveView.presetPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				liveView.liveView.ptzMode = 0;
				modeButton.setBackgroundResource(R.drawable.btn_mode_normal);
				liveView.showMessage(liveView.getString(R.string.str_dvrliveview_ptz_mode_off));
				// GONE removes the preset panel from the layout, unlike INVISIBLE.
				liveView.presetPanel.setVisibility(View.GONE);
			}
			// The mode is saved on every toggle, so a restarted activity can read the last choice
			// from the shared prefs.
			SharedPreferences.Editor prefsEditor = liveView.prefs.edit();
			prefsEditor.putInt("PTZMode", liveView.liveView.ptzMode);
			prefsEditor.commit();
		}
	}
}
