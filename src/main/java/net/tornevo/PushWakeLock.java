/*
 * Keeps at most one static wake lock, which turns the screen on bright when taken and leaves it on
 * briefly after release; it also offers a keyguard check. Acquiring while a lock is held does
 * nothing, and releasing clears the field so that the next acquire creates a fresh lock.
 */
package net.tornevo;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class PushWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    public static boolean isScreenlocknow(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "tornevo:push");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
