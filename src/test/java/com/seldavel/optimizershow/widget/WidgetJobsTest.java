/*
 * Checks the widget jobs end to end through WidgetHost: readings at placement and after refresh,
 * dropped taps, unit steps, the dark theme path, which processes clear kills, the saved exception
 * list and the launch button. Each test sets the device before placing widgets, since the readings
 * come from the shadowed memory info.
 */
package com.seldavel.optimizershow.widget;

import static com.seldavel.optimizershow.widget.WidgetHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldavel.optimizershow.MainActivity;
import com.seldavel.optimizershow.MemoryUtils;
import com.seldavel.optimizershow.R;
import com.seldavel.optimizershow.ShellUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetHost.HomeScreen.class, WidgetHost.Device.class })
public class WidgetJobsTest {
	// systemui is in the built-in list and the last entry is the app's own package, so only the
	// two example processes should be killed.
	private static final String PROCESSES = "com.android.systemui:101,com.example.game:202,"
			+ "com.example.chat:203,com.seldavel.optimizershow:204";

	private static void assertShows(int widget, String memory, String total, String free, int bar) {
		assertEquals(memory, text(widget, R.id.textview1));
		assertEquals(total, text(widget, R.id.textview2));
		assertEquals(free, text(widget, R.id.textview3));
		assertEquals(bar, WidgetHost.bar(widget));
	}

	@Test
	public void whiteWidgetShowsReadingWhenPlacedAndAfterRefresh() {
		setDevice(4000, 1000, "");
		int white = place(WidgetWhiteProvider.class, R.layout.widget_layout);
		// 75 is the used share, (4000 − 1000) / 4000; 4000 MB passes 1024 and shows in GB, while
		// 1000 MB stays in MB.
		assertShows(white, "Memory: 75 %", "Total: 3.91 GB", "Free: 1,000 MB", 75);

		setDevice(2048, 1536, "");
		tap(white, R.id.refresh_button);
		// 512 of 2048 MB used gives 25; 2048 MB is exactly 2 GB and 1536 MB is 1.5 GB.
		assertShows(white, "Memory: 25 %", "Total: 2 GB", "Free: 1.5 GB", 25);
	}

	@Test
	public void tapWhileUpdatingIsDropped() {
		setDevice(4000, 1000, "");
		int white = place(WidgetWhiteProvider.class, R.layout.widget_layout);
		// The static flag is set directly and reset in finally, since it would otherwise leak into
		// later tests.
		WidgetIntentService.updating = true;
		try {
			widgetView(white).findViewById(R.id.refresh_button).performClick();
			widgetView(white).findViewById(R.id.clear_button).performClick();
			ShadowLooper.idleMainLooper();
			// No queued service start shows that both taps were dropped at the receiver.
			assertNull(shadowOf(app()).getNextStartedService());
		} finally {
			WidgetIntentService.updating = false;
		}
	}

	@Test
	public void formatSizeStepsThroughUnits() {
		assertEquals("1,023 B", MemoryUtils.formatSize(1023, "#,##0.##"));
		assertEquals("1 KB", MemoryUtils.formatSize(1024, "#,##0.##"));
		// 2L << 50 is 2^51 bytes, past 1024 TB, yet the unit stays at TB.
		assertEquals("2,048 TB", MemoryUtils.formatSize(2L << 50, "#,##0.##"));
	}

	@Test
	public void darkWidgetShowsReadingAndTapsGoThroughThemeOne() {
		setDevice(4000, 1000, "");
		int white = place(WidgetWhiteProvider.class, R.layout.widget_layout);
		int dark = place(WidgetDarkProvider.class, R.layout.widget_layout_2);
		assertShows(dark, "Memory: 75 %", "Total: 3.91 GB", "Free: 1,000 MB", 75);
		// The text colour checks that the dark layout, not the white one, was inflated.
		assertEquals(0xFFF5F5F5, ((TextView) widgetView(dark).findViewById(R.id.textview1))
				.getCurrentTextColor());

		setDevice(2048, 1536, "");
		widgetView(dark).findViewById(R.id.refresh_button).performClick();
		ShadowLooper.idleMainLooper();
		// peekNextStartedService leaves the start queued, so settle still runs it.
		assertEquals(1, shadowOf(app()).peekNextStartedService().getIntExtra("theme", 0));
		settle();
		assertShows(dark, "Memory: 25 %", "Total: 2 GB", "Free: 1.5 GB", 25);
		// The white widget keeps the old reading because the dark push addresses only dark
		// instances.
		assertShows(white, "Memory: 75 %", "Total: 3.91 GB", "Free: 1,000 MB", 75);
	}

	@Test
	public void clearKillsAllButTheBuiltInListAndTheAppsOwn() {
		setDevice(4000, 1000, PROCESSES);
		int white = place(WidgetWhiteProvider.class, R.layout.widget_layout);
		// The device changes after placing, so the reading shown afterwards must come from the
		// clear job.
		setDevice(2048, 1536, PROCESSES);
		tap(white, R.id.clear_button);
		assertEquals(Arrays.asList("com.example.game", "com.example.chat"), Device.killed);
		assertShows(white, "Memory: 25 %", "Total: 2 GB", "Free: 1.5 GB", 25);
	}

	@Test
	public void savedExceptionListReplacesTheBuiltInOne() {
		// commit writes synchronously, so the saved entry is in place before the clear runs.
		app().getSharedPreferences("exception_list", Context.MODE_PRIVATE).edit()
				.putString("com.example.game", "Game").commit();
		setDevice(4000, 1000, PROCESSES);
		tap(place(WidgetWhiteProvider.class, R.layout.widget_layout), R.id.clear_button);
		// systemui is killed and game is spared, so the saved list replaces the built-in one
		// rather than adding to it.
		assertEquals(Arrays.asList("com.android.systemui", "com.example.chat"), Device.killed);
	}

	@Test
	public void shellUtilsGivesNullForACommandThatCannotRun() {
		// exec throws for an unknown program, which ShellUtils turns into null.
		assertNull(ShellUtils.execute(new String[] { "no-such-command-here" }));
	}

	@Test
	public void launchTapStartsMainActivityOnItsLayout() {
		setDevice(4000, 1000, "");
		tap(place(WidgetDarkProvider.class, R.layout.widget_layout_2), R.id.launch_app_button);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masking ignores any other flags set on the intent.
		assertEquals(flags, started.getFlags() & flags);

		Activity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		// The first child of the content frame is the root of activity_main, expected to be a
		// TextView showing app_name.
		TextView name = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content))
				.getChildAt(0);
		assertEquals(activity.getString(R.string.app_name), name.getText().toString());
	}
}
