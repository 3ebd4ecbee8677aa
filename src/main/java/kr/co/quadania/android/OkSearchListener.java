/*
 * Starts playback at the date and time chosen on the search panel. Once playback info has loaded,
 * it hides the panel and unlocks gestures. It packs the pickers into the date and time ints that
 * MediaFrame.parseDate reads, sets seekTime and resumes playback. It then shows the start time in
 * the device's long date and time formats.
 */
package kr.co.quadania.android;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

class OkSearchListener implements View.OnClickListener {

    OkSearchListener(final DvrLiveView liveView,
                     final DatePicker datePicker,
                     final TimePicker timePicker) {
        this.liveView = liveView;
        this.datePicker = datePicker;
        this.timePicker = timePicker;
    }

    final DvrLiveView liveView;
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    @Override
    public void onClick(View v) {
        // A playbackState of zero or below means playback info is still loading.
        if (liveView.playbackState <= 0) {
            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_loading_info));
        } else {
            liveView.liveView.gestureLock = false;
            liveView.searchPanel.setVisibility(View.GONE);

            final int year = datePicker.getYear();
            // DatePicker months are zero-based, so 1 is added.
            final int month = datePicker.getMonth() + 1;
            final int day = datePicker.getDayOfMonth();
            // Packs as yyyyMMdd: month 3 and day 7 add 300 + 7 = 307 to year * 10000.
            final int date = year * 10000 + month * 100 + day;

            final int hour = timePicker.getCurrentHour();
            final int minute = timePicker.getCurrentMinute();
            // Seconds are always 0; for example, 14:05 becomes 140500.
            final int time = hour * 10000 + minute * 100;

            final java.util.Date datetime = MediaFrame.parseDate(date, time);
            // seekTime is set before resumePlayback(1) so the mode change sees the new start
            // time.
            liveView.liveView.seekTime = datetime;
            liveView.liveView.resumePlayback(1);

            final java.text.DateFormat ldf = android.text.format.DateFormat.getLongDateFormat(liveView);
            final java.text.DateFormat tdf = android.text.format.DateFormat.getTimeFormat(liveView);
            String str = ldf.format(datetime);
            str += " " + tdf.format(datetime);

            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_start_at) + str);
        }
    }
}
