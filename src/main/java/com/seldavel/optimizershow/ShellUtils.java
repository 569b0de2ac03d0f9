/*
 * Runs an external command with Runtime.exec and gathers its standard output line by line.
 */
package com.seldavel.optimizershow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellUtils {
	/**
	 * Runs the command on the device and returns its standard output, one line an entry; null
	 * when it cannot be run.
	 */
	public static ArrayList<String> execute(String[] command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			// Waits only after the output reaches end of stream; the exit status is not checked.
			process.waitFor();
			return lines;
		} catch (Exception e) {
			// Any exception, from exec, reading or waitFor, yields null and drops the lines
			// already read.
			return null;
		}
	}
}
