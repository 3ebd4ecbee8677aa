/*
 * Shows one DVR host's name, address with port and login id, read from the dvrHost Intent extra,
 * with a button handled by LaunchLiveClickListener.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public final class DvrMenu extends Activity {

	DvrHost host;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
     // PORTRAIT ONLY
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.menu);

		// The host is used without a null check, so callers must send dvrHost; DvrClient's context
		// menu does.
		host = getIntent().getParcelableExtra("dvrHost");
		
		TextView name = (TextView) findViewById(R.id.dvr_name);
		name.setText(host.getName());
		TextView addr = (TextView) findViewById(R.id.dvr_addr);
		addr.setText(host.getAddress() + ":" + host.getPort());
		TextView login = (TextView) findViewById(R.id.login_id);
		login.setText(host.getLoginId());

		Button launch = (Button) findViewById(R.id.button_live_view);
		launch.setOnClickListener(new LaunchLiveClickListener(this));
	}
}
