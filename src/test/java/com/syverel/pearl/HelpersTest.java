/*
 * Checks three helper modules in a freshly launched process: the delay module's one-shot DelayDone
 * event, the fileprovider's content URIs for its shared folder, and the utils functions for
 * encryption, NaN and free space. Host.run advances the main looper's clock in 100 ms steps
 * instead of sleeping.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.IntentWrapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** A class module with a sub for the delay's event. */
    public static class Target extends B4AClass.ImplB4AClass {
        /**
         * Count of Ring_DelayDone events so far, compared with a running expected total.
         */
        int done;

        Target() {
            ba = new BA(starter.processBA, this, null, "target");
            ba.loadHtSubs(Target.class);
        }

        public String _ring_delaydone() {
            done++;
            return "";
        }
    }

    @Test
    public void delayRaisesDelayDoneOncePerInitialize() throws Exception {
        Host.launch();
        Target t = new Target();
        delay d = new delay();
        // A 0 ms delay fires within the first step and does not repeat in the following second; a
        // negative delay also fires at once.
        d._initialize(starter.processBA, t, "Ring", 0);
        Host.run(100);
        assertEquals(1, t.done);
        Host.run(1000);
        assertEquals(1, t.done);
        d._initialize(starter.processBA, t, "Ring", -5);
        Host.run(100);
        assertEquals(2, t.done);
        // Re-initializing 100 ms into a 500 ms wait with 1000 ms replaces it: nothing fires at 700
        // ms, where the first wait would have ended, and the count reaches 3 only later.
        d._initialize(starter.processBA, t, "Ring", 500);
        Host.run(100);
        d._initialize(starter.processBA, t, "Ring", 1000);
        Host.run(600);
        assertEquals(2, t.done);
        Host.run(3000);
        assertEquals(3, t.done);
        delay stopped = new delay();
        stopped._initialize(starter.processBA, t, "Ring", 500);
        Host.run(400);
        // Stopped 100 ms before its end, this delay raises nothing in the next second.
        stopped._stoptimer();
        Host.run(1000);
        assertEquals(3, t.done);
    }

    @Test
    public void fileProviderGivesReadableContentUri() throws Exception {
        Host.launch();
        fileprovider fp = starter._fileprovider;
        Files.writeString(new File(fp._shareddir, "note.txt").toPath(), "hello");
        IntentWrapper in = new IntentWrapper();
        in.Initialize(Intent.ACTION_VIEW, "");
        fp._addfiletointent(in, "note.txt");
        assertEquals(fp._getfileuri("note.txt"), in.getObject().getData());
        assertEquals("content://com.syverel.pearl.provider/shared/note.txt", in.getObject().getDataString());
        // Masking checks only the read-grant bit, so other flags may be set as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, in.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("hello", new String(app.getContentResolver().openInputStream(in.getObject().getData()).readAllBytes()));
    }

    @Test
    public void encryptionNaNAndFreeMemory() throws Exception {
        Host.launch();
        BA ba = starter.processBA;
        byte[] data = "PEARL".getBytes();
        byte[] sealed = utils._encrypt(ba, data, "pw");
        assertArrayEquals(data, utils._decrypt(ba, sealed, "pw"));
        assertThrows(Exception.class, () -> utils._decrypt(ba, sealed, "other"));
        assertTrue(utils._isnan(ba, Double.NaN));
        assertFalse(utils._isnan(ba, Double.POSITIVE_INFINITY));
        // Usable space in whole MB; the 64 MB margin allows the space to change between the two
        // reads.
        long mb = app.getFilesDir().getUsableSpace() / 1024 / 1024;
        assertTrue(Math.abs(mb - utils._getavailableinternalmemorymb(ba)) < 64);
    }
}
