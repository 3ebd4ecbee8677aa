/*
 * Robolectric tests of the live view's playback controls, each driven against the DVR's request
 * log. A test opens the live view with watch and presses search, which fetches the recording
 * range. It then picks a date and time and checks the playback request line the DVR logs, and
 * finally works the transport, audio and done buttons. search and playFromLastMinute are shared
 * steps: search returns the last recorded moment, and playFromLastMinute turns a Calendar into the
 * request line expected for it. playbackTime stays null until playback data arrives, so tests wait
 * for it before reading the clock.
 */
package kr.co.quadania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19-22: playback of the DVR stand-in's recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends LiveTestBase {

	/** Search, then waits for the search panel with the recording range. */
	Calendar search() {
		// Clearing the log first leaves only the requests sent from this search on.
		dvr.log.clear();
		click(R.id.btnSearch);
		// The range answer arrives asynchronously, so the test polls for playbackState 1 rather
		// than asserting right after the click.
		Host.waitFor("the search panel", () -> live.playbackState == 1);
		assertEquals(View.VISIBLE, live.searchPanel.getVisibility());
		assertEquals(View.VISIBLE, live.playbackPanel.getVisibility());
		Calendar last = Calendar.getInstance();
		// The range's last moment, as a fresh Calendar, so callers can shift it back to start
		// inside the recording.
		last.setTime(live.liveView.playbackEnd);
		return last;
	}

	/** Picks the date and time of the last recording, to the minute, and presses OK. */
	String playFromLastMinute(Calendar last) {
		((DatePicker) live.findViewById(R.id.datePicker1)).updateDate(last.get(Calendar.YEAR),
				last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
		TimePicker time = live.findViewById(R.id.timePicker1);
		time.setCurrentHour(last.get(Calendar.HOUR_OF_DAY));
		// Seconds cannot be picked, so the request always carries 00 seconds; this is why the
		// expected line below ends the time with 00.
		time.setCurrentMinute(last.get(Calendar.MINUTE));
		click(R.id.btnOkSearch);
		assertEquals(View.GONE, live.searchPanel.getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback from "));
		// Each %1$t reuses the one argument, so a last time of 14:07:35 gives a time field of
		// 140700, the date as yyyyMMdd before it, then the fixed mode 16, step 0 and the all-bits
		// mask 0xffff the test expects.
		return String.format("playback %1$tY%1$tm%1$td %1$tH%1$tM00 mode 16 step 0 mask 0xffff", last.getTime());
	}

	@Test
	public void searchShowsTheRangeAndOkPlaysFromThePickedTime() {
		// Presses search and then OK before the range has come back: OK must only show the loading
		// message.
		watch();
		live.findViewById(R.id.btnSearch).performClick();
		live.findViewById(R.id.btnOkSearch).performClick();
		shows("Playback information is still loading.");
		Host.waitFor("the search panel", () -> live.playbackState == 1);
		assertTrue(dvr.log.contains("recording range"));
		Calendar last = Calendar.getInstance();
		last.setTime(live.liveView.playbackEnd);
		String from = ((TextView) live.findViewById(R.id.pbDataFrom)).getText().toString();
		String to = ((TextView) live.findViewById(R.id.pbDataTo)).getText().toString();
		assertTrue(from, from.startsWith("First: "));
		assertTrue(to, to.startsWith("Last: "));
		DatePicker date = live.findViewById(R.id.datePicker1);
		TimePicker time = live.findViewById(R.id.timePicker1);
		assertEquals(last.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
		assertEquals(last.get(Calendar.HOUR_OF_DAY), (int) time.getCurrentHour());
		// The pickers are preset to the last recording's hour with minute 0, so playFromLastMinute
		// has to set the minute itself.
		assertEquals(0, (int) time.getCurrentMinute());

		received(playFromLastMinute(last));

		click(R.id.btnSearch);
		assertEquals(View.VISIBLE, live.searchPanel.getVisibility());
		click(R.id.btnCancelSearch, "Search cancelled");
		assertEquals(View.GONE, live.searchPanel.getVisibility());
		// A second press of search while its panel is open closes it again.
		click(R.id.btnSearch);
		click(R.id.btnSearch);
		assertEquals(View.GONE, live.searchPanel.getVisibility());
	}

	@Test
	public void searchMessagesWhenPlaybackIsNotPossible() {
		// rangeState goes into the range answer: 1 must give the other-user message and leave the
		// live controls, 2 the terminated message.
		dvr.rangeState = 1;
		watch();
		click(R.id.btnSearch, "Another user is playing back.");
		assertEquals(View.GONE, live.searchPanel.getVisibility());
		assertEquals(View.VISIBLE, live.bottomPanel.getVisibility());
		// After a refused search the live stream is requested again with mask 0xffff.
		received("stream mask 0xffff mode 1");

		dvr.rangeState = 2;
		click(R.id.btnSearch, "Playback was terminated.");
		Host.close(live);

		// A DVR without playback must make search refuse at once after a fresh login.
		dvr.playback = false;
		watch();
		click(R.id.btnSearch, "This DVR has no playback.");
	}

	@Test
	public void transportButtonsMoveTheRecordedClockToTheEnd() {
		watch();
		Calendar last = search();
		received(playFromLastMinute(last));
		Date start = (Date) last.getTime().clone();
		Host.waitFor("the playback clock", () -> live.liveView.playbackTime != null);
		Date shown = live.liveView.playbackTime;
		// Dividing epoch milliseconds by 60000 drops seconds and milliseconds, so the shown clock
		// only has to match the picked start to the minute.
		assertTrue(shown.getTime() / 60000 == start.getTime() / 60000);

		click(R.id.btnMode, "PTZ is not available in playback.");
		click(R.id.btnPause, "Pause");
		click(R.id.btnPause, "Resume");
		click(R.id.btnRewind, "Rewind");
		// Rewind must send mode 256 with step 0; fast rewind then sends mode 512 with step 130.
		received(".* mode 256 step 0 .*");
		click(R.id.btnFastRewind, "Fast rewind");
		received(".* mode 512 step 130 .*");
		click(R.id.btnPlay, "Play");
		// Each fast-forward press must raise the step by one, from 130 to 133, in mode 32;
		// starting in the last minute, these speeds reach the end of the recording, and the toast
		// checked below shows it.
		for (int step = 130; step <= 133; step++) {
			click(R.id.btnFastForward, "Fast forward");
			received(".* mode 32 step " + step + " .*");
		}
		shows("End of recording");
		assertTrue(live.liveView.playbackTime.after(shown));
	}

	/** Waits 6 s and asserts that the playback clock moved on by more than the given ms. */
	void clockMovesMoreThan(long ms) {
		// The difference is in recorded time, not wall time: two playbackTime readings taken 6 s
		// of idling apart.
		Date from = live.liveView.playbackTime;
		Host.idle(6000);
		long moved = live.liveView.playbackTime.getTime() - from.getTime();
		assertTrue("the clock moved " + moved + " ms", moved > ms);
	}

	@Test
	public void oneChannelPlaybackKeepsFlowingPastTheFirstBatch() {
		watch();
		Calendar from = search();
		// Starting an hour before the end leaves enough recording that neither 6 s wait reaches
		// the end, which the final assert checks.
		from.add(Calendar.HOUR_OF_DAY, -1);
		playFromLastMinute(from);
		Host.waitFor("the playback clock", () -> live.liveView.playbackTime != null);
		oneChannel();
		received("playback .* mask 0x0001");
		click(R.id.btnFastForward, "Fast forward");
		clockMovesMoreThan(7000); // 100 steps at x2 are 6.6 s of recording
		click(R.id.btnPlay, "Play");
		clockMovesMoreThan(4000); // 100 steps at x1 are 3.3 s
		assertNotEquals("End of recording", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playbackAudioPlaysTheRecordedSoundOfOneChannel() {
		AtomicInteger written = new AtomicInteger();
		// The listener counts the bytes written to any AudioTrack; it is registered statically, so
		// finally removes it even when an assert fails.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			watch();
			Calendar last = search();
			last.add(Calendar.MINUTE, -1);
			playFromLastMinute(last);
			Host.waitFor("the playback clock", () -> live.liveView.playbackTime != null);
			// Audio is refused while all channels are shown and only accepted after oneChannel.
			click(R.id.btnAudioPB, "Audio works on one channel only.");
			oneChannel();
			received("playback .* mask 0x0001");
			click(R.id.btnAudioPB, "Audio on");
			// At least 8192 bytes means the track kept being fed, not just opened.
			Host.waitFor("the audio track to play", () -> written.get() >= 8192);
			click(R.id.btnAudioPB, "Audio off");
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void doneReturnsToLiveThenPlaybackRunsAgainAndDoneCloses() {
		watch();
		Calendar last = search();
		last.add(Calendar.MINUTE, -10);
		received(playFromLastMinute(last));
		for (int step = 130; step <= 131; step++) {
			click(R.id.btnFastForward, "Fast forward");
			received(".* mode 32 step " + step + " .*");
			Host.idle(1000);
		}

		// Cleared so that the stop and live-stream checks below only match requests sent by done.
		dvr.log.clear();
		click(R.id.btnDone, "Back to live view");
		received("playback stop");
		received("stream mask 0xffff mode 1");
		assertEquals(View.INVISIBLE, live.playbackPanel.getVisibility());
		assertEquals(View.VISIBLE, live.topPanel.getVisibility());
		assertEquals(View.VISIBLE, live.bottomPanel.getVisibility());

		// Wall time around a whole search: the second range request must come back within 3 s.
		long asked = System.currentTimeMillis();
		Calendar again = search();
		long took = System.currentTimeMillis() - asked;
		assertTrue("the search panel came after " + took + " ms", took < 3000);
		received(playFromLastMinute(again));
		click(R.id.btnDone, "Back to live view");
		// Done outside playback finishes the activity with RESULT_CANCELED.
		click(R.id.btnDone);
		assertTrue(live.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(live).getResultCode());
	}
}
