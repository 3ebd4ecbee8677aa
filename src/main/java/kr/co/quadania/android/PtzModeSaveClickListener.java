/*
 * Copies the PTZ checkbox into ptzMode (1 when checked, 0 when not) and stores it under the
 * "PTZMode" preference. It does this only while a single channel is selected.
 */
package kr.co.quadania.android;

import android.content.SharedPreferences;
import android.view.View;

class PtzModeSaveClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	PtzModeSaveClickListener(DvrLiveView activity)
	{
		liveView = activity;
	}

	@Override
	public void onClick(View v)
	{
		if(liveView.liveView.selectedChannel < 0)
		{
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_ptz_change_single));
		}
		else
		{
			if(liveView.ptzCheckBox.isChecked() == true)
			{
				liveView.liveView.ptzMode = 1;
			}
			else
			{
				liveView.liveView.ptzMode = 0;
			}

			SharedPreferences.Editor prefsEditor = liveView.prefs.edit();
			prefsEditor.putInt("PTZMode", liveView.liveView.ptzMode);
			// commit writes synchronously. PtzToggleClickListener saves to the same key, so both
			// listeners share one stored value.
			prefsEditor.commit();
		}
	}
}
