/*
 * Handles the done/back button of the live view. It first turns off PTZ and resets the mode
 * button. In playback it returns to live, resetting playbackState, the panels and audio. In live
 * mode it finishes the activity with RESULT_CANCELED.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

class DoneListener implements View.OnClickListener {

    DoneListener(final DvrLiveView liveView, final Button modeButton, final Button backButton) {
        this.liveView = liveView;
        this.modeButton = modeButton;
        this.backButton = backButton;
    }

    final DvrLiveView liveView;
    private final Button modeButton;
    private final Button backButton;

    @Override
    public void onClick(final View view) {
        liveView.disablePtz();
        modeButton.setBackgroundResource(R.drawable.btn_mode_normal);

        // A positive mode means playback is active. This leaves it and restores the live
        // panels instead of closing.
        if (liveView.liveView.mode > 0) {
            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_change_live));

            liveView.liveView.exitPlayback();

            // A value of -1 keeps playbackState at or below zero, which the search OK and cancel
            // handlers treat as info still loading.
            liveView.playbackState = -1;

            backButton.setBackgroundResource(R.drawable.cell_delete);

            liveView.playbackPanel.setVisibility(View.INVISIBLE);
            liveView.topPanel.setVisibility(View.VISIBLE);
            liveView.bottomPanel.setVisibility(View.VISIBLE);
            liveView.searchPanel.setVisibility(View.GONE);
            // Gestures are unlocked because the search panel, which holds the lock, is now hidden.
            liveView.liveView.gestureLock = false;

            liveView.stopAudioMode();
        } else {

            final Intent intent = new Intent();
            liveView.setResult(Activity.RESULT_CANCELED, intent);
            liveView.finish();
        }
    }
}
