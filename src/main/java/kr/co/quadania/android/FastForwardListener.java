/*
 * Sends the fixed control code 32 to the live view's handleControlButton when fast-forward is
 * tapped.
 */
package kr.co.quadania.android;

import android.view.View;

class FastForwardListener implements View.OnClickListener {

    FastForwardListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        liveView.handleControlButton(32);
    }
}
