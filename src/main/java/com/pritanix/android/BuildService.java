package com.pritanix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Keeps the game build alive in the background. Started as a foreground
 * service so the system will not freeze the backgrounded task.
 */
public class BuildService extends Service
{
	private static final String CHANNEL = "build";
	private static final int ID = 4200;

	/**
	 * Set in onStartCommand only after startForeground and cleared in onDestroy. Until then
	 * progress() just stores the values, and the first build() picks them up.
	 */
	private static BuildService sRunning;
	private static String sTitle = "";
	private static String sText = "";
	private static int sPercent = -1; // -1 = unknown, shows indeterminate

	private PowerManager.WakeLock mLock;

	static void start(Context ctx, String title)
	{
		// Reset for each new build so the text and percent of an earlier build never show.
		sTitle = title;
		sText = "";
		sPercent = -1;
		Intent i = new Intent(ctx, BuildService.class);
		try
		{
			// foreground services must be started like this on 8.0+ and the
			// notification is due just seconds later which onStartCommand does
			ctx.startForegroundService(i);
		}
		catch (Exception e)
		{
			// background start denied, the build itself goes on without it
			Log.w("PritaNix", "build service", e);
		}
	}

	static void stop(Context ctx)
	{
		ctx.stopService(new Intent(ctx, BuildService.class));
	}

	static void progress(int percent, String text)
	{
		sPercent = percent;
		sText = text;
		// Read once into a local so an onDestroy clearing the field between the check and the call
		// cannot cause a null dereference.
		BuildService s = sRunning;
		if (s != null) s.notifyProgress();
	}

	@Override public void onCreate()
	{
		super.onCreate();
		NotificationManager nm = getSystemService(NotificationManager.class);
		NotificationChannel ch = new NotificationChannel(CHANNEL,
			getString(R.string.build_channel), NotificationManager.IMPORTANCE_LOW);
		ch.setShowBadge(false);
		nm.createNotificationChannel(ch);
		// partial wake lock so the cpu keeps working with the screen off,
		// this is the other half of not getting frozen
		mLock = getSystemService(PowerManager.class).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK, "PritaNix:gamebuild");
		// Not reference counted, so the single release in onDestroy frees it however often it was
		// acquired.
		mLock.setReferenceCounted(false);
		// The lock lapses by itself after six hours even if onDestroy never runs.
		mLock.acquire(6 * 60 * 60 * 1000L);
	}

	@Override public int onStartCommand(Intent i, int flags, int id)
	{
		// Runs on every start command, so a repeated start() also refreshes the notification with
		// the new title.
		startForeground(ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		sRunning = this;
		// The system does not recreate the service after killing it. A new build has to call start
		// again.
		return START_NOT_STICKY;
	}

	@Override public void onDestroy()
	{
		sRunning = null;
		if (mLock != null && mLock.isHeld()) mLock.release();
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	// the system's foreground time limit was reached, stop instead of getting killed.
	@Override public void onTimeout(int startId, int fgsType)
	{
		stopSelf();
	}

	@Override public IBinder onBind(Intent i) { return null; }

	private Notification build()
	{
		PendingIntent pi = PendingIntent.getActivity(this, 0,
			new Intent(this, EowActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = new Notification.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(sTitle.isEmpty() ? getString(R.string.build_title) : sTitle)
			.setContentText(sText)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setContentIntent(pi)
			.setCategory(Notification.CATEGORY_PROGRESS);
		// One read, so the check and the value passed to setProgress agree even if progress()
		// writes meanwhile.
		int percent = sPercent;
		// 42 shows as 42 of 100. Any negative value shows an indeterminate bar.
		if (percent >= 0) b.setProgress(100, percent, false);
		else b.setProgress(0, 0, true);
		// This setter exists only from API 31.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		return b.build();
	}

	private void notifyProgress()
	{
		getSystemService(NotificationManager.class).notify(ID, build());
	}
}
