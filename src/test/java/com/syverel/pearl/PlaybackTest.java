/*
 * Two setups feed these tests: play() launches, registers against the local server and taps play
 * at client noon, while offline() sets the player's flags directly and feeds schedules through
 * load(). sched() and ev() write schedule INI text; at() and tick() move only the client clock,
 * through _deltadatetime. cache() and fetch() produce files and download answers without a server,
 * and free() fakes the free space. Assertions read the player's lists, labels, files and the
 * TraceLogData kept in its store.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syverel.pearl.StartRunner.text;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.DateTime;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cache planning, downloader, scheduled and streamed play, ads on air, events. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Noon in ticks (ms) from the start of a day, the client time most tests use.
     */
    static final long NOON = 12 * DateTime.TicksPerHour;

    @Test
    public void downloadListTimerPlansTheScheduledTracks() throws Exception {
        Host.server();
        rboxplayer p = play();
        assertTrue(Host.runUntil(() -> !p._schedulelastupdated.equals(""), 40000));
        assertEquals("1001 1002 1003", ids(p._musicdownloadlist));
        assertTrue(((rboxplayer._trackinfo) p._musicdownloadlist.Get(0)).Url.endsWith("_iid.2001/uuid.6f1c2a3e-0001-4a5b-9c8d-100000000001"));
        assertTrue(p._cachecheckcompleted);
    }

    @Test
    public void cachePlanOrdersByGroupPositionEventWithinCapacity() throws Exception {
        rboxplayer p = offline();
        // Three events: an all-day playlist (11), a Stop event at 06:00 (21) and a two-hour
        // playlist from 11:00 (31 for 4000 s, then 32). The expected "31 11 32" puts first entries
        // before second ones and leaves out the Stop event's 21.
        load(p, sched(1, "", ev("00:00:00", 1440, null, 11, 10), ev("06:00:00", 60, "Stop", 21, 10),
                ev("11:00:00", 120, null, 31, 4000, 32, 10)));
        assertEquals("31 11 32", ids(p._musicdownloadlist));
        // Sixty id/length pairs: even slots hold ids 100 to 159 and odd slots the length 10, so i
        // = 0, 1, 2 give 100, 10, 101.
        Object[] many = new Object[120];
        for (int i = 0; i < 120; i++) {
            many[i] = i % 2 == 0 ? 100 + i / 2 : 10;
        }
        // 100 is already cached, and x1 and x2 belong to no schedule; the list, capped at 50,
        // therefore starts at 101, and without the cap it holds all 59 missing tracks.
        cache(p._musicdir, 16, "100", "x1", "x2");
        load(p, sched(2, "", ev("00:00:00", 1440, null, many)));
        assertEquals(50, p._musicdownloadlist.getSize());
        assertEquals("101", ids(p._musicdownloadlist).substring(0, 3));
        p._unlimiteddownloadlist = true;
        p._downloadlisttimer_tick();
        assertEquals(59, p._musicdownloadlist.getSize());
        assertTrue(new File(p._musicdir, "x1").exists());
        // With 560 MB free and _audioquality 2, only 101 still fits and the folder is cut down to
        // the cached, scheduled 100; quality 0 lets 10 fit.
        free(560);
        p._audioquality = 2;
        p._downloadlisttimer_tick();
        assertEquals("101", ids(p._musicdownloadlist));
        assertEquals("[100]", Arrays.toString(new File(p._musicdir).list()));
        p._audioquality = 0;
        p._downloadlisttimer_tick();
        assertEquals(10, p._musicdownloadlist.getSize());
    }

    @Test
    public void downloadTimerStoresAdsAndTracksEncrypted() throws Exception {
        Host.server();
        rboxplayer p = play();
        assertTrue(Host.runUntil(() -> count(p._musicdir) == 3 && count(p._adsdir) == 2, 40000));
        // Takes the character 17 places after "uuid." in each authTrack request, the last digit of
        // the uuid's second group (0001 gives 1), so "123" means the tracks were authorized in the
        // order 1, 2, 3.
        assertEquals("123", Host.server.received("request").stream().filter(s -> s.contains("authTrack"))
                .map(s -> s.substring(s.indexOf("uuid.") + 17, s.indexOf("uuid.") + 18)).collect(Collectors.joining()));
        for (int i = 1; i <= 3; i++) {
            assertArrayEquals(bytes(Host.data, "tracks/6f1c2a3e-000" + i + "-4a5b-9c8d-10000000000" + i),
                    utils._decrypt(null, bytes(p._musicdir, "100" + i), p._storepassword));
        }
        assertArrayEquals(bytes(Host.data, "str/ads/502.mp3"), utils._decrypt(null, bytes(p._adsdir, "502"), p._storepassword));
    }

    @Test
    public void downloaderTakesAdsFirstAndDropsBrokenItems() throws Exception {
        rboxplayer p = offline();
        // fetch() raises a hand-made answer after each tick, so the test decides every reply the
        // player handles.
        p._host = "127.0.0.1:1";
        p._cachecheckcompleted = true;
        p._adsdownloadlist.Add(info("601"));
        for (String id : new String[] {"1001", "1002", "no/1003", "1004"}) {
            p._musicdownloadlist.Add(info(id));
        }
        byte[] body = new byte[20000];
        new java.util.Random(1).nextBytes(body);
        // The ad list goes before the music list: the first answer is stored, encrypted, as ad
        // 601, while all four tracks are still waiting.
        fetch(p, body, body.length);
        assertArrayEquals(body, utils._decrypt(null, bytes(p._adsdir, "601"), p._storepassword));
        assertEquals(4, p._musicdownloadlist.getSize());
        // A body 5000 bytes short of its Content-Length, one without that header, and a full one
        // for the slashed id "no/1003" each remove their item without writing a file, leaving only
        // 1004.
        fetch(p, Arrays.copyOf(body, 15000), body.length);
        fetch(p, body, -1);
        fetch(p, body, body.length);
        assertEquals("1004", ids(p._musicdownloadlist));
        assertEquals(0, count(p._musicdir));
        // A 10,000,000-byte answer is written for 1004, and the file is compared with the body
        // bytes as sent.
        byte[] big = new byte[10000000];
        fetch(p, big, big.length);
        assertArrayEquals(big, bytes(p._musicdir, "1004"));
        p._musicdownloadlist.Add(info("1005"));
        // With 499 MB free, the next tick drops the waiting 1005 and the list ends empty.
        free(499);
        p._downloadtimer_tick();
        assertEquals(0, p._musicdownloadlist.getSize());
    }

    @Test
    public void mainTimerPlaysCachedTracksInTurnAndStopFadesOut() throws Exception {
        Host.server();
        rboxplayer p = play();
        main m = Host.activity(main.class);
        assertTrue(Host.runUntil(() -> text(m._labeltitle).equals("Morning song - Catalog ID: 1001"), 40000));
        // The track in play is a copy in the cache folder, named _ttlparam plus "1", byte for byte
        // equal to the server's file.
        assertArrayEquals(bytes(Host.data, "tracks/6f1c2a3e-0001-4a5b-9c8d-100000000001"), bytes(p._cachedir, p._ttlparam + "1"));
        assertTrue(Host.runUntil(() -> text(m._labeltime).equals("00:00:01") && text(m._labelcontrol).equals("STOP"), 5000));
        assertTrue(Host.runUntil(() -> text(m._labeltitle).equals("Noon song - Catalog ID: 1002"), 20000));
        assertEquals("[1001, 1002]", p._lasttracks.getObject().toString());
        assertTrue(Host.server.received("status").stream().anyMatch(s -> s.endsWith("/status.1")));
        ((View) m._labelcontrol.getObject()).performClick();
        // 400 ms after Stop the volume lies between full and silent, so it is fading; after 5 s
        // more the play position no longer moves.
        Host.run(400);
        float volume = p._player1._volume_;
        assertTrue(volume < 0.8f && volume > 0.01f);
        Host.run(5000);
        double position = p._player1.player.getPosition();
        Host.run(1000);
        assertEquals(position, p._player1.player.getPosition(), 0);
        assertTrue(Host.runUntil(() -> Host.server.received("histlogging").toString().contains("CatalogId=1002"), 30000));
    }

    @Test
    public void nextTrackFollowsThePositionAndSkipsRecentFailedOrStalledOnes() throws Exception {
        rboxplayer p = offline();
        cache(p._musicdir, 1600000, "1001", "1002", "1003");
        load(p, sched(1, "", ev("00:00:00", 1440, null, 1001, 100, 1002, 100, 1003, 100)));
        Host.run(2000);
        assertEquals("T1001 - Catalog ID: 1001", p._currenttitle);
        // Preparing a missing file makes player1 fail: the problem is traced and play moves on to
        // T1002.
        p._player1.player.Prepare(p._player1.player.CreateFileSource(p._cachedir, "missing"));
        assertTrue(Host.runUntil(() -> p._currenttitle.startsWith("T1002"), 10000));
        assertTrue(trace(p).contains("Player1 problem"));
        Host.run(1000);
        // Shifting the client clock 40 s ahead makes the player trace T1002 as stalled and move on
        // to T1003.
        p._deltadatetime += 40000;
        Host.run(3000);
        assertTrue(trace(p).contains("Track stalled: T1002"));
        assertEquals("T1003 - Catalog ID: 1003", p._currenttitle);
        p._lasttracks.Clear();
        // After _saveplayposition(1, 1, 1) and with no recent tracks, the next indices are 2 and
        // then 3; a recent 1001 still yields 2.
        p._saveplayposition(1, 1, 1);
        assertEquals(2, p._getnexttrackindex());
        assertEquals(3, p._getnexttrackindex());
        p._lasttracks.Add("1001");
        assertEquals(2, p._getnexttrackindex());
        p._lasttracks.Add("1002");
        p._lasttracks.Add("1003");
        new File(p._musicdir, "1003").delete();
        // With all three tracks recent and 1003 deleted, thirty picks yield only 1 and 2, so the
        // missing file is not chosen while the recent, cached ones still are.
        HashSet<Integer> picked = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            picked.add(p._getnexttrackindex());
        }
        assertEquals("[1, 2]", picked.toString());
        new File(p._musicdir, "1001").delete();
        new File(p._musicdir, "1002").delete();
        p._preparePlaylistTrack();
        assertEquals("Please wait...", p._statusmessage);
    }

    @Test
    public void streamedPlayTakesTracksAndAdsFromTheHost() throws Exception {
        Host.server();
        // Setting the server's SafMode to 0 before play makes the player stream: the track comes
        // from /str/music and later the ad from /str/ads.
        edit("play.cfm", "SafMode=1", "SafMode=0");
        rboxplayer p = play();
        main m = Host.activity(main.class);
        assertTrue(Host.runUntil(() -> text(m._labeltitle).equals("Streamed track") && text(m._labelmode).equals("Streaming"), 30000));
        assertTrue(Host.server.received("request").toString().contains("GET /str/music/9001.mp3 "));
        assertTrue(Host.runUntil(() -> p._adsenabled, 30000));
        // At 12:00:50 client time the ad falls due, and play returns to the streamed track after
        // it.
        tick(p, NOON + 50000);
        assertTrue(Host.runUntil(() -> text(m._labeltitle).equals("Shop ad"), 20000));
        assertTrue(Host.server.received("request").toString().contains("GET /str/ads/501.mp3 "));
        assertTrue(Host.runUntil(() -> text(m._labeltitle).equals("Streamed track"), 20000));
    }

    @Test
    public void adDueAtSecondFiftyPlaysBetweenTracks() throws Exception {
        Host.server();
        rboxplayer p = play();
        // Waits for a track that has just started (position 0) with ad 501 already on disk, so the
        // ad falls due in the middle of the track.
        assertTrue(Host.runUntil(() -> p._currenttitle.contains("Catalog ID") && p._lastposition == 0
                && new File(p._adsdir, "501").exists(), 40000));
        tick(p, NOON + 50000);
        assertTrue(Host.runUntil(() -> p._currenttitle.equals("Shop ad") && p._ncurrentplaytype == 1, 20000));
        assertTrue(Host.runUntil(() -> p._currenttitle.contains("Catalog ID"), 20000));
        String trace = trace(p);
        // The ad is queued before it plays and no "Stop track" appears, so the ad waited for the
        // track to end.
        assertTrue(trace.indexOf("Added Ad 501") < trace.indexOf("Play Shop ad"));
        assertFalse(trace.contains("Stop track"));
    }

    @Test
    public void adsQueueByTheirRulesAndTheCountdown() throws Exception {
        rboxplayer p = offline();
        String yesterday = DateTime.Date(p._clientdatetime - DateTime.TicksPerDay);
        StringBuilder off = new StringBuilder("1111111");
        // GetDayOfWeek counts from 1, so index day - 1 is today's digit; setting it to 0 takes
        // today out of ad 8's week.
        off.setCharAt(DateTime.GetDayOfWeek(p._clientdatetime) - 1, '0');
        // Ad i gets rule[i - 1] after its common keys: 2 is switched off, 3 ended yesterday, 4
        // starts tomorrow, 5 and 6 change the time window, 7 and 10 change the interval, 8
        // excludes today, and 9 is an interruptor.
        String[] rule = {"", "Status=0", "EndDate=" + yesterday, "StartDate=" + DateTime.Date(p._clientdatetime + DateTime.TicksPerDay),
            "StartTime=12:01:00", "EndTime=12:00:55", "Interval=2", "WeekDays=" + off, "Interruptor=1", "Interval=0"};
        StringBuilder ini = new StringBuilder("[ADS]\nNumberOfAds=10\n");
        for (int i = 1; i <= 10; i++) {
            ini.append("[AD_" + i + "]\nID=" + i + "\nTitle=Ad " + i + "\nStatus=1\nStartDate=" + yesterday
                    + "\nStartTime=12:00:00\nInterval=1\n" + rule[i - 1] + "\n");
        }
        p._adsparams._initialize(p.getBA(), ini.toString());
        p._adsenabled = true;
        cache(p._adsdir, 160000, "9");
        p._icountdown = 75;
        tick(p, NOON + 20000);
        assertEquals("Countdown", p._currenttitle);
        assertEquals("00:01:15", p._statusmessage);
        p._icountdown = 0;
        // Player1 is given a 1.6 MB track, so something is playing when the ads fall due at
        // 12:00:50; ads 1 and 5 queue, and interruptor 9 goes to _iadslist.
        Files.write(new File(p._cachedir, "long").toPath(), new byte[1600000]);
        p._player1._preparefile(p._cachedir, "long", 8);
        tick(p, NOON + 50000);
        assertEquals("1 5", ids(p._pendingadqueue));
        assertEquals("9", ids(p._iadslist));
        // A 30 s countdown at 12:01:00 leaves the queue empty; a second later interruptor ad 9
        // plays with play type 2, and player1 reports false from _ischeckendandisplaying.
        p._icountdown = 30;
        tick(p, NOON + 60000);
        assertEquals("", ids(p._pendingadqueue));
        Host.run(1000);
        assertEquals("Ad 9", p._currenttitle);
        assertEquals(2, p._ncurrentplaytype);
        assertFalse(p._player1._ischeckendandisplaying());
        tick(p, NOON + 110000);
        assertEquals("", ids(p._pendingadqueue));
        assertEquals("9", ids(p._iadslist));
        p._iadslist.Clear();
        p._haserror = true;
        // After an error, _startplayer queues every ad in id order except 2, the one with
        // Status=0.
        p._startplayer();
        assertEquals("1 3 4 5 6 7 8 9 10", ids(p._pendingadqueue));
    }

    @Test
    public void stopEventStopsTheTrackAndCacheClearDownloadsTheTracksAgain() throws Exception {
        Host.server();
        edit("scheduleini.cfm", "NumberOfEvents=1", "NumberOfEvents=2");
        // Adds a Stop event with no entries at 12:05:00 as EVENT_2, written ahead of EVENT_1, and
        // raises NumberOfEvents to 2.
        edit("scheduleini.cfm", "[EVENT_1]", "[EVENT_2]\nStartTime=12:05:00\nLength=60\nNumberOfEntries=0\nStatus=Stop\n[EVENT_1]");
        rboxplayer p = play();
        assertTrue(Host.runUntil(() -> count(p._musicdir) == 3, 40000));
        assertTrue(Host.runUntil(() -> p._currenttitle.contains("Catalog ID") && p._lastposition == 0, 20000));
        tick(p, NOON + 5 * 60000);
        assertFalse(p._player1._ischeckendandisplaying() || p._player2._ischeckendandisplaying());
        Host.run(2000);
        assertEquals("", p._currenttitle);
        // The command written to the server's command.txt is picked up by the status sent next;
        // CACHE CLEAR makes the player trace the clear and download all three tracks again.
        Files.writeString(new File(Host.data, "command.txt").toPath(), "CACHE CLEAR");
        p._sendstatus();
        assertTrue(ClockTest.until(() -> trace(p).contains("Cache cleared"), 10000));
        assertTrue(Host.runUntil(() -> count(p._musicdir) == 3, 40000));
        // after RESET DATA and its restart's poll the store holds no schedule: the next poll brings it back
        Files.writeString(new File(Host.data, "command.txt").toPath(), "RESET DATA");
        p._sendstatus();
        assertTrue(ClockTest.until(() -> !p._store._containskey("Schedule"), 10000));
        assertTrue(ClockTest.until(() -> trace(p).contains("GetNext(300000)"), 20000));
        Files.writeString(new File(Host.data, "command.txt").toPath(), "CACHE CLEAR");
        p._sendstatus();
        // A CACHE CLEAR with no schedule stored empties the music folder; five minutes of looper
        // time later, the tracks are back.
        assertTrue(Host.runUntil(() -> count(p._musicdir) == 0, 10000));
        Host.run(300000);
        assertTrue(Host.runUntil(() -> count(p._musicdir) == 3, 40000));
    }

    @Test
    public void afterARestartPlayPlaysTheCachedTracks() throws Exception {
        Host.server();
        rboxplayer first = play();
        assertTrue(Host.runUntil(() -> count(first._musicdir) == 3, 40000));
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        at(p, NOON + 10000); // not second 0, where the stored schedule is loaded anyway
        ClockTest.tapPlay();
        assertTrue(Host.runUntil(() -> p._currenttitle.contains("Catalog ID"), 20000));
    }

    @Test
    public void newScheduleWaitsForItsDownloadWindow() throws Exception {
        rboxplayer p = offline();
        // Schedule 1 takes effect at once; schedule 2, with SynchMode=1 and a 22:00 to 06:00
        // window, is only announced, and noon stays on schedule 1.
        load(p, sched(1, "", ev("00:00:00", 1440, null, 1001, 3)));
        load(p, sched(2, "SynchMode=1\nDownloadStartTime=22:00:00\nDownloadEndTime=06:00:00\n", ev("00:00:00", 1440, null, 1002, 3)));
        assertEquals("Your new Custom Schedule will activate automatically at 22:00:00", p._statusmessage);
        tick(p, NOON + 60000);
        assertEquals("1", p._scheduleini._getvalue("SCHEDULE", "ID", ""));
        tick(p, 22 * DateTime.TicksPerHour);
        assertEquals("2", p._scheduleini._getvalue("SCHEDULE", "ID", ""));
        assertFalse(p._store._containskey("NewSchedule"));
        // Schedule 3's 02:00 to 04:00 window is not open at load time, with the client clock still
        // at 22:00, so 2 stays; moving the clock to 02:00 activates 3.
        load(p, sched(3, "SynchMode=1\nDownloadStartTime=02:00:00\nDownloadEndTime=04:00:00\n", ev("00:00:00", 1440, null, 1003, 3)));
        assertEquals("2", p._scheduleini._getvalue("SCHEDULE", "ID", ""));
        tick(p, 2 * DateTime.TicksPerHour);
        assertEquals("3", p._scheduleini._getvalue("SCHEDULE", "ID", ""));
    }

    /** Launched, registered, client clock at noon, play tapped. */
    private static rboxplayer play() throws Exception {
        Host.launch();
        rboxplayer p = Host.register();
        at(p, NOON);
        ((View) Host.activity(main.class)._labelcontrol.getObject()).performClick();
        return p;
    }

    /** Launched without a server, running in SAF mode at noon. */
    private static rboxplayer offline() throws Exception {
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        // No registration and no tap: the flags are set directly, with the subscription ending 400
        // days from now.
        p._running = true;
        p._safmode = true;
        p._subscriptionend = DateTime.getNow() + 400 * DateTime.TicksPerDay;
        at(p, NOON);
        return p;
    }

    private static void load(rboxplayer p, String schedule) throws Exception {
        // Stored under NewSchedule, encrypted with the store password, and then processed at once.
        p._store._put("NewSchedule", schedule, p._storepassword);
        p._processschedule();
    }

    static String sched(int id, String extra, String... events) {
        // extra goes in as is, between ID and NumberOfEvents, so it must end with a newline;
        // sched(1, "", e) gives "[SCHEDULE]\nID=1\nNumberOfEvents=1\n[EVENT_1]\n" followed by e.
        StringBuilder s = new StringBuilder("[SCHEDULE]\nID=" + id + "\n" + extra + "NumberOfEvents=" + events.length + "\n");
        for (int i = 0; i < events.length; i++) {
            s.append("[EVENT_" + (i + 1) + "]\n" + events[i]);
        }
        return s.toString();
    }

    /** Entries: catalog id, length (s) pairs; status null for a playlist. */
    static String ev(String start, int minutes, String status, Object... entries) {
        // ev("06:00:00", 60, "Stop", 21, 10) gives the lines StartTime=06:00:00, Length=60,
        // NumberOfEntries=1, Status=Stop, CatalogId1=21, Title1=T21, Length1=10. An odd number of
        // entries makes entries[i + 1] throw ArrayIndexOutOfBoundsException.
        StringBuilder s = new StringBuilder("StartTime=" + start + "\nLength=" + minutes + "\nNumberOfEntries="
                + entries.length / 2 + "\n" + (status == null ? "" : "Status=" + status + "\n"));
        for (int i = 0; i < entries.length; i += 2) {
            int n = i / 2 + 1;
            s.append("CatalogId" + n + "=" + entries[i] + "\nTitle" + n + "=T" + entries[i] + "\nLength" + n + "=" + entries[i + 1] + "\n");
        }
        return s.toString();
    }

    /** Files as the downloader stores them: encrypted with the store's password. */
    private static void cache(String dir, int size, String... ids) throws Exception {
        for (String id : ids) {
            Files.write(new File(dir, id).toPath(), utils._encrypt(null, new byte[size], starter._rboxplayer._storepassword));
        }
    }

    /** The client clock set to ms into today (UTC). */
    private static void at(rboxplayer p, long ms) throws Exception {
        long now = DateTime.getNow();
        // now - now % TicksPerDay is the start of today in UTC, so client time now + delta equals
        // that start plus ms; at 09:30 UTC with ms = NOON, the delta is +2.5 h.
        p._deltadatetime = now - now % DateTime.TicksPerDay + ms - now;
        p._applytimechange();
    }

    /** One MainTimer tick in the client second ms into today. */
    private static void tick(rboxplayer p, long ms) throws Exception {
        // The extra 100 ms lands the clock inside second ms, and one second of looper time lets
        // MainTimer tick there.
        at(p, ms + 100);
        Host.run(1000);
    }

    /** The device reports mb of free internal space. */
    private static void free(long mb) throws Exception {
        Context real = starter.processBA.context;
        java.lang.reflect.Field f = BA.class.getDeclaredField("context");
        f.setAccessible(true);
        // Swaps the process BA's context, by reflection, for a wrapper whose files directory
        // reports mb << 20 bytes usable (560 gives 587,202,560); the swap lasts until the next
        // launch creates a new BA.
        f.set(starter.processBA, new ContextWrapper(real) {
            @Override
            public File getFilesDir() {
                return new File(real.getFilesDir().getPath()) {
                    @Override
                    public long getUsableSpace() {
                        return mb << 20;
                    }
                };
            }
        });
    }

    /** One DownloadTimer tick, answered 200 by hand (no Content-Length when length < 0). */
    private static void fetch(rboxplayer p, byte[] body, long length) throws Exception {
        // The tick starts the player's own request; the job built here carries the reply instead
        // and is raised as DownloadFile_Complete on the player, with a null sender.
        p._downloadtimer_tick();
        httpjob j = new httpjob();
        j._initialize(p.getBA(), "DownloadFile", p);
        if (length >= 0) {
            // The header key is lower case and the value a one-element list of strings, the form
            // the lookups in HttpTest read.
            j._res.GetHeaders().Put("content-length", new ArrayList<Object>(java.util.List.of(String.valueOf(length))));
        }
        j._out.InitializeToBytesArray(body.length);
        j._out.WriteBytes(body, 0, body.length);
        j._errorcode = 200;
        p.getBA().raiseEvent(null, "downloadfile_complete", j);
    }

    private static rboxplayer._trackinfo info(String id) {
        rboxplayer._trackinfo t = new rboxplayer._trackinfo();
        t.CatalogId = id;
        t.Url = "/" + id;
        return t;
    }

    /**
     * Items must be _trackinfo or _trackdata, or the cast throws ClassCastException; ids are
     * joined with single spaces, and an empty list gives "".
     */
    private static String ids(anywheresoftware.b4a.objects.collections.List l) {
        StringJoiner j = new StringJoiner(" ");
        for (Object o : l.getObject()) {
            j.add(o instanceof rboxplayer._trackinfo ? ((rboxplayer._trackinfo) o).CatalogId : ((rboxplayer._trackdata) o).CatalogId);
        }
        return j.toString();
    }

    private static String trace(rboxplayer p) throws Exception {
        // The stored trace log as text; with nothing stored, the default empty list prints as
        // "[]".
        return String.valueOf(p._store._get("TraceLogData", new ArrayList<Object>(), p._storepassword));
    }

    private static void edit(String file, String from, String to) throws Exception {
        // Changes the copy of the server data made by Host.server, so it must run after that call
        // and before the app fetches the file; every occurrence is replaced.
        File f = new File(Host.data, file);
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(from, to));
    }

    private static byte[] bytes(Object dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir.toString(), name).toPath());
    }

    private static int count(String dir) {
        return new File(dir).list().length;
    }

}
