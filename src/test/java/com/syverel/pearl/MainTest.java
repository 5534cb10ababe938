/*
 * Exercises the main and settings activities through their views: labels refreshed from the player
 * module's fields, settings opened from the menu and saved only on OK, the play label refusing to
 * start without both device id and token, play and stop against the local server, and boot
 * reopening main. click() runs Host.serve after each tap, so activities and services a tap starts
 * exist before the next assertion.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import anywheresoftware.b4a.AbsObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Reads the shown text of the TextView held by a view wrapper.
     */
    static String text(AbsObjectWrapper<?> v) {
        return String.valueOf(((TextView) v.getObject()).getText());
    }

    static void click(AbsObjectWrapper<?> v) throws Exception {
        ((View) v.getObject()).performClick();
        Host.serve();
    }

    /**
     * Menu item 0 opens settings; serve creates the started activity, so Host.activity can return
     * it.
     */
    static settings openSettings(main m) throws Exception {
        shadowOf(m).clickMenuItem(0);
        Host.serve();
        return Host.activity(settings.class);
    }

    @Test
    public void mainShowsThePlayerAndRefreshes() throws Exception {
        Host.launch();
        main m = Host.activity(main.class);
        rboxplayer p = starter._rboxplayer;
        assertEquals("Version 1.0", text(m._labelversion));
        assertEquals("Streaming", text(m._labelmode));
        assertEquals("Cache: 0", text(m._labelcache));
        assertEquals("PLAY", text(m._labelcontrol));
        // The fields are set directly, and the labels change only on the next refresh, which one
        // second of looper time includes.
        p._currenttitle = "Blue Song";
        p._statusmessage = "Buffering";
        p._safmode = true;
        p._cachedfilecount = 7;
        p._currenttrack.Duration = 200000;
        p._lastposition = 50000;
        Host.run(1000);
        assertEquals("Blue Song", text(m._labeltitle));
        assertEquals("Buffering", text(m._labelmessage));
        assertEquals("SAF", text(m._labelmode));
        assertEquals("Cache: 7", text(m._labelcache));
        // Position 50000 of 200000 ms shows as 00:00:50 and a 25% bar; at 100000 ms it shows
        // 00:01:40 and 50%.
        assertEquals("00:00:50", text(m._labeltime));
        assertEquals(25, ((ProgressBar) m._progressbarposition.getObject()).getProgress());
        p._lastposition = 100000;
        Host.run(1000);
        assertEquals("00:01:40", text(m._labeltime));
        assertEquals(50, ((ProgressBar) m._progressbarposition.getObject()).getProgress());
    }

    @Test
    public void settingsFromTheMenuStoreOnOkOnly() throws Exception {
        Host.launch();
        main m = Host.activity(main.class);
        rboxplayer p = starter._rboxplayer;
        settings s = openSettings(m);
        assertEquals("www.musicservice.example", text(s._edittexthost));
        // A fresh process shows the default host and an empty device id.
        assertEquals("", text(s._edittextdeviceid));
        ((EditText) s._edittexthost.getObject()).setText(" https://shop.example:8443/ ");
        ((EditText) s._edittextdeviceid.getObject()).setText("SHOP-7");
        ((EditText) s._edittexttoken.getObject()).setText("tok-7");
        click(s._buttonok);
        assertTrue(s.isFinishing());
        assertEquals("shop.example:8443", p._host);
        assertEquals("SHOP-7", p._deviceid);
        assertEquals("tok-7", p._token);
        assertEquals("shop.example:8443", p._store._get("Host", "", p._storepassword));
        assertEquals("SHOP-7", p._store._get("DeviceId", "", p._storepassword));
        assertEquals("tok-7", p._store._get("Token", "", p._storepassword));

        // Reopened, the screen shows the saved values; Cancel then leaves both the player's fields
        // and the store unchanged.
        s = openSettings(m);
        assertEquals("shop.example:8443", text(s._edittexthost));
        assertEquals("tok-7", text(s._edittexttoken));
        ((EditText) s._edittexthost.getObject()).setText("http://other.example/");
        ((EditText) s._edittextdeviceid.getObject()).setText("X");
        click(s._buttoncancel);
        assertTrue(s.isFinishing());
        assertEquals("shop.example:8443", p._host);
        assertEquals("SHOP-7", p._deviceid);
        assertEquals("shop.example:8443", p._store._get("Host", "", p._storepassword));
        assertEquals("SHOP-7", p._store._get("DeviceId", "", p._storepassword));
    }

    @Test
    public void playWithoutDeviceIdOrTokenStopsAndOpensSettings() throws Exception {
        // Each pair leaves one of device id and token empty; in both cases the tap must leave the
        // player stopped and the settings screen open.
        for (String[] idToken : new String[][] {{"SHOP-1", ""}, {"", "tok-1"}}) {
            Host.launch();
            main m = Host.activity(main.class);
            rboxplayer p = starter._rboxplayer;
            p._deviceid = idToken[0];
            p._token = idToken[1];
            click(m._labelcontrol);
            Host.run(200);
            assertFalse(p._running);
            assertEquals("PLAY", text(m._labelcontrol));
            settings s = Host.activity(settings.class);
            assertTrue(s != null && !s.isFinishing());
        }
    }

    @Test
    public void tapPlaysAndStops() throws Exception {
        Host.server();
        Host.launch();
        rboxplayer p = Host.register();
        main m = Host.activity(main.class);
        click(m._labelcontrol);
        assertTrue(p._running);
        assertEquals("STOP", text(m._labelcontrol));
        // Play is confirmed by the server seeing a request for play.cfm within 5 s.
        assertTrue(Host.runUntil(() -> Host.server.received("request").stream()
                .anyMatch(r -> r.contains("/str/play.cfm")), 5000));
        click(m._labelcontrol);
        assertFalse(p._running);
        assertFalse(p._downloadtimer.getEnabled());
        assertEquals("PLAY", text(m._labelcontrol));
        // The status sent on stop is answered here, not in the next test's process.
        assertTrue(Host.runUntil(() -> httputils._taskidtojob.getSize() == 0, 10000));
    }

    @Test
    public void bootOpensMain() throws Exception {
        Host.launch();
        main before = Host.activity(main.class);
        // Finishing main first makes serve build a new instance when the boot broadcast starts it,
        // instead of resuming the old one.
        before.finish();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.serve();
        main after = Host.activity(main.class);
        assertNotSame(before, after);
        assertFalse(after.isFinishing());
    }
}
