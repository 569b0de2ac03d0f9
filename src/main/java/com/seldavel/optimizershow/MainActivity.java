/*
 * Shows activity_main on creation and holds no other logic; the widgets' receiver starts it with
 * the NEW_TASK, CLEAR_TOP and SINGLE_TOP flags.
 */
package com.seldavel.optimizershow;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher screen, which the widgets' launch button opens.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
