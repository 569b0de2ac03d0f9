/*
 * Draws the dark widget: onUpdate wires its buttons to broadcasts for WidgetIntentDarkReceiver,
 * pushes the layout to every dark instance, then sends a refresh broadcast so the receiver starts
 * the update job that fills in the readings. The intent builders and pushUpdate are public static,
 * so other classes can build the same intents and push views.
 */
package com.seldavel.optimizershow.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.seldavel.optimizershow.R;

public class WidgetDarkProvider extends AppWidgetProvider {

	/**
	 * appWidgetIds is ignored; pushUpdate addresses every instance through the provider's
	 * ComponentName.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_2);
		views.setOnClickPendingIntent(R.id.refresh_button,
				refreshPendingIntent(context));
		views.setOnClickPendingIntent(R.id.clear_button,
				clearPendingIntent(context));
		// Tapping the widget body and tapping the launch button both open the app.
		views.setOnClickPendingIntent(R.id.buttonContainer,
				launchAppPendingIntent(context));
		views.setOnClickPendingIntent(R.id.launch_app_button,
				launchAppPendingIntent(context));
		pushUpdate(context, views);
		// The pushed views carry no reading yet; this refresh makes the receiver start the update
		// job, so a reading appears as soon as the widget is placed.
		Intent updateIntent = new Intent(context,
				WidgetIntentDarkReceiver.class);
		updateIntent
				.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH");
		updateIntent.setPackage("com.seldavel.optimizershow");
		context.sendBroadcast(updateIntent);
	}

	/**
	 * All three builders use request code 0; their intents still differ by action, so each gets
	 * its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes an existing match instead of making
	 * another.
	 */
	public static PendingIntent clearPendingIntent(Context context) {
		Intent clearIntent = new Intent(context,
				WidgetIntentDarkReceiver.class);
		clearIntent.setPackage("com.seldavel.optimizershow");
		clearIntent.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_CLEAR");
		return PendingIntent.getBroadcast(context,
				0, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent refreshPendingIntent(Context context) {
		Intent refreshIntent = new Intent(context,
				WidgetIntentDarkReceiver.class);
		refreshIntent.setPackage("com.seldavel.optimizershow");
		refreshIntent
				.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH");
		return PendingIntent.getBroadcast(
				context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent launchAppPendingIntent(Context context) {
		Intent launchAppIntent = new Intent(context,
				WidgetIntentDarkReceiver.class);
		launchAppIntent.setPackage("com.seldavel.optimizershow");
		launchAppIntent
				.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_LAUNCH_APP");
		return PendingIntent.getBroadcast(
				context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

	/**
	 * Replaces the whole view of every placed dark widget at once, so callers must send a complete
	 * RemoteViews each time.
	 */
	public static void pushUpdate(Context context, RemoteViews views) {
		ComponentName myWidget = new ComponentName(
				context.getApplicationContext(), WidgetDarkProvider.class);
		AppWidgetManager manager = AppWidgetManager
				.getInstance(context.getApplicationContext());
		manager.updateAppWidget(myWidget, views);
	}
}
