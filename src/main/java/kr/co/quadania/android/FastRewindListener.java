/*
 * Sends the fixed control code 512 to the live view's handleControlButton when fast-rewind is
 * tapped.
 */
package kr.co.quadania.android;

import android.view.View;

class FastRewindListener implements View.OnClickListener {

    FastRewindListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        liveView.handleControlButton(512);
    }
}
