/*
 * Validates and returns the host editor's input. On tap it checks that none of the five fields is
 * empty after trimming. If one is, it shows an alert titled for add or edit and keeps the screen
 * open. Otherwise it fills a new DvrHost, built from originalHost when editing, and returns it as
 * RESULT_OK. The result uses the same selIndex and dvrHost keys that DisclosureClickListener used
 * to open the editor.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

class SaveEditListener implements View.OnClickListener {

    SaveEditListener(final DvrEdit edit,
                     final TextView nameView,
                     final TextView addressView,
                     final TextView portView,
                     final TextView userIdView,
                     final TextView passwordView,
                     final DvrHost originalHost,
                     final int index) {
        this.edit = edit;
        this.nameView = nameView;
        this.addressView = addressView;
        this.portView = portView;
        this.userIdView = userIdView;
        this.passwordView = passwordView;
        this.originalHost = originalHost;
        this.index = index;
    }

    final DvrEdit edit;
    private final TextView nameView;
    private final TextView addressView;
    private final TextView portView;
    private final TextView userIdView;
    private final TextView passwordView;
    private final DvrHost originalHost;
    private final int index;

    @Override
    public void onClick(View view) {
        final Intent intent = new Intent();
        // The setters below act on this new object, so originalHost itself is not changed by them.
        final DvrHost host = originalHost == null ? new DvrHost() : new DvrHost(originalHost);
        boolean check = false;

        final TextView[] texts = new TextView[] { nameView, addressView, portView, userIdView, passwordView };

        for (int i = 0; i < texts.length; i++) {
            final CharSequence seq = texts[i].getText();
            // Text that is only whitespace counts as empty.
            if (seq == null || ((seq != null) && (seq.toString().trim().equals("")))) {
                check = true;
                // The first empty field is enough to fail, so the loop stops there.
                break;
            }
        }

        if (check) {
            new AlertDialog.Builder(edit).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(originalHost == null ? edit.getString(R.string.str_dvredit_save_add) : edit.getString(R.string.str_dvredit_save_edit))
                    .setMessage(edit.getString(R.string.str_dvredit_save_alert))
                    .setPositiveButton(edit.getString(R.string.str_dvredit_ok), null).show();
        }
        else {
            host.setName(nameView.getText().toString().trim());
            host.setAddress(addressView.getText().toString().trim());

            // The default of 7000 is kept when the port text does not parse, for example "70a0" or
            // a number beyond int range.
            int port = 7000;
            try {
                port = Integer.parseInt(portView.getText().toString().trim());
            } catch(NumberFormatException ex) {
            }

            host.setPort(port);

            host.setLoginId(userIdView.getText().toString().trim());
            host.setPassword(passwordView.getText().toString().trim());

            if (originalHost == null) {
                // An id of -1 marks a host that was added rather than edited.
                host.setId(-1);
            } else {
                // An edited host keeps its original id so the caller can match it to its stored
                // row.
                host.setId(originalHost.getId());
            }
            // index is passed back unchanged so the caller can tell which row was edited.
            intent.putExtra("selIndex", index);
            intent.putExtra("dvrHost", host);
            edit.setResult(Activity.RESULT_OK, intent);
            edit.finish();
        }
    }
}
