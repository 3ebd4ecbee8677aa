/*
 * Handles the Cancel button of the connecting dialog. It dismisses and clears the dialog, then
 * finishes the live-view activity with RESULT_CANCELED.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class CancelDialogClickListener implements android.content.DialogInterface.OnClickListener
{
	final DvrLiveHandler handler;

	CancelDialogClickListener(DvrLiveHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(handler.liveView.progressDialog != null)
		{
			handler.liveView.progressDialog.dismiss();
			// With the field cleared, handler codes 0 and 11 create a new dialog instead of
			// reusing a dismissed one.
			handler.liveView.progressDialog = null;
		}

    	Intent intent = new Intent();
    	handler.liveView.setResult(Activity.RESULT_CANCELED, intent);
		handler.liveView.finish();
	}
}
