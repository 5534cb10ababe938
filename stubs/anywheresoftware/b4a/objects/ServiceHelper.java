// Stand-in for the B4A runtime class ServiceHelper, written from this project's callers.
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;

public class ServiceHelper {
    private final Service service;

    public ServiceHelper(Service service) { this.service = service; }
    public static void init() { }
    public void StartForeground(int id, Notification notification) { service.startForeground(id, notification); }
    public void StopForeground(int id) { service.stopForeground(true); }
    // This stand-in never puts a service in the foreground by itself, so there is nothing to stop.
    public void StopAutomaticForeground() { }

    public static class StarterHelper {
        private static final ArrayList<Runnable> waitForLayout = new ArrayList<>();

        public static void startServiceFromReceiver(Context context, Intent intent, boolean foreground, Class<?> c) {
            // The foreground flag is ignored; from API 26, B4A uses startForegroundService for a
            // foreground start.
            context.startService(intent);
        }

        // Runs the start (the service's start sub), then the calls kept for that service.
        public static boolean onStartCommand(BA processBA, Runnable start) {
            start.run();
            processBA.runKeptCalls();
            return true;
        }

        public static void addWaitForLayout(Runnable r) { waitForLayout.add(r); }
        // runWaitForLayouts takes each runnable off the queue before it runs, so nothing is left to remove.
        public static void removeWaitForLayout() { }

        public static void runWaitForLayouts() {
            while (!waitForLayout.isEmpty()) waitForLayout.remove(0).run();
        }

        public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper helper, BA ba) {
            Intent inner = intent == null ? null : intent.getParcelableExtra("b4a_internal_intent");
            IntentWrapper w = new IntentWrapper();
            w.setObject(inner != null ? inner : intent);
            return w;
        }
    }
}
