/*
 * Reads total and available memory from ActivityManager, scales byte counts into readable units,
 * and turns a SharedPreferences file into a string map; every method is static and keeps no state
 * between calls.
 */
package com.seldavel.optimizershow;

import android.app.ActivityManager;
import android.content.Context;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory readings and saved maps for the widgets.
 */
public class MemoryUtils {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/** The device's total memory in MB. */
	public static long totalMemory(Context context) {
		// Integer division truncates to whole MB, so 4,194,304,000 bytes give 4000 and any
		// remainder under 1 MB is dropped.
		return memoryInfo(context).totalMem / (1024 * 1024);
	}

	/** The device's available memory in MB. */
	public static long freeMemory(Context context) {
		return memoryInfo(context).availMem / (1024 * 1024);
	}

	private static ActivityManager.MemoryInfo memoryInfo(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryInfo(info);
		return info;
	}

	/**
	 * The size in the largest unit in which it is at least 1, steps of 1024, for example
	 * "3.91 GB" for 4000 MB with "#,##0.##".
	 */
	public static String formatSize(long bytes, String pattern) {
		double size = bytes;
		int unit = 0;
		// The unit bound stops at TB, so larger sizes stay in TB: 2^51 bytes shows as 2,048 TB.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat(pattern).format(size) + " " + UNITS[unit];
	}

	/**
	 * The map saved in the SharedPreferences of that name, or null when nothing has been saved.
	 */
	public static HashMap<String, String> loadMap(Context context, String name) {
		Map<String, ?> saved = context.getSharedPreferences(name,
				Context.MODE_PRIVATE).getAll();
		// A file with no entries also gives null, so an empty saved map cannot be told apart from
		// none.
		if (saved.isEmpty())
			return null;
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : saved.entrySet())
			map.put(entry.getKey(), String.valueOf(entry.getValue()));
		return map;
	}
}
