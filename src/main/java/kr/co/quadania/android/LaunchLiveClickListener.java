/*
 * Starts DvrLiveView for the menu's host, passed as the "dvrHost" extra. Request code 2 lets the
 * menu tell this result apart in onActivityResult.
 */
package kr.co.quadania.android;

import android.content.Intent;
import android.view.View;

class LaunchLiveClickListener implements View.OnClickListener
{
	final DvrMenu menu;

	LaunchLiveClickListener(DvrMenu activity)
	{
		menu = activity;
	}

	@Override
	public void onClick(View v)
	{
		Intent launchIntent = new Intent(v.getContext(), DvrLiveView.class);

		launchIntent.putExtra("dvrHost", menu.host);

		menu.startActivityForResult(launchIntent, 2);
	}
}
