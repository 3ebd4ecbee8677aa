/*
 * Declares native H.264 and generic decoding, brightness and contrast entry points, and chooses a
 * native library in its static initializer. The initializer reads /proc/cpuinfo and loads the
 * armv7 build only when the text contains " neon ". A read failure, no match, or an armv7 link
 * error all lead to the armv6 build.
 */
package kr.co.quadania.android;

import java.io.IOException;
import java.io.InputStream;

public final class XDecoder
{
	public native static int decode_h264(int handle, byte[] inputBuffer, int inputSize, int[] outputBuffer, int displayIndex, int renderFlag);

	public native static int decode(int handle, byte[] inputBuffer, int inputSize, int[] outputBuffer, int displayIndex);
	/**
	 * Set brightness
	 */
	public native static int setBrightness(int channel, int value, int get);
	/**
	 * Set contrast
	 */
	public native static int setContrast(int channel, int value, int get);

	public native static int clean();

	static
	{
		// use the ARMv7 library only when the CPU reports NEON support
		boolean useV6 = false;

		try
		{
			ProcessBuilder runCommand = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo");
			Process myproc = runCommand.start();
			InputStream inputStream = myproc.getInputStream();

			int numRead;
			byte[] buffer = new byte[1024];
			StringBuilder cpuinfo = new StringBuilder();

			// Reads in chunks of up to 1024 bytes and stops at the first match. Reaching end of
			// stream without a match selects armv6.
			while(true)
			{
				numRead = inputStream.read(buffer);
				if(numRead == -1)
				{
					useV6 = true;
					break;
				}
				cpuinfo.append(new String(buffer, 0, numRead));
				// The whole accumulated text is searched each time, so a match split across two
				// reads is still found.
				if(cpuinfo.toString().toLowerCase().indexOf(" neon ") != -1) break;
			}

			inputStream.close();
			myproc.destroy();

		}
		catch(IOException e)
		{
			e.printStackTrace();
			useV6 = true;
		}

		try
		{
			if(useV6 == true)
			{
				System.loadLibrary("SecubeDecoder_armv6");
			}
			else
			{
				System.loadLibrary("SecubeDecoder_armv7");
			}
		}
		catch(UnsatisfiedLinkError err)
		{
			// Fallback when the armv7 library cannot be linked. If armv6 also fails, the error
			// escapes the static initializer.
			System.loadLibrary("SecubeDecoder_armv6");
		}
	}
}
