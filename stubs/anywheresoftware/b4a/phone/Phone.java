// Stand-in for the B4A runtime class Phone (with PhoneWakeState), written from this project's callers.
package anywheresoftware.b4a.phone;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import anywheresoftware.b4a.BA;

public class Phone {
    public static int getSdkVersion() { return Build.VERSION.SDK_INT; }
    public static String GetSettings(String name) { return Settings.Secure.getString(BA.applicationContext.getContentResolver(), name); }

    public static class PhoneWakeState {
        private PowerManager.WakeLock partial;

        public void PartialLock(BA ba) {
            if (partial == null)
                partial = ((PowerManager) BA.applicationContext.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "b4a:partial");
            if (!partial.isHeld()) partial.acquire();
        }

        public void ReleasePartialLock() {
            if (partial != null && partial.isHeld()) partial.release();
        }
    }
}
