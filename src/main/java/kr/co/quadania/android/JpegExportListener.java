/*
 * Saves the current frame of the selected channel as a JPEG when playback is allowed and external
 * storage is mounted. It reports each outcome with a message.
 */
package kr.co.quadania.android;

import android.os.Environment;
import android.view.View;

class JpegExportListener implements View.OnClickListener {

    JpegExportListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(final View v) {
        // When isPlaybackAllowed is false the tap does nothing and shows no message.
        if (liveView.isPlaybackAllowed()) {
            // A negative selectedChannel shows the change-single message instead of exporting.
            if (liveView.liveView.selectedChannel < 0) {
                liveView.showMessage(liveView.getString(R.string.str_dvrliveview_save_jpg_change_single));
            } else {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // A true result from takeScreenshot is reported as the file-exists error, and
                    // false as success.
                    if (liveView.liveView.takeScreenshot(liveView.host.getName())) {
                        liveView.showMessage(liveView.getString(R.string.str_dvrliveview_save_jpg_msg_error_file_exists));
                    }
                    else {
                        // The success message appends the fixed /sdcard/Dvr/ path.
                        liveView.showMessage(liveView.getString(R.string.str_dvrliveview_save_jpg_msg_success) + "/sdcard/Dvr/");
                    }
                } else {
                    // Without mounted external storage, no screenshot is attempted.
                    liveView.showMessage(liveView.getString(R.string.str_dvrliveview_save_jpg_msg_error_unmounted));
                }
            }
        }
    }
}
