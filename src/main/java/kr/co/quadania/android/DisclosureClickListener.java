/*
 * Handles taps on a host row's side button. In edit mode it asks for confirmation and hands
 * deletion to ConfirmDeleteListener with the row's host and position. Otherwise it opens DvrEdit
 * for that host with request code 1.
 */
package kr.co.quadania.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

class DisclosureClickListener implements View.OnClickListener {

    DisclosureClickListener(final DvrHostAdapter adapter, final int position, final DvrHost host) {
        this.adapter = adapter;
        this.position = position;
        this.host = host;
    }

    final DvrHostAdapter adapter;
    private final int position;
    private final DvrHost host;

    @Override
    public void onClick(View view) {
        // editMode switches the button between delete-with-confirmation and opening the editor.
        if (adapter.client.editMode) {
            System.out.println("delete this : " + position);

            // The No button has no listener, so declining only closes the dialog.
            new AlertDialog.Builder(adapter.client).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(adapter.client.getString(R.string.str_dvrclient_dvr_list))
                    .setMessage(adapter.client.getString(R.string.str_dvrclient_dvr_delete_question))
                    .setPositiveButton(adapter.client.getString(R.string.str_dvrclient_yes), new ConfirmDeleteListener(this, host, position))
                    .setNegativeButton(adapter.client.getString(R.string.str_dvrclient_no), null).show();
        }
        else {
            final Intent editIntent = new Intent(adapter.client.getBaseContext(), DvrEdit.class);
            // SaveEditListener puts the same selIndex and dvrHost keys on its result, so the row
            // index round-trips through the editor.
            editIntent.putExtra("selIndex", position);
            editIntent.putExtra("dvrHost", host);
            adapter.client.startActivityForResult(editIntent, 1);
            // The selection is cleared once the editor has been launched.
            adapter.client.selectedIndex = -1;
        }
    }
}
