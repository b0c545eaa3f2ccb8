/*
 * Receives each formatted line from Logger.
 */
package kpn.soft.dev.kpntunnel.util;

public interface LogSink
{
	void appendLog(String log);
}
