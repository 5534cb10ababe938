/*
 * Robolectric tests that drive the app through Host and check the player kept in
 * starter._rboxplayer. Host launches the app's components and advances time with run and runUntil.
 * Host.server records requests, and serverSetting edits its settings in Host.data/play.cfm. The
 * tests cover keeping the player's own clock when the device clock changes or ticks stop,
 * subscription expiry, the reboot hour, Reset and Full reset, software update download and
 * install, and the starter's handling of start commands, foreground notification and task removal.
 * Stored values are read back through the player's store with its password.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import anywheresoftware.b4a.keywords.DateTime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    static final long HOUR = DateTime.TicksPerHour;
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceClockChangeKeepsClientClockAcrossRestart() throws Exception {
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        long course = DateTime.getNow() - 5 * HOUR; // the client clock as the device clock jumps 5 hours ahead
        p._clientdatetime = course;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // After one second of run, the client clock must stay within 5 s of its value. The offset
        // to the device clock must already be stored, which lets the relaunch below restore the
        // same client time.
        Host.run(1000);
        near(course, p._clientdatetime);
        assertEquals(p._deltadatetime, stored(p, "DeltaDateTime"));
        Host.launch();
        near(course, starter._rboxplayer._clientdatetime);
    }

    @Test
    public void tickGapLastClientTimeAndMinimumDate() throws Exception {
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        long course = DateTime.getNow() - 2 * HOUR; // last tick 2 hours ago by the device clock
        p._lasttickmillis = course;
        p._clientdatetime = course;
        Host.run(1000);
        near(course, p._clientdatetime);
        // After a two-hour gap between ticks, the stored DeltaDateTime must be about minus two
        // hours: the client time is kept while the device clock is ahead of it.
        near(-2 * HOUR, stored(p, "DeltaDateTime"));
        long ahead = DateTime.getNow() + 24 * HOUR;
        p._store._put("LastClientDateTime", ahead, p._storepassword);
        Host.launch();
        // A stored last client time ahead of now is taken as it is on launch.
        assertEquals(ahead, starter._rboxplayer._clientdatetime);
        p = starter._rboxplayer;
        // A stored last client time and offset that point earlier than the minimum date make the
        // launch set the client clock to that minimum, as asserted below.
        long early = DateTime.DateParse("01/01/2019");
        p._store._put("LastClientDateTime", early, p._storepassword);
        p._store._put("DeltaDateTime", early - DateTime.getNow(), p._storepassword);
        Host.launch();
        assertEquals(DateTime.DateTimeParse("01/11/2020", "00:00:00"), starter._rboxplayer._clientdatetime);
    }

    @Test
    public void expiredSubscriptionStopsPlayAndAsksAgainIn5Minutes() throws Exception {
        Host.server();
        Host.launch();
        rboxplayer p = Host.register();
        String yesterday = DateTime.Date(DateTime.getNow() - 24 * HOUR);
        serverSetting("SubscriptionEndDate=12/31/2030", "SubscriptionEndDate=" + yesterday);
        main m = Host.activity(main.class);
        tapPlay();
        // SubscriptionEndDate appears in the store once the player has asked the server after play
        // started.
        assertTrue(until(() -> p._store._containskey("SubscriptionEndDate"), 10000));
        long end = p._subscriptionend;
        p._subscriptionend = end + 24 * HOUR; // today: still plays
        // The offset puts the client clock on a whole minute: now minus (now modulo one minute).
        p._deltadatetime = -(DateTime.getNow() % DateTime.TicksPerMinute);
        Host.run(1000);
        assertTrue(p._running);
        p._subscriptionend = end;
        p._deltadatetime = -(DateTime.getNow() % DateTime.TicksPerMinute);
        Host.run(1000);
        assertFalse(p._running);
        assertEquals("Subscription expired " + yesterday, text(m._labelmessage));
        assertEquals("PLAY", text(m._labelcontrol));
        // Once stopped, the player must not ask for play.cfm again during 290000 ms of run, but
        // must ask within the following 20000 ms.
        long asked = plays();
        Host.run(290000);
        assertEquals(asked, plays());
        assertTrue(Host.runUntil(() -> plays() > asked, 20000));
    }

    @Test
    public void atRebootHourWithoutRootThePlayerPlaysOn() throws Exception {
        Host.server();
        // Now truncated to a whole hour; hour / HOUR % 24 then gives the hour of day written to
        // the server's RebootHour.
        long hour = DateTime.getNow() / HOUR * HOUR;
        serverSetting("RebootHour=-1", "RebootHour=" + (hour / HOUR % 24));
        Host.launch();
        rboxplayer p = Host.register();
        p._deltadatetime = hour + 30 * DateTime.TicksPerMinute - DateTime.getNow(); // half past, until a track plays
        tapPlay();
        // Waits until one of the two audio players is starting a track before moving the client
        // clock to the reboot hour.
        assertTrue(until(() -> starting(p._player1) || starting(p._player2), 60000));
        p._deltadatetime = hour - DateTime.getNow(); // client clock at RebootHour:00:00
        // Twenty seconds at the reboot hour must leave the player running with _rebootpending
        // false.
        Host.run(20000);
        assertTrue(p._running && !p._rebootpending);
    }

    @Test
    public void resetAndFullResetKeepOnlyIdentityHistoryAndTrace() throws Exception {
        Host.server();
        Host.launch();
        rboxplayer p = Host.register();
        main m = Host.activity(main.class);
        tapPlay();
        assertTrue(until(() -> p._store._containskey("SafMode"), 10000));
        // A saved play position gives the reset below a PlayIndex key to clear.
        p._saveplayposition(1, 1, 2);
        // Menu id 1 is Reset, following the order of main's AddMenuItem calls.
        shadowOf(m).clickMenuItem(1);
        Host.run(100);
        assertFalse(p._running);
        assertEquals("PLAY", text(m._labelcontrol));
        for (String key : new String[] {"Host", "DeviceId", "Token", "HistoryList1", "HistoryList2", "LastTracks", "Channels"}) {
            assertTrue(key, p._store._containskey(key));
        }
        for (String key : new String[] {"SafMode", "VolumeMusic", "SubscriptionEndDate", "PlayIndex"}) {
            assertFalse(key, p._store._containskey(key));
        }
        assertTrue(trace(p).contains("App start"));
        // Id 2 is Full reset: it also clears the trace log, but Host is still stored afterwards.
        shadowOf(m).clickMenuItem(2);
        assertFalse(trace(p).contains("App start"));
        assertEquals(Host.server.host(), p._store._get("Host", "", p._storepassword));
    }

    @Test
    public void newVersionIsDownloadedAndInstalledThroughFileProvider() throws Exception {
        Host.server();
        serverSetting("Version=1", "Version=2");
        Host.launch();
        rboxplayer p = Host.register();
        tapPlay();
        // Waits for the first intent in Host.outside, which must be the install request checked
        // below.
        assertTrue(Host.runUntil(() -> !Host.outside.isEmpty(), 30000));
        Intent i = Host.outside.get(0);
        assertEquals("android.intent.action.INSTALL_PACKAGE", i.getAction());
        assertEquals("content://com.syverel.pearl.provider/shared/update.apk", i.getDataString());
        assertEquals(1, i.getFlags() & 1);
        // The bytes served through the provider URI must equal Host.data/app/player.apk.
        assertArrayEquals(Files.readAllBytes(new File(Host.data, "app/player.apk").toPath()),
                app.getContentResolver().openInputStream(i.getData()).readAllBytes());
        assertEquals(0, p._updatestate);
    }

    @Test
    public void waitingUpdateInstallsBetweenTracksAndStateMachine() throws Exception {
        Path apk = new File(app.getCacheDir(), "update.apk").toPath();
        Files.write(apk, new byte[] {1});
        Host.server();
        Host.launch();
        // The launch deletes a leftover update.apk from the cache directory.
        assertFalse(Files.exists(apk)); // left in the cache: deleted at start
        rboxplayer p = Host.register();
        tapPlay();
        assertTrue(until(() -> p._store._containskey("SafMode"), 10000)); // playing, no track yet
        Files.write(apk, new byte[] {1, 2, 3});
        p._updatestate = 3; // downloaded while a track played
        Host.run(1000);
        assertEquals("content://com.syverel.pearl.provider/shared/update.apk", Host.outside.get(0).getDataString());
        assertEquals(0, p._updatestate);
        // Starting from 1, 2 or 4, _advancestate must each time land in state 2, and it sets the
        // loading message only when starting from 4.
        for (int state : new int[] {1, 2, 4}) { // only 0 and 4 download (again)
            p._statusmessage = "";
            p._updatestate = state;
            p._advancestate();
            assertEquals(2, p._updatestate);
            assertEquals(state == 4, p._statusmessage.startsWith("Loading new software version"));
        }
    }

    @Test
    public void starterOpensMainAndTaskRemovalStopsEverything() throws Exception {
        Host.launch();
        @SuppressWarnings("unchecked")
        ServiceController<starter> sc = (ServiceController<starter>) Host.services.get(starter.class);
        sc.startCommand(0, 0);
        // While main is resumed, a start command opens no activity; after main pauses, the next
        // one starts main.
        assertEquals(null, shadowOf(app).getNextStartedActivity()); // main runs already
        Host.activities.get(main.class).pause();
        sc.startCommand(0, 0);
        assertEquals(main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Host.activities.get(main.class).resume();
        starter._startforegroundwithmessage("Playing now");
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Playing now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        starter._stopforegroundservice();
        // Stopping the foreground service must leave no active notification.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        starter._startforegroundwithmessage("Playing now");
        rboxplayer p = starter._rboxplayer;
        p._host = "127.0.0.1:1"; // registered, no answer
        p._deviceid = "SHOP-1";
        p._token = "tok-1";
        tapPlay();
        assertTrue(p._running && ShadowPowerManager.getLatestWakeLock().isHeld());
        // Task removal must stop the player, release the wake lock, leave the foreground and
        // finish main.
        sc.get().onTaskRemoved(new Intent());
        assertFalse(p._running || ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
        assertTrue(Host.activity(main.class).isFinishing());
    }

    static void near(long expected, long actual) {
        // Values within 5000 ms count as equal, allowing for time that passes while the looper
        // runs.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5000);
    }

    static long stored(rboxplayer p, String key) throws Exception {
        // Stored values are read with a default of 0 and converted to long.
        return anywheresoftware.b4a.BA.ObjectToLongNumber(p._store._get(key, 0, p._storepassword));
    }

    static String trace(rboxplayer p) throws Exception {
        // The trace log defaults to an empty list, whose string form contains no "App start".
        return String.valueOf(p._store._get("TraceLogData", new ArrayList<Object>(), p._storepassword));
    }

    static void serverSetting(String from, String to) throws Exception {
        Path f = new File(Host.data, "play.cfm").toPath();
        // Replaces one setting line in the server's play.cfm; if "from" is not in the file, the
        // file is left unchanged.
        Files.writeString(f, Files.readString(f).replace(from, to));
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static boolean until(Check c, long realMs) throws Exception {
        // Wraps the checked exception so the check can be passed to Host.runUntil, whose result is
        // returned.
        return Host.runUntil(() -> {
            try {
                return c.holds();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, realMs);
    }

    static boolean starting(audioplayer a) throws Exception {
        // A track counts as starting when the player reports it is playing and its position is
        // below 500.
        return a._ischeckendandisplaying() && a._position() < 500;
    }

    static void tapPlay() {
        ((View) Host.activity(main.class)._labelcontrol.getObject()).performClick();
    }

    static String text(anywheresoftware.b4a.objects.LabelWrapper label) {
        return ((TextView) label.getObject()).getText().toString();
    }

    static long plays() {
        // Counts the requests recorded by the server whose text contains /str/play.cfm.
        return Host.server.received("request").stream().filter(r -> r.contains("/str/play.cfm")).count();
    }
}
