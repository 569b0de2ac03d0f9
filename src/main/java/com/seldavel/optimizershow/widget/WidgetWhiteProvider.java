/*
 * Binds the white widget's buttons and pushes its views. onUpdate attaches clear, refresh and
 * launch broadcasts aimed at WidgetIntentWhiteReceiver, pushes that bare layout, then sends a
 * refresh broadcast so the service fills in the memory figures. The static helpers are shared with
 * WidgetIntentService, which rebinds the same intents at the end of each run.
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

public class WidgetWhiteProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);
		views.setOnClickPendingIntent(R.id.refresh_button,
				refreshPendingIntent(context));
		views.setOnClickPendingIntent(R.id.clear_button,
				clearPendingIntent(context));
		views.setOnClickPendingIntent(R.id.buttonContainer,
				launchAppPendingIntent(context));
		views.setOnClickPendingIntent(R.id.launch_app_button,
				launchAppPendingIntent(context));
		pushUpdate(context, views);
		// Going through the receiver rather than starting the service directly keeps its updating
		// check in force.
		Intent updateIntent = new Intent(context,
				WidgetIntentWhiteReceiver.class);
		updateIntent
				.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH");
		updateIntent.setPackage("com.seldavel.optimizershow");
		context.sendBroadcast(updateIntent);
	}

	public static PendingIntent clearPendingIntent(Context context) {
		Intent clearIntent = new Intent(context,
				WidgetIntentWhiteReceiver.class);
		clearIntent.setPackage("com.seldavel.optimizershow");
		clearIntent.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_CLEAR");
		// All three PendingIntents use request code 0, but their actions differ, so the system
		// keeps them apart; FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras.
		return PendingIntent.getBroadcast(context,
				0, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent refreshPendingIntent(Context context) {
		Intent refreshIntent = new Intent(context,
				WidgetIntentWhiteReceiver.class);
		refreshIntent.setPackage("com.seldavel.optimizershow");
		refreshIntent
				.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH");
		return PendingIntent.getBroadcast(
				context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent launchAppPendingIntent(Context context) {
		Intent launchAppIntent = new Intent(context,
				WidgetIntentWhiteReceiver.class);
		launchAppIntent.setPackage("com.seldavel.optimizershow");
		launchAppIntent
				.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_LAUNCH_APP");
		return PendingIntent.getBroadcast(
				context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

	public static void pushUpdate(Context context, RemoteViews views) {
		// Addressing the provider by ComponentName updates every placed instance of this widget at
		// once with the same views.
		ComponentName myWidget = new ComponentName(
				context.getApplicationContext(), WidgetWhiteProvider.class);
		AppWidgetManager manager = AppWidgetManager
				.getInstance(context.getApplicationContext());
		manager.updateAppWidget(myWidget, views);
	}
}
