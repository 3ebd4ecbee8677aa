/*
 * Feeds every touch on the host list to the client's gesture detector and returns false, so the
 * list still handles the touch itself.
 */
package kr.co.quadania.android;

import android.view.MotionEvent;
import android.view.View;

class ListTouchListener implements View.OnTouchListener {

    ListTouchListener(final DvrClient client) {
        this.client = client;
    }

    final DvrClient client;

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        client.gestureDetector.onTouchEvent(event);
        return false;
    }
}
