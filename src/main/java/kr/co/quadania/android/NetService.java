/*
 * Speaks a binary request/response protocol over one TCP socket. connect opens the socket and
 * starts run on a new thread, which reads a 6-byte header, pulls the body into the shared buffer
 * and hands complete packets to dispatchPacket. dispatchPacket routes on byte 6 to parsers that
 * decode little-endian fields and call the listener. The synchronized send methods fill payload
 * bytes from offset 12 of sendBuffer, add a 12-byte header through writeHeader, then write and
 * flush. Values learned at login (deviceType, audioFormat, strictSeq) and the mode set by
 * sendCommandWithMode shape later packets and frame assembly, and media frames spanning several
 * packets build up in pendingData or pendingMessage.
 */
package kr.co.quadania.android;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class NetService implements Runnable {
	
	/**
	 * May be null; every callback site checks it first.
	 */
	public NetEventListener listener;

	int deviceType;
	/**
	 * Byte 7 of the last complete 0xA1 packet or of an error packet.
	 */
	int errorCode;
	
	/**
	 * Running total behind generated frame timestamps; it only grows.
	 */
	int dataOffset;
	/**
	 * Timestamp step selector: 1, the default, steps by 60 and any other value by 4; set by
	 * sendCommandWithMode.
	 */
	int mode;
	
	/**
	 * Set once a 0x87 packet arrives; while true, sendCommandWithMode uses its short 16-byte form.
	 */
	boolean disconnected;
	boolean connected;

	/**
	 * Bytes of the current incoming packet held in buffer, counted from index 0 and including the
	 * 6-byte header.
	 */
	private int received;
	/**
	 * Full length of a 0xA1 packet whose body is still partly unread; 0 means run is waiting for a
	 * header.
	 */
	private int pendingLength;
	/**
	 * 256 KiB; run rejects 0xA1 packets of that length or more, so a whole packet fits from index
	 * 0.
	 */
	private byte[] buffer;
	/**
	 * Media frames under assembly, kept across packets until MediaFrame.isComplete reports true.
	 */
	private MediaFrame pendingData;
	private MediaFrame pendingMessage;
	/**
	 * Outgoing packet scratch space shared by every send method; each writes it only while holding
	 * this object's lock.
	 */
	private byte[] sendBuffer;
	/**
	 * Byte 12 of the packet that opened the current frame; both assemblers read and overwrite it.
	 */
	private int command;
	/**
	 * Kept in 0..127 by writeHeaderWithSeq; its low byte goes into header byte 8 of every outgoing
	 * packet.
	 */
	private int sequence;
	private Socket socket;
	private DataOutputStream output;
	private DataInputStream input;
	/**
	 * Volatile because disconnect clears it from another thread while run polls it.
	 */
	private volatile boolean running;
	private boolean strictSeq;
	/**
	 * Indexed by error code 0..16 in run's 0x11 branch.
	 */
	private Vector<String> errorMessages;
	private Thread thread;
	private int audioFormat;
	/**
	 * Audio ids per channel 0..15; 0 until a 0x74 packet arrives, then -1 for each slot it did not
	 * fill.
	 */
	private int[] audioIds = new int[16];
	
	private Context context = null;
	
	/**
	 * context must be non-null, since the 17 error strings are loaded from it here; each string's
	 * list index is the error code it describes.
	 */
	public NetService(NetEventListener listener, Context context) {
		
		this.context = context;
		this.listener = listener;
		
		this.deviceType = 0;
		this.errorCode = 0;
		this.dataOffset = 0;
		this.mode = 1;
		this.disconnected = false;
		this.connected = false;
		this.received = 0;
		this.pendingLength = 0;
		this.buffer = new byte[0x40000];
		this.pendingData = null;
		this.pendingMessage = null;
		this.sendBuffer = new byte[64];
		this.command = -1;
		this.sequence = 0;
		this.socket = null;
		this.output = null;
		this.input = null;
		this.running = false;
		this.strictSeq = true;
		this.errorMessages = new Vector(20);
		
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_00));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_01));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_02));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_03));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_04));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_05));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_06));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_07));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_08));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_09));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_10));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_11));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_12));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_13));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_14));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_15));
		this.errorMessages.add(this.context.getString(R.string.str_netservice_error_16));
	}
	
	/**
	 * Fills header bytes 0..11 for a packet of length bytes in total. Bytes 0..3 hold length minus
	 * 4 big-endian, byte 5 holds 0xA1 so run treats the packet as body-carrying, byte 6 the type,
	 * byte 8 the sequence, and bytes 9..11 the length again little-endian. Example: length 13
	 * gives 00 00 00 09 in bytes 0..3 and 0x0D in byte 9.
	 */
	private void writeHeader(int type, int length) {
		sendBuffer[0] = (byte)((length - 4) >> 24 & 0xFF);
		sendBuffer[1] = (byte)((length - 4) >> 16 & 0xFF);
		sendBuffer[2] = (byte)((length - 4) >> 8 & 0xFF);
		sendBuffer[3] = (byte)((length - 4) >> 0 & 0xFF);
		sendBuffer[4] = 0x00;
		sendBuffer[5] = (byte)0xA1;
		sendBuffer[6] = (byte)((type) & 0xFF);
		sendBuffer[7] = (byte)0x00;
		sendBuffer[8] = (byte)((sequence) & 0xFF);
		sendBuffer[9] = (byte)((length) >> 0 & 0xFF);
		sendBuffer[10] = (byte)((length) >> 8 & 0xFF);
		sendBuffer[11] = (byte)((length) >> 16 & 0xFF);
	}

	/**
	 * When incr is true the sequence is advanced before the header is built, wrapping 127 to 0, so
	 * the header and any payload echo of sequence carry the new value.
	 */
	private void writeHeaderWithSeq(int type, int length, boolean incr) {
		if(incr) {
			sequence = (sequence + 1) % 128;
		}

		writeHeader(type, length);
	}
	
	/**
	 * Reads up to length bytes into buffer at received, at most 0x8000 per read, and stops early
	 * on a short read or end of stream. received still counts what arrived, and run compares it
	 * with the packet length to decide whether to resume on a later pass. Example: 0x9000 wanted
	 * reads 0x8000, then 0x1000 if the first read came back full.
	 */
	private void readBody(int length) throws IOException {
		int read_bytes;
		int size = length;
		int chunk = 0;
		while(size > 0) {
			if(size > 0x8000) {
				chunk = 0x8000;
			}
			else {
				chunk = size;
			}
			
			read_bytes = input.read(buffer, received, chunk);
			if(read_bytes <= 0) {
				break;
			}
			size -= read_bytes;
			received += read_bytes;
			if(read_bytes != chunk) {
				break;
			}
		}
	}

	/**
	 * Bytes 22..23 and 24..25 are 16-bit little-endian; the first is passed as onStatus's state
	 * argument. master is 1 only when byte 21 equals 0x3F.
	 */
	private void handleStatus(int size) {
		int alarm = ((buffer[22] & 0xFF) | (buffer[23] & 0xFF) << 8);
		int channels = ((buffer[24] & 0xFF) | (buffer[25] & 0xFF) << 8);
		boolean master = buffer[21] == 0x3F;
		
		if(listener != null)
		{
			listener.onStatus(this,
				alarm,
				channels,
				master ? 1 : 0
			);
		}
	}

	/**
	 * The code is bytes 12..13, little-endian.
	 */
	private void handleCode(int size) {
		int code = (buffer[12] & 0xFF)  | (buffer[13] & 0xFF) << 8;
		
		if(listener != null)
		{
			listener.onCode(
				this,
				code
			);
		}
	}
	
	/**
	 * Decodes up to 16 fixed 16-byte UTF-8 slots starting at byte 12, keyed by their index as a
	 * decimal string. Slot x is read only while 16x + 28 is below size, so size 44 yields slot 0
	 * only.
	 */
	private void handleStringList(int size) {
		Hashtable<String, String> structs = new Hashtable<String, String>(16);	
		byte[] bb = new byte[17];
		int x;
		for(x = 0; x < 16; ++x) {
			if((x << 4) + 0x1C >= size) break;
			
			StringBuffer tb = new StringBuffer();
			
			int l,z;
			System.arraycopy(buffer, (x << 4) + 12, bb, 0, 16);
			
			try {
				BufferedReader r = new BufferedReader(
						new InputStreamReader(
								new ByteArrayInputStream(bb), "UTF-8"));
				while((z = r.read()) > -1) {
					tb.append((char)z);
				}
				r.close();
			} catch(IOException e) {
				for(l = 0; l < bb.length; ++l) {
					if(bb[l] == 0) break;
					tb.append((char)bb[l]);
				}
			}
			
			tb.trimToSize();
			// trim strips the NUL padding as well as spaces, since it removes every character up
			// to U+0020 at both ends.
			structs.put(x + "", tb.toString().trim());
		}
		
		if(listener != null)
		{
			listener.onStringList(
				this,
				structs
			);
		}
	}
	
	/**
	 * Byte 12 is the channel and byte 13 the text length. The text starts at byte 14 and ends at
	 * that length or at the first zero byte, each byte cast straight to a char rather than
	 * decoded.
	 */
	private void handleText(int size)
	{
		int l, channel = buffer[12] & 0xFF;
		int length = 14 + (buffer[13] & 0xFF);
		StringBuffer tb = new StringBuffer();
		for(l = 14; l < length; ++l) {
			if(buffer[l] == 0) break;
			tb.append((char)buffer[l]);
		}
		tb.trimToSize();

		if(listener != null)
		{
			listener.onTextMessage(
				this,
				channel,
				tb.toString()
			);
		}
	}
	
	private void handleLogin(int size) {
		// deviceType selects packet forms in sendCommandWithMode, sendDataExtended and
		// startAudio.
		deviceType = buffer[12] & 0xFF;
		
		int channelCount = buffer[14] & 0xFF;
		// playbackSupport is left signed, ranging from -128 to 127.
		int playbackSupport = buffer[15];
		// flags is bytes 44..47, little-endian.
		int flags = (buffer[44] & 0xFF)
			| ((buffer[45] & 0xFF) << 8)
			| ((buffer[46] & 0xFF) << 16)
			| ((buffer[47] & 0xFF) << 24)
			;
		// An audioFormat of 4 makes startAudio send 0x04 in byte 13.
		audioFormat = buffer[99] & 0xFF;
		// The comparison is on signed bytes, so byte 42 values from 0x80 up also pass. Nothing in
		// this class sets strictSeq back to true, and assembled frames with byte 36 zero then take
		// requestSequence from the outgoing sequence.
		if(buffer[41] == 0x03 && buffer[42] <= 0x0A) {
			strictSeq = false;
		}

		if(listener != null) {
			listener.onLogin(this, deviceType, channelCount, playbackSupport, flags);
		}
	}
	
	private void handleDates(int size)
	{
		// Four little-endian 32-bit values: start date and time at 12 and 16, end date and time at
		// 20 and 24; MediaFrame.parseDate turns each pair into a Date.
		int startDate = ((buffer[12] & 0xFF)
			| ((buffer[13] & 0xFF) << 8)
			| ((buffer[14] & 0xFF) << 16)
			| ((buffer[15] & 0xFF) << 24));
		int startTime = ((buffer[16] & 0xFF)
			| ((buffer[17] & 0xFF) << 8)
			| ((buffer[18] & 0xFF) << 16)
			| ((buffer[19] & 0xFF) << 24));
		int endDate = ((buffer[20] & 0xFF)
			| ((buffer[21] & 0xFF) << 8)
			| ((buffer[22] & 0xFF) << 16)
			| ((buffer[23] & 0xFF) << 24));
		int endTime = ((buffer[24] & 0xFF)
			| ((buffer[25] & 0xFF) << 8)
			| ((buffer[26] & 0xFF) << 16)
			| ((buffer[27] & 0xFF) << 24));			
		int status = buffer[28] & 0xFF;
				
		Date startAt = MediaFrame.parseDate(startDate, startTime);
		Date endAt = MediaFrame.parseDate(endDate, endTime);
		
		if(listener != null)
		{
			listener.onDates(
				this,
				startAt,
				endAt,
				status
			);
		}
	}
		
	/**
	 * Resets all 16 slots to -1, then copies one signed byte per slot from byte 12. Example: size
	 * 16 fills slots 0..3. A byte of 0x80 or more becomes negative, so startAudio skips that
	 * channel.
	 */
	private void handleAudioIds(int size) {
		int i;
		
		for(i = 0; i < 16; ++i) {
			audioIds[i] = -1;
		}
		
		i = 0;
		for(; i < size - 12 && i < audioIds.length; ++i) {
			audioIds[i] = buffer[i + 12];
		}	
	}
	
	/**
	 * Builds a frame from 0x29 packets whose byte 12 is 0xD0 or 0x50; while no frame is pending,
	 * any other packet is dropped.
	 */
	private void assembleNotice(int size) {
		if(pendingMessage == null) {
			command = buffer[12] & 0xFF;
			if(command != 0xD0 && command != 0x50) {
				return;
			}
			
			pendingMessage = new MediaFrame();
		}
		
		// Runs while channelId is negative; once set from byte 14 it is 0..255, so later packets
		// of the same frame go straight to appending payload.
		if(pendingMessage.channelId < 0) {
			pendingMessage.kind = command;
			pendingMessage.channelId = buffer[14] & 0xFF;
			pendingMessage.flags = buffer[15] & 0xFF;
			pendingMessage.requestSequence = buffer[37] & 0xFF;
			// Both 0xD0 and 0x50 have bit 0x40 set, so this branch is the one taken here. A
			// nonzero byte 36 adds 0x8000 to kind: 0x50 becomes 0x8050, which goes to
			// onSpecialPacket below.
			if((command & 0x40) != 0) {
				if((buffer[36] & 0xFF) != 0) {
					pendingMessage.kind |= 0x8000;
				}
				else if(!strictSeq) {
					pendingMessage.requestSequence = sequence;
				}
				
				pendingMessage.streamIndex = buffer[39] & 0x01;
			}
			else {
				pendingMessage.requestSequence = sequence;
			}
			
			// Time, date and size are ORed in byte by byte from 24..27, 28..31 and 16..19,
			// little-endian.
			for(int i = 0; i < 4; ++i) {
				pendingMessage.time |= (buffer[i + 24] & 0xFF) << (i * 8);				
				pendingMessage.date |= (buffer[i + 28] & 0xFF) << (i * 8);
				pendingMessage.size |= (buffer[i + 16] & 0xFF) << (i * 8);
			}
			
			if((command & 0x40) != 0) {
				pendingMessage.timestamp = (buffer[32] & 0xFF)
					| ((buffer[33] & 0xFF) << 8)
					| ((buffer[34] & 0xFF) << 16)
					| ((buffer[35] & 0xFF) << 24);
			}
			else if((command & 0x80) != 0) {
				pendingMessage.timestamp = (buffer[32] & 0xFF)
					| ((buffer[33] & 0xFF) << 8);
			}
			else {
				// With no timestamp on the wire one is generated, stepping by 60 in mode 1 and by 4
				// otherwise. From dataOffset 0 in mode 1, the first frame gets 60 and dataOffset
				// becomes 60.
				pendingMessage.timestamp = dataOffset + ((mode == 1) ? 60 : 4);
				dataOffset += ((mode == 1) ? 60 : 4);
			}
		}
		
		// Packets whose command has bit 0x40 or 0x80 set carry a 40-byte header, others 32.
		// Example: size 1040 with command 0xD0 appends 1000 bytes from offset 40. The stored
		// command is used, so continuation packets follow the first packet's layout.
		if((command & 0xC0) != 0) {
			if(size >= 40) {
				pendingMessage.buffer.write(buffer, 40, size - 40);
			}
		}
		else {
			if(size >= 32) {
				pendingMessage.buffer.write(buffer, 32, size - 32);
			}
		}
		
		if(pendingMessage.isComplete()) {
			if(listener != null) {
				if(pendingMessage.kind == 0x8050) {
					listener.onSpecialPacket(this, pendingMessage);
				}
				else {
					listener.onPacketReceived(this, pendingMessage);
				}
			}
			// Cleared even when there is no listener, so the next 0xD0 or 0x50 packet starts a new
			// frame.
			pendingMessage = null;
		}
	}
	
	/**
	 * Same header parsing as assembleNotice, for commands whose low nibble is 1, delivered through
	 * onDataPacket. Example: command 0x41 reads a 32-bit timestamp, 0x81 a 16-bit one, and 0x01
	 * gets a generated one.
	 */
	private void assembleData(int size) {
		if(pendingData == null) {
			command = buffer[12] & 0xFF;
			if((command & 0x0F) != 0x01) {
				return;
			}
			
			pendingData = new MediaFrame();
		}
		
		if(pendingData.channelId < 0) {
			pendingData.kind = command;
			pendingData.channelId = buffer[14] & 0xFF;
			pendingData.flags = buffer[15] & 0xFF;
			pendingData.requestSequence = buffer[37] & 0xFF;
			if((command & 0x40) != 0) {
				if((buffer[36] & 0xFF) != 0) {
					pendingData.kind |= 0x8000;
				}
				else if(!strictSeq) {
					pendingData.requestSequence = sequence;
				}
				
				pendingData.streamIndex = buffer[39] & 0x01;
			}
			else {
				pendingData.requestSequence = sequence;
			}
			
			for(int i = 0; i < 4; ++i) {
				pendingData.time |= (buffer[i + 24] & 0xFF) << (i * 8);				
				pendingData.date |= (buffer[i + 28] & 0xFF) << (i * 8);
				pendingData.size |= (buffer[i + 16] & 0xFF) << (i * 8);
			}
			
			if((command & 0x40) != 0) {
				pendingData.timestamp = (buffer[32] & 0xFF)
					| ((buffer[33] & 0xFF) << 8)
					| ((buffer[34] & 0xFF) << 16)
					| ((buffer[35] & 0xFF) << 24);
			}
			else if((command & 0x80) != 0) {
				pendingData.timestamp = (buffer[32] & 0xFF)
					| ((buffer[33] & 0xFF) << 8);
			}
			else {
				pendingData.timestamp = dataOffset + ((mode == 1) ? 60 : 4);
				dataOffset += ((mode == 1) ? 60 : 4);
			}
		}
		
		if((command & 0xC0) != 0) {
			if(size >= 40) {
				pendingData.buffer.write(buffer, 40, size - 40);
			}
		}
		else {
			if(size >= 32) {
				pendingData.buffer.write(buffer, 32, size - 32);
			}
		}
		
		if(pendingData.isComplete()) {
			if(listener != null) {
				listener.onDataPacket(this, pendingData);
			}
			pendingData = null;
		}
	}
	
	/**
	 * Sets disconnected, which switches sendCommandWithMode to its short form, then reports
	 * onClosed.
	 */
	private void handleDisconnect(int size) {
		disconnected = true;
		
		if(listener != null) {
			listener.onClosed(this);
		}
	}
	
	/**
	 * Input alarm is bytes 30..31 and video loss bytes 26..27, both 16-bit little-endian.
	 */
	private void handleSignal(int size) {
		int inputAlarm = ((buffer[30] & 0xFF)
			| ((buffer[31] & 0xFF) << 8));
		int videoLoss = ((buffer[26] & 0xFF)
			| ((buffer[27] & 0xFF) << 8));
		if(listener != null) {
			listener.onSignal(this, inputAlarm, videoLoss);
		}
	}
	
	/**
	 * Routes a complete packet on byte 6. The 0x29 branch also tests byte 12, checking for low
	 * nibble 1 first, so 0xD1 goes to assembleData while 0xD0 does not. Ids outside the switch are
	 * ignored, but every packet, known or not, is reported to onPacket with its full size.
	 */
	private void dispatchPacket(int size) {
		int id = buffer[6] & 0xFF;
		int code = buffer[12] & 0xFF;

		switch(id) {
		case 0x1D: handleLogin(size); break;
		case 0x23: handleSignal(size); break;
		case 0x29:
				if((code & 0x0F) == 0x01) {
					assembleData(size); 
				}
				else if(code == 0xD0) {
					assembleNotice(size);
				}
				else if(code == 0x50) {
					assembleNotice(size);
				}
				else {
					System.out.println("unknown packet type fuck >>>>" + code);
				}
				break;
		case 0x05: handleCode(size); break;
		case 0x02: handleStatus(size); break;
		case 0x2F: handleStringList(size); break;
		case 0x07: handleText(size); break;
		case 0x74: handleAudioIds(size); break;
		case 0x97: handleDates(size); break;
		case 0x87: handleDisconnect(size); break;
		}
		
		if(listener != null) {
			listener.onPacket(this, size);
		}
	}
	
	/**
	 * The last sequence used, 0..127.
	 */
	public int getSequence() {
		return sequence;
	}
	
	/**
	 * A 13-byte type 0x06 packet with one code byte. writeHeader is called directly, so the
	 * sequence is not advanced.
	 */
	public synchronized void sendCommand(int code) throws IOException {
		if(output != null) {
			sendBuffer[12] = (byte)code;			
			writeHeader(0x06, 13);
			output.write(sendBuffer, 0, 13);
			output.flush();
		}
	}
	
	/**
	 * An 18-byte type 0x08 packet: channel, command and speed, then three zero bytes. sendPreset
	 * uses the same type with byte 15 holding the preset.
	 */
	public synchronized void sendPtz(int channel, int command, int speed) throws IOException {
		if(output != null) {
			sendBuffer[12] = (byte)channel;
			sendBuffer[13] = (byte)command;
			sendBuffer[14] = (byte)speed;
			sendBuffer[15] = (byte)0;
			sendBuffer[16] = (byte)0;
			sendBuffer[17] = (byte)0;
			writeHeader(0x08, 18);
			output.write(sendBuffer, 0, 18);
			output.flush();
		}
	}
	
	/**
	 * Records mode for the timestamp step used when frames carry none. The short type 0x03 form,
	 * 16 bytes with no audio or video bytes, is sent after a 0x87 packet or for device types 4, 7,
	 * 16, 17 and 18; others get the 20-byte type 0x87 form. Both advance the sequence, and
	 * channelMask goes out as its low 16 bits, little-endian.
	 */
	public synchronized void sendCommandWithMode(int video, int audio, int channelMask, int mode) throws IOException {
		if(output != null) {
			int send_length;
			this.mode = mode;
			
			if(disconnected || deviceType == 4 || deviceType == 7 || deviceType == 18
				|| deviceType == 17 || deviceType == 16) {
				sendBuffer[12] = (byte)((channelMask >> 0) & 0xFF);
				sendBuffer[13] = (byte)((channelMask >> 8) & 0xFF);
				sendBuffer[14] = (byte)(mode & 0xFF);
				sendBuffer[15] = 0x00;
					
				writeHeaderWithSeq(0x03, 16, true);
				send_length = 16;
			}
			else {
				sendBuffer[12] = (byte)((channelMask >> 0) & 0xFF);
				sendBuffer[13] = (byte)((channelMask >> 8) & 0xFF);
				sendBuffer[14] = (byte)(mode & 0xFF);
				sendBuffer[15] = 0x00;
				sendBuffer[16] = (byte)audio;
				sendBuffer[17] = (byte)video;
				sendBuffer[18] = 0x00;
				sendBuffer[19] = 0x00;
					
				writeHeaderWithSeq(0x87, 20, true);
				send_length = 20;
			}
			
			output.write(sendBuffer, 0, send_length);
			output.flush();
		}
	}
	
	/**
	 * A 32-byte type 0x95 packet. The sequence is advanced first, so byte 13 repeats the value
	 * just placed in header byte 8. Layout: command at 12, viewMode 14..15, viewParam 16,
	 * channelMask 18..19, date 20..23, time 24..27 and refreshDelay 28, all little-endian; bytes
	 * 17 and 29..31 are zero.
	 */
	public synchronized void sendData(int command, int date, int time, int channelMask, int viewMode, int viewParam, int refreshDelay) throws IOException {
		if(output != null) {
			writeHeaderWithSeq(0x95, 32, true);
			
			sendBuffer[12] = (byte)(command & 0xFF);
			sendBuffer[13] = (byte)(sequence & 0xFF);
			
			sendBuffer[14] = (byte)((viewMode >> 0) & 0xFF);
			sendBuffer[15] = (byte)((viewMode >> 8) & 0xFF);
			
			sendBuffer[16] = (byte)(viewParam & 0xFF);
			sendBuffer[17] = 0x00;
			
			sendBuffer[18] = (byte)((channelMask >> 0) & 0xFF);
			sendBuffer[19] = (byte)((channelMask >> 8) & 0xFF);
			
			sendBuffer[20] = (byte)((date >> 0) & 0xFF);
			sendBuffer[21] = (byte)((date >> 8) & 0xFF);
			sendBuffer[22] = (byte)((date >> 16) & 0xFF);
			sendBuffer[23] = (byte)((date >> 24) & 0xFF);
			
			sendBuffer[24] = (byte)((time >> 0) & 0xFF);
			sendBuffer[25] = (byte)((time >> 8) & 0xFF);
			sendBuffer[26] = (byte)((time >> 16) & 0xFF);
			sendBuffer[27] = (byte)((time >> 24) & 0xFF);
			
			sendBuffer[28] = (byte)(refreshDelay & 0xFF);
			
			sendBuffer[29] = 0;
			sendBuffer[30] = 0;
			sendBuffer[31] = 0;
			
			output.write(sendBuffer, 0, 32);
			output.flush();
		}
	}
	
	public synchronized void sendDataExtended(
		int command, int date, int time, int channelMask, int viewMode, int viewParam, int refreshDelay, int channel) throws IOException
	{
		if(output != null) {
			writeHeaderWithSeq(0x95, 32, true);
			
			sendBuffer[12] = (byte)(command & 0xFF);
			sendBuffer[13] = (byte)(sequence & 0xFF);
			
			sendBuffer[14] = (byte)((viewMode >> 0) & 0xFF);
			sendBuffer[15] = (byte)((viewMode >> 8) & 0xFF);
			
			sendBuffer[16] = (byte)(viewParam & 0xFF);
			
			// Byte 17 is the channel plus one, or 0 when it is negative. Byte 29 below depends on the
			// deviceType field from login.
			if(channel > -1) {
				sendBuffer[17] = (byte)(channel + 1 & 0xFF);
			}
			else {
				sendBuffer[17] = 0x00;
			}
			
			sendBuffer[18] = (byte)((channelMask >> 0) & 0xFF);
			sendBuffer[19] = (byte)((channelMask >> 8) & 0xFF);
			
			sendBuffer[20] = (byte)((date >> 0) & 0xFF);
			sendBuffer[21] = (byte)((date >> 8) & 0xFF);
			sendBuffer[22] = (byte)((date >> 16) & 0xFF);
			sendBuffer[23] = (byte)((date >> 24) & 0xFF);
			
			sendBuffer[24] = (byte)((time >> 0) & 0xFF);
			sendBuffer[25] = (byte)((time >> 8) & 0xFF);
			sendBuffer[26] = (byte)((time >> 16) & 0xFF);
			sendBuffer[27] = (byte)((time >> 24) & 0xFF);
			
			sendBuffer[28] = (byte)(refreshDelay & 0xFF);
			// Example: deviceType 0x1D has low nibble 0xD and gives 2, deviceType 7 gives 1, and
			// 0x10 gives 0. startAudio applies the same mapping to its byte 14.
			if((this.deviceType & 0x0F) == 0x0D || (this.deviceType & 0x0F) == 0x0E) {
				sendBuffer[29] = 0x02;
			}
			else if((this.deviceType & 0x0F) == 0x07 || (this.deviceType & 0x0F) == 0x0B) {
				sendBuffer[29] = 0x01;
			}
			else {
				sendBuffer[29] = 0x00;
			}
			
			sendBuffer[30] = 0;
			sendBuffer[31] = 0;
			
			output.write(sendBuffer, 0, 32);
			output.flush();
		}
	}
	
	/**
	 * An open connection is closed first. On success the reader thread starts before onConnected
	 * is called, so packet callbacks may arrive on that thread before onConnected returns. Any
	 * exception, such as an unknown host or a refused connection, goes to onError and leaves
	 * connected false.
	 */
	public void connect(String address, int port) {
		if(connected) {
			disconnect();			
		}
		
		try
		{
			socket = new Socket(InetAddress.getByName(address.trim()), port);
			if (socket == null)
			{
				connected = false;
				if(listener != null) {
					listener.onError(this, "Socket Open Error");
				}
			}
			else {
				// Both streams are buffered, which is why every send method flushes after writing.
				input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				
				if(input != null && output != null) {
					connected = true;
					running = true;
					
					thread = new Thread(this);
					thread.start();
					if(listener != null) {
						listener.onConnected(this);
					}
				}
				else {
					if(input != null) input.close();
					if(output != null) output.close();
					socket.close();
					if(listener != null) {
						listener.onError(this, "Input/Output Error");
					}
				}
			}
		}
		catch(Exception e)
		{
			if(listener != null) {
				listener.onError(this, e.getLocalizedMessage());
			}
			System.out.println("Connection Error" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * A type 0x01 packet: name length at byte 13, password length at 14, name bytes from 15 and
	 * password bytes right after, both in the platform default charset. Example: a 2-byte name and
	 * a 3-byte password give a 20-byte packet. The two byte strings together must fit in 49 bytes,
	 * or arraycopy throws past the 64-byte sendBuffer.
	 */
	public synchronized void sendLogin(String name, String pass) throws IOException {
		if(output != null) {
			int l = 0;
			
			byte[] bb = name.getBytes();
			System.arraycopy(bb, 0, sendBuffer, 15, bb.length);
			sendBuffer[13] = (byte)((bb.length) & 0xFF);
			
			l = 15 + bb.length;
			
			bb = pass.getBytes();
			System.arraycopy(bb, 0, sendBuffer, l, bb.length);
			sendBuffer[14] = (byte)((bb.length) & 0xFF);
			
			l += bb.length;			
			
			writeHeader(0x01, l);
			output.write(sendBuffer, 0, l);
			output.flush();
		}
	}
	
	/**
	 * Does nothing unless connected. It must not run on the reader thread, such as inside a
	 * listener callback, because join would then wait on the calling thread itself. Any failure
	 * while closing is reported as Socket Close Error.
	 */
	public void disconnect()
	{
		if(connected) {
			// running is cleared and the socket's input shut down before join, so a reader blocked
			// in read wakes up at end of stream and the loop ends after its current pass.
			running = false;
			connected = false;
			
			try
			{		
				socket.shutdownInput();
				thread.join();
				thread.interrupt();
				
				input.close();
				output.close();
				socket.close();
				
				thread = null;
				input = null;
				output = null;
				socket = null;
			}
			catch(Exception e)
			{
				if(listener != null) {
					listener.onError(this, "Socket Close Error");
				}
				System.out.println(e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A 14-byte type 0x04 packet carrying channel as 16 bits, little-endian.
	 */
	public synchronized void sendChannel(int channel) throws IOException {
		if(output != null) {
			sendBuffer[12] = (byte)((channel >> 0) & 0xFF);
			sendBuffer[13] = (byte)((channel >> 8) & 0xFF);
						
			writeHeader(0x04, 14);
			output.write(sendBuffer, 0, 14);
			output.flush();
		}
	}
	
	public synchronized void sendPreset(int channel, int command, int speed, int preset) throws IOException {
		if(output != null) {
			sendBuffer[12] = (byte)channel;
			sendBuffer[13] = (byte)command;
			sendBuffer[14] = (byte)speed;
			sendBuffer[15] = (byte)(preset & 0xFF);
			sendBuffer[16] = (byte)0;
			sendBuffer[17] = (byte)0;
			writeHeader(0x08, 18);
			output.write(sendBuffer, 0, 18);
			output.flush();
		}
	}
	
	/**
	 * A 16-byte type 0x1C packet with four zero payload bytes.
	 */
	public synchronized void sendStatusQuery() throws IOException {
		if(output != null) {
			sendBuffer[12] = 0;
			sendBuffer[13] = 0;
			sendBuffer[14] = 0;
			sendBuffer[15] = 0;
			writeHeader(0x1C, 16);
			output.write(sendBuffer, 0, 16);
			output.flush();
		}
	}
	
	/**
	 * channel must be 0..15, since getAudioId indexes the 16-slot array. Nothing is sent for a
	 * negative id; before any 0x74 packet every slot is 0, so id 0 is sent. The 16-byte type 0x3D
	 * packet holds the id, 0x04 or 0x00 from audioFormat, then the device-type byte.
	 */
	public synchronized void startAudio(int channel) throws IOException {
		int audioId = getAudioId(channel);
		if(audioId >= 0 && audioId != 0xFF) {
			if(output != null) {
				sendBuffer[12] = (byte)(audioId & 0xFF);
							
				if(audioFormat == 4) {
					sendBuffer[13] = (byte)0x04;
				}
				else {
					sendBuffer[13] = (byte)0x00;
				}
				
				if((this.deviceType & 0x0F) == 0x0D || (this.deviceType & 0x0F) == 0x0E) {
					sendBuffer[14] = (byte)0x02;
				}
				else if((this.deviceType & 0x0F) == 0x07 || (this.deviceType & 0x0F) == 0x0B) {
					sendBuffer[14] = (byte)0x01;
				}
				else {
					sendBuffer[14] = (byte)0x00;
				}
				
				sendBuffer[15] = (byte)0x00;
				
				writeHeader(0x3D, 16);
				output.write(sendBuffer, 0, 16);
				output.flush();
			}
		}
	}
	
	public synchronized void requestCameraInfo() throws IOException {
		if(output != null) {
			// A header-only 12-byte packet. The nested sendPoll and sendCloseRequest re-enter this
			// object's lock, so no other send can come between the three packets.
			writeHeader(0x2E, 12);
			output.write(sendBuffer, 0, 12);
			output.flush();
			// The camera info request, a poll and the close request are sent in this order.
			sendPoll();
			
			sendCloseRequest();
		}
	}
	
	/**
	 * A 20-byte type 0x8D packet: value as 32 bits little-endian, then four zero bytes.
	 */
	public synchronized void sendPlaybackFlow(int value) throws IOException {
		if(output != null) {
			sendBuffer[12] = (byte)((value >> 0) & 0xFF);
			sendBuffer[13] = (byte)((value >> 8) & 0xFF);
			sendBuffer[14] = (byte)((value >> 16) & 0xFF);
			sendBuffer[15] = (byte)((value >> 24) & 0xFF);
			
			sendBuffer[16] = 0;
			sendBuffer[17] = 0;
			sendBuffer[18] = 0;
			sendBuffer[19] = 0;
			
			writeHeader(0x8D, 20);
			output.write(sendBuffer, 0, 20);
			output.flush();
		}
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for channels outside 0..15.
	 */
	public int getAudioId(int channel) {
		return audioIds[channel];
	}
	
	/**
	 * A header-only type 0x2A packet followed by a poll, both under one hold of the lock.
	 */
	public synchronized void sendKeepAlive() throws IOException {
		if(output != null) {
			writeHeader(0x2A, 12);
			output.write(sendBuffer, 0, 12);
			output.flush();
			
			sendPoll();
		}
	}
	
	public synchronized void sendCloseRequest() throws IOException {
		if(output != null) {
			writeHeader(0x73, 12);
			output.write(sendBuffer, 0, 12);
			output.flush();
		}	
	}
	
	public synchronized void stopAudio() throws IOException
	{
		if(output != null) {
			writeHeader(0x3E, 12);
			output.write(sendBuffer, 0, 12);
			output.flush();
		}
	}
	
	/**
	 * A type 0x95 packet with command 0, channelMask 0xFFFF and every other field zero. Like
	 * sendData it advances the sequence, and it sends nothing without an output stream.
	 */
	public synchronized void stopPlayback() throws IOException
	{
		sendData(0, 0, 0, 0xFFFF, 0, 0, 0);
	}
	
	/**
	 * A 16-byte type 0x96 packet with four zero payload bytes.
	 */
	public synchronized void requestRecordRange() throws IOException
	{
		if(output != null) {
			sendBuffer[12] = 0;
			sendBuffer[13] = 0;
			sendBuffer[14] = 0;
			sendBuffer[15] = 0;
			
			writeHeader(0x96, 16);
			output.write(sendBuffer, 0, 16);
			output.flush();
		}
	}
	
	/**
	 * Byte 99 of the last login reply, or 0 before login.
	 */
	public int getAudioFormat() {
		return audioFormat;
	}
	
	/**
	 * A header-only type 0x22 packet, also sent by requestCameraInfo and sendKeepAlive.
	 */
	public synchronized void sendPoll() throws IOException {		
		if(output != null) {
			writeHeader(0x22, 12);
			output.write(sendBuffer, 0, 12);
			output.flush();
		}
	}

	/**
	 * The reader loop, run on the thread started by connect until running is false. Each pass
	 * either resumes the body of a pending 0xA1 packet or gathers the 6 header bytes, which may
	 * take several reads. The length is bytes 0..3 big-endian plus 4, so 00 00 00 09 means a
	 * 13-byte packet with 7 bytes after the header.
	 */
	@Override
	public void run()
	{
		while(running) {
			try {
				if(input != null) {
					// Resumes a body cut short by readBody; the packet is dispatched only once
					// received reaches the full length.
					if(pendingLength != 0) {
						readBody(pendingLength - received);
						if(pendingLength == received) {
							dispatchPacket(received);
							received = 0;
							pendingLength = 0;
						}
					}
					else {
						// Reads only the bytes still missing from the 6-byte header, so a partial
						// header is completed over later passes.
						int read_bytes = input.read(buffer, received, 6 - received);
						if(read_bytes > 0) {
							received += read_bytes;
							if(received == 6) {
								int packet_length = ((buffer[3] & 0xFF) | ((buffer[2] << 8) & 0xFF00) | ((buffer[1] << 16) & 0xFF0000) | ((buffer[0] << 24) & 0xFF000000)) + 4;
								int packet_type = buffer[5] & 0xFF;
								
								switch(packet_type)
								{
								case 0xA1:
									// Only 0xA1 packets carry a body. Its length must exceed the 6
									// header bytes already read and stay under the 0x40000-byte
									// buffer; otherwise no body is read for it and received starts
									// again from 0.
									if(packet_length > 6 && packet_length < 0x40000) {
										readBody(packet_length - 6);
										if(packet_length == received) {
											// Byte 7 of every complete 0xA1 packet is kept in
											// errorCode before dispatch.
											errorCode = buffer[7] & 0xFF;
											dispatchPacket(received);
											received = 0;
											pendingLength = 0;
										}
										else {
											pendingLength = packet_length;
										}
									}
									else {
										received = 0;
									}
									break;
								
								case 0x01:
									/** keep alive packet */									
									received = 0;
									System.out.println("<<< NET Alive");
									break;
									
								case 0x11:
									/** error packet */
									readBody(packet_length - 6);
									received = 0;
									errorCode = buffer[7] & 0xFF;
									if(listener != null)
									{
										// errorCode indexes the 17 messages loaded in the
										// constructor; other values are passed on as a decimal
										// string.
										if(errorCode >= 0 && errorCode < errorMessages.size()) {
											listener.onError(this, errorMessages.elementAt(errorCode));
										}
										else {
											listener.onError(this, Integer.toString(errorCode));
										}
									}
									System.out.println("<<< NET CLOSED:" + errorCode);
									break;
									
								default:
									received = 0;
									System.out.println("<<<NET Unknown Packet:"+Integer.toHexString(packet_type)+", size:"+packet_length);
									break;
								}
								
								// Sleeps 2 ms after a full header is handled, 5 ms while a header
								// is still partial, 10 ms after an empty read and 1000 ms while
								// there is no input stream.
								Thread.sleep(2);
							}
							else {
								Thread.sleep(5);
							}
						}
						else if(read_bytes < 0) {
							// End of stream: the DVR closed the link, so the loop ends and the
							// listener hears of it.
							running = false;
							if(listener != null) {
								listener.onError(this, null);
							}
						}
						else {
							Thread.sleep(10);
						}
					}
				}
				else {
					Thread.sleep(1000);
				}
			} catch(IOException e) {
				System.out.println("IO ERROR:" + e);
				e.printStackTrace();
				if(listener != null) {
					listener.onError(this, e.getLocalizedMessage());
				}
			} catch(Exception e) {
				System.out.println("ERROR:" + e);
				e.printStackTrace();
				if(listener != null) {
					listener.onError(this, e.getLocalizedMessage());
				}
			}
		}
	}

}
