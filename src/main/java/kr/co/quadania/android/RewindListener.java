/*
 * Sends the fixed control code 256 to the live view's handleControlButton when rewind is tapped.
 */
package kr.co.quadania.android;

import android.view.View;

class RewindListener implements View.OnClickListener {

    RewindListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        liveView.handleControlButton(256);
    }
}
