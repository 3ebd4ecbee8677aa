/*
 * Flips the host activity's editMode and relabels the edit button to Done or Edit to match. It
 * then calls notifyDataSetChanged on the adapter so the list rows redraw for the new mode.
 */
package kr.co.quadania.android;

import android.view.View;
import android.widget.Button;

class EditToggleClickListener implements View.OnClickListener {
	final DvrClient client;

	private final Button editButton;

	EditToggleClickListener(DvrClient activity, Button editButton) {
		client = activity;
		this.editButton = editButton;
	}

	@Override
	public void onClick(View v) {

		client.editMode = (client.editMode == true) ? false : true;
		if (client.editMode == true) {
			editButton.setText(client.getString(R.string.str_dvrclient_done));
		} else {
			editButton.setText(client.getString(R.string.str_dvrclient_edit));
		}

		// The adapter presumably reads client.editMode when it binds rows, so editMode is set
		// before this refresh.
		client.adapter.notifyDataSetChanged();
	}
}
