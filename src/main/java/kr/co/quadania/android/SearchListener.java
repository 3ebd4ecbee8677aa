/*
 * Drives the search button across live and playback. Without playback support it only shows a
 * message. With no progress dialog open, a tap in live mode (mode 0) shows a loading dialog, turns
 * off PTZ and audio, enters playback, requests playback info and swaps the bottom panel for the
 * playback panel. A tap while already in playback toggles the search panel, pausing playback while
 * it is open and resuming it when it closes.
 */
package kr.co.quadania.android;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;

class SearchListener implements View.OnClickListener {

    SearchListener(final DvrLiveView liveView, final Button modeButton, final Button audioButton, final Button liveButton) {
        this.liveView = liveView;
        this.modeButton = modeButton;
        this.audioButton = audioButton;
        this.liveButton = liveButton;
    }

    final DvrLiveView liveView;
    private final Button modeButton;
    private final Button audioButton;
    private final Button liveButton;

    @Override
    public void onClick(View v) {
        if (liveView.liveView.playbackSupport <= 0) {
            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_not_support));
            return;
        }

        // Taps do nothing while progressDialog is non-null, which covers the time playback info is
        // loading.
        if (liveView.progressDialog == null) {
            if (liveView.liveView.mode == 0) {
                liveView.progressDialog = ProgressDialog.show(liveView,
                        liveView.getString(R.string.str_dvrliveview_popup_title),
                        liveView.getString(R.string.str_dvrliveview_popup_content_load_playback_info), true);

                liveView.disablePtz();
                modeButton.setBackgroundResource(R.drawable.btn_mode_normal);

                liveView.stopAudioStream();
                // The audio button is reset to match the audio stream that has just stopped.
                audioButton.setBackgroundResource(R.drawable.btn_audio_normal);

                liveView.liveView.enterPlayback();

                liveView.liveView.requestPlaybackInfo();
                // The live button gets its selector so the user can switch back to live.
                liveButton.setBackgroundResource(R.drawable.btn_live_selector);

                liveView.bottomPanel.setVisibility(View.INVISIBLE);
                liveView.playbackPanel.setVisibility(View.VISIBLE);
                // gestureLock is kept in step with the search panel's visibility in both
                // branches.
                liveView.liveView.gestureLock = true;
            } else {
                // GONE marks the panel as closed, the same state the cancel and OK handlers set.
                if (liveView.searchPanel.getVisibility() == View.GONE) {
                    liveView.liveView.gestureLock = true;
                    liveView.searchPanel.setVisibility(View.VISIBLE);

                    liveView.liveView.pausePlayback();
                }
                else {
                    liveView.liveView.gestureLock = false;
                    liveView.searchPanel.setVisibility(View.GONE);

                    liveView.liveView.resumePlayback();
                }
            }
        }
    }
}
