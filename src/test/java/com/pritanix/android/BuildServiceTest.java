/*
 * Tests the foreground build service that EowActivity's static buildService and buildProgress
 * calls control. Those calls act through the activity made in start(), and its shadow only records
 * a service start or stop, so each test plays the system itself: system() takes the queued start
 * intent and creates the service, and the test later destroys it by hand. Notifications are read
 * from the NotificationManager shadow under id 4200. Progress is checked as text plus a percent of
 * 100, or as indeterminate when the percent is negative.
 */
package com.pritanix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BuildServiceTest
{
	/**
	 * Made fresh for each test; the static calls under test request permissions and start or stop
	 * services through it, which is why its shadow is where those requests show up.
	 */
	private EowActivity a;
	private NotificationManager nm;

	@Before public void start()
	{
		a = Robolectric.buildActivity(EowActivity.class).setup().get();
		nm = a.getSystemService(NotificationManager.class);
	}

	// the system's part: create and start the service that was asked for
	private ServiceController<BuildService> system()
	{
		// getNextStartedService removes the intent from the shadow's queue, so a second call in
		// the same test would see only a later start.
		Intent i = shadowOf(a).getNextStartedService();
		assertEquals(BuildService.class.getName(), i.getComponent().getClassName());
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, the order Android
		// uses for a first start.
		return Robolectric.buildService(BuildService.class, i).create().startCommand(0, 1);
	}

	private Notification shown()
	{
		// Gives null once the notification is cancelled, which startsAndStops relies on after
		// destroy.
		return shadowOf(nm).getNotification(4200);
	}

	/**
	 * A negative percent expects only the indeterminate flag and skips the value checks: -1 passes
	 * with no progress extras, while 42 needs EXTRA_PROGRESS 42 and a maximum of 100.
	 */
	private static void assertProgress(Notification n, String text, int percent)
	{
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(percent < 0, n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
		if (percent < 0) return;
		assertEquals(percent, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}

	@Test public void startsAndStops()
	{
		EowActivity.buildService(true, "Build Eow");
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
			shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		ServiceController<BuildService> s = system();
		Notification n = shown();
		assertEquals("Build Eow", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Before any buildProgress call the text is empty and the bar is indeterminate.
		assertProgress(n, "", -1);
		assertEquals(4200, shadowOf(s.get()).getLastForegroundNotificationId());
		NotificationChannel ch = nm.getNotificationChannel(n.getChannelId());
		assertEquals("build", ch.getId());
		assertEquals(a.getString(R.string.build_channel), ch.getName().toString());
		assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
		assertEquals(EowActivity.class.getName(),
			shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The latest wake lock created in the run; it is held while the service lives and released
		// by destroy.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Only records a stop request; Robolectric does not destroy the service, so destroy()
		// follows by hand.
		EowActivity.buildService(false, null);
		assertEquals(BuildService.class.getName(),
			shadowOf(a).getNextStoppedService().getComponent().getClassName());
		s.destroy();
		assertNull(shown());
		assertFalse(lock.isHeld());
	}

	@Test public void stopAfterPendingStart() throws Exception
	{
		// a short build on a native thread: the stop comes before the UI thread ran the start
		Thread t = new Thread(() ->
		{
			EowActivity.buildService(true, "Build Eow");
			EowActivity.buildService(false, null);
		});
		t.start();
		t.join();
		// Neither request has reached the activity yet, because both wait on the main looper;
		// idling it delivers both.
		assertNull(shadowOf(a).peekNextStartedService());
		assertNull(shadowOf(a).getNextStoppedService());
		shadowOf(a.getMainLooper()).idle();
		assertNotNull(shadowOf(a).getNextStartedService());
		assertNotNull(shadowOf(a).getNextStoppedService());
	}

	@Test public void buildProgress()
	{
		// given before the system has started the service, and an empty title
		EowActivity.buildService(true, "");
		// Given before system() creates the service, so the first notification is expected to
		// carry these values already.
		EowActivity.buildProgress(7, "queued");
		ServiceController<BuildService> s = system();
		// An empty title falls back to the build_title string.
		assertEquals(a.getString(R.string.build_title),
			shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertProgress(shown(), "queued", 7);
		EowActivity.buildProgress(42, "compiling");
		assertProgress(shown(), "compiling", 42);
		// A negative percent switches the same notification to indeterminate while the text still
		// changes.
		EowActivity.buildProgress(-1, "linking");
		assertProgress(shown(), "linking", -1);
		s.destroy();
	}

	@Test public void stopsOnTimeout()
	{
		EowActivity.buildService(true, "Build Eow");
		ServiceController<BuildService> s = system();
		// Android's callback for a foreground service whose time limit ran out; the test expects
		// the service to stop itself.
		s.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		// isStoppedBySelf only records stopSelf, so the service is still destroyed by hand.
		s.destroy();
	}
}
