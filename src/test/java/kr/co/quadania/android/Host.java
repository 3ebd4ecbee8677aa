/*
 * Plays the platform's part for Robolectric tests: it starts the activities the app asks for,
 * delivers their results back, gives a live view a drawable surface, pumps time and sends touches.
 * Two static maps record each started activity's controller and its caller with the request code,
 * so close can hand the result back and tear the activity down. idle, step and waitFor run the
 * main looper in 10 ms steps while real time passes, so the app's worker threads and sockets can
 * make progress. next must follow the action that started an activity. Every activity must be
 * closed, or closeAll run in teardown, because the maps outlive a test.
 */
package kr.co.quadania.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, as the platform does it: starting the activities that the app asks for and
 * handing their results back, giving a live view's surface its callbacks and a canvas, letting
 * time pass, and delivering the user's touches.
 */
final class Host {

	/**
	 * Static, so an entry left here by one test is still present in the next unless close or
	 * closeAll removes it.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	/**
	 * Each value is {caller activity, request code}; close reads index 1 as an Integer and
	 * delivers a result only when it is 0 or more.
	 */
	private static final Map<Activity, Object[]> callers = new HashMap<>();

	private Host() {
	}

	/** Lets about ms of time pass on the main looper and on the app's own threads. */
	static void idle(long ms) {
		// A do-while, so even idle(0) runs one step and costs at least 10 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			step(null);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper's due tasks one at a time, calling watch after each. */
	static void step(Runnable watch) {
		// Running tasks one by one lets watch see every state between tasks, for example each
		// progress dialog message in turn.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			if (watch != null) {
				watch.run();
			}
		}
		// Advances the looper clock 10 ms for delayed tasks, then sleeps 10 ms of real time so
		// that threads outside the looper can move on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * done is checked before each step, so a condition that already holds returns at once;
	 * otherwise the test fails after 20 s of real time.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			step(null);
		}
	}

	static DvrClient startClient() {
		return start(Robolectric.buildActivity(DvrClient.class));
	}

	private static <T extends Activity> T start(ActivityController<T> controller) {
		// setup runs the activity through create, start and resume; the controller is kept so
		// close can later pause, stop and destroy it.
		T activity = controller.setup().get();
		controllers.put(activity, controller);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the activity that the caller asked for last, as the platform would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity caller) {
		// The most recent start request made by caller; if there is none, the test fails here.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("no activity was started", request);
		Class<? extends Activity> type;
		try {
			// The class comes from the intent's component name, so the intent must name an
			// explicit class.
			type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Activity activity = start(Robolectric.buildActivity(type, request.intent));
		callers.put(activity, new Object[] { caller, request.requestCode });
		// A live view gets its surface right after start, unless it already finished during create
		// (for example with no host extra); 800×480 is used when layout has not sized the view
		// yet.
		if (activity instanceof DvrLiveView && !activity.isFinishing()) {
			LiveView view = ((DvrLiveView) activity).liveView;
			int width = view.getWidth() > 0 ? view.getWidth() : 800;
			int height = view.getHeight() > 0 ? view.getHeight() : 480;
			surface(activity).create(width, height);
		}
		return (T) activity;
	}

	static HostSurface.CanvasHolder surface(Activity liveViewActivity) {
		return (HostSurface.CanvasHolder) ((DvrLiveView) liveViewActivity).liveView.getHolder();
	}

	/** Takes a finished activity away: its surface goes and its result reaches the caller. */
	static void close(Activity activity) {
		// The surface goes first, while the activity is still alive, so the view's callbacks run
		// before teardown; the bitmap check skips a surface that was never made or is already
		// gone.
		if (activity instanceof DvrLiveView && surface(activity).bitmap != null) {
			surface(activity).destroy();
		}
		Object[] caller = callers.remove(activity);
		// The result code and intent set by the finished activity reach the caller before the
		// activity is destroyed; a negative request code means no result was asked for.
		if (caller != null && (Integer) caller[1] >= 0) {
			shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes away every activity still open, live views first. */
	static void closeAll() {
		List<Activity> open = new ArrayList<>(controllers.keySet());
		// false sorts before true, so live views close first and lose their surfaces before the
		// activities that started them.
		open.sort((a, b) -> Boolean.compare(!(a instanceof DvrLiveView), !(b instanceof DvrLiveView)));
		for (Activity activity : open) {
			close(activity);
		}
	}

	/** A finger down and up at (x, y) of the view. */
	static void tap(View view, float x, float y) {
		// Both events share one down time, and the up comes 50 ms later, which makes a tap rather
		// than a long press.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The list's row at position, as a view. */
	static View row(DvrClient client, int position) {
		ListView list = client.findViewById(android.R.id.list);
		// Idles first so that a list changed by a result has laid out its rows; position becomes a
		// child index, so only rows on screen are found, and null is returned otherwise.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** What the host list shows: each row's two lines. */
	static List<String> rows(DvrClient client) {
		List<String> rows = new ArrayList<>();
		// Reads a row for every entry in client.hosts, so all rows must fit on screen at once.
		for (int i = 0; i < client.hosts.size(); i++) {
			View row = row(client, i);
			rows.add(((TextView) row.findViewById(R.id.toptext)).getText() + " "
					+ ((TextView) row.findViewById(R.id.bottomtext)).getText());
		}
		return rows;
	}

	/** Adds a host through the edit screen, as a user types it. */
	static void addHost(DvrClient client, String name, String address, String port, String id, String password) {
		// Goes through the add button, the edit screen and its OK button; close then delivers the
		// edit screen's result to the client.
		client.findViewById(R.id.btnAddDvr).performClick();
		DvrEdit edit = next(client);
		fill(edit, name, address, port, id, password);
		edit.findViewById(R.id.btnOkEditDvr).performClick();
		close(edit);
	}

	static void fill(DvrEdit edit, String name, String address, String port, String id, String password) {
		((TextView) edit.findViewById(R.id.editName)).setText(name);
		((TextView) edit.findViewById(R.id.editAddress)).setText(address);
		((TextView) edit.findViewById(R.id.editPort)).setText(port);
		((TextView) edit.findViewById(R.id.editId)).setText(id);
		((TextView) edit.findViewById(R.id.editPass)).setText(password);
	}

	/** Adds a host pointed at the DVR stand-in and taps its row. */
	static DvrLiveView openLive(DvrClient client, String address, int port, String id, String password) {
		// The new host is the last row; the tap lands at x 20, halfway down that row, in the
		// list's coordinates.
		addHost(client, "Lab DVR", address, "" + port, id, password);
		View row = row(client, client.hosts.size() - 1);
		tap(client.findViewById(android.R.id.list), 20, row.getTop() + row.getHeight() / 2f);
		return next(client);
	}

	/** What the screen shows: the window, with a live view's surface under its panels. */
	static void screenshot(Activity activity, File file) throws IOException {
		// Surface pixels are not part of the view drawing, so the surface bitmap is painted at the
		// live view's window position after the decor. The panels that follow the live view in its
		// parent are then drawn again so they stay on top.
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		decor.draw(canvas);
		if (activity instanceof DvrLiveView && surface(activity).bitmap != null) {
			LiveView view = ((DvrLiveView) activity).liveView;
			int[] at = new int[2];
			view.getLocationInWindow(at);
			canvas.drawBitmap(surface(activity).bitmap, at[0], at[1], null);
			ViewGroup root = (ViewGroup) view.getParent();
			for (int i = root.indexOfChild(view) + 1; i < root.getChildCount(); i++) {
				View panel = root.getChildAt(i);
				if (panel.getVisibility() == View.VISIBLE) {
					panel.getLocationInWindow(at);
					canvas.save();
					canvas.translate(at[0], at[1]);
					panel.draw(canvas);
					canvas.restore();
				}
			}
		}
		// Makes the folder if it is missing; PNG is lossless, so the 100 quality value has no
		// effect.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
