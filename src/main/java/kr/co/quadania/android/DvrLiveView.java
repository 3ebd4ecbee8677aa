/*
 * Full-screen landscape screen for watching one DVR host live or in playback, with LiveView doing
 * the drawing and stream work and this activity managing panels, dialogs, preferences and button
 * wiring. The host comes from the launching Intent; without it the activity finishes at once with
 * RESULT_CANCELED. Each button gets its own listener object that receives this activity and calls
 * back into the package-private helpers here, such as handleControlButton, showMessage, the audio
 * stop methods and the panel toggles. LiveView's mode decides which lower panel is used: above
 * zero the playback panel, otherwise the live one. The OSD and PTZ choices are stored in the
 * DvrClient preferences and restored on each start.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DvrLiveView extends Activity 
	implements SeekBar.OnSeekBarChangeListener, Runnable {

	Toast toast;
	Handler handler;
	
	LiveView liveView = null;
	
	View topPanel = null;
	View bottomPanel = null;
	View helpPanel = null;
	View playbackPanel = null;
	View searchPanel = null;
	View miscPanel = null;
	View presetPanel = null;
	ProgressDialog progressDialog = null;
	
	CheckBox osdCheckBox;
	CheckBox ptzCheckBox;
	SeekBar brightnessBar;
	SeekBar contrastBar;

	AlertDialog modeDialog;
	AlertDialog colorDialog;
		
	DvrHost host;
	Thread thread;
	TextView cameraNameView;
	
	SharedPreferences prefs;

	int splitMode = 0;
	int playbackState = -1;	// -1 until playback info has been received
	
	/**
	 * Filled once in onCreate with 255 entries and read by createPresetWindow, so it must be set
	 * before that call.
	 */
	String[] presetItems;
	PopupWindow presetWindow;
	Button presetButton;

	/**
	 * Builds a focusable popup that lists presetItems. Its width is the pixel width of
	 * "PRESET-255" drawn with a plain TextView's default paint, plus 5; its height is 70% of the
	 * display height, truncated, so a 480-pixel display gives 336.
	 */
	public PopupWindow createPresetWindow() {
		final PopupWindow window = new PopupWindow(this);
	
		ListView view = new ListView(this);
		view.setAdapter(createPresetAdapter(presetItems));
		view.setOnItemClickListener(new PresetItemClickListener(this));
		
		window.setFocusable(true);
		// Set contents of the layout
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		
		TextView text = new TextView(this);
		String sample = "PRESET-255"; // longest text here
		Rect bounds = new Rect();
		text.getPaint().getTextBounds(sample, 0, sample.length(), bounds);
		int width = bounds.width();
		
		width += 5;
		height =(int) (height* 0.7);
		window.setWidth(width);
		window.setHeight(height);
		window.setContentView(view);
		
		return window;
	}
	
	/**
	 * Creates the preset item adapter
	 * 
	 * @param items The string to display on the list entries.
	 * 
	 * @return The adapter.
	 */
	private ArrayAdapter createPresetAdapter(String[] items) {
		ArrayAdapter adapter = new PresetAdapter(this, this, android.R.layout.simple_list_item_1, items);
		return adapter;
	}

	/**
	 * Does nothing when PTZ is already off. Otherwise it turns PTZ off, writes 0 under PTZMode so
	 * the next onCreate also starts with it off, tells the user and hides the preset panel.
	 */
	void disablePtz() {
		if (liveView.ptzMode != 0) {
			liveView.ptzMode = 0;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("PTZMode", liveView.ptzMode);
			editor.commit();

			showMessage(getString(R.string.str_dvrliveview_ptz_cancel));
			presetPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passes the key to one LiveView playback call and shows the matching message; keys other than
	 * 2, 16, 256, 32 and 512 are ignored. Nothing happens while isPlaybackAllowed refuses, for
	 * example before playback info has arrived.
	 */
	void handleControlButton(int key) {
		if (!isPlaybackAllowed()) {
			return;
		}
	
		switch (key) {
		case 2:
			liveView.togglePlaybackPause();
			// viewMode is read after the toggle, so 2 selects the pause message and any other
			// value the unpause one.
			if (liveView.viewMode == 2) {
				showMessage(getString(R.string.str_dvrliveview_playback_pause));
			} else {
				showMessage(getString(R.string.str_dvrliveview_playback_unpause));
			}
			break;
		case 16:
			liveView.playForward();
			showMessage(getString(R.string.str_dvrliveview_playback_forward));
			break;
		case 256:
			liveView.rewind();
			showMessage(getString(R.string.str_dvrliveview_playback_rewind));
			break;
		case 32:
			liveView.cycleFastForward();
			showMessage(getString(R.string.str_dvrliveview_playback_fast_forward));
			break;
		case 512:
			liveView.cycleFastRewind();
			showMessage(getString(R.string.str_dvrliveview_playback_fast_rewind));
			break;
		}
	}

	/**
	 * Null messages are dropped. A single Toast made in onCreate is reused, with setText replacing
	 * its text before each show.
	 */
	void showMessage(String message) {
		if (message == null) {
			return;
		}

		toast.setText(message);
		toast.show();
	}
	
	/**
	 * Acts only when liveAudio is nonzero and clears that flag first. If stopAudio throws,
	 * audioRunning and the pending frames are left as they are, but the message is still shown.
	 */
	void stopAudioStream() {
		if (liveView.liveAudio != 0) {
			liveView.liveAudio = 0;
			try {
				liveView.session.stopAudio();
				liveView.audioRunning = false;
				liveView.pendingFrames.removeAllElements();
			} catch (IOException e) {
				e.printStackTrace();
			}

			showMessage(getString(R.string.str_dvrliveview_audio_cancel));
		}
	}

	/**
	 * Same as stopAudioStream but without a session call. It acts only when playbackAudio is nonzero.
	 */
	void stopAudioMode() {
		if (liveView.playbackAudio != 0) {
			liveView.playbackAudio = 0;
			liveView.audioRunning = false;
			liveView.pendingFrames.removeAllElements();

			showMessage(getString(R.string.str_dvrliveview_audio_cancel));
		}
	}
	
	boolean isPlaybackAllowed() {
		// In playback mode a playbackState of -1 or 0 blocks controls and shows the loading
		// message; this check runs first, so the message appears even with the search panel open.
		// Otherwise an open search panel or an existing progress dialog still blocks, with no
		// message.
		if (liveView.mode > 0 && playbackState <= 0) {
			showMessage(getString(R.string.str_dvrliveview_playback_loading_info));
			return false;
		} else if (searchPanel.getVisibility() == View.VISIBLE || progressDialog != null) {
			return false;
		}

		return true;
	}

	boolean isTopPanelVisible() {
		return topPanel.getVisibility() == View.VISIBLE;
	}

	void showPanels() {
		topPanel.setVisibility(View.VISIBLE);
		// In playback mode the top panel pairs with the playback panel, in live mode with the
		// bottom panel.
		if (liveView.mode > 0) {
			playbackPanel.setVisibility(View.VISIBLE);
		} else {
			bottomPanel.setVisibility(View.VISIBLE);
		}
	}
	
	void hidePanels() {
		if (liveView.mode > 0) {
			// While the search panel is open in playback mode, both panels stay visible.
			if (searchPanel.getVisibility() != View.VISIBLE) {
				topPanel.setVisibility(View.INVISIBLE);
				playbackPanel.setVisibility(View.INVISIBLE);
			}
		} else {
			topPanel.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        // keep the screen on while this activity is open
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// LANDSCAPE ONLY
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.live_view);
		
		// The same preferences file supplies ShowOSD and PTZMode below and is written by
		// disablePtz.
		prefs = getSharedPreferences("DvrClient", MODE_PRIVATE);

		toast = Toast.makeText(getApplicationContext(),
				"Message here..",
				Toast.LENGTH_LONG);
		
		host = getIntent().getParcelableExtra("dvrHost");
		// Nothing below can run without a host, so setup returns right after finish().
		if (host == null) {
			showMessage(getString(R.string.str_dvrliveview_error_host_info));
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
			return;
		}

		cameraNameView = (TextView) findViewById(R.id.textCam);
		cameraNameView.setText(host.getName());

		liveView = (LiveView) findViewById(R.id.live_view);
			
		topPanel = findViewById(R.id.top_panel);
		bottomPanel = findViewById(R.id.bottom_panel);
		helpPanel = findViewById(R.id.imgHelp);
		playbackPanel = findViewById(R.id.pb_pannel);
		searchPanel = findViewById(R.id.search_pannel);
		miscPanel = findViewById(R.id.misc_panel);
		presetPanel = findViewById(R.id.preset_panel);

	    LayoutInflater inflater = (LayoutInflater)
	    	getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.osd_dialog,
	    	(ViewGroup)findViewById(R.id.layout_root));

	    osdCheckBox = (CheckBox)layout.findViewById(R.id.btn_osd);
	    ptzCheckBox = (CheckBox)layout.findViewById(R.id.btn_ptz);

		// One Builder makes both dialogs: create() here captures the mode layout, and the later
		// setView, setTitle and setPositiveButton calls replace those settings for the color
		// dialog only.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("Mode");
		builder.setPositiveButton("OK", null);
		modeDialog = builder.create();

	    layout = inflater.inflate(R.layout.color_dialog,
    		(ViewGroup)findViewById(R.id.layout_root));

		brightnessBar = (SeekBar)layout.findViewById(R.id.seek_brightness);
		contrastBar = (SeekBar)layout.findViewById(R.id.seek_contrast);
		// Both bars report to onProgressChanged, which tells them apart by identity.
		brightnessBar.setOnSeekBarChangeListener(this);
		contrastBar.setOnSeekBarChangeListener(this);

	    builder.setView(layout);
	    builder.setTitle(getString(R.string.str_dvrliveview_color_title));
	    builder.setPositiveButton(getString(R.string.str_dvrliveview_ok), null);
	    colorDialog = builder.create();

		// osd draw flag, default is on
		liveView.overlayMode = prefs.getInt("ShowOSD", 1);
		osdCheckBox.setChecked(liveView.overlayMode != 0);
		osdCheckBox.setOnClickListener(new OsdCheckListener(this));

		// saved PTZ mode, default 0
		liveView.ptzMode = prefs.getInt("PTZMode", 0);
		ptzCheckBox.setChecked(liveView.ptzMode != 0);
		ptzCheckBox.setOnClickListener(new PtzModeSaveClickListener(this));

		Button btnMode = (Button) findViewById(R.id.btnHQMode);
		btnMode.setOnClickListener(new HqToggleClickListener(this));
		Button btnColor = (Button) findViewById(R.id.btnColor);
		btnColor.setOnClickListener(new ColorChangeClickListener(this));
		Button btnPtz = (Button) findViewById(R.id.btnMode);
		btnPtz.setOnClickListener(new PtzToggleClickListener(this, btnPtz));
		btnPtz.setOnLongClickListener(new ShowModeDialogLongClickListener(this));
		Button btnAudio = (Button) findViewById(R.id.btnAudio);
		btnAudio.setOnClickListener(new AudioToggleClickListener(this, btnAudio));
		Button btnFreeze = (Button) findViewById(R.id.btnFreeze);
		btnFreeze.setOnClickListener(new FreezeToggleClickListener(this,btnFreeze));

		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new ShowViewClickListener(this     ));

		Button btnExitHelp = (Button) findViewById(R.id.btnHelpExit);
		btnExitHelp.setOnClickListener(new HelpExitListener(this));

		JpegExportListener jpegExportListener = new JpegExportListener(this);
		Button btnJpeg = (Button) findViewById(R.id.btnJpegExport);
		btnJpeg.setOnClickListener(jpegExportListener);
		btnJpeg = (Button) findViewById(R.id.btnJpegExportPB);
		btnJpeg.setOnClickListener(jpegExportListener);

		Button btnSplit = (Button) findViewById(R.id.btnSplit);
		// The live and playback split buttons share one listener, as do the two JPEG export
		// buttons above.
		SplitListener splitListener = new SplitListener(this, btnPtz, btnFreeze);
		btnSplit.setOnClickListener(splitListener);
		btnSplit = (Button) findViewById(R.id.btnSplitPB);
		btnSplit.setOnClickListener(splitListener);

		Button done = (Button) findViewById(R.id.btnDone);
		done.setOnClickListener(new DoneListener(this, btnPtz, done));

		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(
			new SearchListener(this, btnPtz, btnAudio, done));

		Button btnCancel = (Button) findViewById(R.id.btnCancelSearch);
		btnCancel.setOnClickListener(new CancelSearchListener(this));

	    DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker1);
	    TimePicker timePicker = (TimePicker)findViewById(R.id.timePicker1);
		// Blocking descendant focus keeps the pickers' inner fields from taking focus.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(true);
		// The search time starts at 00:00 in 24-hour form.
		timePicker.setCurrentHour(0); // am
		timePicker.setCurrentMinute(0);

		Button btnOk = (Button) findViewById(R.id.btnOkSearch);
		btnOk.setOnClickListener(new OkSearchListener(this, datePicker, timePicker));

		Button btnFastRewind = (Button) findViewById(R.id.btnFastRewind);
		btnFastRewind.setOnClickListener(new FastRewindListener(this));
		Button btnRewind = (Button) findViewById(R.id.btnRewind);
		btnRewind.setOnClickListener(new RewindListener(this));
		Button btnPause = (Button) findViewById(R.id.btnPause);
		btnPause.setOnClickListener(new PauseListener(this));
		Button btnPlayBtn = (Button) findViewById(R.id.btnPlay);
		btnPlayBtn.setOnClickListener(new PlayListener(this));
		Button btnFastForward = (Button) findViewById(R.id.btnFastForward);
		btnFastForward.setOnClickListener(new FastForwardListener(this));

		Button audioPBBtn = (Button) findViewById(R.id.btnAudioPB);
		audioPBBtn.setOnClickListener(new AudioPlaybackListener(this, audioPBBtn));

		final TextView viewFrom = (TextView) findViewById(R.id.pbDataFrom);
		final TextView viewTo = (TextView) findViewById(R.id.pbDataTo);

		topPanel.setVisibility(View.VISIBLE);
		bottomPanel.setVisibility(View.VISIBLE);
		// DvrLiveHandler is given the views it updates, including the playback range labels and
		// the search pickers.
		handler = new DvrLiveHandler(this,
			btnPtz, done, btnFreeze, viewFrom, viewTo, datePicker, timePicker);

		// list that holds preset item
		List<String> presets = new ArrayList<String>();			

		// preset items 1 to 255
		for(int i = 1; i < 256; i++) {						
			// Each entry has the form PRESET-n::n, e.g. PRESET-7::7, for n from 1 to 255.
			StringBuilder sb = new StringBuilder();
			sb.append("PRESET-").append(i).append("::").
					   append(i);
			presets.add(sb.toString());
		}
		presetItems = new String[presets.size()];			
		presets.toArray(presetItems);

		// Must follow the presetItems fill above, since the window's adapter is built from that
		// array.
		presetWindow = createPresetWindow();
		presetButton = (Button) findViewById(R.id.btnPreset);
		presetButton.setOnClickListener(new ShowPopupClickListener(this));
		
		// The handler reaches LiveView last, after every view it refers to exists.
		liveView.handler = handler;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Maps progress to a signed value: with the default max of 100, 0 gives -100, 50 gives 0
		// and 100 gives 100.
		final int scale = progress * 2 - 100;
		if (seekBar == brightnessBar) {
			liveView.setBrightness(scale);
		}
		if (seekBar == contrastBar) {
			liveView.setContrast(scale);
		}
	}

	@Override
	public void run() {
		// Attaches the host to LiveView on whatever thread runs this Runnable.
		liveView.attachHost(host);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
};
