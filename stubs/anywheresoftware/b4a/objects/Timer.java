// Stand-in for the B4A runtime class Timer, written from this project's callers.
package anywheresoftware.b4a.objects;

import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.BA;

public class Timer {
    private BA ba;
    private String event;
    private long interval;
    private boolean enabled;
    private Handler handler;
    private final Runnable tick = new Runnable() {
        public void run() {
            handler.postDelayed(this, interval);
            ba.raiseEvent(Timer.this, event + "_tick");
        }
    };

    public void Initialize(BA ba, String eventName, long interval) {
        this.ba = ba;
        // The event name is kept as given; B4A stores it in lower case.
        this.event = eventName;
        this.interval = interval;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public boolean IsInitialized() { return ba != null; }
    public boolean getEnabled() { return enabled; }
    public long getInterval() { return interval; }

    // As in B4A, setting the value it already has changes nothing: an enabled timer is not restarted.
    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) return;
        this.enabled = enabled;
        if (handler == null) return;
        handler.removeCallbacks(tick);
        if (enabled) handler.postDelayed(tick, interval);
    }

    public void setInterval(long interval) {
        this.interval = interval;
        if (enabled && handler != null) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, interval);
        }
    }
}
