/*
 * Toggles audio for the live or playback view when the audio button is tapped. It first checks
 * that the stream reports audio and that one channel is selected. The shared playbackAudio flag on
 * the view's liveView decides whether audio starts or stops. The button background and a shown
 * message are kept in step with that flag.
 */
package kr.co.quadania.android;

import android.view.View;
import android.widget.Button;

class AudioPlaybackListener implements View.OnClickListener {

    AudioPlaybackListener(final DvrLiveView liveView, final Button audioButton) {
        this.liveView = liveView;
        this.audioButton = audioButton;
    }

    final DvrLiveView liveView;
    private final Button audioButton;

    @Override
    public void onClick(View v) {
        // Audio needs at least one audio channel and a non-negative selectedChannel.
        if (liveView.liveView.flagAudio <= 0) {
            // With no audio channels reported, only a message is shown and no state changes.
            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_not_support));
        } else if (liveView.liveView.selectedChannel < 0) {
            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_change_single));
        } else {
            // Only 0 counts as off, so any other playbackAudio value turns audio off on the next tap.
            if (liveView.liveView.playbackAudio == 0) {
                liveView.liveView.startPlaybackAudio();
                // The flag is set after audio starts, so the next tap takes the stop branch.
                liveView.liveView.playbackAudio = 1;
                audioButton.setBackgroundResource(R.drawable.btn_audio_toggled);
                liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_mode_on));
            }
            else {
                liveView.liveView.stopPlaybackAudio();
                liveView.liveView.playbackAudio = 0;
                audioButton.setBackgroundResource(R.drawable.btn_audio_normal);
                liveView.showMessage(liveView.getString(R.string.str_dvrliveview_audio_mode_off));
            }
        }
    }
}
