/*
 * Runs the app's start in Robolectric as a printed and screenshotted example rather than a check.
 * Only the -Ddvr part talks to a DVR, and it makes no asserts: it prints each change of the
 * connecting dialog's message for up to 15 s, then the latest toast and whether the live view is
 * still open.
 */
package kr.co.quadania.android;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The app's start in its host: DvrClient is launched as the launcher would, the splash screen
 * it starts runs its 3 s, and the host list is printed and saved as target/start.png. With
 * -Ddvr=127.0.0.1:port:id:password the host is added through the edit screen and its row tapped:
 * the live view's connecting messages are printed and its screen saved as target/live.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@After
	public void tearDown() {
		// Runs after the test even when it throws, so no activity it opened outlives it.
		Host.closeAll();
	}

	@Test
	public void start() throws Exception {
		DvrClient client = Host.startClient();
		SplashActivity splash = Host.next(client);
		Host.idle(100);
		Host.waitFor("the splash screen to close", splash::isFinishing);
		Host.close(splash);
		for (String row : Host.rows(client)) {
			System.out.println(row);
		}
		Host.screenshot(client, new File("target/start.png"));

		String dvr = System.getProperty("dvr");
		if (dvr != null) {
			// Needs four colon-separated parts; fewer throw ArrayIndexOutOfBoundsException, and a
			// port that is not a number throws NumberFormatException.
			String[] at = dvr.split(":");
			DvrLiveView live = Host.openLive(client, at[0], Integer.parseInt(at[1]), at[2], at[3]);
			// The wait also ends if the live view finishes before any dialog appears.
			Host.waitFor("the connecting dialog", () -> live.progressDialog != null || live.isFinishing());
			// A one-element array, because the lambda below has to update the last printed message
			// and captured locals must be effectively final.
			String[] said = { null };
			if (live.progressDialog != null) {
				said[0] = org.robolectric.Shadows.shadowOf(live.progressDialog).getMessage().toString();
				System.out.println("dialog: " + said[0]);
			}
			// Polls for at most 15 s of wall time, and only while the dialog is up and the view
			// not finishing, printing a message only when it differs from the last one.
			long end = System.currentTimeMillis() + 15000;
			while (!live.isFinishing() && live.progressDialog != null && System.currentTimeMillis() < end) {
				Host.step(() -> {
					CharSequence message = live.progressDialog == null ? null
							: org.robolectric.Shadows.shadowOf(live.progressDialog).getMessage();
					if (message != null && !message.toString().equals(said[0])) {
						System.out.println("dialog: " + (said[0] = message.toString()));
					}
				});
			}
			// Leaves time for the connect result's toast to appear before it is read.
			Host.idle(2000);
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("message: " + ShadowToast.getTextOfLatestToast());
			}
			System.out.println(live.isFinishing() ? "live view closed" : "live view open: " + live.cameraNameView.getText());
			Host.screenshot(live, new File("target/live.png"));
		}
	}
}
