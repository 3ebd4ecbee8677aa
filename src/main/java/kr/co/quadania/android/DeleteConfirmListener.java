/*
 * Deletes the selected host after the user confirms. It removes the host from storage and from
 * hosts at selectedIndex, then clears the selection and refreshes the adapter.
 */
package kr.co.quadania.android;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    DeleteConfirmListener(final DvrClient client, final DvrHost host) {
        this.client = client;
        this.host = host;
    }

    final DvrClient client;
    private final DvrHost host;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        client.deleteHost(host);
        // selectedIndex must point at host when the dialog is confirmed.
        client.hosts.remove(client.selectedIndex);
        client.selectedIndex = -1;
        client.adapter.notifyDataSetChanged();
    }
}
