/*
 * Robolectric tests that run the player against the local server from Host and call its completion
 * handlers directly. They cover poll replies, schedule and ads handling, history and trace-log
 * posting, status commands and the update download. start() rewrites play.cfm, launches the app
 * and registers the device, so it must run before tapControl(), job() or anything that reads p.
 * job() builds a finished httpjob and turns the player on, so a test can feed a handler any code,
 * body and headers without the network. The trace(), count() and last() helpers read the trace log
 * back from the encrypted store.
 */
package com.syverel.pearl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.view.View;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.Timer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Poll, schedule, ads, history, status and commands, trace log, update download. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    rboxplayer p;

    @Test
    public void pollAppliesTheReply() throws Exception {
        start("TraceLog=0", "TraceLog=1", "VolumeAds=10", "VolumeAds=7", "Channels=2", "Channels=1", "AudioQuality=0",
                "AudioQuality=2", "UnlimitedDownloadList=0", "UnlimitedDownloadList=1", "RebootHour=-1", "RebootHour=3",
                "IAds=0", "IAds=1");
        tapControl();
        // The first poll should leave the next-poll timer enabled at 300000 ms, which is five
        // minutes.
        assertTrue(Host.runUntil(() -> p._nexttimer.getInterval() == 300000 && p._nexttimer.getEnabled(), 20000));
        // The request line carries the device id and token from registration, plus the user agent
        // and TTLParam headers flattened after it.
        assertEquals("GET /str/play.cfm/plver.1/did.SHOP-1/tok.tok-1 User-Agent: PEARL PEARL (OS: Android 35)"
                + " TTLParam: a1b2c3d4e5f60718", Host.server.received("request").get(0));
        assertTrue(p._reboothour == 3 && p._audioquality == 2 && p._unlimiteddownloadlist);
        // The poll reply should lead to fetches of the schedule, the ads and the interruptor-only
        // ads, and each one is waited for separately.
        for (String asked : new String[] {"/str/scheduleini.cfm/", "/str/adsini.cfm/did", "/adsini.cfm/onlyiads.true/"}) {
            assertTrue(asked, Host.runUntil(() -> requested(asked), 30000));
        }
        // The second tap, followed by waiting until httputils has no pending jobs, keeps an
        // in-flight request from finishing after the relaunch.
        tapControl();
        assertTrue(Host.runUntil(() -> httputils._taskidtojob.getSize() == 0, 10000));
        // Relaunching shows that the values from the reply were persisted and are read back at
        // startup, not just held in memory.
        Host.launch();
        p = starter._rboxplayer;
        assertTrue(p._safmode && p._sendtracelog && p._musicvolume == 8 && p._adsvolume == 7 && p._channels == 1);
        assertEquals("12/31/2030", DateTime.Date(p._subscriptionend));
    }

    @Test
    public void pollAnswersFollowTheirBranches() throws Exception {
        // Each row is fed through _getnext_complete with the SAF state and last-connection age set
        // first. For example, row 5 is -1 after 11 days offline, so playback stops, nothing stays
        // loaded, the retry is in 10 s and the message is empty.
        start();
        // code, sub code, days offline in SAF mode (0: not in SAF mode), still playing, next poll (0: none)
        int[][] answers = {{-1, 0, 0, 1, 10000}, {403, 0, 0, 1, 10000}, {418, 0, 0, 1, 10000}, {-1, 0, 10, 1, 10000},
            {503, 0, 10, 1, 10000}, {-1, 0, 11, 0, 10000}, {503, 0, 11, 0, 300000}, {427, 502, 0, 1, 600000},
            {427, 2001, 0, 0, 600000}, {512, 0, 0, 0, 300000}, {427, 7, 0, 0, 0}};
        // The expected status message for each row: connection failures without SAF, 10 offline
        // days, a blank message once playback stops, or the server's statusdescription.
        String cf = "Connection failed", ten = "10 days without a connection";
        String[] said = {cf, cf, "Busy", ten, ten, "", "", "Busy", "Busy", "Busy", ""};
        for (int i = 0; i < answers.length; i++) {
            int[] a = answers[i];
            String at = "answer " + i;
            p._safmode = a[2] > 0;
            // Cleared before each answer so that the check on ads and schedule below can only pass
            // if this answer loads them again.
            p._adsenabled = false;
            // Back-dates the last connection by a[2] days plus one hour, so a[2]=10 means just
            // over 10 days offline and a[2]=11 just over 11.
            p._store._put("LastConnectionDateTime", p._clientdatetime - a[2] * DateTime.TicksPerDay - 3600000L, p._storepassword);
            p._getnext_complete(job("GetNext", a[0], "", "subcode", "" + a[1], "statusdescription", "Busy"));
            assertEquals(at, a[3] == 1, p._running);
            // Only the 10-day SAF rows are expected to keep ads and the schedule loaded.
            assertEquals(at, a[2] == 10, p._adsenabled && p._scheduleloaded);
            assertEquals(at, a[4] > 0, p._nexttimer.getEnabled());
            if (a[4] > 0) {
                assertEquals(at, a[4], p._nexttimer.getInterval());
            }
            assertEquals(at, said[i], p._statusmessage);
        }
        Host.run(1000);
        // After the final row stops playback and schedules no poll, the server's description
        // "Busy" should appear within a second.
        assertEquals("Busy", p._statusmessage);   // a second after stopping for good
    }

    @Test
    public void scheduleIsStoredAckedAndLoaded() throws Exception {
        start();
        tapControl();
        // Waits both for the server to get the acknowledgement for schedule ID 1 and for the
        // schedule to land in the store.
        assertTrue(Host.runUntil(() -> acked("/scheduleid.1/did.SHOP-1/tok.tok-1") && p._store._table.ContainsKey("Schedule"), 40000));
        // The stored schedule must equal the served file byte for byte, and the NewSchedule slot
        // must be cleared once it is adopted.
        assertEquals(read("scheduleini.cfm"), p._store._get("Schedule", "", p._storepassword));
        assertFalse(p._store._containskey("NewSchedule"));
        assertEquals("12/01/2026 08:00:00", p._schedulelastupdated);
    }

    @Test
    public void scheduleRules() throws Exception {
        start();
        // empty or broken: dropped and asked again in 10 s; no events: dropped
        String[][] bad = {{"", "is empty"}, {"[SCHEDULE]\nName=X", "invalid data"}, {"[SCHEDULE]\nID=5\nNumberOfEvents=0", "no events"}};
        for (String[] b : bad) {
            // Disabled first so that the enabled state checked afterwards comes only from handling
            // this schedule.
            p._scheduletimer.setEnabled(false);
            schedule(b[0]);
            assertTrue(b[1], last().contains(b[1]));
            assertFalse(p._store._containskey("NewSchedule") || p._store._containskey("Schedule"));
            assertEquals(!b[1].equals("no events"), p._scheduletimer.getEnabled());
            assertEquals(10000, p._scheduletimer.getInterval());
        }
        // the next schedule deletes a cached track older than its EncodingDateTime
        File music = new File(p._musicdir);
        Files.write(new File(music, "1001").toPath(), new byte[1]);
        Files.write(new File(music, "1002").toPath(), new byte[1]);
        // The files just written predate 2099 but not 2020. So track 1002, whose encoding date is
        // 2099, is deleted and track 1001 is kept.
        schedule(events(1, 7, "01/01/2020 00:00:00", "01/01/2099 00:00:00", "00:00:00", "00:00:00"));
        schedule(events(2, 7, "", "", "00:00:00", "00:00:00"));
        assertTrue(new File(music, "1001").exists() && !new File(music, "1002").exists());
        // play positions are reset when the event's list changed
        assertEquals(1, count("--- Reset playlist position"));
        p._saveplayposition(2, 1, 5);
        // Changing CatalogId50 from 7 to 8 counts as a changed list, which triggers a reset and
        // clears the position saved just before.
        schedule(events(3, 8, "", "", "00:00:00", "00:00:00"));
        assertEquals(2, count("--- Reset playlist position"));
        assertEquals(0, p._getplaylistposition(2, 1));
        // outside its download window a new schedule waits for the window
        p._clientdatetime = DateTime.DateTimeParse(DateTime.Date(p._clientdatetime), "12:00:00");
        schedule(events(4, 8, "", "", "13:00:00", "11:00:00"));
        assertTrue(p._newschedulepending && p._store._containskey("NewSchedule"));
        assertEquals("Your new Custom Schedule will activate automatically at 13:00:00", p._statusmessage);
        // While schedule 4 is pending, schedule 3 stays the active one.
        assertEquals("3", p._scheduleini._getvalue("SCHEDULE", "ID", ""));
        // One hour later, at 13:00, the window is open, so _processschedule adopts the pending
        // schedule.
        p._clientdatetime += 3600000L;
        p._processschedule();
        assertEquals("4", p._scheduleini._getvalue("SCHEDULE", "ID", ""));
    }

    @Test
    public void adsAreStoredLoadedAndAcked() throws Exception {
        // Turns on IAds in the poll reply so that the interruptor ads are fetched and acknowledged
        // as well.
        start("IAds=0", "IAds=1");
        tapControl();
        File ads = new File(p._adsdir);
        assertTrue(Host.runUntil(() -> acked("/ads.true/did.SHOP-1/tok.tok-1") && acked("/iads.true/did.SHOP-1/tok.tok-1")
                && new File(ads, "501").exists() && new File(ads, "502").exists(), 40000));
        assertEquals(read("adsini.cfm"), p._store._get("Ads", "", p._storepassword));
        assertTrue(p._adsenabled);
        assertEquals(1, count("--- Set interruptor ads schedule"));
    }

    @Test
    public void failedFetchesRetryInTenSeconds() throws Exception {
        start();
        p._getschedule_complete(job("GetSchedule", 404, "", "statusdescription", "Not found"));
        p._getads_complete(job("GetAds", 500, ""));
        p._getiads_complete(job("GetIAds", -1, ""));
        // A 404 is logged with the server's description, while both 500 and -1 are logged as a
        // connection failure.
        for (String line : new String[] {"GetSchedule: 404 Not found", "GetAds: 500 Connection failed", "GetIAds: -1 Connection failed"}) {
            assertEquals(line, 1, count(line));
        }
        // Each of the three fetch timers is expected to retry after 10000 ms.
        for (Timer t : new Timer[] {p._scheduletimer, p._adstimer, p._iadstimer}) {
            assertTrue(t.getEnabled() && t.getInterval() == 10000);
        }
    }

    @Test
    public void historyIsPostedByTens() throws Exception {
        start();
        // Twelve entries should go out as two posts, 10 and then 2, each numbered again from
        // EVENT_1.
        for (int i = 1; i <= 12; i++) {
            p._historylist1.Add("CatalogId=" + i + "\r\n");
        }
        assertTrue(Host.runUntil(() -> Host.server.received("histlogging").size() == 2 && p._historylist2.getSize() == 0
                && !p._historypending, 60000));
        List<String> posted = Host.server.received("histlogging");
        assertTrue(posted.get(0).startsWith("info=[HISTORY]\r\nNumberOfEvents=10\r\n[EVENT_1]\r\nCatalogId=1\r\n"));
        assertTrue(posted.get(0).endsWith("[EVENT_10]\r\nCatalogId=10\r\n"));
        assertEquals("info=[HISTORY]\r\nNumberOfEvents=2\r\n[EVENT_1]\r\nCatalogId=11\r\n[EVENT_2]\r\nCatalogId=12\r\n", posted.get(1));
        // After both posts succeed, the stored copy of the pending blocks is empty too.
        assertEquals(0, ((List<?>) p._store._get("HistoryList2", null, p._storepassword)).size());
        // any other answer keeps the block for the next tick
        p._historylist2.Add("info=[HISTORY]");
        p._historypending = true;
        // A 500 answer keeps the block queued but clears the pending flag, so the next tick can
        // post it again.
        p._sendhistory_complete(job("SendHistory", 500, ""));
        assertTrue(p._historylist2.getSize() == 1 && !p._historypending);
    }

    @Test
    public void statusIsSentEachMinuteAndInfoRuns() throws Exception {
        start();
        p._statustimer.setEnabled(true);
        assertTrue(Host.runUntil(() -> last().contains("Package="), 10000));
        assertEquals("/rsc/module/acmemusic/monitor/status/update.cfm/did.SHOP-1/tok.tok-1/status.0", Host.server.received("status").get(0));
        // The status trace line lists device facts one per line, and FreeSpace is matched as any
        // number of megabytes.
        assertTrue(last().matches("(?s).* --- \r\nVersion=1\r\nTTLParam=a1b2c3d4e5f60718\r\nFreeSpace=\\d+MB\\.\r\n"
                + "Token=tok-1\r\nRooted=false\r\nOS=Android\r\nSdkVersion=35\r\nPackage=com.syverel.pearl"));
        // One simulated minute later a second status must be sent.
        Host.run(60000);
        assertTrue(Host.runUntil(() -> Host.server.received("status").size() == 2, 10000));
    }

    @Test
    public void commandsRun() throws Exception {
        start();
        // Deleted for this test only. start() has already used it for registration.
        new File(Host.data, "play.cfm").delete();
        command("REBOOT");
        assertTrue(last().endsWith("--- Reboot not possible"));
        p._running = true;
        // Lowercase with a trailing space still stops playback.
        command("stop ");
        assertFalse(p._running);
        command("PLAY");
        // Playback should restart within 3.1 simulated seconds of PLAY.
        Host.run(3100);
        assertTrue(p._running);
        Files.write(new File(p._musicdir, "1001").toPath(), new byte[1]);
        Files.write(new File(p._adsdir, "501").toPath(), new byte[1]);
        command("CACHE CLEAR");
        assertEquals(0, new File(p._musicdir).list().length + new File(p._adsdir).list().length);
        p._store._put("VolumeMusic", 3, p._storepassword);
        // RESET DATA stops playback. Within 3.1 s it clears stored settings but keeps the host,
        // empties the trace log, and within another 3.1 s playback resumes.
        command("RESET DATA");
        assertFalse(p._running);
        Host.run(3100);
        assertFalse(p._store._containskey("VolumeMusic"));
        assertEquals(Host.server.host(), p._store._get("Host", "", p._storepassword));
        assertEquals(0, trace().size());
        Host.run(3100);
        assertTrue(p._running);
        // Removing the served APK means the update download fails, so the update ends in state 4.
        new File(Host.data, "app/player.apk").delete();
        command("UPDATE");
        assertTrue(Host.runUntil(() -> p._updatestate == 4 && requested("/str/app/player.apk"), 10000));
        // a failed status request runs no command
        p._sendstatus_complete(job("SendStatus", 500, "STOP"));
        assertTrue(p._running);
    }

    @Test
    public void traceLinesArePostedByTens() throws Exception {
        start();
        p._sendtracelog = true;
        // Starts from an empty trace log, so the ten lines below fill exactly one post.
        p._store._put("TraceLogData", new ArrayList<Object>(), p._storepassword);
        for (int i = 0; i < 10; i++) {
            p._logtrace("Error " + i + ": an error");
        }
        assertTrue(Host.runUntil(() -> Host.server.received("log_data").size() == 1, 10000));
        String posted = Host.server.received("log_data").get(0);
        assertTrue(posted.startsWith("did=SHOP-1&traceData=\r\nC "));
        // The posted lines are expected to read "Problem"/"problem" where "Error"/"error" was
        // logged.
        assertTrue(posted.contains(" --- Problem 0: an problem\r\n") && posted.endsWith(" --- Problem 9: an problem\r\n\r\n"));
        // A successful post empties the stored trace log.
        assertEquals(0, trace().size());
    }

    @Test
    public void traceLogKeepsAtMostAThousandLines() throws Exception {
        Host.launch();
        p = starter._rboxplayer;
        // Fills the log to 1000 lines, so adding one more must drop an old line and keep the count
        // at 1000.
        p._store._put("TraceLogData", new ArrayList<Object>(java.util.Collections.nCopies(1000, "old")), p._storepassword);
        p._logtrace("ERROR");
        assertEquals(1000, trace().size());
        assertTrue(last().endsWith(" --- PROBLEM"));
    }

    @Test
    public void updateWaitsOrFails() throws Exception {
        Host.launch();
        p = starter._rboxplayer;
        // A 64-byte body of zero bytes stands in for the APK.
        String apk = new String(new byte[64], UTF_8);
        // When the body length matches Content-Length, the file is written to the cache and the
        // update waits in state 3.
        p._getupdate_complete(job("GetUpdate", 200, apk, "content-length", "64"));
        assertTrue(p._updatestate == 3 && p._statusmessage.equals("Waiting to update..."));
        assertEquals(64, new File(p._cachedir, "update.apk").length());
        // A Content-Length that differs from the 64 bytes received is treated as an update error.
        p._getupdate_complete(job("GetUpdate", 200, apk, "content-length", "100"));
        assertTrue(p._updatestate == 4 && p._statusmessage.equals("Update error"));
        p._statusmessage = "";
        p._getupdate_complete(job("GetUpdate", 404, "", "statusdescription", "Not found"));
        assertTrue(p._updatestate == 4 && p._statusmessage.equals("Update error"));
    }

    /** Server (play.cfm edited: old, new, ...), app launched, device registered. */
    void start(String... playCfm) throws Exception {
        // The server is brought up before Host.data is read.
        Host.server();
        File f = new File(Host.data, "play.cfm");
        String s = Files.readString(f.toPath());
        // Arguments come in old/new pairs, and String.replace changes every occurrence of each old
        // text.
        for (int i = 0; i < playCfm.length; i += 2) {
            s = s.replace(playCfm[i], playCfm[i + 1]);
        }
        Files.writeString(f.toPath(), s);
        Host.launch();
        p = Host.register();
    }

    /** A job completed by hand as httputils does it, the player on. */
    httpjob job(String name, int code, String body, String... headers) throws Exception {
        httpjob j = new httpjob();
        j._initialize(p.getBA(), name, p);
        // The body is written to _out as bytes, which the completion handlers read in place of a
        // network response.
        j._out.InitializeToBytesArray(0);
        j._out.WriteBytes(body.getBytes(UTF_8), 0, body.getBytes(UTF_8).length);
        for (int i = 0; i < headers.length; i += 2) {
            // Each header is stored as a single-value list.
            j._res.GetHeaders().Put(headers[i], List.of(headers[i + 1]));
        }
        j._errorcode = code;
        // Handlers seem to act on a job only while the player is on, so it is switched on here.
        p._running = true;
        return j;
    }

    void schedule(String text) throws Exception {
        p._getschedule_complete(job("GetSchedule", 200, text));
    }

    /**
     * Builds a one-event schedule with two tracks, 1001 and 1002, each with its own
     * EncodingDateTime. CatalogId50 is the value tests change to make the event's list differ.
     */
    static String events(int id, int catalogId50, String encoding1, String encoding2, String start, String end) {
        return "[SCHEDULE]\nID=" + id + "\nSynchMode=1\nDownloadStartTime=" + start + "\nDownloadEndTime=" + end
                + "\nNumberOfEvents=1\n[EVENT_1]\nNumberOfEntries=2\nCatalogId50=" + catalogId50
                + "\nCatalogId1=1001\nEncodingDateTime1=" + encoding1 + "\nCatalogId2=1002\nEncodingDateTime2=" + encoding2;
    }

    /** Sends the status, answered with this command, and waits until it has run. */
    void command(String command) throws Exception {
        // The server answers the status request with the contents of command.txt.
        Files.writeString(new File(Host.data, "command.txt").toPath(), command);
        int sent = Host.server.received("status").size();
        p._sendstatus();
        // Done once a new status request has arrived and httputils has no jobs left, which means
        // the answer has been handled.
        assertTrue(command, Host.runUntil(() -> Host.server.received("status").size() > sent
                && httputils._taskidtojob.getSize() == 0, 10000));
    }

    static void tapControl() {
        ((View) Host.activity(main.class)._labelcontrol.getObject()).performClick();
    }

    static boolean requested(String part) { return Host.server.received("request").stream().anyMatch(r -> r.contains(part)); }

    static boolean acked(String part) { return Host.server.received("ack").stream().anyMatch(r -> r.contains(part)); }

    static String read(String file) throws Exception { return Files.readString(new File(Host.data, file).toPath()); }

    /**
     * Wraps the store's checked exception so that trace() can be used inside lambdas.
     */
    List<?> trace() {
        try {
            return (List<?>) p._store._get("TraceLogData", new ArrayList<Object>(), p._storepassword);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    long count(String end) { return trace().stream().filter(s -> s.toString().endsWith(end)).count(); }

    String last() {
        List<?> t = trace();
        return t.isEmpty() ? "" : t.get(t.size() - 1).toString();
    }
}
