/*
 * Hides the help panel when its exit button is tapped, using INVISIBLE so it keeps its layout
 * space.
 */
package kr.co.quadania.android;

import android.view.View;

class HelpExitListener implements View.OnClickListener {

    HelpExitListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        liveView.helpPanel.setVisibility(View.INVISIBLE);
    }
}
