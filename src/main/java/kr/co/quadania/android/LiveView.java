/*
 * Renders live and recorded DVR video from a network session onto a SurfaceView, and turns touch
 * gestures into channel changes, zoom and PTZ commands. NetService callbacks run a login chain
 * (login, camera names, per-channel notes, poll). They then push MediaFrame objects into
 * frameQueue for video or pendingFrames for audio, filtered by mode, channel mask and request
 * sequence. A render thread started in surfaceCreated loops in run. Each pass renderFrame pops one
 * frame, decodes it through XDecoder into the shared pixelBuffer, copies it into a per-channel
 * bitmap, draws the grid or single channel with labels and clock, and returns the sleep that paces
 * the next pass. Layout, channel and quality changes are staged in pending fields that
 * prepareDecode applies on the render thread before re-requesting the stream, while commandCount
 * and seekCount mark queued frames as stale; UI events leave through handler as numbered message
 * codes.
 */
package kr.co.quadania.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

final class LiveView extends SurfaceView
        implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, Runnable, NetEventListener {
    /**
     * Static, so every LiveView instance shares it. Touch drags and pinches edit it, fitMatrix
     * clamps it, and drawGrid uses it to draw a single channel when fitToView is 0.
     */
    public static Matrix displayMatrix = new Matrix();
    /**
     * Snapshot of displayMatrix taken when a finger goes down or a pinch starts. Each move
     * rebuilds displayMatrix from this snapshot, so offsets and scales do not compound across move
     * events.
     */
    static Matrix savedMatrix = new Matrix();
    /**
     * Only sizes inputBuffer and scratchBuffer. Channel loops and isChannelIndex use a literal 16.
     */
    static int MAX_CHANNELS = 16;
    /**
     * pollPlayback uses these two as hysteresis. It asks for more playback data once the queue
     * falls below LOW_WATER_MARK and sends a requestState of 0 once REQUEST_BATCH frames are
     * queued. REQUEST_BATCH also serves as the "requesting" value of requestState.
     */
    public static int REQUEST_BATCH = 100;
    public static int LOW_WATER_MARK = 25;

    /**
     * Last matrix that fitMatrix accepted. Its values are restored when a pinch pushes the scale
     * past 8.
     */
    static private Matrix baseMatrix = new Matrix();

    AudioPcmPlaybackTask playbackAudioTask;
    /**
     * One bit per channel, written by onSignal. While serviceLevel is 0, drawGrid paints a channel
     * whose bit is set as a black cell.
     */
    int blackoutMask;
    /**
     * Size of each channel's bitmap, kept equal to the bitmap by ensureBitmap. drawGrid reads
     * these values as the source rectangle.
     */
    int[] channelWidths;
    int[] channelHeights;
    /**
     * 0 means live view and any value above 0 means playback; enterPlayback sets 1 and
     * exitPlayback sets 0. renderFrame, pollPlayback, refreshView and the packet callbacks all
     * branch on it.
     */
    int mode;
    int flagPlaybackFx;
    AudioMixPlaybackTask liveAudioTask;
    private Context context = null;
    Thread renderThread = null;
    boolean running = false;
    Handler handler = null;
    int[] pixelBuffer = null;
    int frameWidth = 1920;
    int frameHeight = 1080;
    /**
     * Lazily allocated by ensureBitmap with 16 slots, indexed by channel id. A slot stays null
     * until that channel has decoded a frame, and drawGrid shows a black cell for a null slot.
     */
    Bitmap[] channelBitmaps = null;
    /**
     * Timestamp of the previous live frame, used to pace the next one. The value 0 means there is
     * no previous frame, so the next frame is shown without a delay.
     */
    int lastStamp = 0;
    /**
     * Pending fields are written from the UI side. prepareDecode copies them into layoutMode,
     * firstChannel, selectedChannel and highQuality on the render thread and then restarts the
     * stream.
     */
    int pendingLayout = 0;
    /**
     * 0 is the full 4x4 grid, 1 is a 2x2 grid starting at firstChannel, and 2 is a 3x3 grid
     * starting at firstChannel, as drawGrid and computeChannelMask lay them out.
     */
    int layoutMode = 0;
    /**
     * Bit set of the channels in the current request, rebuilt by computeChannelMask. onDataPacket
     * drops video from channels whose bit is clear.
     */
    int channelMask = 0xffff;
    int pendingFirstChannel = 0;
    int firstChannel = 0;
    int channelCount = 16;
    /**
     * -1 shows the grid. Any other value shows that single channel full screen and restricts
     * decoding, PTZ and brightness to it.
     */
    int selectedChannel = -1;
    int pendingChannel = -1;
    int overlayMode = 1;
    int ptzMode = 0;
    /**
     * 1 while live view is paused by togglePause. renderLive then stops consuming frames and
     * sleeps 200 ms per pass.
     */
    int pausedFlag = 0;
    int flagWide = 0;
    int presetNumber = 0;
    int liveAudio = 0;
    int playbackAudio = 0;
    int flagAudio = 0;
    /**
     * 1 during a pinch zoom, which blocks flings. fitMatrix clears it when the scale returns to 1.
     */
    int zoomed = 0;
    int gestureEnabled = 0;
    /**
     * 1 stretches the selected channel over the whole view. 0 draws it through displayMatrix with
     * black borders.
     */
    int fitToView = 0;
    int serviceLevel = 0;
    /**
     * 0 after a finger goes down, 1 while dragging, 2 while pinching, and 3 when idle.
     */
    int touchState = 3;
    float pinchStartDistance = 1.0F;
    float pinchCurrentDistance = 1.0F;

    PointF touchDown = new PointF();
    PointF pinchCenter = new PointF();
    float pinchScale = 1.0F;
    Rect srcRect = new Rect();
    Rect viewRect = new Rect();
    Rect cellRect = new Rect();
    Date lastFrameTime = null;
    Date playbackTime = null;
    SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    Paint labelPaint = null;
    Paint smallLabelPaint = null;
    Paint blackPaint = null;
    NetService session = null;
    Hashtable channelNames = null;
    Hashtable channelNotes = null;
    /**
     * Video frames appended by the network callbacks and removed from the front by the render
     * thread. surfaceDestroyed sets it to null, and run and pollPlayback check for that.
     */
    Vector frameQueue = new Vector(150);
    /**
     * Audio-side frames collected by onPacketReceived and onSpecialPacket. Both audio stop methods
     * empty it.
     */
    Vector pendingFrames = new Vector(20);
    int deviceType = 0;
    int flagHighQuality = 0;
    int aliveCount = 0;
    boolean gestureLock = false;
    int playbackSupport = 0;
    Date playbackEnd = null;
    Date playbackStart = null;
    int playbackTerminateCode = -1;
    boolean pendingHighQuality = false;
    boolean highQuality = false;
    int viewMode = 2;
    int previousViewMode = 2;
    int viewParam = 0;
    /**
     * 128 is the base speed code. The cycle methods step through 130 to 133, which drawClock shows
     * as x2 to x16.
     */
    int fastForwardSpeed = 128;
    int fastRewindSpeed = 128;
    long lastShotTime = 0L;
    int initCounter = 0;
    int useH264 = 1;
    /**
     * A nonzero count tells prepareDecode that a stop was sent, so every queued frame belongs to
     * the old request and is discarded.
     */
    int commandCount = 0;
    /**
     * Milliseconds by which live rendering has fallen behind the frame timestamps. renderLive
     * shortens later delays until the debt is paid.
     */
    private long timingDebt = 0;
    private long lastDecodeTime = 0;
    private long lastDelay = 0;
    boolean audioRunning = false;
    byte[] inputBuffer = new byte[MAX_CHANNELS / 2 * 1024];
    byte[] scratchBuffer = new byte[MAX_CHANNELS * 2 * 640];
    private long frameStartTime = 0;
    /**
     * The playback counterpart of timingDebt. renderPlayback uses it for the 33 ms timecode
     * intervals.
     */
    private long pendingDelay = 0;
    private long lastActivity = 0;
    /**
     * Last 4-byte timecode taken from a playback frame. Packet callbacks reset it to 0, and
     * renderPlayback shows the end-of-stream message only while it stays above 1.
     */
    private int playbackTimecode = 0;
    long lastInputTime = 0L;
    long lastAliveTime = 0L;
    long lastPollTime = 0L;
    /**
     * Either 0 or REQUEST_BATCH. The current value is sent with each flow request from
     * requestPlaybackData.
     */
    int requestState = 0;
    int redrawFlag = 0;
    /**
     * restartStream sets 0. While it is 1 in live mode, pollPlayback restarts the stream after 3 s
     * with an empty queue.
     */
    int idleState = 0;
    Date seekTime = null;
    int seekCount = 0;
    int loginCount = 0;
    DvrHost host = null;
    long lastZoomTime = 0L;
    /**
     * Stays -1 until the first onSignal, which alone decides whether live video starts.
     */
    int streamState = -1;

    GestureDetector gestureDetector;

    /**
     * Registers this view as the session's listener and as the surface callback, so the render
     * thread starts in surfaceCreated. Touch events go to LiveTouchListener and double taps to
     * LiveGestureListener.
     */
    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        session = new NetService(this, this.context);
        getHolder().addCallback(this);
        gestureDetector = new GestureDetector(this);

        setOnTouchListener(new LiveTouchListener(this));
        gestureDetector.setOnDoubleTapListener(new LiveGestureListener(this));
        setFocusable(true);
    }

    /**
     * Failures are printed and swallowed, as in the other session wrappers, so a network error
     * never ends the render loop.
     */
    private void stopPlayback() {
        try {
            session.stopPlayback();
        } catch (Exception localException) {
            System.out.println("STOP PB:" + localException);
            localException.printStackTrace();
        }
    }

    /**
     * Keep-alives are sent only after onStatus has raised aliveCount. onError sets it back to 0,
     * which stops them.
     */
    private void sendAlive() {
        if (aliveCount != 0) {
            try {
                session.sendKeepAlive();
            } catch (Exception localException) {
                System.out.println("ALIVE:" + localException);
                localException.printStackTrace();
            }
        }
    }

    /**
     * Each paint is created once. Text size is scaled by display density: 12 for grid labels and
     * 20 for the single-channel label and the clock. At density 2 this gives 24 px and 40 px.
     */
    private void initPaints() {
        if (smallLabelPaint == null) {
            smallLabelPaint = new Paint();
            smallLabelPaint.setAntiAlias(true);
            smallLabelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            smallLabelPaint.setStyle(Paint.Style.FILL);
            smallLabelPaint.setColor(Color.argb(255, 255, 255, 255));
            smallLabelPaint.setTextSize(12.0F * getResources().getDisplayMetrics().density);
        }

        if (labelPaint == null) {
            labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor(Color.argb(255, 255, 255, 255));
            labelPaint.setTextSize(20.0F * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Called at the start of every render pass, on the render thread. It clears stale frames and
     * applies staged view changes before a frame is taken from the queue.
     */
    private void prepareDecode() {

        // Allocated once at 1920x1080, which is 2,073,600 ints. drawCell rejects any decoded frame
        // larger than this.
        if (pixelBuffer == null) {
            pixelBuffer = new int[this.frameWidth * this.frameHeight];
        }

        // A stop command (commandCount) or a new seek (seekCount) makes every frame queued under
        // the earlier request stale, so the queue, the last timecode seen and all pacing state
        // are dropped together.
        if (commandCount > 0 || seekCount != 0) {
            frameQueue.removeAllElements();
            playbackTimecode = 0;
            commandCount = 0;
            seekCount = 0;
            pendingDelay = 0L;
            frameStartTime = 0L;
            timingDebt = 0L;
        }

        // The pending values must be copied before refreshView, because restartStream and
        // requestPlayback build their request from layoutMode, selectedChannel, firstChannel and
        // highQuality. Pacing restarts from zero for the new stream.
        if ((selectedChannel != pendingChannel) || (firstChannel != pendingFirstChannel) || (layoutMode != pendingLayout) || (highQuality != pendingHighQuality)) {
            // restartStream and requestPlayback read these live fields, so they must all be copied
            // before refreshView runs.
            highQuality = pendingHighQuality;
            layoutMode = pendingLayout;
            firstChannel = pendingFirstChannel;
            selectedChannel = pendingChannel;
            refreshView();
            // A lastStamp of 0 tells renderLive to show the first frame of the new stream without
            // pacing.
            lastStamp = 0;
            pendingDelay = 0L;
            frameStartTime = 0L;
            timingDebt = 0L;
            lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * Sends the current requestState (0 or REQUEST_BATCH) to the session.
     */
    private void requestPlaybackData() {
        try {
            session.sendPlaybackFlow(requestState);
        } catch (Exception localException) {
            System.out.println("REQ PB DATA:" + localException);
            localException.printStackTrace();
        }
    }

    /**
     * Runs after each render sleep. In playback it keeps the server feeding between the two water
     * marks. In live mode with idleState 1 it restarts a stream that has gone quiet.
     */
    private void pollPlayback() {
        if (mode > 0) {
            // Example: 20 frames queued with requestState 0 sends a request for more. A second
            // message with 0 follows only once 100 or more frames have piled up.
            if ((requestState == 0) && (frameQueue.size() < LOW_WATER_MARK)) {
                requestState = REQUEST_BATCH;
                requestPlaybackData();
            }

            if ((requestState == REQUEST_BATCH) && (frameQueue.size() >= REQUEST_BATCH)) {
                requestState = 0;
                requestPlaybackData();
            }
        } else if (idleState == 1) {
            // A pause, a torn-down queue or queued frames all count as activity and push the 3 s
            // restart timer back.
            if ((pausedFlag == 1) || (frameQueue == null) || (!frameQueue.isEmpty())) {
                lastPollTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastPollTime >= 3000L) {
                lastPollTime = System.currentTimeMillis();
                restartStream(0);
            }
        }
    }

    /**
     * Picks the value requestPlayback sends as the refresh argument of sendDataExtended. Traced: a
     * single channel gives 2 on a non-HQ device, 6 on an HQ device without highQuality and 10 with
     * it. The 2x2 grid gives 4, 10 or 15 the same way, the 3x3 grid gives 10 or 30 on HQ, and the
     * 4x4 grid gives 30.
     */
    private int computeRefreshDelay() {
        int delay = 10;
        // The mask 0x220 matches viewMode 32 and 512, the modes set by cycleFastForward and
        // cycleFastRewind.
        if ((viewMode & 0x220) != 0) {
            if (selectedChannel >= 0) {
                delay = 0;
            } else if (layoutMode == 1) {
                delay = 2;
            } else {
                delay = 4;
            }

        } else if (selectedChannel >= 0) {
            if (flagHighQuality == 1) {
                if (!highQuality) {
                    delay = 6;
                }
            } else
                delay = 2;
        } else if (layoutMode == 1) {
            if (flagHighQuality == 1) {
                if (highQuality) {
                    delay = 15;
                }
            } else
                delay = 4;
        } else if (layoutMode == 2) {
            if (flagHighQuality == 1) {
                delay = 30;
            }
        } else
            delay = 30;
        return delay;
    }


    /**
     * Euclidean distance between two points.
     */
    private float distance(float fx, float fy, float tx, float ty) {
        float dx = fx - tx;
        float dy = fy - ty;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * Maps fling velocity to a PTZ speed from 1 to 6. For example, 700 is at least 600 but below
     * 1000, so it gives 3.
     */
    private int ptzSpeed(float distance) {
        return distance < 400.0f ? 1 :
                distance < 600 ? 2 :
                        distance < 1000 ? 3 :
                                distance < 1500 ? 4 :
                                        distance < 2000 ? 5 :
                                                6;
    }


    /**
     * Returns the decoder's packed size, or 0 when nothing was decoded. In the single-channel
     * view, frames from other channels return 0 without reaching the decoder.
     */
    private int decodeFrame(MediaFrame frame) {
        // Flag bit 2 set gives an align argument of 0, and clear gives 1.
        int align = (frame.flags & 2) != 0 ? 0 : 1;
        int rc = 0;
        // Channel ids outside 0..15 are dropped before they can index the bitmap arrays.
        if (!isChannelIndex(frame.channelId)) {
            return rc;
        }
        // In grid view the fifth decoder argument is 0 for the 2x2 grid and 1 for the other grids.
        // In single view it is -1, except 0 for playback on an HQ device without highQuality.
        if (selectedChannel < 0) {
            if (useH264 == 1) {
                rc = XDecoder.decode_h264(frame.channelId, frame.buffer.toByteArray(), frame.size, this.pixelBuffer, layoutMode == 1 ? 0 : 1, align);
            } else {
                rc = XDecoder.decode(frame.channelId, frame.buffer.toByteArray(), frame.size, this.pixelBuffer, layoutMode == 1 ? 0 : 1);
            }
        } else if (selectedChannel == frame.channelId) {
            if (useH264 == 1) {
                if (flagHighQuality == 1) {
                    if ((mode == 1) && (!highQuality)) {
                        rc = XDecoder.decode_h264(frame.channelId, frame.buffer.toByteArray(), frame.size, this.pixelBuffer, 0, align);
                    } else {
                        rc = XDecoder.decode_h264(frame.channelId, frame.buffer.toByteArray(), frame.size, this.pixelBuffer, -1, align);
                    }
                } else
                    rc = XDecoder.decode_h264(frame.channelId, frame.buffer.toByteArray(), frame.size, this.pixelBuffer, -1, align);
            } else {
                rc = XDecoder.decode(frame.channelId, frame.buffer.toByteArray(), frame.size, this.pixelBuffer, -1);
            }
        }
        return rc;
    }

    /**
     * Prints and swallows any failure.
     */
    private void sendCommandWithMode(int video, int audio, int channelMask, int mode) {
        try {
            this.session.sendCommandWithMode(video, audio, channelMask, mode);
        } catch (Exception localException) {
            System.out.println(localException);
            localException.printStackTrace();
        }
    }

    /**
     * Fills cellRect with black, so every caller sets cellRect first. The paint is created once,
     * and its final style is FILL.
     */
    private void drawEmptyCell(Canvas canvas) {
        if (this.blackPaint == null) {
            this.blackPaint = new Paint();
            this.blackPaint.setARGB(0xff, 0, 0, 0);
            this.blackPaint.setStyle(Paint.Style.STROKE);
            this.blackPaint.setStyle(Paint.Style.FILL);
        }
        canvas.drawRect(this.cellRect, this.blackPaint);
    }

    // The decoder result packs the frame size as width * 10000 + height.
    private void drawCell(Canvas canvas, int channel, int packedSize) {
        // For example, 19201080 splits into width 1920 and height 1080.
        int width = packedSize / 10000;
        int height = packedSize % 10000;
        // The long product avoids int overflow. 1920 x 1080 equals pixelBuffer's 2,073,600 ints
        // exactly, so that frame is accepted.
        if (!isChannelIndex(channel) || (width <= 0) || (height <= 0) || (this.pixelBuffer == null)
                || ((long) width * height > this.pixelBuffer.length)) {
            return;
        }
        // run sees this flag after the pass and posts message 4 once.
        this.redrawFlag = 1;
        ensureBitmap(channel, width, height);
        // Only copies pixels into the channel's bitmap; the canvas is drawn later by drawGrid. The
        // stride is the frame width, so the frame's rows are packed at the start of pixelBuffer.
        this.channelBitmaps[channel].setPixels(this.pixelBuffer, 0, this.channelWidths[channel], 0, 0, this.channelWidths[channel], this.channelHeights[channel]);
    }

    /**
     * The range is fixed at 0..15, whatever channelCount the device reports.
     */
    private static boolean isChannelIndex(int channel) {
        return (channel >= 0) && (channel < 16);
    }

    /**
     * Draws the channel name at (x, y) when overlays are on. Names and notes are looked up by the
     * channel number as a decimal string, and nothing is drawn without a name.
     */
    private void drawLabel(Canvas canvas, int x, int y, int channel, int small) {
        if (this.overlayMode > 0) {
            initPaints();
            Paint paint = small == 1 ? this.smallLabelPaint : this.labelPaint;
            if (this.channelNames != null) {
                String labelText = (String) this.channelNames.get("" + channel);
                if (labelText != null) {
                    if (this.channelNotes != null) {
                        String noteText = (String) this.channelNotes.get("" + channel);
                        // A note is appended in brackets unless it reads "NONE" in any letter
                        // case.
                        if ((noteText != null) && (!noteText.equalsIgnoreCase("NONE")))
                            labelText = labelText + " [" + noteText + "]";
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(0xff, 255, 255, 255));
                    canvas.drawText(labelText, x, y, paint);
                    // Large labels get a second pass as a 1 px black stroke, which outlines the
                    // white text against bright video.
                    if (small == 0) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(1.0F);
                        paint.setColor(Color.argb(0xff, 0, 0, 0));
                        canvas.drawText(labelText, x, y, paint);
                    }
                }
            }
        }
    }

    /**
     * Records the old mode in previousViewMode so resumePlayback can return to it after a pause.
     */
    private void setViewMode(int viewMode, int viewParam) {
        this.previousViewMode = this.viewMode;
        this.viewMode = viewMode;
        this.viewParam = viewParam;

        // Entering plain forward (16) or reverse (256) resets both speeds. Entering 32 resets only
        // the rewind speed and 512 only the forward speed, so switching direction starts the other
        // cycle from 130.
        if ((this.viewMode == 16) || (this.viewMode == 256)) {
            this.fastForwardSpeed = 128;
            this.fastRewindSpeed = 128;
        } else if (this.viewMode == 32) {
            this.fastRewindSpeed = 128;
        } else if (this.viewMode == 512) {
            this.fastForwardSpeed = 128;
        }
    }

    /**
     * Keeps each channel's bitmap the size of its latest frame. For example, a channel that
     * switches from 352x240 to 704x480 gets a new bitmap, and the old one is simply dropped.
     */
    private void ensureBitmap(int channel, int channelWidth, int channelHeight) {
        // The three arrays are created together on first use, so later code can index any of 16
        // slots.
        if (this.channelBitmaps == null) {
            this.channelBitmaps = new Bitmap[16];
            this.channelWidths = new int[16];
            this.channelHeights = new int[16];
            for (int i = 0; i < 16; i++) {
                this.channelBitmaps[i] = null;
                this.channelHeights[i] = 0;
                this.channelWidths[i] = 0;
            }
        }

        if (this.channelBitmaps[channel] == null) {
            this.channelWidths[channel] = channelWidth;
            this.channelHeights[channel] = channelHeight;
            this.srcRect.top = 0;
            this.srcRect.left = 0;
            this.srcRect.right = channelWidth;
            this.srcRect.bottom = channelHeight;
            this.channelBitmaps[channel] = Bitmap.createBitmap(channelWidth, channelHeight, Bitmap.Config.ARGB_8888);
        }

        // A size change after the first allocation replaces the bitmap and the stored size
        // together.
        if ((this.channelWidths[channel] != channelWidth) || (this.channelHeights[channel] != channelHeight)) {
            this.channelWidths[channel] = channelWidth;
            this.channelHeights[channel] = channelHeight;
            this.channelBitmaps[channel] = Bitmap.createBitmap(channelWidth, channelHeight, Bitmap.Config.ARGB_8888);
        }
    }


    /**
     * Draws either the grid of channel bitmaps or the one selected channel, then labels. For
     * example, layoutMode 1 with firstChannel 14 fills the 2x2 cells with channels 14, 15, 0 and
     * 1.
     */
    private void drawGrid(Canvas canvas) {
        if (selectedChannel < 0) {
            int start = 0;
            int gridChannelCount = 16;
            int colCount = 4;
            int rowCount = 4;

            if (layoutMode == 1) {
                start = this.firstChannel;
                gridChannelCount = 4;
                colCount = 2;
                rowCount = 2;
            } else if (layoutMode == 2) {
                start = this.firstChannel;
                gridChannelCount = 9;
                colCount = 3;
                rowCount = 3;
            }

            int drawMask = 0;
            // Cells wrap from firstChannel past channel 15 back to 0. drawMask keeps any channel
            // from appearing twice in one pass. The row index uses rowCount, which is correct only
            // because every grid is square.
            for (int index = 0; index < gridChannelCount; index++) {
                if (start >= 16) {
                    start = 0;
                }

                // Cell sizes use integer division. In a 1000x600 view with the 3x3 grid, index 4
                // gets left 333 and top 200, each cell 333x200.
                this.cellRect.left = (this.viewRect.width() / colCount * (index % colCount));
                this.cellRect.right = (this.cellRect.left + this.viewRect.width() / colCount);
                this.cellRect.top = (this.viewRect.height() / rowCount * (index / rowCount));
                this.cellRect.bottom = (this.cellRect.top + this.viewRect.height() / rowCount);

                // A channel whose bit is set in blackoutMask is painted black while serviceLevel is
                // 0.
                if ((this.channelBitmaps == null) || (this.channelBitmaps[start] == null) || ((1 << start & drawMask) != 0)
                        || (((this.blackoutMask & 1 << start) == 1 << start) && (serviceLevel == 0))) {
                    drawEmptyCell(canvas);
                } else {
                    drawMask |= 1 << start;
                    this.srcRect.top = 0;
                    this.srcRect.left = 0;
                    this.srcRect.right = this.channelWidths[start];
                    this.srcRect.bottom = this.channelHeights[start];
                    canvas.drawBitmap(this.channelBitmaps[start], this.srcRect, this.cellRect, null);
                    drawLabel(canvas, this.cellRect.left, this.cellRect.top + 14, start, 1);
                }
                start++;
            }
            return;
        }
        // With no bitmap yet, or a blacked-out channel, the whole view is painted black.
        if ((this.channelBitmaps == null) || (this.channelBitmaps[selectedChannel] == null)) {
            this.cellRect.left = 0;
            this.cellRect.right = this.viewRect.width();
            this.cellRect.top = 0;
            this.cellRect.bottom = this.viewRect.height();
            drawEmptyCell(canvas);
        } else if (((this.blackoutMask & 1 << selectedChannel) == 1 << selectedChannel) && (this.serviceLevel == 0)) {
            this.cellRect.left = 0;
            this.cellRect.right = this.viewRect.width();
            this.cellRect.top = 0;
            this.cellRect.bottom = this.viewRect.height();
            drawEmptyCell(canvas);
        } else {
            this.srcRect.top = 0;
            this.srcRect.left = 0;
            this.srcRect.right = this.channelWidths[selectedChannel];
            this.srcRect.bottom = this.channelHeights[selectedChannel];
            // fitToView 1 stretches the bitmap to viewRect, ignoring its aspect ratio. Otherwise
            // the view is blacked first and the bitmap is drawn through the clamped displayMatrix.
            if (this.fitToView == 1) {
                canvas.drawBitmap(this.channelBitmaps[selectedChannel], this.srcRect, this.viewRect, null);
            } else {
                this.cellRect.left = 0;
                this.cellRect.right = this.viewRect.width();
                this.cellRect.top = 0;
                this.cellRect.bottom = this.viewRect.height();
                drawEmptyCell(canvas);
                fitMatrix(displayMatrix, this, this.channelBitmaps[selectedChannel]);
                canvas.drawBitmap(this.channelBitmaps[selectedChannel], displayMatrix, null);
            }
            drawLabel(canvas, 20, 40, selectedChannel, 0);
        }
    }

    /**
     * Raw screen coordinates, which match the raw coordinates ACTION_MOVE measures the drag
     * against.
     */
    private void recordTouch(MotionEvent event) {
        this.touchDown.set(event.getRawX(), event.getRawY());
    }

    /**
     * Message 100 carries the text in the "msg" bundle entry.
     */
    private void showMessage(String message) {
        sendMessage(100, message);
    }

    /**
     * Draws the centred timestamp near the bottom of the view. In playback the time comes from
     * playbackTime, with a speed suffix during fast forward or rewind; in live view it comes from
     * lastFrameTime.
     */
    private void drawClock(Canvas canvas) {
        String suffix = "";
        // Codes 130 to 133 map to x2, x4, x8 and x16. Any other speed shows no suffix.
        if (mode > 0) {
            if (this.viewMode == 32) {
                switch (this.fastForwardSpeed) {
                    case 130:
                        suffix = " ( x2 )";
                        break;
                    case 131:
                        suffix = " ( x4 )";
                        break;
                    case 132:
                        suffix = " ( x8 )";
                        break;
                    case 133:
                        suffix = " ( x16 )";
                        break;
                    default:
                        suffix = "";
                        break;
                }
            } else if (this.viewMode == 512) {
                switch (this.fastRewindSpeed) {
                    case 130:
                        suffix = " ( x2 )";
                        break;
                    case 131:
                        suffix = " ( x4 )";
                        break;
                    case 132:
                        suffix = " ( x8 )";
                        break;
                    case 133:
                        suffix = " ( x16 )";
                        break;
                    default:
                        suffix = "";
                        break;
                }
            }
        }

        if (this.overlayMode > 0) {
            initPaints();
            Paint paint = this.labelPaint;
            Date date = mode > 0 ? this.playbackTime : this.lastFrameTime;
            if (date != null) {
                String dateText = this.displayFormat.format(date);
                // The width is measured without the suffix, so a suffixed clock sits slightly
                // right of centre.
                int width = (int) paint.measureText(dateText);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(0xff, 255, 255, 255));
                canvas.drawText(dateText + suffix, (this.viewRect.width() - width) / 2, this.viewRect.height() - 20, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0F);
                paint.setColor(Color.argb(0xff, 0, 0, 0));
                canvas.drawText(dateText + suffix, (this.viewRect.width() - width) / 2, this.viewRect.height() - 20, paint);
            }
        }
    }

    /**
     * Midpoint of the first two pointers in view coordinates, used as the pivot for postScale.
     */
    private void recordPinchCenter(MotionEvent event) {
        this.pinchCenter.set((event.getX(0) + event.getX(1)) / 2.0F, (event.getY(0) + event.getY(1)) / 2.0F);
    }

    /**
     * Returns the sleep time in milliseconds for run. A null canvas (surface not available)
     * returns 0, so run loops again at once.
     */
    private long renderFrame(Canvas canvas) {
        long delay = 0L;
        if (canvas != null) {
            if (mode > 0) {
                delay = renderPlayback(canvas);
            } else {
                delay = renderLive(canvas);
            }
        }
        return delay;
    }

    /**
     * Consumes at most one live frame per call, decodes and draws it, and computes how long to
     * wait before the next one. The wait follows the gap between frame timestamps, corrected for
     * decode time and queue length.
     */
    private long renderLive(Canvas canvas) {
        int delay = 0;
        this.lastActivity = System.currentTimeMillis();
        // Clearing the timecode here keeps a value left over from playback from firing the
        // end-of-stream message later.
        this.playbackTimecode = 0;

        prepareDecode();

        if ((!frameQueue.isEmpty()) && (pausedFlag == 0)) {

            // Frames are consumed in arrival order from the front of the queue.
            MediaFrame frame = (MediaFrame) frameQueue.remove(0);
            if (frame == null) {
                drawGrid(canvas);
                drawClock(canvas);
                return 0L;
            }

            // Playback-type frames are never decoded in live mode; they cost one redraw and a 1 ms
            // sleep.
            if ((frame.kind & 0x8000) != 0) {
                drawGrid(canvas);
                drawClock(canvas);
                return 1;
            }

            // The time only moves forward, so an out-of-order frame cannot turn the clock back. It
            // also names screenshot files.
            Date frameDate = frame.getDate();
            if (lastFrameTime == null) {
                lastFrameTime = frameDate;
            } else if (lastFrameTime.before(frameDate)) {
                    lastFrameTime = frameDate;
            }

            long pts = System.currentTimeMillis();
            int result = decodeFrame(frame);
            // The buffer is released as soon as it is decoded; the frame object is not used again.
            frame.buffer.reset();
            frame.buffer = null;

            // Taken after the removal, so it counts only frames still waiting.
            int queueLen = frameQueue.size();
            if (result > 0) {
                // Frames with flag bit 1 set are decoded, keeping decoder state, but never copied
                // to a bitmap.
                if ((frame.flags & 1) == 0) {
                    drawCell(canvas, frame.channelId, result);
                }
            }

            drawGrid(canvas);
            drawClock(canvas);
            // A frame that decoded to nothing is retried after only 2 ms.
            if (result == 0) {
                return 2L;
            } else {
                long span = 0L;
                // After a layout change, a pause or a playback pass, the first frame gets no delay
                // and the decode timing starts fresh.
                if (this.lastStamp == 0) {
                    this.lastDelay = 0L;
                    this.lastDecodeTime = 0L;
                    span = 0L;
                } else if (this.useH264 == 1) {
                    // pts now holds the decode time, which is taken off the frame interval. For
                    // example, a 40 ms span with 15 ms of decoding gives a 25 ms delay.
                    pts = System.currentTimeMillis() - pts;
                    // H.264 timestamps wrap around after 1036800000
                    if (frame.timestamp >= this.lastStamp) {
                        span = frame.timestamp - this.lastStamp;
                    } else {
                        // Example of the wrap: lastStamp 1036799900 and timestamp 50 give span 100
                        // + 50 = 150.
                        span = 1036800000 - this.lastStamp + frame.timestamp;
                    }

                    // Caps a single wait at 1 s, so a large timestamp jump cannot stall the view.
                    if (span > 1000L) {
                        span = 1000L;
                    }
                    delay = (int) (span - pts);

                    // Shorten the delay as the queue grows so playback catches up
                    if (queueLen > 30) {
                        delay--;
                    }
                    // For example, 120 queued frames on an HQ device take 1 + 2 + 3 + 3 = 9 ms off
                    // the delay.
                    if (queueLen > 50) {
                        delay -= 2;
                    }
                    if (queueLen > 100) {
                        delay -= 3;
                        if (flagHighQuality == 1) {
                            delay -= 3;
                        }
                    }
                    if (queueLen > 150) {
                        delay -= 10;
                    }
                    // Example: delay 25 with debt 40 leaves debt 15 and a 1 ms sleep. Delay 25
                    // with debt 10 sleeps 15 and clears the debt. A delay of -5 adds 5 to the debt
                    // and sleeps 0.
                    if (delay > 0) {
                        if (this.timingDebt > delay) {
                            this.timingDebt -= delay;
                            delay = 1;
                        } else {
                            delay = (int) (delay - this.timingDebt);
                            this.timingDebt = 0;
                        }
                    } else {
                        this.timingDebt += -delay;
                        delay = 0;
                    }
                } else {
                    // Non-H.264 timestamps wrap at 32767, and the divisor grows in steps of 10 with
                    // the queue length. Example: lastStamp 100, timestamp 130, 25 queued gives 30 *
                    // 1000 / (20 + 60) = 375 ms, using integer division.
                    delay = (lastStamp > frame.timestamp ? 32767 - lastStamp + frame.timestamp : frame.timestamp - lastStamp) * 1000 / (queueLen / 10 * 10 + 60);
                    span = 0L;
                }
                // Saved for the next frame's span.
                this.lastStamp = frame.timestamp;
                // Only the non-H.264 path can exceed 2000 here, since the H.264 span is capped at
                // 1000.
                if (delay > 2000) {
                    delay = 1000;
                }

                // If more time passed since the last decode than the previous frame's span
                // allowed, the excess becomes debt. For example, a 40 ms span with 55 ms elapsed
                // adds 15.
                pts = System.currentTimeMillis();
                if (lastDecodeTime != 0L) {
                    long decodeElapsed = pts - lastDecodeTime;
                    if (decodeElapsed > lastDelay) {
                        this.timingDebt += decodeElapsed - lastDelay;
                    }
                }
                this.lastDelay = span;
                this.lastDecodeTime = pts;
            }
        } else {
            // With nothing to show, the decode timing is reset so the idle gap is not counted as
            // lateness.
            drawGrid(canvas);
            drawClock(canvas);
            this.lastDecodeTime = 0L;
            this.lastDelay = 0L;
        }

        this.pendingDelay = 0L;

        // While paused the loop idles at 200 ms, and the first frame after resuming is not paced.
        if (pausedFlag == 1) {
            this.lastStamp = 0;
            delay = 200;
        }
        return delay;
    }

    /**
     * Consumes at most one playback frame per call. Video frames are decoded and drawn. A 4-byte
     * frame is a timecode that advances playbackTime and paces output at one timecode every 33 ms.
     */
    private long renderPlayback(Canvas canvas) {
        long delay = 0L;
        prepareDecode();

        // The end-of-stream message needs a timecode above 1 as the last item seen, with nothing
        // queued or received for 3 s after it. Every packet callback sets playbackTimecode back to
        // 0, so any later data suppresses the message.
        if ((this.playbackTimecode > 1) && (frameQueue.isEmpty()) && (System.currentTimeMillis() - this.lastActivity > 3000L)) {
            this.lastActivity = System.currentTimeMillis();
            this.playbackTimecode = 0;
            showMessage(this.context.getString(R.string.str_dvrliveview_playback_end_stream));
        }

        // viewMode 2 is the paused state, so queued frames are held and only the picture is
        // redrawn.
        if ((frameQueue.isEmpty()) || (viewMode == 2)) {
            drawGrid(canvas);
            drawClock(canvas);
            delay = 0;
        } else {
            MediaFrame frame = (MediaFrame) this.frameQueue.remove(0);
            int result = -1;
            // Clears the timecode of the previous frame; only a 4-byte frame sets it again.
            this.playbackTimecode = 0;
            if (frame == null) {
                drawGrid(canvas);
                drawClock(canvas);
                return delay;
            }

            // In playback only frames with kind bit 0x8000 are rendered. onDataPacket applies
            // the same split and queues only those bits in playback and only frames without them
            // in live.
            if ((frame.kind & 0x8000) == 0) {
                drawGrid(canvas);
                drawClock(canvas);
                return 1L;
            }

            // Marks the start of the current 33 ms interval, which runs until the next timecode
            // frame.
            if (this.frameStartTime == 0L) {
                this.frameStartTime = System.currentTimeMillis();
            }

            // Frames larger than 4 bytes are video. Frames smaller than 4 bytes are neither
            // decoded nor drawn (result stays -1).
            if (frame.size > 4) {
                result = decodeFrame(frame);
            } else if (frame.size == 4) {
                // A 4-byte frame carries a little-endian timecode
                byte[] bytes = frame.buffer.toByteArray();
                // For example, bytes 0x10, 0x27, 0, 0 give 10000.
                this.playbackTimecode = (bytes[0] & 0xFF);
                this.playbackTimecode |= ((bytes[1] & 0xFF) << 8);
                this.playbackTimecode |= ((bytes[2] & 0xFF) << 16);
                this.playbackTimecode |= ((bytes[3] & 0xFF) << 24);
                this.lastActivity = System.currentTimeMillis();
            }
            frame.buffer.reset();
            frame.buffer = null;

            // In the modes whose bits fall in 0xF00, such as 256 and 512, only some frames are
            // drawn. With flagPlaybackFx, frames with flag bit 1 set are skipped; without it, only
            // stream index 0 is drawn.
            if (result > 0) {
                if ((viewMode & 0xF00) != 0) {
                    if ((this.flagPlaybackFx != 0) && ((frame.flags & 0x1) == 0)) {
                        drawCell(canvas, frame.channelId, result);
                    } else if ((this.flagPlaybackFx == 0) && (frame.streamIndex == 0)) {
                        drawCell(canvas, frame.channelId, result);
                    }
                } else {
                    drawCell(canvas, frame.channelId, result);
                }
            }
            drawGrid(canvas);
            drawClock(canvas);

            // The delay fills the 33 ms interval. Example: 20 ms elapsed leaves 13, and a pending
            // 5 cuts that to 8. Running 45 ms late gives -12, which adds 12 to pendingDelay and
            // sleeps 0.
            if (frame.size == 4) {
                delay = 33L - (System.currentTimeMillis() - this.frameStartTime);
                if (delay > 0) {
                    if (this.pendingDelay > delay) {
                        this.pendingDelay -= delay;
                        delay = 0L;
                    } else {
                        delay -= this.pendingDelay;
                        this.pendingDelay = 0L;
                    }
                } else {
                    this.pendingDelay += -delay;
                    delay = 0;
                }
                // The clock is drawn a second time so the new timecode appears in this same pass.
                this.playbackTime = frame.getDate();
                this.frameStartTime = 0L;
                drawClock(canvas);
            } else {
                if (result == 0) {
                    delay = 2L;
                } else {
                    delay = 0L;
                }
            }
        }
        // Keeps live pacing from using a stale timestamp after returning from playback.
        this.lastStamp = 0;
        return delay;
    }

    /**
     * Sends command 65535 to the session; a failure is printed and ignored.
     */
    private void stopLive() {
        try {
            this.session.sendCommand(65535);
        } catch (Exception localException) {
            System.out.println("STOP LIVE:" + localException);
            localException.printStackTrace();
        }
    }

    /**
     * Integer distance between the first two pointers. Sub-pixel precision is dropped before the
     * 10 px and 20 px thresholds are applied.
     */
    int pinchDistance(MotionEvent event) {
        int dx = (int) (event.getX(0) - event.getX(1));
        int dy = (int) (event.getY(0) - event.getY(1));
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Stores the host for the login in onConnected, and connects only if no connection has yet
     * completed. Returns -1 when the session is gone after surfaceDestroyed, otherwise 0.
     */
    int attachHost(DvrHost host) {
        this.host = host;
        if (this.session == null)
            return -1;
        if (this.loginCount == 0) {
            this.session.connect(host.getAddress(), host.getPort());
        }
        return 0;
    }

    /**
     * Acts only while paused (viewMode 2). If the mode before the pause was also 2, as right after
     * enterPlayback, forward play starts with parameter 0 for H.264 and 1 otherwise. Otherwise the
     * earlier mode returns with the current viewParam. refresh above 0 also re-requests the
     * stream.
     */
    public void resumePlayback(int refresh) {
        if (this.viewMode == 2) {
            if (previousViewMode == 2) {
                setViewMode(16, this.useH264 != 0 ? 0 : 1);
            } else {
                setViewMode(this.previousViewMode, this.viewParam);
            }
            if (refresh > 0) {
                refreshView();
            }
        }
    }

    /**
     * With no handler the message is only logged and lost. A null text sends an empty message with
     * just the code.
     */
    void sendMessage(int command, String str) {
        if(handler == null){
            System.out.println("sendMessage failed");
            return;
        }
        else if (str == null) {
            this.handler.sendEmptyMessage(command);
        } else {
            Message message = this.handler.obtainMessage();
            message.what = command;
            Bundle bundle = new Bundle();
            bundle.putString("msg", str);
            message.setData(bundle);
            this.handler.sendMessage(message);
        }
    }

    /**
     * Ignored in grid view. Every command except 1 also posts message 13 after 100 ms.
     */
    void sendPtz(int command, int speed) {
        if (selectedChannel >= 0) {
            try {
                this.session.sendPtz(selectedChannel, command, speed);
                if ((this.handler != null) && (command != 1)) {
                    this.handler.sendEmptyMessageDelayed(13, 100L);
                }
            } catch (Exception localException) {
                System.out.println(localException);
                localException.printStackTrace();
            }
        }
    }

    /**
     * Ignored in grid view; failures are printed.
     */
    @SuppressWarnings("unused")
    void sendPreset(int command, int speed, int preset) {
        if (selectedChannel >= 0) {
            try {
                this.session.sendPreset(selectedChannel, command, speed, preset);
            } catch (Exception localException) {
                System.out.println(localException);
                localException.printStackTrace();
            }
        }
    }

    /**
     * Clamps displayMatrix so the zoomed bitmap covers the view edges, cannot exceed 8x, and is
     * centred on any axis where it is smaller than the view. Matrix value indexes 0 and 4 are the
     * x and y scale, and 2 and 5 the x and y translation. It does nothing unless gestureEnabled is
     * set.
     */
    public void fitMatrix(Matrix matrix, View view, Bitmap bitmap) {
        if (gestureEnabled != 0) {
            float[] arrayOfFloat1 = new float[9];
            matrix.getValues(arrayOfFloat1);
            float[] arrayOfFloat2 = new float[9];
            baseMatrix.getValues(arrayOfFloat2);

            int viewW = view.getWidth();
            int viewH = view.getHeight();
            int bitmapW = bitmap.getWidth();
            int bitmapH = bitmap.getHeight();

            int scaledW = (int) (bitmapW * arrayOfFloat1[0]);
            int scaledH = (int) (bitmapH * arrayOfFloat1[4]);

            // The translation must lie between the gap and 0. For example, a 704-pixel-wide bitmap
            // at scale 2 in a 1000-pixel-wide view is 1408 wide, so translate x is held in the
            // range -408 to 0.
            int gabW = viewW - scaledW;
            int gabH = viewH - scaledH;

            if (arrayOfFloat1[2] < gabW)
                arrayOfFloat1[2] = gabW;
            if (arrayOfFloat1[5] < gabH)
                arrayOfFloat1[5] = gabH;

            if (arrayOfFloat1[2] > 0.0F)
                arrayOfFloat1[2] = 0.0F;
            if (arrayOfFloat1[5] > 0.0F) {
                arrayOfFloat1[5] = 0.0F;
            }

            // Reject zoom beyond 8x by restoring the last accepted matrix
            if ((arrayOfFloat1[0] > 8.0F) || (arrayOfFloat1[4] > 8.0F)) {
                arrayOfFloat1[0] = arrayOfFloat2[0];
                arrayOfFloat1[4] = arrayOfFloat2[4];
                arrayOfFloat1[2] = arrayOfFloat2[2];
                arrayOfFloat1[5] = arrayOfFloat2[5];
            }

            // A bitmap larger than the view is shrunk to fit, never further. If it ends up smaller
            // than the view on both axes, it is refit by width, or by height for portrait bitmaps.
            // For example, 1920x1080 at 0.4 in a 1000x600 view is 768x432, which is refit to
            // 1000/1920 and gives 1000x562.
            if ((bitmapW > viewW) || (bitmapH > viewH)) {
                if ((scaledW < viewW) && (scaledH < viewH)) {
                    boolean fitHeightFlag = bitmapW < bitmapH;
                    if (fitHeightFlag == false) {
                        arrayOfFloat1[0] = arrayOfFloat1[4] = (float) viewW / bitmapW;
                    }
                    if (fitHeightFlag == true) {
                        arrayOfFloat1[0] = arrayOfFloat1[4] = (float) viewH / bitmapH;
                    }
                    scaledW = (int) (bitmapW * arrayOfFloat1[0]);
                    scaledH = (int) (bitmapH * arrayOfFloat1[4]);
                    if (scaledW > viewW) {
                        arrayOfFloat1[0] = arrayOfFloat1[4] = (float) viewW / bitmapW;
                    }
                    if (scaledH > viewH) {
                        arrayOfFloat1[0] = arrayOfFloat1[4] = (float) viewH / bitmapH;
                    }
                }
            } else {
                // A bitmap that already fits is never drawn below its natural size.
                if (arrayOfFloat1[0] < 1.0F) {
                    arrayOfFloat1[0] = 1.0F;
                }
                if (arrayOfFloat1[4] < 1.0F) {
                    arrayOfFloat1[4] = 1.0F;
                }
            }
            // Returning to scale 1 ends the zoom, and drawGrid goes back to stretching the bitmap
            // over the view.
            if ((arrayOfFloat1[0] == 1.0F) && (arrayOfFloat1[4] == 1.0F)) {
                zoomed = 0;
                fitToView = 1;
            }
            scaledW = (int) (bitmapW * arrayOfFloat1[0]);
            scaledH = (int) (bitmapH * arrayOfFloat1[4]);
            // Centring: a 704-pixel-wide bitmap in a 1000-pixel-wide view gets translate x 148.
            if (scaledW < viewW) {
                arrayOfFloat1[2] = (viewW / 2.0F - scaledW / 2.0F);
            }
            if (scaledH < viewH) {
                arrayOfFloat1[5] = (viewH / 2.0F - scaledH / 2.0F);
            }
            // The result is written back to the matrix drawGrid draws with and saved as the
            // fallback for the next over-zoom.
            matrix.setValues(arrayOfFloat1);
            baseMatrix.set(matrix);
        }
    }


    /**
     * The count blocks attachHost from reconnecting. The login uses the stored host, so attachHost
     * must run before the connection completes.
     */
    @Override
    public void onConnected(NetService net) {
        this.loginCount += 1;
        try {
            sendMessage(8, this.context.getString(R.string.str_dvrliveview_msg_login));
            this.session.sendLogin(this.host.getLoginId(), this.host.getPassword());
        } catch (Exception e) {
            System.out.println("OPEN:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Only logs; no state is changed when the session closes.
     */
    @Override
    public void onClosed(NetService net) {
        System.out.println("OLD IDE MODEL------------");
    }

    @Override
    public void onPacket(NetService net, int size) {
    }

    @Override
    public void onCode(NetService net, int code) {
    }

    /**
     * Collects audio-side frames into pendingFrames. Frames of 4 bytes or less, and frames in grid
     * view, skip the channel test; otherwise the channel must equal the session's audio id for the
     * selected channel. The mode, kind-bit and sequence rules are the same as in onDataPacket.
     */
    @Override
    public void onPacketReceived(NetService net, MediaFrame frame) {
        this.lastActivity = System.currentTimeMillis();
        this.playbackTimecode = 0;
        if ((frame.size <= 4) || (selectedChannel < 0) || (frame.channelId == session.getAudioId(selectedChannel))) {
            if (mode > 0) {
                if (((frame.kind & 0x8000) != 0) && (frame.requestSequence == session.getSequence())) {
                    pendingFrames.add(frame);
                }
            } else if (((frame.kind & 0x8000) == 0) && (frame.requestSequence == session.getSequence())) {
                pendingFrames.add(frame);
            }
        }
    }

    /**
     * Queues video for the render thread. Frames of 4 bytes or less bypass the channel filters,
     * and others must be in channelMask and match the selected channel if there is one. A request
     * sequence that differs from the session's current one drops frames left over from an earlier
     * request.
     */
    @Override
    public void onDataPacket(NetService net, MediaFrame frame) {
        this.lastActivity = System.currentTimeMillis();
        this.playbackTimecode = 0;
        if ((frame.size <= 4) || (((selectedChannel < 0) || (frame.channelId == selectedChannel))
                && ((channelMask & 1 << frame.channelId) != 0))) {
            if (mode > 0) {
                if (((frame.kind & 0x8000) != 0) && (frame.requestSequence == session.getSequence())) {
                    frameQueue.add(frame);
                }
            } else if (((frame.kind & 0x8000) == 0) && (frame.requestSequence == session.getSequence())) {
                frameQueue.add(frame);
            }
        }
    }

    /**
     * Ignored unless playbackAudio is set. In live mode every such frame is kept, and in playback
     * only current-sequence frames with kind bit 0x8000.
     */
    @Override
    public void onSpecialPacket(NetService net, MediaFrame frame) {
        if (this.playbackAudio != 0) {
            this.lastActivity = System.currentTimeMillis();
            this.playbackTimecode = 0;
            if ((mode <= 0) || (((frame.kind & 0x8000) != 0) && (frame.requestSequence == session.getSequence()))) {
                pendingFrames.add(frame);
            }
        }
    }

    /**
     * A nonzero first state posts the loading message and starts live video with restartLive. A
     * zero state only posts message 4.
     */
    @Override
    public void onSignal(NetService net, int mask, int state) {
        blackoutMask = mask;
        // Only the first signal after construction, while streamState is -1, starts the stream.
        // Later signals only update blackoutMask.
        if (this.streamState == -1) {
            this.streamState = state;
            if (this.streamState != 0) {
                sendMessage(8, this.context.getString(R.string.str_dvrliveview_msg_loading_video));
                restartLive();
            } else {
                postEmptyMessage(4);
            }
        }
    }

    /**
     * Raising aliveCount enables keep-alives from run. master becomes serviceLevel, which decides
     * whether blacked-out channels are hidden, and the next step of the chain is a status query.
     */
    @Override
    public void onStatus(NetService net, int alarm, int channels, int master) {
        this.aliveCount += 1;
        this.serviceLevel = master;
        try {
            sendMessage(8, this.context.getString(R.string.str_dvrliveview_msg_model_info));
            this.session.sendStatusQuery();
        } catch (Exception e) {
            System.out.println("SVC LEVEL:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Copies device facts and four feature bits: 0x1000 wide, 0x2000 playback effects, 0x40 high
     * quality and 0x200000 audio. Only device types whose 0xF0 bits equal 112 continue to the
     * camera-info request; 0x75 does, while 0x35 gives 0x30 and ends with the not-supported
     * message and message 3.
     */
    @Override
    public void onLogin(NetService net, int deviceType, int channelCount, int playbackSupport, int flags) {
        this.deviceType = deviceType;
        this.channelCount = channelCount;

        if ((flags & 0x1000) != 0)
            this.flagWide = 1;
        else {
            this.flagWide = 0;
        }
        if ((flags & 0x2000) != 0)
            this.flagPlaybackFx = 1;
        else {
            this.flagPlaybackFx = 0;
        }
        if ((flags & 0x40) != 0)
            this.flagHighQuality = 1;
        else {
            this.flagHighQuality = 0;
        }
        if ((flags & 0x200000) != 0) {
            this.flagAudio = 1;
        } else
            this.flagAudio = 0;
        this.playbackSupport = playbackSupport;

        if ((this.deviceType & 0xF0) != 112) {
            sendMessage(8, this.context.getString(R.string.str_dvrliveview_msg_not_support));
            showMessage(this.context.getString(R.string.str_dvrliveview_not_support));
            postEmptyMessage(3);
        } else {
            // Only the first accepted login sets useH264 and viewParam to 1; later logins keep
            // whatever is current.
            if (this.initCounter == 0) {
                this.initCounter += 1;
                this.useH264 = 1;
                this.viewParam = 1;
            }
            try {
                sendMessage(8, this.context.getString(R.string.str_dvrliveview_msg_camera_info));
                this.session.requestCameraInfo();
            } catch (Exception e) {
                System.out.println("MODEL INFO:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole name table, then starts the per-channel note requests at channel 0.
     */
    @Override
    public void onStringList(NetService net, Hashtable names) {
        this.channelNames = names;
        try {
            sendMessage(8, this.context.getString(R.string.str_dvrliveview_msg_ptz_info));
            this.session.sendChannel(0);
        } catch (Exception e) {
            System.out.println("CAM INFO:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Each note triggers the request for the next channel while channel is below channelCount.
     * Channels 0 through channelCount are therefore requested one after another, and the reply for
     * channelCount sends the poll instead.
     */
    @Override
    public void onTextMessage(NetService net, int channel, String text) {
        if (this.channelNotes == null) {
            this.channelNotes = new Hashtable(16);
        }
        this.channelNotes.put(channel + "", text);
        if (channel < this.channelCount) {
            try {
                this.session.sendChannel(channel + 1);
            } catch (Exception e) {
                System.out.println("PTZ INFO:" + e);
                e.printStackTrace();
            }
        } else
            try {
                this.session.sendPoll();
            } catch (Exception e) {
                System.out.println("PTZ INFO:" + e);
                e.printStackTrace();
            }
    }

    /**
     * Zeroing aliveCount stops keep-alives. Either way the error is shown and message 3 is posted.
     */
    @Override
    public void onError(NetService net, String errorMsg) {
        aliveCount = 0;

        if (errorMsg != null) {
            showMessage(context.getString(R.string.str_dvrliveview_error_cl) + errorMsg);
            postEmptyMessage(3);
        } else {
            showMessage(context.getString(R.string.str_dvrliveview_error_cl_unknown));
            postEmptyMessage(3);
        }
    }

    /**
     * A status of 2 or more shows the terminated message and posts 10. Otherwise the recorded
     * range is stored for requestPlayback's start position and message 7 is posted.
     */
    @Override
    public void onDates(NetService net, Date startAt, Date endAt, int status) {
        if (status >= 2) {
            showMessage(this.context.getString(R.string.str_dvrliveview_playback_terminated));
            postEmptyMessage(10);
        } else {
            this.playbackEnd = endAt;
            this.playbackStart = startAt;
            this.playbackTerminateCode = status;
            postEmptyMessage(7);
        }
    }


    /**
     * Flips only the pending value. prepareDecode notices the change on the next render pass and
     * restarts the stream with it.
     */
    public boolean toggleHighQuality() {
        boolean rc = false;
        this.pendingHighQuality = (rc = !this.pendingHighQuality);
        return rc;
    }

    /**
     * Writes the selected channel's bitmap as a JPEG of quality 100 under the host's folder, at
     * most once per second. The name uses lastFrameTime and a 1-based channel number, so channel 2
     * becomes "_3.jpg". In grid view selectedChannel is -1, so nothing is written.
     */
    boolean takeScreenshot(String hostName) {
        boolean result = false;
        // Nothing can be saved before the first frame has been received and decoded.
        if (this.lastFrameTime == null || this.channelBitmaps == null) {
            return result;
        }
        long currentTime = System.currentTimeMillis();
        if (lastShotTime == 0L || currentTime - this.lastShotTime > 1000L) {
            this.lastShotTime = currentTime;

            File folder = new File("/sdcard/Dvr/" + hostName + "/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            folder = new File("/sdcard/Dvr/" + hostName + "/.thumbnails");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try {
                String timestamp = this.fileNameFormat.format(this.lastFrameTime);
                for (int i = 0; i < this.channelCount; i++) {
                    if ((this.channelBitmaps[i] != null) && ((i == this.selectedChannel))) {
                        String path = "/sdcard/Dvr/" + hostName + "/ScreenShot_" + timestamp + "_" + (i + 1) + ".jpg";
                        File file = new File(path);
                        // Returns true only when the file already exists. A new save returns false
                        // and posts message 5 with the file's path.
                        if (file.exists()) {
                            return true;
                        }
                        file.createNewFile();
                        FileOutputStream output = new FileOutputStream(file);
                        this.channelBitmaps[i].compress(Bitmap.CompressFormat.JPEG, 100, output);
                        output.close();
                        sendMessage(5, path);
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Forward play uses parameter 0 for H.264 and 1 otherwise, then re-requests the stream.
     */
    public void playForward() {
        setViewMode(16, this.useH264 != 0 ? 0 : 1);
        refreshView();
    }

    /**
     * If startAudio throws, no task is created and audioRunning keeps its old value.
     */
    public void startLiveAudio(int channel) {
        try {
            this.session.startAudio(channel);
            this.audioRunning = true;
            this.liveAudioTask = new AudioMixPlaybackTask(this);
            this.liveAudioTask.execute(new Void[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse play, with the same parameter rule as playForward.
     */
    public void rewind() {
        setViewMode(256, this.useH264 != 0 ? 0 : 1);
        refreshView();
    }

    /**
     * Without a handler the code is only logged.
     */
    void postEmptyMessage(int what) {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(what);
        } else {
            System.out.println("sendEmptyMessage failed");
        }
    }

    /**
     * Paused playback resumes, and anything else pauses by entering viewMode 2.
     */
    public void togglePlaybackPause() {
        if (this.viewMode == 2) {
            resumePlayback();
        } else {
            setViewMode(2, this.viewParam);
        }
    }

    /**
     * Stops the current stream at once. The new layout takes effect on the next render pass, when
     * prepareDecode sees the pending change, drops the queue because of commandCount and restarts.
     */
    public void setPendingLayout(int layout) {
        this.pendingLayout = layout;
        refreshStream();
        this.commandCount += 1;
    }

    /**
     * The cycle runs 128, 130, 131, 132, 133 and then wraps to 130, so it never returns to 128 by
     * itself; setViewMode resets it. The speed code is also sent as the view parameter.
     */
    public void cycleFastForward() {
        switch (this.fastForwardSpeed) {
            case 128:
                this.fastForwardSpeed = 130;
                break;
            case 130:
                this.fastForwardSpeed = 131;
                break;
            case 131:
                this.fastForwardSpeed = 132;
                break;
            case 132:
                this.fastForwardSpeed = 133;
                break;
            case 133:
                this.fastForwardSpeed = 130;
                break;
            default:
                this.fastForwardSpeed = 128;
                break;
        }

        setViewMode(32, this.fastForwardSpeed);
        refreshView();
    }

    /**
     * Picks the mode code for the live request from layout, selection and quality, rebuilds
     * channelMask, and sends the command. Traced: the 4x4 grid gives 1, 2x2 gives 7 and 3x3 gives
     * 2. A single channel gives 15 on a non-HQ device and keeps 7 on an HQ device without
     * highQuality. stopFirst 0 resumes without a stop.
     */
    void restartStream(int stopFirst) {
        if (session != null) {
            int viewMode = 7;
            // stopFirst 1 stops the current stream first and bumps commandCount, so prepareDecode
            // discards frames queued under the old request.
            if (stopFirst == 1) {
                stopLive();
                commandCount += 1;
            }

            if ((deviceType == 22) || (deviceType == 23) || (deviceType == 25)) {
                if (selectedChannel < 0) {
                    if (layoutMode == 1) {
                        viewMode = 7;
                    } else if (layoutMode == 2) {
                        viewMode = 2;
                    } else {
                        viewMode = 1;
                    }
                } else if (flagHighQuality != 1) {
                    viewMode = 15;
                }
            } else if (selectedChannel >= 0) {
                if (flagHighQuality != 1) {
                    viewMode = 15;
                }
            } else if (layoutMode == 1) {
                viewMode = 7;
            } else if (layoutMode == 2) {
                viewMode = 2;
            } else {
                viewMode = 1;
            }
            // On an HQ DVR, highQuality on a single channel overrides every mode chosen
            // above with 4.
            if ((flagHighQuality == 1) && (highQuality) && (selectedChannel >= 0)) {
                viewMode = 4;
            }
            computeChannelMask();
            idleState = 0;
            // The second argument is 1 or 3 on HQ devices, by highQuality, and always 1 otherwise.
            // Sending the command also clears the pause.
            if (flagHighQuality == 1) {
                sendCommandWithMode(0, highQuality ? 1 : 3, this.channelMask, viewMode);
            } else {
                sendCommandWithMode(0, 1, this.channelMask, viewMode);
            }
            pausedFlag = 0;
        }
    }

    int nextChannel(int direction) {
        int result = this.selectedChannel;
        if (channelCount <= 0) {
            return result;
        }
        // Message 12 is posted before the layout is checked, so grid views post it too.
        postEmptyMessage(12);
        // Only a single selected channel in the full layout moves. It wraps within channelCount: a
        // direction of 0 steps forward and any other value steps back. The method always returns
        // pendingChannel, which is unchanged in grid views.
        if (layoutMode == 0) {
            if (this.selectedChannel >= 0) {
                result = this.selectedChannel;
                if (direction == 0) {
                    result++;
                    if (result >= this.channelCount) {
                        result = 0;
                    }
                } else {
                    result--;
                    if (result < 0) {
                        result = this.channelCount - 1;
                    }
                }
                this.pendingChannel = result;
            }
        } else if (layoutMode == 1) {
            // Grid views page firstChannel forward whatever the direction. For example, 2x2 at 12
            // gives (12 + 4) % 16 = 0, and 3x3 at 9 gives 18 % 16 = 2. The page is applied later
            // by prepareDecode.
            this.pendingFirstChannel = ((this.firstChannel + 4) % 16);
        } else if (layoutMode == 2) {
            this.pendingFirstChannel = ((this.firstChannel + 9) % 16);
        } else {
            System.out.println("do nothing!!");
        }
        result = this.pendingChannel;
        return result;
    }

    /**
     * Mirrors cycleFastForward for reverse play: 130 to 133 and then wrap to 130, sent as the view
     * parameter of mode 512.
     */
    public void cycleFastRewind() {
        switch (this.fastRewindSpeed) {
            case 128:
                this.fastRewindSpeed = 130;
                break;
            case 130:
                this.fastRewindSpeed = 131;
                break;
            case 131:
                this.fastRewindSpeed = 132;
                break;
            case 132:
                this.fastRewindSpeed = 133;
                break;
            case 133:
                this.fastRewindSpeed = 130;
                break;
            default:
                this.fastRewindSpeed = 128;
                break;
        }

        setViewMode(512, this.fastRewindSpeed);
        refreshView();
    }

    public void resumePlayback() {
        resumePlayback(0);
    }

    /**
     * The third argument 0 writes the value, while getBrightness passes 1 to read it. Nothing
     * happens in grid view.
     */
    void setBrightness(int value) {
        if (selectedChannel >= 0)
            XDecoder.setBrightness(selectedChannel, value, 0);
    }

    public void pausePlayback() {
        if (this.viewMode != 2) {
            setViewMode(2, this.viewParam);
        }
    }

    void setContrast(int value) {
        if (selectedChannel >= 0) {
            XDecoder.setContrast(selectedChannel, value, 0);
        }
    }

    /**
     * Both view modes become 2, so the first resumePlayback starts forward play. Live video is
     * stopped, while playback itself waits for a separate request.
     */
    public void enterPlayback() {
        if (mode <= 0) {
            this.mode = 1;
            this.viewMode = this.previousViewMode = 2;
            stopLive();
        }
    }

    /**
     * Stops playback and restarts live with a stop-first command, which also discards frames left
     * in the queue.
     */
    public void exitPlayback() {
        if (this.mode != 0) {
            this.mode = 0;
            stopPlayback();
            restartLive();
        }
    }

    /**
     * The queue is cleared only if the session accepts the stop.
     */
    public void stopLiveAudio() {
        try {
            this.session.stopAudio();
            this.audioRunning = false;
            this.pendingFrames.removeAllElements();
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
    }

    /**
     * Starts the playback audio task on this view, independent of the session.
     */
    public void startPlaybackAudio() {
        this.audioRunning = true;
        this.playbackAudioTask = new AudioPcmPlaybackTask(this);
        this.playbackAudioTask.execute(new Void[0]);
    }

    /**
     * Clears the flag and the queue; no task is stopped here.
     */
    public void stopPlaybackAudio() {
        this.audioRunning = false;
        this.pendingFrames.removeAllElements();
    }

    /**
     * Stops whichever stream the current mode uses and does not restart it.
     */
    public void refreshStream() {
        if (this.mode > 0) {
            stopPlayback();
        } else {
            stopLive();
        }
    }


    void restartLive() {
        restartStream(1);
    }

    /**
     * Gesture callbacks that only record input time. Returning false leaves the events to the
     * other handlers.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        this.lastInputTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Horizontal flings need more than 100 px and a dominant horizontal velocity, and vertical
     * flings the same vertically. A right or downward fling sends PTZ 4 or 2, or moves to the
     * previous channel; a left or upward fling sends PTZ 5 or 3, or moves to the next. In PTZ mode
     * the speed comes from ptzSpeed, and after a channel change live audio follows the new
     * channel. gestureLock blocks everything. Returns true only when an action was taken.
     */
    @Override
    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
        boolean bool = false;
        // Flings are ignored during a pinch (zoomed 1). In PTZ mode they also need 1 s since
        // the last zoom, and a fling that passes resets that timer.
        if ((zoomed != 1) && ((ptzMode != 1) || (throttleZoomTap()))) {
            this.lastInputTime = System.currentTimeMillis();
            if (!this.gestureLock) {
                int dx = (int) (up.getX() - down.getX());
                int dy = (int) (up.getY() - down.getY());
                int channel;
                if (Math.abs(dx) > Math.abs(dy)) {
                    if ((Math.abs(dx) > 100) && (Math.abs(velocityX) > Math.abs(velocityY))) {
                        if (velocityX > 0.0F) {
                            if (ptzMode == 1) {
                                showMessage(this.context.getString(R.string.str_dvrliveview_ptz_move_left));
                                sendPtz(4, ptzSpeed(Math.abs(velocityX)));
                            } else {
                                channel = nextChannel(-1);
                                if (liveAudio == 1)
                                    try {
                                        session.startAudio(channel);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                            }
                        } else {
                            if (ptzMode == 1) {
                                showMessage(this.context.getString(R.string.str_dvrliveview_ptz_move_right));
                                sendPtz(5, ptzSpeed(Math.abs(velocityX)));
                            } else {
                                channel = nextChannel(0);
                                if (liveAudio == 1)
                                    try {
                                        session.startAudio(channel);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                            }
                        }
                        bool = true;
                    }
                } else if ((Math.abs(dy) > 100) && (Math.abs(velocityY) > Math.abs(velocityX))) {
                    if (velocityY > 0.0F) {
                        if (ptzMode == 1) {
                            showMessage(this.context.getString(R.string.str_dvrliveview_ptz_move_up));
                            sendPtz(2, ptzSpeed(Math.abs(velocityY)));
                        } else {
                            channel = nextChannel(-1);
                            if (liveAudio == 1)
                                try {
                                    session.startAudio(channel);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    } else {
                        if (ptzMode == 1) {
                            showMessage(this.context.getString(R.string.str_dvrliveview_ptz_move_down));
                            sendPtz(3, ptzSpeed(Math.abs(velocityY)));
                        } else {
                            channel = nextChannel(0);
                            if (liveAudio == 1)
                                try {
                                    session.startAudio(channel);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                    bool = true;
                }
            }
        }
        return bool;
    }

    /**
     * Every key is consumed, and only the input time is recorded.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.lastInputTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Only records input time.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        this.lastInputTime = System.currentTimeMillis();
    }

    /**
     * Returning false leaves scrolling unhandled, since drags are handled in onTouchEvent.
     */
    @Override
    public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
        this.lastInputTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Only records input time.
     */
    @Override
    public void onShowPress(MotionEvent event) {
        this.lastInputTime = System.currentTimeMillis();
    }

    /**
     * Only records input time; taps are not consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        this.lastInputTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Two separate handlers depending on ptzMode, both active only when gestureEnabled is 1.
     * Outside PTZ mode drags and pinches edit displayMatrix for the zoomed view. In PTZ mode a
     * pinch becomes zoom commands. Always returns true, so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.lastInputTime = System.currentTimeMillis();

        if ((gestureEnabled == 1) && (ptzMode != 1)) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    recordTouch(event);
                    savedMatrix.set(displayMatrix);
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Two fingers closer than 10 px cannot give a stable ratio, so the gesture
                    // returns to idle.
                    this.pinchStartDistance = pinchDistance(event);
                    if (this.pinchStartDistance < 10.0F) {
                        this.touchState = 3;
                        break;
                    }
                    touchState = 2;
                    recordPinchCenter(event);
                    savedMatrix.set(displayMatrix);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag begins only after the finger moves 5 px from where it went down.
                    if (touchState == 0) {
                        float dx = distance(touchDown.x, touchDown.y, event.getRawX(), event.getRawY());
                        if (dx >= 5.0F) {
                            this.touchState = 1;
                        }
                    }

                    if (this.touchState == 1) {
                        displayMatrix.set(savedMatrix);
                        displayMatrix.postTranslate(event.getRawX() - touchDown.x, event.getRawY() - touchDown.y);

                    } else if (this.touchState == 2) {
                        float currentDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                        if (currentDistance >= 10.0F) {
                            displayMatrix.set(savedMatrix);
                            // The ratio is against the distance when the pinch began. For example,
                            // 200 px growing to 300 px scales by 1.5 about pinchCenter.
                            this.pinchScale = (currentDistance / this.pinchStartDistance);
                            displayMatrix.postScale(pinchScale, pinchScale, pinchCenter.x, pinchCenter.y);
                            // While pinching, zoomed blocks flings and the field set to 0
                            // switches drawGrid to the matrix path until fitMatrix reaches scale
                            // 1.
                            zoomed = 1;
                            fitToView = 0;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    touchState = 3;
                    break;
                case MotionEvent.ACTION_UP:
                    touchState = 3;
                default:
            }
        }

        // PTZ pinches send one zoom step for each 20 px of change, resetting the baseline each
        // time. For example, 100 growing to 125 sends zoom in, 125 becomes the new start, and
        // flings wait 1 s through throttleZoomTap.
        if ((gestureEnabled == 1) && (ptzMode == 1)) {
            zoomed = 0;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    pinchCurrentDistance = pinchDistance(event);
                    pinchStartDistance = pinchDistance(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    touchState = 3;
                    break;
                case MotionEvent.ACTION_UP:
                    touchState = 3;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == 2) {
                        this.pinchCurrentDistance = pinchDistance(event);
                        if (this.pinchCurrentDistance - this.pinchStartDistance > 20.0F) {
                            this.pinchStartDistance = this.pinchCurrentDistance;
                            showMessage(this.context.getString(R.string.str_dvrliveview_ptz_zoom_in));
                            this.lastZoomTime = System.currentTimeMillis();
                            sendPtz(14, 1);

                        } else if (this.pinchStartDistance - this.pinchCurrentDistance > 20.0F) {
                            this.pinchStartDistance = this.pinchCurrentDistance;
                            showMessage(this.context.getString(R.string.str_dvrliveview_ptz_zoom_out));
                            this.lastZoomTime = System.currentTimeMillis();
                            sendPtz(15, 1);
                        }
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Re-requests the stream for the current mode, using the values prepareDecode has already
     * applied.
     */
    void refreshView() {
        if (mode > 0) {
            requestPlayback();
        } else {
            restartLive();
        }
    }

    /**
     * The reply arrives through onDates. On failure message 7 is posted directly, so the caller
     * still hears back.
     */
    public void requestPlaybackInfo() {
        try {
            this.session.requestRecordRange();
        } catch (Exception localException) {
            System.out.println("PB INFO:" + localException);
            localException.printStackTrace();
            postEmptyMessage(7);
        }
    }

    /**
     * The start position is seekTime, used once, then playbackTime, then playbackStart. The date
     * and time go out as decimal numbers, so 09:05:07 becomes "090507" and then 90507. Without any
     * time an error message is shown.
     */
    void requestPlayback() {
        try {
            Date date = this.seekTime;
            this.seekTime = null;
            if (date == null) {
                date = this.playbackTime;
            }
            if (date == null) {
                date = this.playbackStart;
            }

            if (date != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                String dateText = format.format(date);
                format = new SimpleDateFormat("HHmmss");
                String timeText = format.format(date);

                computeChannelMask();
                // A paused view is resumed first, so the request carries a play mode rather than
                // 2.
                if (this.viewMode == 2) {
                    resumePlayback();
                }
                // Makes the next render pass flush frames queued under the previous request.
                this.seekCount += 1;
                this.session.sendDataExtended(2, Integer.parseInt(dateText, 10), Integer.parseInt(timeText, 10), this.channelMask, this.viewMode, this.viewParam, computeRefreshDelay(), this.selectedChannel);
                this.requestState = REQUEST_BATCH;
                requestPlaybackData();
            } else {
                showMessage(this.context.getString(R.string.str_dvrliveview_playback_start_error));
            }
        } catch (Exception e) {
            System.out.println("REQ PB:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Render loop that runs until surfaceDestroyed clears running. Each pass locks the canvas,
     * draws one frame, sleeps the returned delay and polls the playback feed. Between passes it
     * sends keep-alives every 5 s and posts redraw message 4 when a bitmap changed.
     */
    @Override
    public void run() {
        this.lastPollTime = this.lastInputTime = System.currentTimeMillis();
        while (this.running) {
            SurfaceHolder holder = getHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas(null);
                long stopTime;
                synchronized (holder) {
                    stopTime = renderFrame(canvas);
                }
                // A negative delay falls back to a sleep chosen from queue state: 200 ms with no
                // queue, 33 ms when empty and 10 ms otherwise.
                if (stopTime >= 0L) {
                    Thread.sleep(stopTime);
                } else if (this.frameQueue == null) {
                    Thread.sleep(200L);
                } else if (this.frameQueue.isEmpty()) {
                    Thread.sleep(33L);
                } else
                    Thread.sleep(10L);
                pollPlayback();
            } catch (Exception e) {
                System.out.println("exception in run :" + e);
                e.printStackTrace();
            } finally {
                // The canvas is posted in the finally block even after an exception, so the
                // surface is never left locked.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // The first pass only records the time. After that a keep-alive goes out whenever 5 s
            // have passed.
            if (System.currentTimeMillis() - this.lastAliveTime > 5000L) {
                if (this.lastAliveTime != 0L)
                    sendAlive();
                this.lastAliveTime = System.currentTimeMillis();
            }
            // Pulls lastInputTime forward once it is more than 5 s old.
            if (System.currentTimeMillis() - this.lastInputTime > 5000L) {
                this.lastInputTime = System.currentTimeMillis();
            }
            // drawCell set the flag during the pass, and it is turned into one message 4 here.
            if (this.redrawFlag == 1) {
                this.redrawFlag = 0;
                postEmptyMessage(4);
            }
        }
    }

    void computeChannelMask() {
        int start;
        int end;
        int drawMask = 0;

        if (selectedChannel < 0) {
            if (layoutMode == 1) {
                start = this.firstChannel;
                end = 4;
            } else if (layoutMode == 2) {
                start = this.firstChannel;
                end = 9;
            } else {
                start = 0;
                end = 16;
            }

            // Example: layoutMode 2 with firstChannel 9 covers channels 9..15, 0 and 1, which
            // gives mask 0xFE03.
            for (int i = 0; i < end; i++) {
                if (start >= 16) {
                    start = 0;
                }
                drawMask |= 1 << start;
                start++;
            }
            this.channelMask = drawMask;
        } else
            this.channelMask = (1 << this.selectedChannel);
    }

    /**
     * viewRect is the only view size drawGrid and drawClock use, so drawing follows the latest
     * surface size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.viewRect.top = 0;
        this.viewRect.left = 0;
        this.viewRect.right = width;
        this.viewRect.bottom = height;
    }

    /**
     * Starts the render thread, which reads running, and posts message 0.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.running = true;
        this.renderThread = new Thread(this);
        this.renderThread.start();
        this.redrawFlag = 0;
        postEmptyMessage(0);
    }

    /**
     * Detaches the listener first, so no callback runs during teardown. It then stops the stream,
     * sends a final keep-alive and disconnects, and join waits for run to see running false.
     * Afterwards session and both queues are null and decoder state is cleared, so this view
     * cannot stream again; message 3 is posted last.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.running = false;
        try {
            if (this.session != null) {
                this.session.listener = null;
                refreshStream();
                this.commandCount += 1;
                sendAlive();
                this.session.disconnect();
            }
            this.renderThread.join();
            this.renderThread.interrupt();
        } catch (Exception e) {
            System.out.println("surfaceDestroyed:" + e);
            e.printStackTrace();
        }

        this.frameQueue.removeAllElements();
        this.session = null;
        this.frameQueue = null;
        if (this.audioRunning) {
            this.audioRunning = false;
        }
        this.pendingFrames.removeAllElements();
        this.pendingFrames = null;
        XDecoder.clean();
        postEmptyMessage(3);
    }

    /**
     * Returns 1 in grid view and 0 when a single channel is selected.
     */
    int isMultiView() {
        return this.selectedChannel < 0 ? 1 : 0;
    }

    /**
     * Pausing stops the live stream and marks queued frames stale. Resuming re-sends the request
     * without a stop. Returns the new state, 1 for paused.
     */
    int togglePause() {
        if (pausedFlag == 1) {
            restartStream(0);
            pausedFlag = 0;
        } else {
            stopLive();
            commandCount += 1;
            pausedFlag = 1;
        }
        return pausedFlag;
    }

    /**
     * Reads through setBrightness with the third argument 1. Grid view returns 50.
     */
    int getBrightness() {
        return this.selectedChannel >= 0 ? XDecoder.setBrightness(this.selectedChannel, 0, 1) : 50;
    }

    /**
     * Same read pattern as getBrightness, for contrast.
     */
    int getContrast() {
        return this.selectedChannel >= 0 ? XDecoder.setContrast(this.selectedChannel, 0, 1) : 50;
    }

    /**
     * PTZ command 1, the one command for which sendPtz posts no follow-up message 13.
     */
    void requestLiveSync() {
        sendPtz(1, 0);
    }

    /**
     * Returns false within 1 s of the last zoom. Otherwise it restarts the 1 s window from now and
     * returns true.
     */
    public boolean throttleZoomTap() {
        boolean bool = true;
        if (System.currentTimeMillis() - this.lastZoomTime < 1000L) {
            bool = false;
        } else if (this.lastZoomTime == 0L) {
            this.lastZoomTime = System.currentTimeMillis();
        } else {
            this.lastZoomTime = System.currentTimeMillis();
        }
        return bool;
    }
}
