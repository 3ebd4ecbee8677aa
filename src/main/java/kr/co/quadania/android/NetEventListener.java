/*
 * Callbacks through which NetService reports connection events, decoded packets and errors, each
 * passed the NetService that raised it; most are called from that service's reader thread.
 */
package kr.co.quadania.android;

import java.util.Date;
import java.util.Hashtable;

public interface NetEventListener {
	public void onConnected(NetService net);
	public void onPacket(NetService net, int size);
	public void onSignal(NetService net, int inputAlarm, int videoLoss);
	public void onStatus(NetService net, int state, int channels, int master);
	public void onLogin(NetService net, int deviceType, int channelCount, int playbackSupport, int flags);
	public void onTextMessage(NetService net, int channel, String text);
	/**
	 * NetService passes null as the message when the stream ends.
	 */
	public void onError(NetService net, String message);
	public void onDates(NetService net, Date startAt, Date endAt, int status);
	public void onStringList(NetService net, Hashtable values);
	public void onPacketReceived(NetService net, MediaFrame frame);
	public void onClosed(NetService net);
	public void onSpecialPacket(NetService net, MediaFrame frame);
	public void onCode(NetService net, int code);
	public void onDataPacket(NetService net, MediaFrame frame);
}
