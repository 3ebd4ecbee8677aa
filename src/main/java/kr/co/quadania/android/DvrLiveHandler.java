/*
 * Main-thread handler for the live-view activity. Background code posts integer codes in
 * message.what, and each branch updates dialogs, panels and buttons or starts work. Connecting
 * takes two steps: code 0 shows the progress dialog and schedules code 9, which starts the
 * activity's Runnable on a new thread. Playback uses code 11 for the loading dialog, 7 for the
 * results and 10 for exit, setting playbackState to 1 or -1. Codes 3, 8 and any unlisted code read
 * their text from the "msg" bundle entry, and code 3 also finishes the activity.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

class DvrLiveHandler extends Handler
{
	/**
	 * The owning activity. Every branch reads or changes its dialogs, panels and nested liveView.
	 */
	final DvrLiveView liveView;

	private final Button modeButton;
	private final Button doneButton;
	private final Button freezeButton;

	//playback search
	private final TextView startTimeView;
	private final TextView endTimeView;
	private final DatePicker playbackDatePicker;
	private final TimePicker playbackTimePicker;

	DvrLiveHandler(DvrLiveView activity, Button modeButton, Button doneButton, Button freezeButton,
			TextView startTimeView, TextView endTimeView, DatePicker playbackDatePicker, TimePicker playbackTimePicker)
	{
		super();

		this.liveView = activity;

		this.modeButton = modeButton;
		this.doneButton = doneButton;
		this.freezeButton = freezeButton;

		this.startTimeView = startTimeView;
		this.endTimeView = endTimeView;
		this.playbackDatePicker = playbackDatePicker;
		this.playbackTimePicker = playbackTimePicker;
	}

	@Override
	public void handleMessage(Message message)
	{
		// Code 0 is the connect request. The dialog's Cancel button finishes the activity through
		// CancelDialogClickListener.
		if(message.what == 0)
		{
			// show the connecting dialog, then start the live thread shortly after
			if((liveView.progressDialog == null))
			{
				liveView.progressDialog = new ProgressDialog(liveView);
				liveView.progressDialog.setTitle(liveView.getString(R.string.str_dvrliveview_popup_title));
				liveView.progressDialog.setMessage(liveView.getString(R.string.str_dvrliveview_msg_connect));
				liveView.progressDialog.setButton(liveView.getString(R.string.str_dvrliveview_cancel), new CancelDialogClickListener(this));
				liveView.progressDialog.show();
			}

			// The 1200 ms delay lets the dialog appear before code 9 starts the connection thread.
			liveView.handler.sendEmptyMessageDelayed(9, 1200);
		}
		else if(message.what == 13)
		{
			// Code 13 forwards a sync request to LiveView from the main thread.
			liveView.liveView.requestLiveSync();
		}
		else if(message.what == 12)
		{
			// Code 12 turns PTZ off and resets the mode button image. LiveGestureListener posts it
			// on a double tap.
			liveView.disablePtz();
			modeButton.setBackgroundResource(R.drawable.btn_mode_normal);
		}
		else if(message.what == 9)
		{
			// Code 9 creates a fresh Thread on each message. The activity must implement Runnable.
			liveView.thread = new Thread(liveView);
			liveView.thread.start();
		}
		else if(message.what == 11)
		{
			// Code 11 shows the loading dialog, or reuses an open one by changing only its
			// message.
			if((liveView.progressDialog == null))
			{
				liveView.progressDialog = new ProgressDialog(liveView);
				liveView.progressDialog.setTitle(liveView.getString(R.string.str_dvrliveview_popup_title));
				liveView.progressDialog.setMessage(liveView.getString(R.string.str_dvrliveview_msg_loading_playback_info));
				liveView.progressDialog.show();
			}
			else
			{
				liveView.progressDialog.setMessage(liveView.getString(R.string.str_dvrliveview_msg_loading_playback_info));
			}
		}
		else if(message.what == 10)
		{
			// leave playback and restore the live panels
			if(liveView.liveView.mode != 0)
			{
				// Code 10 leaves playback. It does nothing if mode is already 0 (live).
				liveView.liveView.exitPlayback();
				// A playbackState of -1 marks playback as inactive. Code 7 sets it to 1 when the
				// search range loads.
				liveView.playbackState = -1;

				doneButton.setBackgroundResource(R.drawable.cell_delete);
				liveView.playbackPanel.setVisibility(View.INVISIBLE);
				liveView.topPanel.setVisibility(View.VISIBLE);
				liveView.bottomPanel.setVisibility(View.VISIBLE);
				liveView.searchPanel.setVisibility(View.GONE);

				// Unlocks taps, which code 7 locked while the search panel was shown.
				liveView.liveView.gestureLock = false;
			}
		}
		else if(message.what == 8)
		{
			// Code 8 updates the text of an open dialog. It is ignored if no dialog is shown or
			// the message is missing.
			if(liveView.progressDialog != null)
			{
				Bundle bundle = message.getData();
				if(bundle != null)
				{
					String msgString = bundle.getString("msg");
					if(msgString != null) liveView.progressDialog.setMessage(msgString);
				}
			}
		}
		else if(message.what == 1)
		{
			// Code 1 toggles the top and bottom panels, but not while the search panel is open.
			if(liveView.searchPanel.getVisibility() == View.VISIBLE) return;

			if(liveView.isTopPanelVisible())
			{
				liveView.hidePanels();
			}
			else
			{
				liveView.showPanels();
			}
		}
		else if(message.what == 2)
		{
			// Code 2 only hides the panels and never shows them.
			if(liveView.isTopPanelVisible())
			{
				liveView.hidePanels();
			}
		}
		else if(message.what == 3)
		{
			// Code 3 is a fatal error. The catch keeps a failed dismiss from stopping the shutdown
			// that follows.
			if(liveView.progressDialog != null)
			{
				try
				{
					liveView.progressDialog.dismiss();
				}
				catch(IllegalArgumentException e)
				{
					System.out.println("IllegalArgumentException" + e);
				}
				liveView.progressDialog = null;
			}

			// PTZ is disabled before the activity finishes with RESULT_CANCELED.
			liveView.disablePtz();
			Bundle bundle = message.getData();
			if(bundle != null)
			{
				String msgString = bundle.getString("msg");
				liveView.showMessage(msgString);
			}

			Intent intent = new Intent();
	    	liveView.setResult(Activity.RESULT_CANCELED, intent);
			liveView.finish();
		}
		else if(message.what == 4)
		{
			if(liveView.progressDialog != null)
			{
				// Code 4 dismisses any open dialog.
				liveView.progressDialog.dismiss();
				liveView.progressDialog = null;
			}
		}
		else if(message.what == 5)
		{
			// Asks the media scanner to index the saved file so it becomes visible.
			liveView.sendBroadcast(
					new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + message.getData().getString("msg"))));
		}
		else if(message.what == 6)
		{
			// Code 6 resets the freeze button image. LiveGestureListener posts it after each
			// channel or layout switch.
			freezeButton.setBackgroundResource(R.drawable.btn_freeze_normal);
		}
		else if(message.what == 7)
		{
			// playback info loaded: show the search panel or report why playback ended
			if(liveView.progressDialog != null)
			{
				liveView.progressDialog.dismiss();
				liveView.progressDialog = null;
			}

			// Locks the gesture listener's taps while the search panel is up.
			liveView.liveView.gestureLock = true;
			liveView.searchPanel.setVisibility(View.VISIBLE);

			// Code 4 follows in 1000 ms, closing any dialog opened in the meantime.
			liveView.handler.sendEmptyMessageDelayed(4, 1000);

			// A playbackTerminateCode of 0 means the range loaded. Any other value leaves playback
			// with an error message.
			if(liveView.liveView.playbackTerminateCode == 0)
			{
				DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(liveView);
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(liveView);

				String startTimeString = liveView.getString(R.string.str_dvrliveview_playback_time_first) + dateFormat.format(liveView.liveView.playbackStart);
				startTimeString = startTimeString + " " + timeFormat.format(liveView.liveView.playbackStart);
				startTimeView.setText(startTimeString);

				String endTimeString = liveView.getString(R.string.str_dvrliveview_playback_time_last) + dateFormat.format(liveView.liveView.playbackEnd);
				endTimeString = endTimeString + " " + timeFormat.format(liveView.liveView.playbackEnd);
				endTimeView.setText(endTimeString);

				Calendar calendar = GregorianCalendar.getInstance();
				// The pickers start at the end of the recorded range, on the hour. For example, an
				// end of 14:37 shows 14:00.
				calendar.setTime(liveView.liveView.playbackEnd);

				// Calendar.MONTH is zero-based, which matches what DatePicker.updateDate expects.
				playbackDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				playbackTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				playbackTimePicker.setCurrentMinute(0);
				liveView.playbackState = 1;
			}
			else
			{
				// Undoes playback the same way as code 10, then reports the cause.
				liveView.liveView.exitPlayback();
				liveView.playbackState = -1;

				doneButton.setBackgroundResource(R.drawable.cell_delete);
				liveView.playbackPanel.setVisibility(View.INVISIBLE);
				liveView.topPanel.setVisibility(View.VISIBLE);
				liveView.bottomPanel.setVisibility(View.VISIBLE);
				liveView.searchPanel.setVisibility(View.GONE);

				liveView.liveView.gestureLock = false;

				// Termination code 1 and code 2 have their own messages. Every other nonzero code
				// gets the generic one.
				if(liveView.liveView.playbackTerminateCode == 1)
				{
					liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_error_another));
				}
				else if(liveView.liveView.playbackTerminateCode == 2)
				{
					liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_error_terminated));
				}
				else
				{
					liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_error_unknown));
				}
			}
		}
		else if(message.what == 14)
		{
			// Codes 14 and 15 show or hide the misc panel. LiveGestureListener posts them when
			// high quality is on.
			liveView.miscPanel.setVisibility(View.VISIBLE);
		}
		else if(message.what == 15)
		{
			liveView.miscPanel.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Any unlisted code is treated as a toast-style message taken from the "msg" bundle
			// entry.
			Bundle bundle = message.getData();
			if(bundle != null)
			{
				String msgString = bundle.getString("msg");
				liveView.showMessage(msgString);
			}
		}
	}
}
