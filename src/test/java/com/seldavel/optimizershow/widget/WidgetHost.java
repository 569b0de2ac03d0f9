/*
 * Drives the real providers, receiver and update service inside Robolectric: setDevice fixes
 * memory and the process list, place creates a widget and settle runs every broadcast and service
 * start it causes, tap clicks a button in a widget's inflated view, and the read helpers pull text
 * and bar progress back out. Shared state is the static killed list and Robolectric's queues of
 * started services and activities, so calls go in the order setDevice, place, then tap and read.
 */
package com.seldavel.optimizershow.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.seldavel.optimizershow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start. Robolectric is the home screen and the device: this sets the device's memory and
 * processes, places one white and one dark widget, applies the taps and prints what each widget
 * shows after each step. Run as
 * mvn -q test -Dtest=WidgetHost -Dtotal=4000 -Dfree=1000 -Dprocesses=name:pid,... -Dtaps=white:refresh,dark:clear
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetHost.HomeScreen.class, WidgetHost.Device.class })
public class WidgetHost {

	/** The home screen's part that Robolectric lacks: a push by ComponentName reaches the placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to the ids created for it, so a push for one provider never
			// touches the other provider's widgets.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** The device's part: every name given to killBackgroundProcesses. */
	@Implements(ActivityManager.class)
	public static class Device extends ShadowActivityManager {
		/**
		 * Static, so it outlives each shadow instance; setDevice and print clear it between steps.
		 */
		static final List<String> killed = new ArrayList<String>();

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Memory in MB; processes as name:pid,name:pid. */
	static void setDevice(long totalMb, long freeMb, String processes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// MB to bytes, so 4000 becomes 4,194,304,000, which MemoryUtils divides back to 4000.
		info.totalMem = totalMb * 1024 * 1024;
		info.availMem = freeMb * 1024 * 1024;
		ShadowActivityManager device = shadowOf((ActivityManager) app()
				.getSystemService(Context.ACTIVITY_SERVICE));
		device.setMemoryInfo(info);
		List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>();
		// An empty string splits to one empty piece, skipped here; every other piece needs a name
		// and an integer pid, or the indexing or parseInt throws.
		for (String process : processes.split(","))
			if (!process.isEmpty()) {
				String[] namePid = process.split(":");
				running.add(new RunningAppProcessInfo(namePid[0], Integer
						.parseInt(namePid[1]), null));
			}
		device.setProcesses(running);
		Device.killed.clear();
	}

	static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(
				provider, layout);
		// Settling here runs the refresh broadcast sent from onUpdate, so the widget shows a
		// reading as soon as it is placed.
		settle();
		return id;
	}

	static void tap(int widgetId, int buttonId) {
		// The view is the widget's inflated RemoteViews, so the click fires the PendingIntent set
		// on that button.
		widgetView(widgetId).findViewById(buttonId).performClick();
		settle();
	}

	/** Delivers the broadcasts and runs each WidgetIntentService start, until none is left. */
	static void settle() {
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Each service run can push views or send more broadcasts, so the looper is drained again
		// after it and the loop repeats until no start is queued.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// onHandleIntent is called directly on a created service, so the job runs
			// synchronously on the test thread.
			Robolectric.buildIntentService(WidgetIntentService.class, intent)
					.create().get().onHandleIntent(intent);
			ShadowLooper.idleMainLooper();
		}
	}

	static View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
	}

	static String text(int widgetId, int viewId) {
		return ((TextView) widgetView(widgetId).findViewById(viewId)).getText()
				.toString();
	}

	static int bar(int widgetId) {
		return ((ProgressBar) widgetView(widgetId).findViewById(
				R.id.widgetProgressBar1)).getProgress();
	}

	@Test
	public void run() {
		// Missing properties fall back to 4000 MB total, 1000 MB free and no processes.
		setDevice(Long.getLong("total", 4000), Long.getLong("free", 1000),
				System.getProperty("processes", ""));
		int white = place(WidgetWhiteProvider.class, R.layout.widget_layout);
		int dark = place(WidgetDarkProvider.class, R.layout.widget_layout_2);
		print("placed", white, dark);
		for (String step : System.getProperty("taps", "").split(",")) {
			if (step.isEmpty())
				continue;
			String[] widgetButton = step.split(":");
			// Any name other than dark picks the white widget, and any button other than refresh
			// or clear picks launch.
			tap(widgetButton[0].equals("dark") ? dark : white,
					widgetButton[1].equals("refresh") ? R.id.refresh_button
							: widgetButton[1].equals("clear") ? R.id.clear_button
									: R.id.launch_app_button);
			print(step, white, dark);
		}
	}

	private static void print(String step, int white, int dark) {
		// Taking the next started activity removes it from the queue, so each step reports only
		// what it launched.
		Intent started = shadowOf(app()).getNextStartedActivity();
		System.out.println(step + "\n  white: " + shows(white) + "\n  dark:  "
				+ shows(dark) + "\n  killed: " + Device.killed
				+ "\n  started: " + (started == null ? "none" : started
						.getComponent().getClassName()));
		Device.killed.clear();
	}

	private static String shows(int widgetId) {
		return text(widgetId, R.id.textview1) + " | "
				+ text(widgetId, R.id.textview2) + " | "
				+ text(widgetId, R.id.textview3) + " | bar " + bar(widgetId);
	}
}
