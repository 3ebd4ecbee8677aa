/*
 * Each test starts a DvrStandIn that accepts admin/1234 and serves a clip file, then a client with
 * its splash closed; teardown closes every activity before stopping the server. The helpers act as
 * a user on live.liveView. They build MotionEvents with chosen times and then idle so the app's
 * gesture handling and network work can run. received and shows wait on the server's log and on
 * the latest toast.
 */
package kr.co.quadania.android;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

/** A client, the DVR stand-in on this machine, and a user's gestures on the live view. */
abstract class LiveTestBase {

	DvrStandIn dvr;
	DvrClient client;
	DvrLiveView live;

	@Before
	public void startDvr() throws Exception {
		// The clip is read from stubs/dvr/clip.h264, relative to the working directory; dvr.port()
		// is the port the hosts are pointed at.
		dvr = new DvrStandIn(0, "admin", "1234", Files.readAllBytes(Paths.get("stubs/dvr/clip.h264")));
		client = Host.startClient();
		Host.close(Host.next(client)); // the splash screen
	}

	@After
	public void stopDvr() throws Exception {
		Host.closeAll();
		dvr.close();
	}

	/** Opens the live view of a host pointed at the stand-in and waits for its first picture. */
	DvrLiveView watch() {
		live = Host.openLive(client, "127.0.0.1", dvr.port(), "admin", "1234");
		// Waits for the dialog to appear and then to go; checking only for null would pass before
		// connecting even began.
		Host.waitFor("the connecting dialog", () -> live.progressDialog != null);
		Host.waitFor("the first picture", () -> live.progressDialog == null);
		return live;
	}

	/** Waits until the stand-in has logged a line that matches the pattern. */
	void received(String pattern) {
		try {
			// Copies the log before scanning, since the server may add lines meanwhile; on
			// timeout, the whole log is added to the error.
			Host.waitFor("the DVR to receive " + pattern, () -> new ArrayList<>(dvr.log).stream().anyMatch(l -> l.matches(pattern)));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; it received " + dvr.log);
		}
	}

	void shows(String message) {
		// Only the latest toast counts, so a match followed by any other message is missed.
		Host.waitFor("the message " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	void click(int id) {
		live.findViewById(id).performClick();
		// 50 ms of idling lets the work posted by the click run.
		Host.idle(50);
	}

	/** Clicks and expects the message. */
	void click(int id, String message) {
		click(id);
		shows(message);
	}

	static void touch(View view, long down, long at, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	/**
	 * Two 20 ms taps that start 100 ms apart make a double tap; the 300 ms idle lets the gesture
	 * finish.
	 */
	void doubleTap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(live.liveView, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(live.liveView, t, t + 20, MotionEvent.ACTION_UP, x, y);
		touch(live.liveView, t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y);
		touch(live.liveView, t + 100, t + 120, MotionEvent.ACTION_UP, x, y);
		Host.idle(300);
	}

	/** One channel: the double tap on the grid's first cell. */
	void oneChannel() {
		// (10, 60) lies in the grid's first cell; selectedChannel is -1 on the full grid and 0
		// here.
		doubleTap(10, 60);
		Host.waitFor("one channel", () -> live.liveView.selectedChannel == 0);
	}

	void fling(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		touch(live.liveView, t, t, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 5; i++) {
			// Five evenly spaced moves 20 ms apart; fling(250, 200, 50, 200) moves 40 px left per
			// step and lifts at 100 ms.
			touch(live.liveView, t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		}
		touch(live.liveView, t, t + 100, MotionEvent.ACTION_UP, x1, y1);
		Host.idle(100);
	}

	static MotionEvent twoFingers(long down, long at, int action, float spread) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at2 = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at2[i] = new MotionEvent.PointerCoords();
			// The fingers sit at y 200, centred on x 160; spread 100 puts them at 110 and 210.
			at2[i].x = 160 + (i == 0 ? -spread : spread) / 2;
			at2[i].y = 200;
		}
		// Two pointers with ids 0 and 1, precision 1 and every other field 0.
		return MotionEvent.obtain(down, at, action, 2, ids, at2, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers that move from spread apart to spread * factor apart. */
	void pinch(float spread, float factor) {
		long t = SystemClock.uptimeMillis();
		View v = live.liveView;
		// The first finger goes down alone, then pointer index 1 joins. Four moves widen the gap
		// linearly to spread × factor, and the fingers lift in reverse order; pinch(100, 2) passes
		// through 125, 150, 175 and 200.
		touch(v, t, t, MotionEvent.ACTION_DOWN, 160 - spread / 2, 200);
		v.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spread));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(twoFingers(t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, spread + spread * (factor - 1) * i / 4));
		}
		v.dispatchTouchEvent(twoFingers(t, t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spread * factor));
		touch(v, t, t + 70, MotionEvent.ACTION_UP, 160 - spread * factor / 2, 200);
		Host.idle(200);
	}

	static void assertColor(int expected, int actual) {
		// Compares hex strings so a failure shows readable colours, such as ff0000ff against
		// ffff0000.
		assertEquals(Integer.toHexString(expected), Integer.toHexString(actual));
	}
}
