/*
 * Forwards a tap on the add-host button to openAddHost on the client given at construction.
 */
package kr.co.quadania.android;

import android.view.View;

class AddHostClickListener implements View.OnClickListener {

    AddHostClickListener(final DvrClient client) {
        this.client = client;
    }

    final DvrClient client;

    @Override
    public void onClick(View view) {
        client.openAddHost();
    }
}
