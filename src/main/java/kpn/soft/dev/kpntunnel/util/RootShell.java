/*
 * Runs shell commands through su. requestRoot checks that the shell runs as uid 0, addCommands
 * queues lines, and execute writes them all followed by exit. runQuietly combines these steps and
 * always ends the shell afterwards.
 */
package kpn.soft.dev.kpntunnel.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RootShell
{
	private Process process = null;
	private final List<String> commands = new ArrayList<String>();

	// without keepShell the shell ends after its answer
	public boolean requestRoot(boolean keepShell)
	{
		boolean root = false;
		try
		{
			process = new ProcessBuilder("su").redirectErrorStream(true).start();
			process.getOutputStream().write("id\n".getBytes());
			process.getOutputStream().flush();
			String answer = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			// Root counts only if the first output line of id contains uid=0. Failing to start su
			// counts as no root.
			root = answer != null && answer.contains("uid=0");
		}
		catch (Exception e)
		{
		}
		if (!root || !keepShell)
			terminate();
		return root;
	}

	public void addCommands(List commandList)
	{
		commands.addAll(commandList);
	}

	public boolean execute()
	{
		try
		{
			OutputStream input = process.getOutputStream();
			for (String command : commands)
				input.write((command + "\n").getBytes());
			input.write("exit\n".getBytes());
			// Closing stdin and draining the merged output lets the shell finish before waitFor.
			input.close();
			while (process.getInputStream().read() != -1)
				;
			// True only for exit status 0. With no live shell, or on any error, the result is
			// false.
			return process.waitFor() == 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void runQuietly()
	{
		// An already open shell is reused.
		if (process != null || requestRoot(true))
			execute();
		terminate();
	}

	public void terminate()
	{
		if (process != null)
			process.destroy();
		process = null;
	}
}
