/*
 * Handles cancel on the playback search panel. While playback info is still loading it only shows
 * a loading message; otherwise it hides the panel, unlocks gestures and resumes playback.
 */
package kr.co.quadania.android;

import android.view.View;

class CancelSearchListener implements View.OnClickListener {

    CancelSearchListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        // A playbackState of zero or below means playback info has not arrived yet.
        if (liveView.playbackState <= 0) {
            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_loading_info));
        } else {
            liveView.liveView.gestureLock = false;
            liveView.searchPanel.setVisibility(View.GONE);
            liveView.liveView.resumePlayback();

            liveView.showMessage(liveView.getString(R.string.str_dvrliveview_playback_cancel));
        }
    }
}
