/*
 * Drives httpjob against the local music server over HTTPS and checks what reaches the owning
 * module's Complete sub: status code, headers, body, and the bodies the server recorded from
 * posts. Failures are covered too: a 404, a refused connection (error code -1, no bytes) and a job
 * with an empty event name, which must raise no event at all.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /** A class module with a Done_Complete sub, as the app's modules have. */
    public static class Target extends B4AClass.ImplB4AClass {
        /**
         * Jobs in the order their Complete events arrived.
         */
        public final List<httpjob> done = new ArrayList<>();

        Target() {
            // The module's BA sits under the player's BA, the same one job() initializes jobs
            // with.
            ba = new BA(starter._rboxplayer.getBA(), this, null, "com.syverel.pearl.HttpTest$Target");
            ba.loadHtSubs(Target.class);
        }

        public String _done_complete(httpjob job) {
            done.add(job);
            return "";
        }

        /** The sub that an empty event name would reach ("" + "_Complete"). */
        public String __complete(httpjob job) {
            // If a job with an empty event name raised _Complete, it would be counted here, so the
            // final count of 2 shows that none was raised.
            return _done_complete(job);
        }
    }

    static httpjob job(Target t, String event) throws Exception {
        httpjob j = new httpjob();
        j._initialize(starter._rboxplayer.getBA(), event, t);
        return j;
    }

    /**
     * Waits up to 10 s of real time, running the looper, until n jobs have completed.
     */
    static void await(Target t, int n) throws Exception {
        assertTrue(Host.runUntil(() -> t.done.size() >= n, 10000));
    }

    @Test
    public void getCompletesWithStatusHeadersAndBody() throws Exception {
        Host.server();
        Host.launch();
        Target t = new Target();
        httpjob j = job(t, "Done");
        j._startget("https://" + Host.server.host() + "/str/play.cfm");
        await(t, 1);
        byte[] file = Files.readAllBytes(new File(Host.data, "play.cfm").toPath());
        assertEquals(j, t.done.get(0));
        assertEquals(200, j._errorcode);
        // Header names are looked up in lower case, and values come back as a list of strings.
        assertEquals(List.of(String.valueOf(file.length)), j._res.GetHeaders().Get("content-length"));
        assertArrayEquals(file, j._getbytes());
        assertEquals(new String(file, "UTF-8"), j._getresponsetext());
    }

    @Test
    public void postsReachTheServer() throws Exception {
        Host.server();
        Host.launch();
        Target t = new Target();
        job(t, "Done")._startpost("https://" + Host.server.host() + "/rsc/str/histlogging.cfm", "a=1&b=2".getBytes("UTF-8"));
        job(t, "Done")._startposttext("https://" + Host.server.host() + "/module/acmemusic/trace/log_data.cfm", "Café\r\nline");
        await(t, 2);
        assertEquals(200, t.done.get(0)._errorcode);
        assertEquals(200, t.done.get(1)._errorcode);
        // received lists each body as posted, so the text post must keep its CRLF and the accented
        // character intact.
        assertEquals(List.of("a=1&b=2"), Host.server.received("histlogging"));
        assertEquals(List.of("Café\r\nline"), Host.server.received("log_data"));
    }

    @Test
    public void notFoundNoAnswerAndNoEventName() throws Exception {
        Host.server();
        Host.launch();
        Target t = new Target();
        httpjob missing = job(t, "Done");
        missing._startget("https://" + Host.server.host() + "/str/nothing.mp3");
        await(t, 1);
        assertEquals(404, missing._errorcode);
        assertEquals(List.of("Not found"), missing._res.GetHeaders().Get("statusdescription"));
        assertEquals("Not found", missing._getresponsetext());

        int port;
        // Binding to port 0 picks a free loopback port; closing it at once leaves nothing
        // listening there, so the job's connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        httpjob closed = job(t, "Done");
        closed._startget("https://127.0.0.1:" + port + "/str/play.cfm");
        await(t, 2);
        assertEquals(-1, closed._errorcode);
        assertEquals(0, closed._getbytes().length);

        httpjob silent = job(t, "");
        silent._startget("https://" + Host.server.host() + "/str/play.cfm");
        // With no event to wait for, the job's own error code shows that it finished; the extra
        // 500 ms gives a late event time to show up.
        assertTrue(Host.runUntil(() -> silent._errorcode == 200, 10000));
        Host.run(500);
        assertEquals(2, t.done.size());
    }
}
