/*
 * Toggles the frozen display through togglePause and uses its return value to set the freeze
 * button image and the on/off message. A return of 1 means frozen. Any other value means running.
 */
package kr.co.quadania.android;

import android.view.View;
import android.widget.Button;

class FreezeToggleClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	private final Button freezeButton;

	FreezeToggleClickListener(DvrLiveView activity, Button freezeButton)
	{
		liveView = activity;

		this.freezeButton = freezeButton;
	}

	@Override
	public void onClick(View v)
	{
		// The button follows LiveView's own pause state rather than a local flag. Handler code 6
		// can also reset this image to normal.
		if(liveView.liveView.togglePause() == 1)
		{
			freezeButton.setBackgroundResource(R.drawable.btn_freeze_toggled);
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_freeze_mode_on));
		}
		else
		{
			freezeButton.setBackgroundResource(R.drawable.btn_freeze_normal);
			liveView.showMessage(liveView.getString(R.string.str_dvrliveview_freeze_mode_off));
		}
	}
}
