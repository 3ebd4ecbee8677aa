/*
 * Sends the fixed control code 16 to the live view's handleControlButton when play is tapped.
 */
package kr.co.quadania.android;

import android.view.View;

class PlayListener implements View.OnClickListener {

    PlayListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        liveView.handleControlButton(16);
    }
}
