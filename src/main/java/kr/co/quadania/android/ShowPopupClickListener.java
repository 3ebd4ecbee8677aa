/*
 * Opens the preset popup below the top panel, shifted down so it sits roughly centered in the
 * screen height.
 */
package kr.co.quadania.android;

import android.view.View;

class ShowPopupClickListener implements View.OnClickListener
{
	final DvrLiveView liveView;

	ShowPopupClickListener(DvrLiveView activity)
	{
		liveView = activity;
	}

	@Override
	public void onClick(View v)
	{
		int height = liveView.getWindowManager().getDefaultDisplay().getHeight();
		int popupHeight = liveView.presetWindow.getHeight();
		// The y offset is measured from the anchor's bottom. For example, screen 800, popup 400
		// and panel 60 give 140, putting the popup's top at 200.
		liveView.presetWindow.showAsDropDown(liveView.topPanel, 0, (height-popupHeight)/2 - liveView.topPanel.getHeight());
	}
}
