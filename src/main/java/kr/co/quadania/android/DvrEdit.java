/*
 * Shows the form for adding or editing one DVR host and leaves saving to SaveEditListener. The
 * caller's Intent decides the mode: with no dvrHost extra the form starts empty under the add
 * title, and with one it is filled from that host. The list position from selIndex and the
 * original host go to the listener, so the result can be matched to its row in DvrClient.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DvrEdit extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // PORTRAIT ONLY
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.edit);

        final TextView name = (TextView) findViewById(R.id.editName);
		final TextView address = (TextView) findViewById(R.id.editAddress);
        final TextView port = (TextView) findViewById(R.id.editPort);
        final TextView user = (TextView) findViewById(R.id.editId);
        final TextView password = (TextView) findViewById(R.id.editPass);
        final TextView title = (TextView) findViewById(R.id.editTitle);
        final Intent intent = getIntent();
        
		// array pos
        final int pos = intent.getIntExtra("selIndex", 0);
        final DvrHost dvrHost = intent.getParcelableExtra("dvrHost");
        if (dvrHost == null) {
        	title.setText(getString(R.string.str_dvredit_title_add));
        } else {
        	// EDITMODE
        	title.setText(getString(R.string.str_dvredit_title_edit) + dvrHost.getName());
        	name.setText(dvrHost.getName());
            address.setText(dvrHost.getAddress());
            // Prefixing an empty string turns the int port into text, e.g. 8000 becomes "8000".
            port.setText("" + dvrHost.getPort());
        	user.setText(dvrHost.getLoginId()); 
        	password.setText(dvrHost.getPassword()); 
        }
        
        final Button cancel = (Button) findViewById(R.id.btnCancelEditDvr);
        cancel.setOnClickListener(new CancelEditListener(this));

        final SaveEditListener save;
        // One listener serves both the OK and Done buttons, so both save the same way with the
        // same position and host.
        save = new SaveEditListener(this, name, address, port, user, password, dvrHost, pos);

        final Button ok = (Button) findViewById(R.id.btnOkEditDvr);
        ok.setOnClickListener(save);
        final Button done = (Button) findViewById(R.id.btnDone);
        done.setOnClickListener(save);

	}
}
