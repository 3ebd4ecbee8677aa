/*
 * Runs when the user confirms a delete from a row's button: it deletes the stored host, removes
 * the list entry at the row's position, clears the selection and refreshes the list.
 */
package kr.co.quadania.android;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    ConfirmDeleteListener(final DisclosureClickListener listener, final DvrHost host, final int position) {
        this.listener = listener;
        this.host = host;
        this.position = position;
    }

    final DisclosureClickListener listener;
    private final DvrHost host;
    private final int position;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        listener.adapter.client.deleteHost(host);
        // Removal is by the position captured when the row was bound, so that position must still
        // match this host's list index.
        listener.adapter.client.hosts.remove(position);
        listener.adapter.client.selectedIndex = -1;
        listener.adapter.client.adapter.notifyDataSetChanged();
    }
}
