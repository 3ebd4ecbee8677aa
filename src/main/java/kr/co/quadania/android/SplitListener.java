package kr.co.quadania.android;

import android.view.View;
import android.widget.Button;

class SplitListener implements View.OnClickListener {

    SplitListener(final DvrLiveView liveView, final Button modeButton, final Button freezeButton) {
        this.liveView = liveView;
        this.modeButton = modeButton;
        this.freezeButton = freezeButton;
    }

    final DvrLiveView liveView;
    private final Button modeButton;
    private final Button freezeButton;

    @Override
    public void onClick(View v) {
        if (liveView.isPlaybackAllowed()) {
            liveView.disablePtz();
            modeButton.setBackgroundResource(R.drawable.btn_mode_normal);

            // In the grid, splitMode cycles the pending layout downward 2→1→0 and wraps back to 2.
            if (liveView.liveView.isMultiView() == 1) {
                liveView.splitMode--;
                if (liveView.splitMode < 0) liveView.splitMode = 2;

                liveView.liveView.setPendingLayout(liveView.splitMode);

                freezeButton.setBackgroundResource(R.drawable.btn_freeze_normal);
            } else {
                // From one channel, the view returns to the 4x4 grid (layout 0, no channel) and
                // splitMode 0.
                liveView.liveView.pendingLayout = 0;
                liveView.liveView.pendingChannel = -1;
                liveView.splitMode = 0;
                freezeButton.setBackgroundResource(R.drawable.btn_freeze_normal);
            }
        }
    }
}
