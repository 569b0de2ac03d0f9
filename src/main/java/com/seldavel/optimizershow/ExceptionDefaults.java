/*
 * Holds one shared, mutable map from process name to display label, filled once by the static
 * initializer when the class is first used.
 */
package com.seldavel.optimizershow;

import java.util.HashMap;

/**
 * The built-in list of processes that the clear job never kills: process name to label.
 */
public class ExceptionDefaults {
	public static HashMap<String, String> exceptionList = new HashMap<String, String>();

	static {
		exceptionList.put("system", "Android System");
		exceptionList.put("com.android.systemui", "System UI");
		exceptionList.put("com.android.phone", "Phone");
		exceptionList.put("com.android.launcher", "Launcher");
		// Both launcher package names carry the same label; the keys stay unique, so both entries
		// are kept.
		exceptionList.put("com.android.launcher3", "Launcher");
		exceptionList.put("com.android.inputmethod.latin", "Keyboard");
		exceptionList.put("android.process.media", "Media");
		exceptionList.put("android.process.acore", "Contacts Storage");
		exceptionList.put("com.android.bluetooth", "Bluetooth");
		exceptionList.put("com.android.nfc", "NFC");
		exceptionList.put("com.android.settings", "Settings");
		exceptionList.put("com.google.android.gms", "Google Play services");
	}
}
