package com.solbedex.wakelock;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public abstract class WakeLockManager {

	private static WakeLock wakeLock;

	public static void acquire(Context context)
	{
		// Releasing before re-acquiring keeps at most one lock held, so repeated acquire calls
		// never stack up locks that release would miss.
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolbeDex - WakeLock");
		// Held for the started service, which releases it in onDestroy; a run that never reaches
		// onDestroy keeps the device awake for a minute at most. Not reference counted, so
		// releasing a lock that has timed out does nothing.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(60 * 1000L);
	}

	public static void release()
	{
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Cleared so a second release call does nothing instead of releasing an already released
		// lock.
		wakeLock = null;
	}
}
