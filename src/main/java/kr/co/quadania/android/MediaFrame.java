/*
 * Holds one media frame being assembled: header fields plus a byte buffer that fills until it
 * reaches the declared size.
 */
package kr.co.quadania.android;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

public final class MediaFrame
{
	public int size = 0;
	public int flags;
	public int kind = 0;
	public int channelId = -1;
	public int timestamp = 0;
	public int time = 0;
	public int date = 0;
	public int requestSequence = 0;
	public int streamIndex = 0;
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Builds a yyyyMMddHHmmss string by appending hour, minute and second from an HHMMSS int, each
	 * zero-padded to two digits. For example, time 93007 gives hour 9, minute 30, second 7, which
	 * appends "093007".
	 */
	public static java.util.Date parseDate(int date, int time) {
		java.util.Date result = null;
		try {
			String str = "" + date;
			int hour = time / 10000;
			int minute = (time % 10000) / 100;
			int second = time % 100;

			if (hour < 10)
				str = str + "0";
			str = str + hour;

			if (minute < 10)
				str = str + "0";
			str = str + minute;

			if (second < 10)
				str = str + "0";
			str = str + second;

			result = new SimpleDateFormat("yyyyMMddHHmmss").parse(str);
		} catch (java.text.ParseException ex) {
			// A string that cannot be parsed yields the current time rather than null.
			result = new java.util.Date();
		}
		return result;
	}

	public java.util.Date getDate() {
		return parseDate(date, time);
	}

	boolean isComplete() {
		// With size 0 a frame is never complete, whatever the buffer holds.
		return size > 0 && buffer.size() >= size;
	}

	@Override
	public String toString() {
		return "CHID:" + channelId + ", flags:" + flags + ", size:" + size;
	}
}
