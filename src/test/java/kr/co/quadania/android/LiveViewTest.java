/*
 * Runs the live view against a DvrStandIn over local sockets. The tests check the server's log
 * lines, toasts, panel visibility, saved preferences and the pixels in the surface bitmap. Each
 * test connects through watch or Host.openLive, then acts with LiveTestBase's clicks and gestures.
 * Because connecting and decoding run off the test thread, results are awaited with received,
 * shows or Host.waitFor. patternColours reduces a region to the saturated colours it shows, so a
 * grid cell counts as drawn when all six colour codes in BARS appear in it.
 */
package kr.co.quadania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-18: the live view against the DVR stand-in and the decoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends LiveTestBase {

	/** The saturated colours of the clip's test pattern that a region shows. */
	static Set<Integer> patternColours(Bitmap b, int left, int top, int right, int bottom) {
		Set<Integer> seen = new HashSet<>();
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = b.getPixel(x, y);
				// A pixel counts only if each channel is within 8 of 0 or 255. It is coded as 4
				// for red, 2 for green and 1 for blue, so pure yellow gives 6, black gives 0 and
				// white gives 7.
				int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, bl = p & 0xFF;
				if ((r < 8 || r > 247) && (g < 8 || g > 247) && (bl < 8 || bl > 247)) {
					seen.add((r > 127 ? 4 : 0) | (g > 127 ? 2 : 0) | (bl > 127 ? 1 : 0));
				}
			}
		}
		return seen;
	}

	/**
	 * Every code except black (0) and white (7).
	 */
	static final Set<Integer> BARS = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6));

	Bitmap screen() {
		Bitmap b = Host.surface(live).bitmap;
		// A copy, so frames drawn later do not change the picture being compared.
		return b.copy(b.getConfig(), false);
	}

	@Test
	public void connectsLogsInAndDrawsEveryCameraInTheGrid() {
		live = Host.openLive(client, "127.0.0.1", dvr.port(), "admin", "1234");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
		Host.waitFor("the connecting dialog", () -> live.progressDialog != null);
		List<String> said = new ArrayList<>();
		said.add(shadowOf(live.progressDialog).getMessage().toString());
		long end = System.currentTimeMillis() + 20000;
		while (live.progressDialog != null && System.currentTimeMillis() < end) {
			// The message is read after every looper task, and only changes are kept, so each step
			// is recorded once.
			Host.step(() -> {
				if (live.progressDialog != null) {
					String message = shadowOf(live.progressDialog).getMessage().toString();
					if (said.isEmpty() || !said.get(said.size() - 1).equals(message)) {
						said.add(message);
					}
				}
			});
		}
		assertEquals(Arrays.asList("Connecting…", "Logging in…", "Loading camera information…",
				"Loading PTZ information…", "Loading model information…", "Loading video…"), said);
		// At this point the server has logged exactly these three lines, in this order.
		assertEquals(Arrays.asList("login admin accepted", "live stop", "stream mask 0xffff mode 1"), dvr.log);

		Host.idle(1500);
		Bitmap screen = screen();
		// The surface is cut into a 4×4 grid, and each cell is checked without its top 20 px and
		// bottom 30 px.
		int w = screen.getWidth() / 4, h = screen.getHeight() / 4;
		for (int cell = 0; cell < 16; cell++) {
			int x = (cell % 4) * w, y = (cell / 4) * h;
			assertTrue("cell " + cell, patternColours(screen, x, y + 20, x + w, y + h - 30).containsAll(BARS));
		}
		// Channel 15's picture is 176 px wide, the width the pinch and snapshot tests rely on too.
		assertEquals(176, live.liveView.channelBitmaps[15].getWidth());
		// The connection must go on to send a keep-alive after the first picture.
		received("keep-alive");
	}

	@Test
	public void errorsShowTheirMessageAndCloseTheScreen() throws Exception {
		live = Host.openLive(client, "127.0.0.1", dvr.port(), "admin", "wrong");
		Host.waitFor("the screen to close", live::isFinishing);
		assertEquals("Connection error: DVR error 01: wrong login ID or password", ShadowToast.getTextOfLatestToast());
		assertTrue(dvr.log.contains("login admin refused"));
		Host.close(live);

		// With deviceType 0x51, the app refuses the DVR with the unsupported model message.
		dvr.deviceType = 0x51;
		live = Host.openLive(client, "127.0.0.1", dvr.port(), "admin", "1234");
		Host.waitFor("the screen to close", live::isFinishing);
		assertEquals("This DVR model is not supported.", ShadowToast.getTextOfLatestToast());
		Host.close(live);

		// The socket closes on leaving the try block, so nothing listens on closedPort and
		// connecting fails.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		live = Host.openLive(client, "127.0.0.1", closedPort, "admin", "1234");
		Host.waitFor("the screen to close", live::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error: "));
		Host.close(live);

		// This server sends one packet and closes the socket, which gives the plain "Connection
		// error." without detail.
		try (ServerSocket dropping = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = dropping.accept()) {
					s.getOutputStream().write(new byte[] { 0, 0, 0, 2, 0, 0x33 }); // a packet type the app skips
				} catch (IOException e) {
				}
			}).start();
			live = Host.openLive(client, "127.0.0.1", dropping.getLocalPort(), "admin", "1234");
			Host.waitFor("the screen to close", live::isFinishing);
			assertEquals("Connection error.", ShadowToast.getTextOfLatestToast());
			Host.close(live);
		}

		// This server accepts but stays silent for 8 s. Pressing the dialog's positive button
		// during login must close the screen, and close must finish within 3 s rather than wait
		// out the silence.
		try (ServerSocket silent = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(8000);
				} catch (Exception e) {
				}
			}).start();
			live = Host.openLive(client, "127.0.0.1", silent.getLocalPort(), "admin", "1234");
			Host.waitFor("the login", () -> live.progressDialog != null
					&& "Logging in…".equals(shadowOf(live.progressDialog).getMessage().toString()));
			live.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.waitFor("the screen to close", live::isFinishing);
			long start = System.currentTimeMillis();
			Host.close(live);
			long took = System.currentTimeMillis() - start;
			assertTrue("closing took " + took + " ms", took < 3000);
		}

		// Started with an empty intent, it finishes during create; it bypasses Host, so it is in
		// neither of Host's maps.
		DvrLiveView noHost = Robolectric.buildActivity(DvrLiveView.class, new Intent()).setup().get();
		assertTrue(noHost.isFinishing());
		assertEquals("No DVR information.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapShowsOrHidesThePanelsAndHelpOpensAndCloses() {
		watch();
		// A tap at y 235 hides both panels, a tap at y 20 does not bring them back, and a second
		// tap at y 235 shows them again.
		Host.tap(live.liveView, 160, 235);
		Host.idle(400);
		assertEquals(View.INVISIBLE, live.topPanel.getVisibility());
		assertEquals(View.INVISIBLE, live.bottomPanel.getVisibility());
		Host.tap(live.liveView, 160, 20);
		Host.idle(400);
		assertEquals(View.INVISIBLE, live.topPanel.getVisibility());
		Host.tap(live.liveView, 160, 235);
		Host.idle(400);
		assertEquals(View.VISIBLE, live.topPanel.getVisibility());
		assertEquals(View.VISIBLE, live.bottomPanel.getVisibility());

		click(R.id.btnHelp);
		assertEquals(View.VISIBLE, live.helpPanel.getVisibility());
		click(R.id.btnHelpExit);
		assertEquals(View.INVISIBLE, live.helpPanel.getVisibility());
	}

	@Test
	public void doubleTapSplitAndFlingChooseTheChannels() {
		watch();
		// Cleared so that received matches only lines logged from here on.
		dvr.log.clear();
		// A double tap on a cell picks one channel and shows miscPanel, a left fling moves to the
		// next mask, and another double tap returns to the full grid.
		doubleTap(120, 175);
		received("stream mask 0x0020 mode 7");
		assertEquals(View.VISIBLE, live.miscPanel.getVisibility());
		fling(250, 200, 50, 200);
		received("stream mask 0x0040 mode 7");
		doubleTap(120, 175);
		received("stream mask 0xffff mode 1");
		assertEquals(View.INVISIBLE, live.miscPanel.getVisibility());

		dvr.log.clear();
		// Each btnSplit press gives the next layout; from a single channel it goes back to the
		// grid and sets selectedChannel to -1.
		click(R.id.btnSplit);
		received("stream mask 0x01ff mode 2");
		click(R.id.btnSplit);
		received("stream mask 0x000f mode 7");
		fling(250, 200, 50, 200);
		received("stream mask 0x00f0 mode 7");
		click(R.id.btnSplit);
		received("stream mask 0xffff mode 1");

		oneChannel();
		dvr.log.clear();
		click(R.id.btnSplit);
		received("stream mask 0xffff mode 1");
		assertEquals(-1, live.liveView.selectedChannel);
	}

	@Test
	public void pinchZoomsUpToEightTimesInsideTheViewAndADragPans() {
		watch();
		oneChannel();
		pinch(100, 2);
		Host.idle(300);
		float[] m = new float[9];
		LiveView.displayMatrix.getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.05f);
		int width = live.liveView.getWidth();
		// With scale 2, the 176 px picture is 352 px wide, so the x offset must lie between width
		// − 352 and 0, keeping the view covered.
		assertTrue(m[Matrix.MTRANS_X] <= 0 && m[Matrix.MTRANS_X] >= width - 176 * m[Matrix.MSCALE_X]);

		// A drag of 10 px, with the view 40 px from the screen's left edge.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 160 }, { MotionEvent.ACTION_MOVE, 170 }, { MotionEvent.ACTION_UP, 170 } }) {
			MotionEvent event = MotionEvent.obtain(t, t + 20, e[0], e[1] + 40, 200, 0);
			// x is 40 more than the local coordinate until offsetLocation shifts it back, so raw
			// and view x differ by 40; the pan must follow the view x from 160 to 170, which gives
			// +10.
			event.offsetLocation(-40, 0);
			live.liveView.dispatchTouchEvent(event);
		}
		Host.idle(300);
		float[] panned = new float[9];
		LiveView.displayMatrix.getValues(panned);
		assertEquals(m[Matrix.MTRANS_X] + 10, panned[Matrix.MTRANS_X], 0.5f);

		// This pinch asks for ten times the spread, but the scale stays at most 8.
		pinch(20, 10);
		Host.idle(300);
		LiveView.displayMatrix.getValues(m);
		assertTrue(m[Matrix.MSCALE_X] <= 8f);
	}

	@Test
	public void hqTurnsHighQualityOnAndOffForOneChannel() {
		watch();
		oneChannel();
		dvr.log.clear();
		click(R.id.btnHQMode, "High quality on");
		received("stream mask 0x0001 mode 4");
		click(R.id.btnHQMode, "High quality off");
		received("stream mask 0x0001 mode 7");
	}

	@Test
	public void freezeHoldsThePictureAndResumes() {
		watch();
		// Freeze stops the stream, and the picture stays the same for a second; turning it off
		// resumes the stream and the picture changes.
		click(R.id.btnFreeze, "Freeze on");
		received("live stop");
		assertEquals(R.drawable.btn_freeze_toggled,
				shadowOf(live.findViewById(R.id.btnFreeze).getBackground()).getCreatedFromResId());
		Host.idle(500);
		Bitmap held = screen();
		Host.idle(1000);
		assertTrue(held.sameAs(screen()));

		dvr.log.clear();
		click(R.id.btnFreeze, "Freeze off");
		received("stream mask 0xffff mode 1");
		Host.idle(1000);
		assertFalse(held.sameAs(screen()));
	}

	@Test
	public void colourSeekBarsSetTheChannelsBrightnessAndContrast() {
		watch();
		// On the grid, colour is refused; it needs one channel.
		click(R.id.btnColor, "Colour works on one channel only.");
		oneChannel();
		click(R.id.btnColor);
		assertTrue(live.colorDialog.isShowing());
		assertEquals(50, live.brightnessBar.getProgress());
		int before = XDecoder.setBrightness(0, 0, 1);
		// The asserted values follow 2 × (progress − 50): 50 gives 0, 75 gives 50 and 25 gives
		// −50.
		live.brightnessBar.setProgress(75);
		live.contrastBar.setProgress(25);
		live.colorDialog.dismiss();
		try {
			assertEquals(0, before);
			assertEquals(50, XDecoder.setBrightness(0, 0, 1));
			assertEquals(-50, XDecoder.setContrast(0, 0, 1));
			click(R.id.btnColor);
			assertEquals(75, live.brightnessBar.getProgress());
			assertEquals(25, live.contrastBar.getProgress());
		} finally {
			// Puts the bars back at 50 even if an assertion fails.
			live.brightnessBar.setProgress(50);
			live.contrastBar.setProgress(50);
		}
	}

	@Test
	public void modeDialogShowsOrHidesTheOsdAndSavesPtzMode() {
		watch();
		live.findViewById(R.id.btnMode).performLongClick();
		assertTrue(live.modeDialog.isShowing());
		// Freezing keeps the picture still, so the OSD is the only change between screenshots.
		click(R.id.btnFreeze);
		Host.idle(500);
		Bitmap withOsd = screen();
		live.osdCheckBox.performClick();
		Host.idle(500);
		assertFalse(withOsd.sameAs(screen()));
		// Turning the OSD off saves ShowOSD as 0; turning it back on restores the first picture.
		assertEquals(0, live.getSharedPreferences("DvrClient", Context.MODE_PRIVATE).getInt("ShowOSD", -1));
		live.osdCheckBox.performClick();
		Host.idle(500);
		assertTrue(withOsd.sameAs(screen()));

		// On the grid, PTZ is refused; after unfreezing and picking one channel, checking the box
		// saves PTZMode as 1.
		live.ptzCheckBox.performClick();
		shows("PTZ works on one channel only.");
		click(R.id.btnFreeze);
		oneChannel();
		live.ptzCheckBox.setChecked(false);
		live.ptzCheckBox.performClick();
		assertEquals(1, live.getSharedPreferences("DvrClient", Context.MODE_PRIVATE).getInt("PTZMode", -1));
	}

	@Test
	public void ptzModeSendsMovesAndZooms() {
		watch();
		click(R.id.btnMode, "PTZ works on one channel only.");
		oneChannel();
		click(R.id.btnMode, "PTZ mode on");
		assertEquals(View.VISIBLE, live.presetPanel.getVisibility());
		assertEquals(1, live.getSharedPreferences("DvrClient", Context.MODE_PRIVATE).getInt("PTZMode", -1));

		// A downward fling is sent as "PTZ up" with command 2, and a left fling as "PTZ right"
		// with command 5; any speed from 1 to 6 is accepted.
		fling(160, 100, 160, 300);
		shows("PTZ up");
		received("PTZ channel 0 command 2 speed [1-6]");
		Host.idle(1100);
		fling(250, 200, 50, 200);
		shows("PTZ right");
		received("PTZ channel 0 command 5 speed [1-6]");
		pinch(60, 2);
		shows("PTZ zoom in");
		received("PTZ channel 0 command 14 speed 1");

		click(R.id.btnMode, "PTZ mode off");
		assertEquals(View.GONE, live.presetPanel.getVisibility());
	}

	@Test
	public void presetListSendsGoToPreset() {
		watch();
		oneChannel();
		click(R.id.btnMode, "PTZ mode on");
		click(R.id.btnPreset);
		assertTrue(live.presetWindow.isShowing());
		ListView list = (ListView) live.presetWindow.getContentView();
		// The list holds 255 presets named from 1, so position 4 is PRESET-5, and clicking it
		// sends go to 5.
		assertEquals(255, list.getAdapter().getCount());
		View item = list.getAdapter().getView(4, null, list);
		assertEquals("PRESET-5", ((android.widget.TextView) item).getText().toString());
		list.performItemClick(item, 4, 4);
		shows("Go to preset 5");
		received("preset channel 0 go to 5");
	}

	@Test
	public void liveAudioPlaysTheChannelsSamples() {
		AtomicInteger written = new AtomicInteger();
		// Lowest and highest unsigned byte seen; the range starts inverted, so the first byte sets
		// both.
		int[] range = { 255, 0 };
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			for (byte b : data) {
				range[0] = Math.min(range[0], b & 0xFF);
				range[1] = Math.max(range[1], b & 0xFF);
			}
			written.addAndGet(data.length);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			watch();
			click(R.id.btnAudio, "Audio works on one channel only.");
			oneChannel();
			click(R.id.btnAudio, "Audio on");
			received("audio start id 0");
			Host.waitFor("the audio track to play", () -> written.get() >= 8192);
			// Samples stay within 61 of 0x80, the midpoint of unsigned 8-bit audio, yet span more
			// than 100, so a real signal was played.
			assertTrue(range[0] >= 0x80 - 61 && range[1] <= 0x80 + 61 && range[1] - range[0] > 100);
			click(R.id.btnAudio, "Audio off");
			received("audio stop");
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		Host.close(live);

		// With the server's audio off, the button reports that the DVR has no audio.
		dvr.audio = false;
		watch();
		oneChannel();
		click(R.id.btnAudio, "This DVR has no audio.");
	}

	@Test
	public void snapshotSavesTheChannelAsJpeg() throws Exception {
		// The folder is named after the host "Lab DVR" that openLive adds.
		File folder = new File("/sdcard/Dvr/Lab DVR");
		try {
			watch();
			click(R.id.btnJpegExport, "Snapshots work on one channel only.");
			oneChannel();
			// With storage removed, saving stops with a message.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			click(R.id.btnJpegExport, "No storage card is mounted.");

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			click(R.id.btnFreeze);
			click(R.id.btnJpegExport, "Snapshot saved in /sdcard/Dvr/");
			// One file named ScreenShot_, eight digits, six digits and _1.jpg, holding the 176×144
			// channel picture.
			File[] saved = folder.listFiles((dir, name) -> name.matches("ScreenShot_\\d{8}_\\d{6}_1\\.jpg"));
			assertEquals(1, saved.length);
			byte[] bytes = java.nio.file.Files.readAllBytes(saved[0].toPath());
			Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			assertEquals(176, jpeg.getWidth());
			assertEquals(144, jpeg.getHeight());
			List<Intent> sent = shadowOf(live.getApplication()).getBroadcastIntents();
			// The last broadcast carries the saved file's URI.
			assertEquals("file://" + saved[0].getPath(), sent.get(sent.size() - 1).getDataString());

			Host.idle(1100);
			// The second export button, used 1100 ms later, finds its file already there.
			click(R.id.btnJpegExportPB, "The snapshot file already exists.");

			// A fresh LiveView that has drawn no picture returns false.
			assertFalse(new LiveView(live, null).takeScreenshot("Lab DVR"));
		} finally {
			File[] files = folder.listFiles();
			// listFiles returns null when the folder does not exist, so an empty array is used
			// instead.
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
			folder.delete();
		}
	}
}
