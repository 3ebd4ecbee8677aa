/*
 * Closes the host editor without saving: it returns RESULT_CANCELED with an empty intent to the
 * caller, then finishes.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class CancelEditListener implements View.OnClickListener {

    CancelEditListener(final DvrEdit edit) {
        this.edit = edit;
    }

    final DvrEdit edit;

    @Override
    public void onClick(View view) {
        final Intent intent = new Intent();
        edit.setResult(Activity.RESULT_CANCELED, intent);
        edit.finish();
    }
}
