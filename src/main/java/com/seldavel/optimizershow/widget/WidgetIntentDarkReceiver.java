/*
 * Routes the dark widget's three tap broadcasts: clear and refresh become starts of
 * WidgetIntentService tagged with theme 1, and launch opens MainActivity.
 */
package com.seldavel.optimizershow.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldavel.optimizershow.MainActivity;

public class WidgetIntentDarkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				("com.seldavel.optimizershow.UPDATE_WIDGET_CLEAR"))) {
			// Taps arriving while WidgetIntentService.updating is true are dropped, not queued;
			// nothing marks them for later.
			if (!WidgetIntentService.updating)
				startClearService(context);
		}
		if (intent.getAction().equals(
				("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH"))) {
			if (!WidgetIntentService.updating)
				startRefreshService(context);
		}
		if (intent.getAction().equals(
				("com.seldavel.optimizershow.UPDATE_WIDGET_LAUNCH_APP"))) {
	  		Intent mainIntent = new Intent(context,
	  				MainActivity.class);
	  		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with
	  		// SINGLE_TOP brings an existing MainActivity forward instead of stacking another.
	  		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	  				| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  		context.startActivity(mainIntent);
		}
	}

	private void startClearService(Context context) {
		Intent updateIntent = new Intent(
				context.getApplicationContext(), WidgetIntentService.class);
		updateIntent.setPackage("com.seldavel.optimizershow");
		updateIntent.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_CLEAR");
		// Theme 1 tags the request as coming from this dark receiver; the refresh path sets the
		// same value.
		updateIntent.putExtra("theme", 1);
		context.startService(updateIntent);
	}

	private void startRefreshService(Context context) {
		Intent updateIntent = new Intent(
				context.getApplicationContext(), WidgetIntentService.class);
		updateIntent.setPackage("com.seldavel.optimizershow");
		updateIntent.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH");
		updateIntent.putExtra("theme", 1);
		context.startService(updateIntent);
	}
}
