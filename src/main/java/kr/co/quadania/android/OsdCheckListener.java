/*
 * Turns the on-screen display overlay on or off from its checkbox and saves the choice under the
 * ShowOSD preference key.
 */
package kr.co.quadania.android;

import android.content.SharedPreferences;
import android.view.View;

class OsdCheckListener implements View.OnClickListener {

    OsdCheckListener(final DvrLiveView liveView) {
        this.liveView = liveView;
    }

    final DvrLiveView liveView;

    @Override
    public void onClick(View v) {
        // Mirrors the checkbox into overlayMode as 1 or 0.
        if (liveView.osdCheckBox.isChecked()) {
            liveView.liveView.overlayMode = 0x01;
        }
        else {
            liveView.liveView.overlayMode = 0x00;
        }

        final SharedPreferences.Editor prefs_editor = liveView.prefs.edit();
        prefs_editor.putInt("ShowOSD", liveView.liveView.overlayMode);
        // commit writes synchronously, so the stored value is in place before the handler returns.
        prefs_editor.commit();
    }
}
