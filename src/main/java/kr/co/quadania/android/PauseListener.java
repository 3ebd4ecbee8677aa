/*
 * Sends the fixed control code 2 to the live view's handleControlButton when pause is tapped.
 */
package kr.co.quadania.android;

import android.view.View;

class PauseListener implements View.OnClickListener {

    PauseListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        liveView.handleControlButton(2);
    }
}
