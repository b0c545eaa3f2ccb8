/*
 * Writes each message to the Android log and, if a sink is set, to that one shared sink as "tag:
 * message".
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Log;

public class Logger
{
	private static LogSink sink = null;

	public static void setSink(LogSink logSink)
	{
		// Replaces any earlier sink. Passing null stops forwarding.
		sink = logSink;
	}

	public static void log(String tag, String message)
	{
		Log.i(tag, String.valueOf(message));
		if (sink != null)
			sink.appendLog(tag + ": " + message);
	}
}
