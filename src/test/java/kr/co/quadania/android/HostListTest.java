/*
 * Tests the host list, the edit screen, the context and options menus, and DvrMenu against the
 * app's real database file. setUp starts a client and closes its splash, so each test begins with
 * the single seeded row SEED. table reads the "dvr" table straight from Dvr.db in id order, as
 * pipe-joined strings. longPress and answer drive the list's long press and the delete
 * confirmation. tearDown's closeAll delivers pending results and clears Host's static state.
 */
package kr.co.quadania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-6: the host list, the edit screen and the host menu. */
@RunWith(RobolectricTestRunner.class)
public class HostListTest {

	/**
	 * The row the app seeds, as table formats it: dvrID|name|address|port|id|pass|email|phone.
	 */
	static final String SEED = "1|Your DVR|192.168.1.1|7000|remote|1111|admin@mail.example|00000000000";

	DvrClient client;

	@Before
	public void setUp() {
		client = Host.startClient();
		Host.close(Host.next(client)); // the splash screen
	}

	@After
	public void tearDown() {
		Host.closeAll();
	}

	/**
	 * Opens its own read-only handle and closes it afterwards, so it sees what the app has
	 * committed without using the app's database object.
	 */
	List<String> table() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(client.getDatabasePath("Dvr.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery("select dvrID,name,address,port,id,pass,email,phone from dvr order by dvrID", null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder(c.getString(0));
				for (int i = 1; i < 8; i++) {
					// getString returns null for a NULL column, and append writes it as "null";
					// rows added through the edit screen show this for email and phone.
					row.append('|').append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		db.close();
		return rows;
	}

	/**
	 * Dispatched on the list, not the row, so the list's own long-press handling picks the row
	 * from y.
	 */
	void longPress(int position) {
		ListView list = client.findViewById(android.R.id.list);
		View row = Host.row(client, position);
		long down = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		// Moves the looper clock 200 ms past the long-press timeout before the up event, so the
		// long press fires and opens the context menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
	}

	void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the latest dialog is the delete question before pressing, so a different
		// dialog fails the test instead of being answered.
		assertEquals("Delete this DVR?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsSplashForThreeSecondsAndTheSeededHost() {
		// Uses a second client rather than setUp's, so the splash can be timed from its start.
		DvrClient started = Host.startClient();
		SplashActivity splash = Host.next(started);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
		// The splash must still be open at 2900 ms and finishing by 3100 ms, so its delay falls
		// between those two times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());

		assertEquals(Arrays.asList("Your DVR 192.168.1.1:7000"), Host.rows(started));
		assertEquals(Arrays.asList(SEED), table());
	}

	@Test
	public void addSavesTheHostFromTheButtonOrTheMenu() {
		Host.addHost(client, "Shop", "127.0.0.1", "7070", "admin", "1234");

		// The second add goes through the options menu and the edit screen's btnDone rather than
		// btnOkEditDvr.
		shadowOf(client).clickMenuItem(R.id.dvr_add);
		DvrEdit edit = Host.next(client);
		assertEquals("Add DVR", ((TextView) edit.findViewById(R.id.editTitle)).getText().toString());
		// "70a0" is not a number; the expected row holds 7000, so a port that cannot be read is
		// saved as 7000.
		Host.fill(edit, "Home", "127.0.0.2", "70a0", "guest", "pw");
		edit.findViewById(R.id.btnDone).performClick();
		Host.close(edit);

		// New rows get ids 2 and 3 after the seed.
		assertEquals(Arrays.asList(SEED, "2|Shop|127.0.0.1|7070|admin|1234|null|null",
				"3|Home|127.0.0.2|7000|guest|pw|null|null"), table());
		assertEquals(Arrays.asList("Your DVR 192.168.1.1:7000", "Shop 127.0.0.1:7070", "Home 127.0.0.2:7000"),
				Host.rows(client));
	}

	@Test
	public void aBlankFieldOrCancelSavesNothing() {
		client.findViewById(R.id.btnAddDvr).performClick();
		DvrEdit edit = Host.next(client);
		// A password of two spaces counts as blank: an error dialog appears and the screen stays
		// open.
		Host.fill(edit, "Shop", "127.0.0.1", "7070", "admin", "  ");
		edit.findViewById(R.id.btnOkEditDvr).performClick();
		assertEquals("Please fill in every field.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(edit.isFinishing());

		// Cancel sets RESULT_CANCELED, and afterwards the table and the list still hold only the
		// seed.
		edit.findViewById(R.id.btnCancelEditDvr).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		Host.close(edit);
		assertEquals(Arrays.asList(SEED), table());
		assertEquals(1, Host.rows(client).size());
	}

	@Test
	public void editFromTheArrowUpdatesThatRowAndKeepsItsOtherFields() {
		Host.addHost(client, "Shop", "127.0.0.1", "7070", "admin", "1234");
		// The row's arrow opens the edit screen filled from that host.
		Host.row(client, 0).findViewById(R.id.disclosureBtn).performClick();
		DvrEdit edit = Host.next(client);
		assertEquals("Edit DVR: Your DVR", ((TextView) edit.findViewById(R.id.editTitle)).getText().toString());
		assertEquals("7000", ((TextView) edit.findViewById(R.id.editPort)).getText().toString());
		assertEquals("remote", ((TextView) edit.findViewById(R.id.editId)).getText().toString());
		assertEquals("1111", ((TextView) edit.findViewById(R.id.editPass)).getText().toString());

		((TextView) edit.findViewById(R.id.editName)).setText("Office");
		((TextView) edit.findViewById(R.id.editPort)).setText("7001");
		edit.findViewById(R.id.btnOkEditDvr).performClick();
		Host.close(edit);

		// Row 1 keeps its email and phone even though the edit screen has no fields for them.
		assertEquals(Arrays.asList("1|Office|192.168.1.1|7001|remote|1111|admin@mail.example|00000000000",
				"2|Shop|127.0.0.1|7070|admin|1234|null|null"), table());
		assertEquals(Arrays.asList("Office 192.168.1.1:7001", "Shop 127.0.0.1:7070"), Host.rows(client));
	}

	@Test
	public void longPressMenuEditsOrDeletesThePressedRow() {
		Host.addHost(client, "Shop", "127.0.0.1", "7070", "admin", "1234");
		// Position 1 is the Shop row; selectedIndex records it for the context menu.
		longPress(1);
		assertEquals(1, client.selectedIndex);
		// Calls onContextItemSelected directly with a menu item instead of opening and tapping the
		// menu.
		assertTrue(client.onContextItemSelected(new RoboMenuItem(R.id.dvr_edit)));
		DvrEdit edit = Host.next(client);
		assertEquals("Shop", ((TextView) edit.findViewById(R.id.editName)).getText().toString());
		((TextView) edit.findViewById(R.id.editAddress)).setText("127.0.0.9");
		edit.findViewById(R.id.btnOkEditDvr).performClick();
		Host.close(edit);
		assertEquals("2|Shop|127.0.0.9|7070|admin|1234|null|null", table().get(1));

		// After row 0 is deleted, Shop keeps id 2, so ids are not renumbered.
		longPress(0);
		assertTrue(client.onContextItemSelected(new RoboMenuItem(R.id.dvr_del)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("2|Shop|127.0.0.9|7070|admin|1234|null|null"), table());
		assertEquals(Arrays.asList("Shop 127.0.0.9:7070"), Host.rows(client));
	}

	@Test
	public void deleteInEditModeAsksAndNoKeepsTheHost() {
		// In edit mode the button reads Done and each row's arrow turns into the delete icon,
		// which asks before deleting.
		Button toggle = client.findViewById(R.id.btnEditDvr);
		toggle.performClick();
		assertEquals("Done", toggle.getText().toString());
		ImageView icon = Host.row(client, 0).findViewById(R.id.disclosureBtn);
		assertEquals(R.drawable.icon_delete_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());

		icon.performClick();
		// The negative button keeps the host; the positive one below removes it from the table and
		// the list.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(SEED), table());

		Host.row(client, 0).findViewById(R.id.disclosureBtn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(table().isEmpty());
		assertTrue(Host.rows(client).isEmpty());

		toggle.performClick();
		assertEquals("Edit", toggle.getText().toString());
	}

	@Test
	public void optionsMenuInfoExitAndBack() {
		shadowOf(client).clickMenuItem(R.id.info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals("DVR Client", shadowOf(info).getTitle().toString());

		// Exit finishes and leaves client.database null; Back on a fresh client finishes too and
		// closes the database it held.
		shadowOf(client).clickMenuItem(R.id.exit);
		assertTrue(client.isFinishing());
		assertTrue(client.database == null);

		// A new client is needed because the first one has finished.
		DvrClient again = Host.startClient();
		SQLiteDatabase db = again.database;
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		assertFalse(db.isOpen());
	}

	@Test
	public void hostMenuFromTheLongPressMenuShowsThePressedHostAndOpensItsLiveView() {
		// DvrMenu shows the long-pressed host; its live view button starts DvrLiveView with that
		// host as the "dvrHost" extra, checked by id 2 and password.
		Host.addHost(client, "Shop", "127.0.0.1", "7070", "admin", "1234");
		longPress(1);
		assertTrue(client.onContextItemSelected(new RoboMenuItem(R.id.dvr_menu)));
		DvrMenu menu = Host.next(client);
		assertEquals("Shop", ((TextView) menu.findViewById(R.id.dvr_name)).getText().toString());
		assertEquals("127.0.0.1:7070", ((TextView) menu.findViewById(R.id.dvr_addr)).getText().toString());
		assertEquals("admin", ((TextView) menu.findViewById(R.id.login_id)).getText().toString());

		menu.findViewById(R.id.button_live_view).performClick();
		// getNextStartedActivity is used instead of Host.next, so DvrLiveView is never started and
		// no connection is made.
		Intent live = shadowOf(menu).getNextStartedActivity();
		assertEquals(DvrLiveView.class.getName(), live.getComponent().getClassName());
		DvrHost sent = live.getParcelableExtra("dvrHost");
		assertEquals(2, sent.getId());
		assertEquals("1234", sent.getPassword());
	}
}
