/*
 * Launches the app under Robolectric and checks the first-launch setup: the Db file, the Music and
 * Ads folders, both timers running and the default host. It then stores a Host URL and relaunches,
 * expecting the host to become host:port alone.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
    @Test
    public void starterInitializesThePlayer() throws Exception {
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "Db").isFile());
        assertTrue(new File(files, "Music").isDirectory());
        assertTrue(new File(files, "Ads").isDirectory());
        assertTrue(p._maintimer.getEnabled());
        assertTrue(p._historytimer.getEnabled());
        assertEquals("www.musicservice.example", p._host);
        // The scheme and trailing slash are included so the relaunch shows they are stripped.
        p._store._put("Host", "https://shop.example:8443/", p._storepassword);
        Host.launch();
        assertEquals("shop.example:8443", starter._rboxplayer._host);
    }
}
