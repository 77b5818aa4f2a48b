/*
 * Robolectric tests of BlankActivityForBackgroundTests: the default 30-second countdown, a timeout
 * given in the intent, the countdown thread ending when the screen is destroyed early, and
 * finishing on the stop broadcast. The countdown runs on a real thread named
 * BlankActivityForBackgroundTimer, so the tests sleep in real time and idle the paused main looper
 * to let its ticks update the screen. Each finish is checked through isFinishing and the latest
 * toast text.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest
{
	private BlankActivityForBackgroundTests start(Intent intent)
	{
		// Setting the class makes the intent explicit for the activity under test; extras the
		// caller put on it are kept.
		intent.setClass(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class);
		return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup().get();
	}

	private String text(BlankActivityForBackgroundTests activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Seconds on the countdown line, after letting the ticks so far reach the main looper.
	private int secondsShown(BlankActivityForBackgroundTests activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		String line = text(activity, R.id.additional_text_view);
		assertTrue(line, line.startsWith("Activity will stop after : ") && line.endsWith(" sec"));
		// Strips every non-digit, so "Activity will stop after : 27 sec" becomes 27.
		return Integer.parseInt(line.replaceAll("\\D", ""));
	}

	// The timer runs on a real thread; its ticks reach the main looper when it is idled.
	private void waitUntilFinishing(BlankActivityForBackgroundTests activity, long ms) throws Exception
	{
		// Polls every 100 ms of real time, idling the main looper each round, until the activity
		// finishes or ms have passed; the caller asserts afterwards, so running out of time shows
		// as a failed assertion.
		long end = System.currentTimeMillis() + ms;
		while (!activity.isFinishing() && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void defaultTimerCountsDownThirtySecondsAndFinishes() throws Exception
	{
		BlankActivityForBackgroundTests activity = start(new Intent());
		assertEquals("Called for default timer (30)", text(activity, R.id.call_type_text));
		int first = secondsShown(activity);
		// Some real time passes before the first reading, so it may already be below 30; above 25
		// allows for a slow start.
		assertTrue(first <= 30 && first > 25);
		// Just over one second passes, so at least one one-second tick lands before the next
		// reading, which must be lower.
		Thread.sleep(1100);
		assertTrue(secondsShown(activity) < first);
		assertFalse(activity.isFinishing());
		// 31 seconds covers the remaining countdown of at most 30 seconds plus some slack.
		waitUntilFinishing(activity, 31000);
		assertTrue(activity.isFinishing());
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void givenTimeoutIsShownAndEndsTheScreen() throws Exception
	{
		BlankActivityForBackgroundTests activity = start(new Intent()
				.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT)
				.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, 4000));
		assertEquals("Called for timer (4)", text(activity, R.id.call_type_text));
		int first = secondsShown(activity);
		// Range 2 to 4, since a tick may pass before the first reading.
		assertTrue(first <= 4 && first > 1);
		Thread.sleep(1100);
		assertTrue(secondsShown(activity) < first);
		waitUntilFinishing(activity, 5000);
		assertTrue(activity.isFinishing());
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
		// Waiting past the end and idling again checks that no second toast follows the finish.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void leavingBeforeTheEndStopsTheCountdownThread() throws Exception
	{
		// Countdown threads from other tests may still be alive, so the check compares against
		// this snapshot instead of expecting none.
		Set<Thread> earlier = countdownThreads();
		ActivityController<BlankActivityForBackgroundTests> screen = Robolectric.buildActivity(BlankActivityForBackgroundTests.class).setup();
		assertTrue(countdownThreads().size() > earlier.size());
		// Destroying before the countdown ends must stop its thread; the 200 ms sleep gives it
		// time to exit before the sets are compared.
		screen.pause().stop().destroy();
		Thread.sleep(200);
		assertEquals(earlier, countdownThreads());
	}

	private Set<Thread> countdownThreads()
	{
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> "BlankActivityForBackgroundTimer".equals(thread.getName())).collect(Collectors.toSet());
	}

	@Test
	public void stopBroadcastFinishesAndIsUnregisteredOnDestroy()
	{
		BlankActivityForBackgroundTests activity = start(new Intent()
				.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST));
		assertEquals("Called for broadcast (" + BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP + ")",
				text(activity, R.id.call_type_text));
		assertFalse(activity.isFinishing());
		// setPackage limits delivery to this app's package; the receiver runs on the main looper,
		// hence the idle that follows.
		activity.sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP).setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
		// onDestroy is called directly, after which the shadow application must list no receiver
		// for the stop action.
		activity.onDestroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP)).isEmpty());
	}
}
