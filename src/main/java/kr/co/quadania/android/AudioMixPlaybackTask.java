/*
 * Drains liveView.pendingFrames on a background thread and writes the audio into a streaming 8 kHz
 * mono AudioTrack. Frames of kind 208 are played only while liveAudio is 1, a single channel is
 * selected and the frame's channelId matches that channel's audio id. The payload layout depends
 * on the frame size and the low four bits of deviceType. Blocks collect in the shared inputBuffer
 * or scratchBuffer and are written as one batch once a fixed count is reached. The loop ends when
 * audioRunning turns false.
 */
package kr.co.quadania.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

/**
 * Plays kind-208 frames of the selected channel through an 8 kHz mono AudioTrack while
 * audioRunning is true.
 */
class AudioMixPlaybackTask extends AsyncTask
{
	final LiveView liveView;

	/**
	 * Number of blocks in the current batch. It persists across frames and is shared by all four
	 * layouts, so each branch resets it to 0 if it is already past that layout's limit.
	 */
	int bufferIndex = 0;
	AudioTrack audioTrack;

	AudioMixPlaybackTask(LiveView liveView)
	{
		this.liveView = liveView;
	}

	protected Void playAudio(Void... params)
    {
		MediaFrame mf;
		byte[] ib;
		int encoding;

    	// Clears frames queued before this task started, so old audio is not played.
    	if(liveView.pendingFrames.isEmpty() == false)
		{
    		liveView.pendingFrames.removeAllElements();
		}

    	// Session audio format 4 selects 16-bit PCM. Any other value uses 8-bit.
    	if(liveView.session.getAudioFormat() == 4)
    	{
    		encoding = AudioFormat.ENCODING_PCM_16BIT;
    	}
    	else
    	{
    		encoding = AudioFormat.ENCODING_PCM_8BIT;
    	}

    	// Sizes the track's buffer to the platform minimum for these parameters.
    	int buffersize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, encoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, encoding, buffersize, AudioTrack.MODE_STREAM);
		audioTrack.play();

		// Polls the queue continuously and returns only when audioRunning becomes false.
		while(liveView.audioRunning == true)
		{
			// These continue statements busy-wait: each one goes straight back to the audioRunning
			// test without sleeping.
			if(audioTrack == null) continue;
			if(liveView.pendingFrames.isEmpty() != false) continue;
			if(liveView.pausedFlag != 0) continue;

			// The frame leaves the queue before the mode check, so frames that arrive while
			// liveAudio is not 1, or while the grid view is shown, are thrown away.
			mf = (MediaFrame) (liveView.pendingFrames.remove(0));

			if((liveView.liveAudio != 1) || (liveView.selectedChannel < 0))
			{
				continue;
			}

			switch(mf.kind)
			{
			case 208:
				// Frames from any other audio channel are skipped.
				if(mf.channelId != liveView.session.getAudioId(liveView.selectedChannel)) continue;

				// Copies the payload out, then empties and drops the frame's own buffer.
				ib = mf.buffer.toByteArray();
				mf.buffer.reset();
				mf.buffer = null;

				// blocks are queued and written to the track once enough have been collected
				if(mf.size > 1024)
				{
					// For device type 11, each frame gives 1024 bytes after a 24-byte header, and
					// a batch holds MAX_CHANNELS/2 blocks.
					if((liveView.deviceType & 0xf) == 11)
					{
						if(ib.length < 24 + 1024) break;
						if(bufferIndex >= LiveView.MAX_CHANNELS/2) bufferIndex = 0;

						for(int k= 0; k < mf.size && k < ib.length; k++)
						{
							// Adding 0x80 (mod 256) turns two's-complement bytes into
							// offset-binary form. The loop covers the header too, but only bytes
							// 24 to 1047 are copied.
							ib[k] = (byte) (ib[k] + 0x80);
						}

						// Block n goes to offset n*1024. For example, bufferIndex 3 writes bytes
						// 3072 to 4095.
						System.arraycopy(ib, 24, liveView.inputBuffer, bufferIndex*1024, 1024);
						bufferIndex++;

						if(bufferIndex == LiveView.MAX_CHANNELS/2)
						{
							audioTrack.write(liveView.inputBuffer, 0, LiveView.MAX_CHANNELS/2*1024);
							bufferIndex = 0;
						}
					}
					else
					{
						// For other device types with large frames, 2048 bytes follow a 28-byte
						// header, the bytes are not shifted, and a batch holds MAX_CHANNELS/4
						// blocks.
						if(ib.length < 28 + 2048) break;
						if(bufferIndex >= LiveView.MAX_CHANNELS/2/2) bufferIndex = 0;

						System.arraycopy(ib, 28, liveView.inputBuffer, bufferIndex*2048, 2048);
						bufferIndex++;

						if(bufferIndex == LiveView.MAX_CHANNELS/2/2)
						{
							audioTrack.write(liveView.inputBuffer, 0, LiveView.MAX_CHANNELS/2/2*2048);
							bufferIndex = 0;
						}
					}
				}
				else
				{
					// For device types 13 and 14, the last 640 bytes before mf.size are taken and
					// batched in scratchBuffer. For example, mf.size 700 copies bytes 60 to 699.
					if(((liveView.deviceType & 0xf) == 13) || ((liveView.deviceType & 0xf) == 14))
					{
						// The source range mf.size-640 to mf.size must fit inside the payload, or
						// the frame is dropped.
						if((mf.size < 640) || (mf.size > ib.length)) break;
						if(bufferIndex >= LiveView.MAX_CHANNELS) bufferIndex = 0;

						System.arraycopy(ib, mf.size-640, liveView.scratchBuffer, bufferIndex*640, 640);
						bufferIndex++;

						if(bufferIndex == LiveView.MAX_CHANNELS)
						{
							audioTrack.write(liveView.scratchBuffer, 0, LiveView.MAX_CHANNELS*640);
							bufferIndex = 0;
						}
					}
					else
					{
						// For other device types with small frames, 512 shifted bytes follow a
						// 24-byte header.
						if(ib.length < 24 + 512) break;
						if(bufferIndex >= LiveView.MAX_CHANNELS) bufferIndex = 0;

						for(int k= 0; k < mf.size && k < ib.length; k++)
						{
							ib[k] = (byte) (ib[k] + 0x80);
						}

						System.arraycopy(ib, 24, liveView.inputBuffer, bufferIndex*512, 512);
						bufferIndex++;

						if(bufferIndex == LiveView.MAX_CHANNELS)
						{
							audioTrack.write(liveView.inputBuffer, 0, LiveView.MAX_CHANNELS*512);
							bufferIndex = 0;
						}
					}
				}

				// This break leaves only the switch. The guard breaks above also end here, which
				// drops a short frame.
				break;
			}
		}

		// The track is only stopped and released after audioRunning turns false.
		audioTrack.stop();
		// Release frees the track's native resources. Clearing the field stops any later use of
		// the released track.
		audioTrack.release();
		audioTrack = null;

		return null;
    }

	@Override
	protected Object doInBackground(Object... params)
	{
		// Runs the playback loop on the AsyncTask worker thread. The result is always null.
		return playAudio((Void[]) params);
	}
}
