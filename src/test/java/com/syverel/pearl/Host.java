package com.syverel.pearl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric, which records started services and activities without
 * creating them: this creates them as Android would, and runs the main looper.
 */
public final class Host {
    static final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    static final HashMap<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();

    /** Activities started for other apps (such as the package installer): Android hands them on, this keeps them. */
    public static final java.util.ArrayList<Intent> outside = new java.util.ArrayList<>();
    public static File data;
    public static MusicServer server;

    /** Starts the music server stand-in on a fresh copy of its example data (kept in data), trusted for this run. */
    public static MusicServer server() throws Exception {
        // Only one server runs at a time. Each call starts over with data copied again.
        if (server != null) {
            server.stop();
        }
        // Tests edit the data (PlaybackTest.edit), so each server gets its own copy and edits
        // never carry into the next test.
        data = StartRunner.copy(new File("stubs/musicserver/data"));
        server = MusicServer.start(data, 0);
        MusicServer.trustInThisJvm();
        return server;
    }

    /** The device registered as the settings screen does it, pointed at the server stand-in. */
    public static rboxplayer register() throws Exception {
        rboxplayer p = starter._rboxplayer;
        p._host = server.host();
        p._deviceid = "SHOP-1";
        p._token = "tok-1";
        // The values are stored under the same keys the settings screen writes (see MainTest), so
        // a later launch in the same test reads them back from the store.
        p._store._put("Host", p._host, p._storepassword);
        p._store._put("DeviceId", p._deviceid, p._storepassword);
        p._store._put("Token", p._token, p._storepassword);
        return p;
    }

    /** A new process: module globals dropped, the device id set, the starter started and main launched. */
    public static void launch() throws Exception {
        // The old process ends: its requests still on the way (and those its last posted calls send) are cancelled
        // and answered before the new one starts; what they raise in the old process's gone state is no concern here.
        java.lang.reflect.Field http = anywheresoftware.b4h.okhttp.OkHttpClientWrapper.class.getDeclaredField("client");
        http.setAccessible(true);
        okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) http.get(null);
        // Makes up to 5 rounds. Each round cancels every call and waits up to 500 × 10 ms = 5 s
        // for the dispatcher to drain. It then idles the looper so the cancelled calls are
        // answered; those answers may send new requests, hence the next round.
        for (int round = 0; round < 5 && client != null; round++) {
            client.dispatcher().cancelAll();
            for (int i = 0; client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0 && i < 500; i++) {
                Thread.sleep(10);
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // An exception from the old process's handlers is dropped and the round tried
                // again.
                continue;
            }
            if (client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0) {
                break;
            }
        }
        // Its timers and its time-change receiver end with it.
        ((org.robolectric.shadows.ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers nested in DateTime are removed; any other registered receiver stays.
            if (w.getBroadcastReceiver().getClass().getEnclosingClass() == anywheresoftware.b4a.keywords.DateTime.class) {
                RuntimeEnvironment.getApplication().unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        for (Class<?> c : new Class<?>[] {starter.class, main.class, settings.class, httputils.class, restarter.class}) {
            // Nulling processBA makes each of these modules start again from nothing, as in a new
            // process.
            c.getField("processBA").set(null, null);
        }
        java.lang.reflect.Field done = main.class.getDeclaredField("processGlobalsDone");
        done.setAccessible(true);
        // Cleared so main runs its process globals again on the next create.
        done.set(null, false);
        java.lang.reflect.Field kept = anywheresoftware.b4a.BA.class.getDeclaredField("keptCalls");
        kept.setAccessible(true);
        ((java.util.Map<?, ?>) kept.get(null)).clear();
        anywheresoftware.b4a.BA.applicationContext = null;
        services.clear();
        outside.clear();
        activities.clear();
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives every launch the same device identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The starter is started and served before main, so its globals exist when main is
        // created.
        app.startService(new Intent(app, starter.class));
        serve();
        app.startActivity(new Intent(app, main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        serve();
    }

    /** Creates or starts each service and activity that was asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static void serve() throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Bounded to 20 rounds: each start may ask for further starts, and a chain that never
        // settles must not spin forever.
        for (int i = 0; i < 20; i++) {
            // Idles first so posted work that starts a service or activity runs before the queues
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent s = shadow.getNextStartedService();
            Intent a = shadow.getNextStartedActivity();
            if (s == null && a == null) {
                return;
            }
            if (s != null) {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
                ServiceController<? extends Service> sc = services.get(c);
                if (sc == null) {
                    // A service is built and created once. Later starts reuse it and deliver
                    // onStartCommand again, as Android does for a running service.
                    sc = Robolectric.buildService(c, s).create();
                    services.put(c, sc);
                }
                sc.withIntent(s).startCommand(0, 0);
            }
            // An intent with no component targets another app, so it is only recorded.
            if (a != null && a.getComponent() == null) {
                outside.add(a);
            } else if (a != null) {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(a.getComponent().getClassName());
                ActivityController<? extends Activity> ac = activities.get(c);
                // A live activity is paused and resumed rather than created twice. A finished one
                // is replaced by a new instance, which MainTest.bootOpensMain relies on.
                if (ac != null && !ac.get().isFinishing()) {
                    ac.pause().resume();
                } else {
                    activities.put(c, Robolectric.buildActivity(c, a).setup());
                }
            }
        }
    }

    /** Runs the main looper for ms of its clock, in steps, serving what the app starts. */
    public static void run(long ms) throws Exception {
        // Advances in 100 ms steps and rounds up: 150 ms runs two steps (200 ms). A final serve
        // picks up what the last step started.
        for (long t = 0; t < ms; t += 100) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        serve();
    }

    /** Runs the looper on real time for ms, as a device does. */
    public static void runRealTime(long ms) throws Exception {
        long start = System.currentTimeMillis(), last = start;
        while (last - start < ms) {
            serve();
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Advances the looper by the real time that passed, sleep overshoot included, so
            // timers keep device pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Runs the looper (10 ms of its clock per step) until the condition holds or realMs pass. */
    public static boolean runUntil(BooleanSupplier condition, long realMs) throws Exception {
        // realMs is wall time, while the looper gains only 10 ms per step, so its clock can lag
        // real time. The condition is checked after each serve and once more at the end.
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            serve();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T activity(Class<T> c) {
        ActivityController<? extends Activity> ac = activities.get(c);
        // Returns null for an activity that was never started.
        return ac == null ? null : (T) ac.get();
    }
}
