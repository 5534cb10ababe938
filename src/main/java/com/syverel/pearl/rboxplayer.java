/*
 * Drives an unattended music player that reacts to timer ticks and HTTP completions rather than
 * running a loop. It keeps playback, schedule, ads, download and clock state in fields, and
 * persists much of it in a keyvaluestore under _storepassword. _initialize restores settings and
 * creates the timers, and _startplayer arms the download timers and calls _getnext, whose
 * _nexttimer tick sends the poll that ResumableSub_GetNext_Complete applies through
 * _applyserverdata, which may enable the schedule and ads timers. A fetched schedule passes
 * through _processschedule and _loadschedule into _scheduleini, _downloadlisttimer_tick turns it
 * into _musicdownloadlist, and ResumableSub_DownloadTimer_Tick fetches one file at a time.
 * _maintimer_tick runs every second, advancing _clientdatetime (device time plus _deltadatetime),
 * queueing ads and choosing between two audioplayer instances, one playing while the other is
 * prepared.
 */
package com.syverel.pearl;

import android.content.Intent;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.randomaccessfile.B4XSerializator;

import ice.rootcmd.RootCmd;

/**
 * Keeps every piece of player state in public fields that _class_globals resets; callSub lets the
 * B4A runtime call the PLAY and STOP subs by name.
 */
public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Shared by all instances: the first instance fills it through loadHtSubs and later instances
     * reuse the same table instead of scanning the class again.
     */
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Runs once per instance before anything else in _initialize: it creates the BA only when none
     * exists, then runs _class_globals, by reflection in shell mode or as the class_globals event
     * otherwise, so every field holds its starting value before _initialize overwrites the
     * persisted ones.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.rboxplayer");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
        }
        if (BA.isShellModeRuntimeCheck(ba))
            this.getClass().getMethod("_class_globals", rboxplayer.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

    public Common __c = null;
    /**
     * Holds only the host name, without scheme or trailing slash, as _normalizehost leaves it,
     * because every URL in this class is built as the https scheme plus _host plus a path.
     */
    public String _host = "";
    /**
     * _token and _deviceid travel as the /tok. and /did. URL segments; the retry helpers,
     * _sendstatus and _historytimer_tick do nothing while either is blank, and
     * ResumableSub_GetNext then stops playback and asks main to show the settings.
     */
    public String _token = "";
    public String _currenttitle = "";
    /**
     * Text describing the player state; many paths overwrite it, so it holds only the last message
     * set, and successful replies clear it.
     */
    public String _statusmessage = "";
    public String _deviceid = "";
    /**
     * The same value is passed to every store read and write and to the _utils encrypt and decrypt
     * calls for cached media, so stored values and cached files are read back with the value they
     * were written with.
     */
    public String _storepassword = "";
    public String _appname = "";
    public String _textvalue7 = "";
    public String _textvalue8 = "";
    /**
     * Compared with the server's SETTINGS Version in _applyserverdata and sent as the plver
     * segment of the poll URL.
     */
    public double _androidversion = 0.0;
    /**
     * Set by _startplayer and by each poll tick, cleared by _stop; while false the planner and
     * downloader do nothing, the main tick only advances the clock, and several reply handlers
     * ignore their replies.
     */
    public boolean _running = false;
    /**
     * True selects cached playback: tracks and ads are downloaded into _musicdir and _adsdir and
     * chosen from the schedule, and the subscription end date is enforced; false streams each item
     * from _host instead.
     */
    public boolean _safmode = false;
    /**
     * Client clock used for every schedule, ad and history time: device time plus _deltadatetime,
     * refreshed by each main tick.
     */
    public long _clientdatetime = 0L;
    /**
     * Client time at which the current track's position was zero; _checkstallstate sets it on
     * first use and measures against it, and 0 means it is not set for this track.
     */
    public long _iprevclientdatetime = 0L;
    public long _lastposition = 0L;
    /**
     * Number of files in _musicdir at its last listing; _getnexttrackindex returns 0 while it is
     * 0, and the planner adds it to the queued downloads when checking capacity.
     */
    public int _cachedfilecount = 0;
    public int _intvalue1 = 0;
    /**
     * The two players take turns: whichever reports _ischeckendandisplaying is treated as active
     * and the other is prepared with the next item, so both must be initialized before the main
     * tick runs.
     */
    public audioplayer _player1 = null;
    public audioplayer _player2 = null;
    /**
     * Parsed current schedule with a SCHEDULE section and one EVENT_n section per event, holding
     * indexed keys such as CatalogId1 and Length1 for each entry.
     */
    public iniparser _scheduleini = null;
    /**
     * Parsed ads data with an ADS section and AD_n sections; _loadadsschedule reloads it from the
     * stored Ads text, and an interruptor-ad reply replaces it in memory.
     */
    public iniparser _adsparams = null;
    /**
     * Persistent store opened in the internal directory under the name Db; _initialize opens it
     * before any value is read.
     */
    public keyvaluestore _store = null;
    public String _musicdir = "";
    public String _adsdir = "";
    public String _internaldir = "";
    public String _cachedir = "";
    /**
     * The android_id setting, sent as the TTLParam header and used as the prefix of the decrypted
     * temp file names; a blank value makes ResumableSub_GetNext stop playback.
     */
    public String _ttlparam = "";
    public String _osname = "";
    public String _schedulelastupdated = "";
    public long _longvalue3 = 0L;
    public Timer _downloadlisttimer = null;
    public Timer _scheduletimer = null;
    public Timer _downloadtimer = null;
    public Timer _historytimer = null;
    public Timer _statustimer = null;
    public Timer _checktimer = null;
    public Timer _maintimer = null;
    /**
     * One-shot poll timer: its tick disables it, and only ResumableSub_GetNext arms it again with
     * a new interval.
     */
    public Timer _nexttimer = null;
    public Timer _iadstimer = null;
    public Timer _adstimer = null;
    /**
     * Regular ads (PlayType 1) waiting to play; the main tick adds to it only while _icountdown is
     * below 10 and clears it while _icountdown is above 10.
     */
    public List _pendingadqueue = null;
    /**
     * Interruptor ads (PlayType 2); _playnext takes these before pending ads, and the main tick
     * stops a playing music track as soon as one is queued.
     */
    public List _iadslist = null;
    /**
     * Download queues of _trackinfo; the head is the item being fetched, and the downloader
     * removes it after a success, an already present file or a failure, except on the HTTP errors
     * it retries.
     */
    public List _adsdownloadlist = null;
    public List _musicdownloadlist = null;
    /**
     * _historylist1 holds one play record per started item; _historytimer_tick packs up to ten
     * records into a block in _historylist2, whose head is posted and removed only after a 200
     * reply.
     */
    public List _historylist1 = null;
    public List _historylist2 = null;
    /**
     * Catalog ids of the last music tracks started, at most ten, persisted as LastTracks; the
     * ordered search in _getnexttrackindex skips them.
     */
    public List _lasttracks = null;
    public boolean _flag1 = false;
    /**
     * False while the music download list is being rebuilt; the downloader leaves music alone
     * until _processdownloadlist sets it again.
     */
    public boolean _cachecheckcompleted = false;
    public boolean _flag2 = false;
    public boolean _flag3 = false;
    /**
     * True while polling works; a failed or refused poll sets it false and the next 200 reply sets
     * it back and resyncs the clock. While false the planner, the downloader and the history
     * sender all stay idle.
     */
    public boolean _checksilence = false;
    public boolean _flag4 = false;
    public boolean _flag5 = false;
    public boolean _flag6 = false;
    public boolean _flag7 = false;
    /**
     * When true the planner may queue more than 50 music downloads in one run.
     */
    public boolean _unlimiteddownloadlist = false;
    public boolean _flag8 = false;
    public boolean _flag9 = false;
    public boolean _flag10 = false;
    /**
     * Offset in milliseconds added to the device clock to get client time; persisted as
     * DeltaDateTime so it survives restarts.
     */
    public long _deltadatetime = 0L;
    public long _longvalue4 = 0L;
    public long _longvalue5 = 0L;
    public long _longvalue6 = 0L;
    public long _longvalue7 = 0L;
    public long _longvalue8 = 0L;
    public long _longvalue9 = 0L;
    public long _longvalue10 = 0L;
    /**
     * Chooses the estimated size per track that the planner uses to size the cache.
     */
    public int _audioquality = 0;
    public int _channels = 0;
    public int _adsvolume = 0;
    public int _musicvolume = 0;
    /**
     * Seconds counted down by the main tick, one per running tick; it comes from the server's
     * Countdown setting.
     */
    public int _icountdown = 0;
    /**
     * Last status code reported: _play and _checkstallstate set 1, _stop sets 2, the countdown
     * branch sets 3; the setters send only on a change, while _stop always sends.
     */
    public int _mplaystate = 0;
    /**
     * Update stage: 2 while the apk download is requested, 3 when update.apk is saved and waits to
     * install, 4 after a failure, 0 after _stop or _updateapp; the downloader pauses while it is 1
     * to 3.
     */
    public int _updatestate = 0;
    /**
     * Play type of the item last started: 0 music, 1 ad, 2 interruptor ad; reset to 0 when neither
     * player is active or ready.
     */
    public int _ncurrentplaytype = 0;
    /**
     * Hour of the daily reboot; the default -1 leaves _rebootenabled false.
     */
    public int _reboothour = 0;
    /**
     * Value of _cachedfilecount when the last track search found nothing playable; the search is
     * skipped until the count changes.
     */
    public int _bufferedtracks = 0;
    /**
     * The item being prepared or played; Initialize clears it back to PlayType 0 after a player
     * error or a stop.
     */
    public _trackdata _currenttrack = null;
    public _trackdata _trackdata2 = null;
    public Phone _phone = null;
    public utils _utils = null;
    public boolean _updateavailable = false;
    public boolean _adsenabled = false;
    public main _main = null;
    public boolean _sendtracelog = false;
    public boolean _synchmode = false;
    public boolean _hasroot = false;
    public boolean _historypending = false;
    /**
     * Floor for the stored client time, so a missing or too early LastClientDateTime cannot set
     * the clock back past it.
     */
    public long _mindatetime = 0L;
    /**
     * Latest client time kept across ticks and restarts through LastClientDateTime;
     * _syncclientdatetime does not let client time fall below it.
     */
    public long _lastclienttime = 0L;
    /**
     * Ticks of the subscription end date; in SAF mode playback stops from the day after it.
     */
    public long _subscriptionend = 0L;
    public long _istartingtime = 0L;
    public boolean _isplaying = false;
    /**
     * Set after a schedule has been parsed and planned; while false the main tick reloads the
     * schedule instead of handling its events.
     */
    public boolean _scheduleloaded = false;
    public boolean _rebootenabled = false;
    public boolean _rebootpending = false;
    /**
     * Device time of the previous main tick, used to detect clock jumps; 0, as _stop leaves it,
     * skips the check on the next tick.
     */
    public long _lasttickmillis = 0L;
    public long _newscheduledownloadstart = 0L;
    public boolean _schedulecheckpending = false;
    public boolean _historysendok = false;
    /**
     * True while a downloaded schedule waits in the store under NewSchedule for its download
     * window.
     */
    public boolean _newschedulepending = false;
    public boolean _downloadwindowenabled = false;
    public long _downloadendtime = 0L;
    public long _downloadstarttime = 0L;
    public boolean _haserror = false;
    public starter _starter = null;
    public int _currentplayerindex = 0;
    /**
     * Whole days since the last 200 poll reply; above 10 in SAF mode a failed poll stops playback.
     */
    public int _dayswithoutconnection = 0;
    /**
     * Set when a streamed track is requested outside SAF mode and cleared when a reply delivers
     * one, so _resumeplayback asks only once per track.
     */
    public boolean _nexttrackrequested = false;
    /**
     * True while a download is in flight; a downloader tick that finds it set returns without
     * touching it, so only one download runs at a time.
     */
    public boolean _busy = false;
    public boolean _hourlyaddue = false;

/**
 * Download target: CatalogId doubles as the file name in _musicdir or _adsdir, and Url is the
 * server path appended to the scheme and _host.
 */
public static class _trackinfo{
public boolean IsInitialized;
public String CatalogId;
public String Url;
public void Initialize() {
IsInitialized = true;
CatalogId = "";
Url = "";
}
@Override
 public String toString() {
     return BA.TypeToString(this, false);}
}public static class _trackdata{
public boolean IsInitialized;
public String CatalogId;
public String Title;
public long Duration;
public int PlayListID;
public int PlayType;
public String Url;
public int Volume;
public int TrackIndex;
public boolean IsAlarm;
public String Path;
public void Initialize() {
IsInitialized = true;
CatalogId = "";
Title = "";
Duration = 0L;
PlayListID = 0;
PlayType = 0;
Url = "";
Volume = 0;
TrackIndex = 0;
IsAlarm = false;
Path = "";
}
@Override
 public String toString() {
     return BA.TypeToString(this, false);}
}

    /**
     * Resets each field to its starting value and allocates the players, parsers, store, timers
     * and lists; lists and timers made here become usable only after _initialize calls Initialize
     * on them. _checksilence starts true and _reboothour at -1.
     */
    public String _class_globals() throws Exception {
        _host = "";
        _token = "";
        _currenttitle = "";
        _statusmessage = "";
        _deviceid = "";
        _storepassword = "";
        _appname = "";
        _textvalue7 = "";
        _textvalue8 = "";
        _androidversion = 0.0;
        _running = false;
        _safmode = false;
        _clientdatetime = 0L;
        _iprevclientdatetime = 0L;
        _lastposition = 0L;
        _cachedfilecount = 0;
        _intvalue1 = 1;
        _player1 = new audioplayer();
        _player2 = new audioplayer();
        _scheduleini = new iniparser();
        _adsparams = new iniparser();
        _store = new keyvaluestore();
        _musicdir = "";
        _adsdir = "";
        _internaldir = "";
        _cachedir = "";
        _ttlparam = "";
        _osname = "";
        _schedulelastupdated = "";
        _longvalue3 = 0L;
        _downloadlisttimer = new Timer();
        _scheduletimer = new Timer();
        _downloadtimer = new Timer();
        _historytimer = new Timer();
        _statustimer = new Timer();
        _checktimer = new Timer();
        _maintimer = new Timer();
        _nexttimer = new Timer();
        _iadstimer = new Timer();
        _adstimer = new Timer();
        _pendingadqueue = new List();
        _iadslist = new List();
        _adsdownloadlist = new List();
        _musicdownloadlist = new List();
        _historylist1 = new List();
        _historylist2 = new List();
        _lasttracks = new List();
        _flag1 = false;
        _cachecheckcompleted = false;
        _flag2 = false;
        _flag3 = false;
        _checksilence = true;
        _flag4 = false;
        _flag5 = false;
        _flag6 = false;
        _flag7 = false;
        _unlimiteddownloadlist = false;
        _flag8 = false;
        _flag9 = false;
        _flag10 = false;
        _deltadatetime = 0L;
        _longvalue4 = 0L;
        _longvalue5 = 0L;
        _longvalue6 = 0L;
        _longvalue7 = 0L;
        _longvalue8 = 0L;
        _longvalue9 = 0L;
        _longvalue10 = 0L;
        _audioquality = 0;
        _channels = 0;
        _adsvolume = 0;
        _musicvolume = 0;
        _icountdown = 0;
        _mplaystate = 0;
        _updatestate = 0;
        _ncurrentplaytype = 0;
        _reboothour = -1;
        _bufferedtracks = 0;
        _currenttrack = new _trackdata();
        _trackdata2 = new _trackdata();
        _phone = new Phone();
        return "";
    }

    /**
     * Copies by serializing to bytes and reading them back, so the result shares no objects with
     * the input; only values B4XSerializator can write can be copied this way.
     */
    public Object deepCopy(Object in) throws Exception {
        B4XSerializator serializer;
        serializer = new B4XSerializator();
        return serializer.ConvertBytesToObject(serializer.ConvertObjectToBytes(in));
    }

    /**
     * Keeps client time where it was when the device clock is changed, by setting the delta to
     * client time minus the new device time. Example: client time 10:00:00 with the device jumping
     * to 12:00:00 gives a delta of minus two hours, so the next tick still reads 10:00:00.
     */
    public String _datetime_timechanged() throws Exception {
        _logtrace("Device DateTime changed");
        _deltadatetime = _clientdatetime - DateTime.getNow();
        _store._put("DeltaDateTime", _deltadatetime, _storepassword);
        _applytimechange();
        return "";
    }

    /**
     * Plans music downloads: it lists pending events starting with the current one, splits each
     * into groups of tracks by play time, orders the groups so every event's first group comes
     * first, estimates how many tracks fit in storage, queues up to 50 missing files and deletes
     * unscheduled cached files to make room. It acts only while running, while polling works and
     * in SAF mode.
     */
    public String _downloadlisttimer_tick() throws Exception {
        if (_running && _checksilence && _safmode) {
            // restart the timer
            _downloadlisttimer.setEnabled(false);
            // Disabling and re-enabling restarts the 30-minute interval, so a direct call from
            // _loadschedule also pushes the next automatic run a full interval away.
            _downloadlisttimer.setEnabled(true);
            // Holds the downloader back from music until _processdownloadlist at the end marks the
            // new list ready.
            _cachecheckcompleted = false;
            int eventIndex = _getcurrenteventindex();
            List pendingEvents = new List();
            pendingEvents.Initialize();
            // A missing NumberOfEvents gives 0, so the event loops below do nothing and no
            // downloads are planned.
            int numberOfEvents = (int) Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "NumberOfEvents",
                    BA.NumberToString(0)));
            // events without a status, from the current one to the end, then from the start
            for (int index = eventIndex; index <= numberOfEvents; index++) {
                if (_scheduleini._getvalue("EVENT_" + BA.NumberToString(index), "Status", "").equals("")) {
                    pendingEvents.Add(index);
                }
            }
            // Steps back so the second loop covers events 1 up to the one before the current.
            // Example: 5 events, current event 3, only event 4 having a Status gives pending
            // events 3, 5, 1, 2.
            eventIndex--;
            for (int index = 1; index <= eventIndex; index++) {
                if (_scheduleini._getvalue("EVENT_" + BA.NumberToString(index), "Status", "").equals("")) {
                    pendingEvents.Add(index);
                }
            }
            // With no pending events firstEvent stays 0, and the EVENT_0 lookups below fall back
            // to length 0 and start time 00:00:00.
            int firstEvent = 0;
            if (pendingEvents.getSize() > 0) {
                firstEvent = (int) BA.ObjectToNumber(pendingEvents.Get(0));
            }
            // Length is in minutes. Example: 120 becomes 7,200,000 ms.
            long firstEventLength = (long) (Double.parseDouble(_scheduleini._getvalue("EVENT_"
                    + BA.NumberToString(firstEvent), "Length", BA.NumberToString(0))) * 60.0 * 1000.0);
            long firstEventEnd = DateTime.DateTimeParse(DateTime.Date(_clientdatetime),
                    _scheduleini._getvalue("EVENT_" + BA.NumberToString(firstEvent), "StartTime", "00:00:00"))
                    + firstEventLength;
            String today = DateTime.Date(_clientdatetime);
            // Time left today in the first pending event, negative when it has already ended.
            // Example: start 08:00:00, length 120 minutes, now 09:30:00 gives 1,800,000 ms.
            long remainingTime = firstEventEnd - DateTime.DateTimeParse(today, DateTime.Time(_clientdatetime));
            Map groups = new Map();
            groups.Initialize();
            Map currentGroup = new Map();
            currentGroup.Initialize();
            int trackCount = 0;
            int lastPosition = pendingEvents.getSize() - 1;
            for (int position = 0; position <= lastPosition; position++) {
                int eventNumber = (int) BA.ObjectToNumber(pendingEvents.Get(position));
                int numberOfEntries = (int) Double.parseDouble(_scheduleini._getvalue("EVENT_"
                        + BA.NumberToString(eventNumber), "NumberOfEntries", BA.NumberToString(0)));
                long eventLength = (long) (Double.parseDouble(_scheduleini._getvalue("EVENT_"
                        + BA.NumberToString(eventNumber), "Length", BA.NumberToString(0))) * 60.0 * 1000.0);
                currentGroup.Clear();
                long groupLength = 0L;
                int groupEntries = 0;
                int groupNumber = 0;
                // Each event's first group is limited by the time left in the first pending event;
                // after a group closes, the limit becomes that event's full length.
                long groupLimit = remainingTime;
                for (int entry = 1; entry <= numberOfEntries; entry++) {
                    String catalogId = _scheduleini._getvalue("EVENT_" + BA.NumberToString(eventNumber),
                            "CatalogId" + BA.NumberToString(entry), BA.NumberToString(0));
                    String uid = _scheduleini._getvalue("EVENT_" + BA.NumberToString(eventNumber),
                            "Uid" + BA.NumberToString(entry), "");
                    String pid = _scheduleini._getvalue("EVENT_" + BA.NumberToString(eventNumber),
                            "Pid" + BA.NumberToString(entry), "");
                    int entryLength = (int) Double.parseDouble(_scheduleini._getvalue("EVENT_"
                            + BA.NumberToString(eventNumber), "Length" + BA.NumberToString(entry),
                            BA.NumberToString(0)));
                    // The map is keyed by catalog id, so an id repeated within one group keeps a
                    // single entry holding the URL built from its last Pid and Uid.
                    currentGroup.Put(catalogId,
                            "/rsc/module/syverel/play/get/authTrack.cfm/playlistTrack_iid." + pid + "/uuid." + uid);
                    groupEntries++;
                    trackCount++;
                    // Entry lengths are in seconds. Example: with a limit of 1,800,000 the group
                    // closes once its total passes 2,100,000 ms, which is 35 minutes of tracks.
                    groupLength = entryLength * 1000 + groupLength;
                    // close the group once it runs five minutes past its limit, or at the last entry
                    if (groupLength > 300000L + groupLimit || entry == numberOfEntries) {
                        groupNumber++;
                        // The key joins group number, position and event number, each padded to
                        // two digits. Example: keys 010003, 020003 and 010105 sort as 010003,
                        // 010105, 020003, so every event's first group comes before any second
                        // group.
                        String groupKey = Common.NumberFormat(groupNumber, 2, 0) + Common.NumberFormat(position, 2, 0)
                                + Common.NumberFormat(eventNumber, 2, 0);
                        // A copy is stored because currentGroup is cleared and reused for the next
                        // group.
                        Map groupCopy = new Map();
                        groupCopy.Initialize();
                        BA.IterableList keys = currentGroup.Keys();
                        int keyCount = keys.getSize();
                        for (int k = 0; k < keyCount; k++) {
                            Object key = keys.Get(k);
                            groupCopy.Put(key, currentGroup.Get(key));
                        }
                        groups.Put(groupKey, groupCopy.getObject());
                        currentGroup.Clear();
                        groupEntries = 0;
                        groupLength = 0L;
                        groupLimit = eventLength;
                    }
                }
            }
            // Returns the same groups re-inserted in ascending key order; the B4A Map keeps
            // insertion order, so the iteration below follows it.
            Map orderedGroups = _groupandsortbykey(groups);
            // average track size in MB, scaled by the audio quality
            double trackSizeMb = 3.4;
            // Values not listed, 2 among them, keep the full 3.4 MB. Example: quality 0 gives 0.85
            // MB per track.
            switch (_audioquality) {
                case 0:
                    trackSizeMb = 3.4 * 0.25;
                    break;
                case 1:
                    trackSizeMb = 3.4 * 0.75;
                    break;
                case 3:
                    trackSizeMb = 3.4 * 0.141;
                    break;
                case 4:
                    trackSizeMb = 3.4 * 0.375;
                    break;
                default:
                    break;
            }
            long freeSpace = utils._getavailableinternalmemorymb(getActivityBA());
            // Capacity in tracks: free MB plus what _musicdir already uses, less 550 MB kept free,
            // divided by the track size. Example: 2000 MB free, 500 MB cached and quality 0 give
            // (2000 + 500 - 550) / 0.85 = 2294. Below 550 MB in total the result is negative and
            // no candidate is taken.
            int maxCachedTracks = (int) ((freeSpace + (long) (_getdirectorysize(_musicdir, false) / 1024.0 / 1024.0) - 550L)
                    / trackSizeMb);
            _logtrace("Estimated cache size " + BA.NumberToString(maxCachedTracks) + " tracks");
            List wantedFiles = new List();
            wantedFiles.Initialize();
            List candidates = new List();
            candidates.Initialize();
            BA.IterableList groupKeys = orderedGroups.Keys();
            int groupCount = groupKeys.getSize();
            for (int g = 0; g < groupCount; g++) {
                String groupKey = BA.ObjectToString(groupKeys.Get(g));
                Map group = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                        (Map.MyMap) orderedGroups.Get(groupKey));
                BA.IterableList trackKeys = group.Keys();
                int trackKeyCount = trackKeys.getSize();
                for (int t = 0; t < trackKeyCount; t++) {
                    String catalogId = BA.ObjectToString(trackKeys.Get(t));
                    // The break leaves only the inner loop; later groups stop at their first key
                    // because this check stays true.
                    if (candidates.getSize() >= maxCachedTracks) {
                        break;
                    }
                    // A track is listed once as wanted and is a candidate once, in its first group.
                    if (wantedFiles.IndexOf(catalogId) == -1) {
                        wantedFiles.Add(catalogId);
                    } else {
                        continue;
                    }
                    _trackinfo track = new _trackinfo();
                    track.CatalogId = catalogId;
                    track.Url = BA.ObjectToString(group.Get(catalogId));
                    candidates.Add(track);
                }
            }
            // Downloaded files are named by catalog id, so a candidate whose id appears in this
            // listing is already cached.
            List cachedFiles = File.ListFiles(_musicdir);
            _musicdownloadlist.Clear();
            int candidateCount = candidates.getSize();
            for (int c = 0; c < candidateCount; c++) {
                _trackinfo track = (_trackinfo) candidates.Get(c);
                // At most 50 downloads are queued per run unless _unlimiteddownloadlist is set;
                // later runs queue the rest.
                if (_musicdownloadlist.getSize() >= 50 && !_unlimiteddownloadlist) {
                    break;
                }
                if (cachedFiles.IndexOf(track.CatalogId) == -1) {
                    _musicdownloadlist.Add(track);
                }
            }
            // make room by deleting cached files that are no longer scheduled
            if (_cachedfilecount + _musicdownloadlist.getSize() > maxCachedTracks) {
                // Example: 2300 cached files, 50 queued downloads and room for 2294 give an excess
                // of 56, deleted in listing order from files that are not wanted.
                int excess = _cachedfilecount + _musicdownloadlist.getSize() - maxCachedTracks;
                List deletedFiles = new List();
                deletedFiles.Initialize();
                int cachedCount = cachedFiles.getSize();
                for (int f = 0; f < cachedCount; f++) {
                    String fileName = BA.ObjectToString(cachedFiles.Get(f));
                    if (deletedFiles.getSize() >= excess) {
                        break;
                    }
                    if (wantedFiles.IndexOf(fileName) == -1) {
                        try {
                            File.Delete(_musicdir, fileName);
                            deletedFiles.Add(fileName);
                        } catch (Exception e) {
                            ba.setLastException(e);
                            // When a delete fails, one planned download, if any, is dropped so the
                            // total stays within capacity. The last entry is the one removed.
                            if (_musicdownloadlist.getSize() > 0) {
                                _musicdownloadlist.RemoveAt(_musicdownloadlist.getSize() - 1);
                            }
                            _logtrace("Error deleting file " + fileName);
                        }
                    }
                }
            }
            _cachedfilecount = cachedFiles.getSize();
            _logtrace("FreeSpace=" + BA.NumberToString(utils._getavailableinternalmemorymb(getActivityBA())) + "MB. CacheSize="
                    + BA.NumberToString(_cachedfilecount) + ". MusicDownloadListSize="
                    + BA.NumberToString(_musicdownloadlist.getSize()));
            // Marks the list ready, so the next downloader tick can start on its head.
            _processdownloadlist();
            return "";
        }
        return "";
    }

    /**
     * Each one-second tick starts a fresh resumable; the _busy flag keeps a new one from starting
     * a download while an earlier one still waits for its job.
     */
    public void _downloadtimer_tick() throws Exception {
        new ResumableSub_DownloadTimer_Tick(this).resume(ba, null);
    }

    /**
     * ResumableSub_DownloadTimer_Tick waits for this event with WaitFor and takes the job from its
     * result.
     */
    public void _downloadfile_complete(httpjob job) throws Exception {}
    /**
     * Total size in bytes of the files listed in dirPath, adding each subdirectory's contents when
     * includeSubdirectories is true; the planner calls it with false on _musicdir.
     */
    public long _getdirectorysize(String dirPath, boolean includeSubdirectories) throws Exception {
        BA.IterableList files = File.ListFiles(dirPath);
        int count = files.getSize();
        long size = 0L;
        for (int i = 0; i < count; i++) {
            String fileName = BA.ObjectToString(files.Get(i));
            if (includeSubdirectories) {
                if (File.IsDirectory(dirPath, fileName)) {
                    size += _getdirectorysize(File.Combine(dirPath, fileName), includeSubdirectories);
                }
            }
            size = File.Size(dirPath, fileName) + size;
        }
        return size;
    }

    /**
     * Stops playback, tells main it stopped, and writes empty trace log and history lists before
     * _resetdata clears the store; _resetdata then writes the in-memory history lists back.
     */
    public String _fullreset() throws Exception {
        _logtrace("Manual full reset");
        _stop();
        Common.CallSubDelayed(ba, main.getObject(), "Stopped");
        List data = new List();
        data.Initialize();
        _store._put("TraceLogData", data.getObject(), _storepassword);
        _store._put("HistoryList1", data.getObject(), _storepassword);
        _store._put("HistoryList2", data.getObject(), _storepassword);
        _resetdata();
        return "";
    }

    /**
     * Starts a GET and adds the User-Agent and TTLParam headers to the job's request; the
     * acknowledgement requests pass an empty jobName.
     */
    public String _sendrequest(String url, String jobName) throws Exception {
        httpjob job = new httpjob();
        job._initialize(ba, jobName, this);
        job._startget(url);
        job._req.SetHeader("User-Agent", _appname + " PEARL (OS: " + _osname + ")");
        job._req.SetHeader("TTLParam", _ttlparam);
        return "";
    }

    /**
     * Disables the timer first so a pending tick is replaced, and raises the interval to at least
     * 1 ms; without a device id and token nothing is re-armed.
     */
    public String _scheduleadsretry(long interval) throws Exception {
        _adstimer.setEnabled(false);
        // Retries only when the device is registered
        if (!_deviceid.trim().equals("") && !_token.trim().equals("")) {
            long delay = interval < 1L ? 1L : interval;
            _adstimer.setInterval(delay);
            _adstimer.setEnabled(true);
        }
        return "";
    }

    /**
     * switchObjectToInt returns 0 only for a 200 code: then the raw ads text is stored as Ads,
     * acknowledged and loaded through _loadadsschedule; any other code is logged and the ads are
     * asked for again in 10 seconds.
     */
    public String _getads_complete(httpjob job) throws Exception {
        if (_running) {
            switch (BA.switchObjectToInt(job._errorcode, 200)) {
                case 0:
                    {
                        _statusmessage = "";
                        _store._put("Ads", job._getresponsetext(), _storepassword);
                        String url = "https://" + _host + "/str/ack.cfm/ads.true";
                        if (!_deviceid.equals("")) {
                            url = url + "/did." + _deviceid;
                        }
                        // The acknowledgement adds the /did. and /tok. segments only when each
                        // value is set.
                        _sendrequest(!_token.equals("") ? url + "/tok." + _token : url, "");
                        _loadadsschedule();
                        break;
                    }
                default:
                    {
                        String err = _geterrortext(job);
                        _logtrace("GetAds: " + BA.NumberToString(job._errorcode) + " " + err);
                        _scheduleadsretry(10000L);
                        break;
                    }
            }
        }
        return "";
    }

    /**
     * Index of the highest-numbered event whose StartTime today is not after now; before the first
     * start of the day it returns the last event. Example: starts 06:00, 12:00 and 18:00 give 3 at
     * 03:00 and 2 at 13:00; with no events it returns 0.
     */
    public int _getcurrenteventindex() throws Exception {
        String date = DateTime.Date(_clientdatetime);
        long current = DateTime.DateTimeParse(date, DateTime.Time(_clientdatetime));
        int numberOfEvents = (int) Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "NumberOfEvents", BA.NumberToString(0)));
        int idx = numberOfEvents;
        for (int i = 1; i <= numberOfEvents; i++) {
            String startTime = _scheduleini._getvalue("EVENT_" + BA.NumberToString(i), "StartTime", "00:00:00");
            if (current >= DateTime.DateTimeParse(DateTime.Date(_clientdatetime), startTime)) {
                idx = i;
            }
        }
        return idx;
    }

    /**
     * The first value of the subcode response header when it is numeric, otherwise -1; a missing
     * header map, an empty header list or any exception also give -1.
     */
    public int _getsubcode(httpjob job) throws Exception {
        int result;
        try {
            if (job._res.GetHeaders().IsInitialized()) {
                if (job._res.GetHeaders().getSize() > 0) {
                    if (job._res.GetHeaders().ContainsKey("subcode")) {
                        List headersList = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) job._res.GetHeaders().Get("subcode"));
                        if (headersList.getSize() > 0) {
                            if (Common.IsNumber(BA.ObjectToString(headersList.Get(0)))) {
                                return (int) BA.ObjectToNumber(headersList.Get(0));
                            }
                        }
                        result = -1;
                    } else {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
        } catch (Exception e) {
            ba.setLastException(e);
            result = -1;
        }
        return result;
    }

    /**
     * Order of preference: the job's tag when non-empty, then the first statusdescription header
     * value, then "Connection failed", which also covers any exception while reading headers.
     */
    public String _geterrortext(httpjob job) throws Exception {
        String errmsg;
        if (!job._tag.equals("")) {
            errmsg = job._tag;
        } else {
            try {
                if (job._res.GetHeaders().IsInitialized()) {
                    if (job._res.GetHeaders().getSize() > 0) {
                        if (job._res.GetHeaders().ContainsKey("statusdescription")) {
                            List headersList = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                    (java.util.List) job._res.GetHeaders().Get("statusdescription"));
                            errmsg = headersList.getSize() > 0 ? BA.ObjectToString(headersList.Get(0)) : "Connection failed";
                        } else {
                            errmsg = "Connection failed";
                        }
                    } else {
                        errmsg = "Connection failed";
                    }
                } else {
                    errmsg = "Connection failed";
                }
            } catch (Exception e) {
                ba.setLastException(e);
                errmsg = "Connection failed";
            }
        }
        return errmsg;
    }

    /**
     * Same pattern as _scheduleadsretry, applied to the interruptor-ad timer.
     */
    public String _scheduleiadsretry(long interval) throws Exception {
        _iadstimer.setEnabled(false);
        if (!_deviceid.trim().equals("") && !_token.trim().equals("")) {
            long delay = interval < 1L ? 1L : interval;
            _iadstimer.setInterval(delay);
            _iadstimer.setEnabled(true);
        }
        return "";
    }

    /**
     * On 200 the reply is parsed straight into _adsparams and enables ads without being stored, so
     * the next _loadadsschedule reloads the stored Ads text over it; failures retry in 10 seconds.
     */
    public String _getiads_complete(httpjob job) throws Exception {
        if (_running) {
            switch (BA.switchObjectToInt(job._errorcode, 200)) {
                case 0:
                    {
                        _statusmessage = "";
                        _adsparams._initialize(ba, job._getresponsetext());
                        _adsenabled = true;
                        _logtrace("Set interruptor ads schedule");
                        String url = "https://" + _host + "/str/ack.cfm/iads.true";
                        if (!_deviceid.equals("")) {
                            url = url + "/did." + _deviceid;
                        }
                        _sendrequest(!_token.equals("") ? url + "/tok." + _token : url, "");
                        break;
                    }
                default:
                    {
                        String err = _geterrortext(job);
                        _logtrace("GetIAds: " + BA.NumberToString(job._errorcode) + " " + err);
                        _scheduleiadsretry(10000L);
                        break;
                    }
            }
        }
        return "";
    }

    /**
     * Update state machine: from 0 or 4 it sets 2 and requests the apk, from 3 it sets 2 and
     * installs, from 1 it only sets 2, and at 2 it does nothing, so repeated calls cannot start a
     * second download.
     */
    public String _advancestate() throws Exception {
        switch (_updatestate) {
            case 0:
            case 4:
                {
                    _updatestate = 2;
                    _checkforupdate();
                    break;
                }
            case 1:
                _updatestate = 2;
                break;
            case 3:
                {
                    _updatestate = 2;
                    _updateapp();
                    break;
                }
            default:
                break;
        }
        return "";
    }

    /**
     * Arms the next poll after the given number of milliseconds; callers pass 0 for at once, 10000
     * after most failures and 300000 after a success.
     */
    public void _getnext(long playerId) throws Exception {
        new ResumableSub_GetNext(this, playerId).resume(ba, null);
    }

    public void _getnext_complete(httpjob job) throws Exception {
        new ResumableSub_GetNext_Complete(this, job).resume(ba, null);
    }

    /**
     * Reads a position from the two-level PlayIndex map, outer key first, defaulting to 0;
     * _saveplayposition writes the same shape.
     */
    public int _getplaylistposition(int eventIndex, int playlistIndex) throws Exception {
        int position;
        if (_store._containskey("MapPlaylistPosition")) {
            // A saved position is used once and then discarded
            Map defaultMap = new Map();
            defaultMap.Initialize();
            position = (int) BA.ObjectToNumber(((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (Map.MyMap) _store._get("MapPlaylistPosition", defaultMap.getObject(), _storepassword)))
                    .GetDefault(playlistIndex, 0));
            _saveplayposition(eventIndex, playlistIndex, position);
            _store._remove("MapPlaylistPosition");
        } else {
            Map defaultMap = new Map();
            defaultMap.Initialize();
            Map playIndex = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (Map.MyMap) _store._get("PlayIndex", defaultMap.getObject(), _storepassword));
            Map emptyMap = new Map();
            emptyMap.Initialize();
            position = (int) BA.ObjectToNumber(((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (Map.MyMap) playIndex.GetDefault(eventIndex, emptyMap.getObject()))).GetDefault(playlistIndex, 0));
        }
        return position;
    }

    public String _schedulescheduleretry(long interval) throws Exception {
        _scheduletimer.setEnabled(false);
        if (!_deviceid.trim().equals("") && !_token.trim().equals("")) {
            long delay = interval < 1L ? 1L : interval;
            _scheduletimer.setInterval(delay);
            _scheduletimer.setEnabled(true);
        }
        return "";
    }

    /**
     * On 200 the schedule text is stored as NewSchedule, its SCHEDULE ID is acknowledged, and
     * _processschedule loads it through _loadschedule; failures retry in 10 seconds.
     */
    public String _getschedule_complete(httpjob job) throws Exception {
        if (_running) {
            switch (BA.switchObjectToInt(job._errorcode, 200)) {
                case 0:
                    {
                        _statusmessage = "";
                        String schedule = job._getresponsetext();
                        _store._put("NewSchedule", schedule, _storepassword);
                        iniparser parser = new iniparser();
                        parser._initialize(ba, schedule);
                        int scheduleId = (int) Double.parseDouble(parser._getvalue("SCHEDULE", "ID", BA.NumberToString(0)));
                        String url = "https://" + _host + "/str/ack.cfm/scheduleid." + BA.NumberToString(scheduleId);
                        if (!_deviceid.equals("")) {
                            url = url + "/did." + _deviceid;
                        }
                        _sendrequest(!_token.equals("") ? url + "/tok." + _token : url, "");
                        _processschedule();
                        break;
                    }
                default:
                    {
                        String err = _geterrortext(job);
                        _logtrace("GetSchedule: " + BA.NumberToString(job._errorcode) + " " + err);
                        _schedulescheduleretry(10000L);
                        break;
                    }
            }
        }
        return "";
    }

    /**
     * The apk path depends on the package name; the reply goes to _getupdate_complete.
     */
    public String _checkforupdate() throws Exception {
        _updateavailable = false;
        _statusmessage = "Loading new software version now... ";
        _sendrequest(B4AApplication.getPackageName().equals("com.syverel.rbox")
                ? "https://" + _host + "/str/app/rbox.apk" : "https://" + _host + "/str/app/player.apk",
                "GetUpdate");
        return "";
    }

    /**
     * Accepts the apk only when the body length matches Content-Length and the written file has
     * that size too; it installs at once while the state is still 2, otherwise sets 3 so the main
     * tick installs it later. Each failure sets state 4 and "Update error". Example: a header of
     * 5,000,000 with 4,800,000 bytes received is logged as a partial file.
     */
    public String _getupdate_complete(httpjob job) throws Exception {
        if (job._errorcode == 200) {
            String dirInternalCache = File.getDirInternalCache();
            long contentLength;
            if (job._res.GetHeaders().IsInitialized()) {
                try {
                    List headersList = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                            (java.util.List) job._res.GetHeaders().Get("content-length"));
                    if (headersList.getSize() > 0) {
                        contentLength = BA.ObjectToLongNumber(headersList.Get(0));
                    } else {
                        contentLength = job._getbytes().length;
                    }
                } catch (Exception e) {
                    ba.setLastException(e);
                    contentLength = job._getbytes().length;
                    _logtrace("Update error: " + BA.ObjectToString(Common.LastException(getActivityBA())));
                }
            } else {
                contentLength = job._getbytes().length;
            }
            // Without a usable header the expected length is the body length itself, so this check
            // passes.
            if (job._getbytes().length == contentLength) {
                try {
                    File.OutputStreamWrapper out = File.OpenOutput(dirInternalCache, "update.apk", false);
                    out.WriteBytes(job._getbytes(), 0, job._getbytes().length);
                    out.Close();
                    if (File.Exists(dirInternalCache, "update.apk")) {
                        long fileSize = File.Size(dirInternalCache, "update.apk");
                        if (fileSize == contentLength) {
                            if (_updatestate == 2) {
                                _updateapp();
                            } else {
                                _updatestate = 3;
                                _statusmessage = "Waiting to update...";
                            }
                        } else {
                            _updatestate = 4;
                            _statusmessage = "Update error";
                            _logtrace("File update.apk less than the original. OriginalSize=" + BA.NumberToString(contentLength)
                                    + " FileSize=" + BA.NumberToString(fileSize) + ". Deleting file");
                            try {
                                _logtrace("Deleting file: update.apk");
                                File.Delete(dirInternalCache, "update.apk");
                            } catch (Exception e) {
                                ba.setLastException(e);
                                _logtrace("Error deleting file: update.apk");
                            }
                        }
                    } else {
                        _updatestate = 4;
                        _statusmessage = "Update error";
                        _logtrace("Error. File update.apk not found");
                    }
                } catch (Exception e) {
                    ba.setLastException(e);
                    _updatestate = 4;
                    _statusmessage = "Update error";
                    _logtrace("Update error. update.apk: " + BA.ObjectToString(Common.LastException(getActivityBA())));
                }
            } else {
                _updatestate = 4;
                _statusmessage = "Update error";
                _logtrace("Update error: Partial file update.apk. ContentLength=" + BA.NumberToString(contentLength)
                        + " DownloadedLength=" + BA.NumberToString(job._getbytes().length));
            }
        } else {
            _updatestate = 4;
            _statusmessage = "Update error";
            _logtrace(_geterrortext(job));
        }
        return "";
    }
/**
 * Every 10 seconds, while no send is waiting and polling works, moves up to ten play records into
 * one block and posts the oldest block; _historypending stays set until _sendhistory_complete
 * clears it.
 */
public String  _historytimer_tick() throws Exception{
if (!_historypending && !_deviceid.equals("") && !_token.trim().equals("")) { 
if (_checksilence) { 
if (_historylist1.getSize()>0) { 
int _eventscount;
// At most ten events are packed into one history block
if (_historylist1.getSize()>10) { 
_eventscount = 10;
 }else {
_eventscount = _historylist1.getSize();
 };
String _strhistory = "";
// Example: 25 waiting records leave as blocks of 10, 10 and 5 over three ticks, each adding one
// entry to _historylist2.
for (int _i = 1; _i <= _eventscount; _i++) {
// Records are taken from the head so they keep their play order, and each gets a section number
// counting from 1 within its block.
_strhistory = _strhistory+"[EVENT_"+BA.NumberToString(_i)+"]"+BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10))+BA.ObjectToString(_historylist1.Get(0));
_historylist1.RemoveAt(0);
 };
// The header is prepended after the loop because NumberOfEvents is known only then; the text is
// posted as the form field info.
_strhistory = "info=[HISTORY]"+BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10))+"NumberOfEvents="+BA.NumberToString(_eventscount)+BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10))+_strhistory;
_historylist2.Add(_strhistory);
_store._put("HistoryList1",_historylist1.getObject(),_storepassword);
_store._put("HistoryList2",_historylist2.getObject(),_storepassword);
 };
// A block left from an earlier failed send is posted again before newer blocks.
if (_historylist2.getSize()>0) { 
_historypending = true;
String _strpost = BA.ObjectToString(_historylist2.Get(0));
String _requesturl = "https://"+_host+"/rsc/str/histlogging.cfm";
if (!_deviceid.equals("")) { 
_requesturl = _requesturl+"/did."+_deviceid;
 };
if (!_token.equals("")) { 
_requesturl = _requesturl+"/tok."+_token;
 };
_requestwithheaders(_requesturl,"SendHistory",_strpost);
 };
 };
 };
return "";
}
/**
 * One-shot: the tick disables its timer, and the GetIAds reply or a retry decides when it runs
 * again.
 */
public String  _iadstimer_tick() throws Exception{
_iadstimer.setEnabled(false);
_statusmessage = "Receiving data now...";
String _requesturl = "https://"+_host+"/str/adsini.cfm/onlyiads.true";
if (!_deviceid.equals("")) { 
_requesturl = _requesturl+"/did."+_deviceid;
 };
if (!_token.equals("")) { 
_requesturl = _requesturl+"/tok."+_token;
 };
_sendrequest(_requesturl,"GetIAds");
return "";
}
/**
 * Order matters: fields are reset first, the global date and time formats and the UTC zone are set
 * before any parsing, and the store is opened before any value is read from it.
 */
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
DateTime.setDateFormat("MM/dd/yyyy");
DateTime.setTimeFormat("HH:mm:ss");
// All date parsing and formatting in this class uses these formats in UTC, which also lets
// DateTime.Time show a millisecond count as a duration.
DateTime.SetTimeZone(0);
_storepassword = "JaneSmith";
// An apk left from an earlier update is removed at start.
if (File.Exists(File.getDirInternalCache(),"update.apk")) { 
File.Delete(File.getDirInternalCache(),"update.apk");};
_ttlparam = Phone.GetSettings("android_id");
// The rbox build keys its store by the device's android id
if (B4AApplication.getPackageName().equals("com.syverel.rbox")) { 
_storepassword = _ttlparam;
 };
_osname = "Android "+BA.NumberToString(Phone.getSdkVersion());
_internaldir = File.getDirInternal();
_cachedir = File.getDirInternalCache();
// The store password is settled above because every access from here on passes it.
_store._initialize(ba,_internaldir,"Db");
DateTime.ListenToExternalTimeChanges(ba);
if (B4AApplication.getPackageName().equals("com.syverel.rbox")) { 
new RootCmd();
_hasroot = RootCmd.haveRoot();
 };
// The stored host is normalized and written back, so a host saved with a scheme or trailing slash
// is cleaned once.
_host = BA.ObjectToString(_store._get("Host","www.musicservice.example",_storepassword));
_host = _normalizehost(_host);
_store._put("Host",_host,_storepassword);
_deviceid = BA.ObjectToString(_store._get("DeviceId","",_storepassword));
_token = BA.ObjectToString(_store._get("Token","",_storepassword));
_player1._initialize(ba);
_player2._initialize(ba);
_musicdownloadlist.Initialize();
_adsdownloadlist.Initialize();
_pendingadqueue.Initialize();
_iadslist.Initialize();
_scheduleini._initialize(ba,"");
_adsparams._initialize(ba,"");
_musicdir = File.Combine(_internaldir,"Music");
_adsdir = File.Combine(_internaldir,"Ads");
if (!File.Exists(_musicdir,"")) { 
File.MakeDir(_musicdir,"");};
if (!File.Exists(_adsdir,"")) { 
File.MakeDir(_adsdir,"");};
_sendtracelog = BA.ObjectToBoolean(_store._get("TraceLog",false,_storepassword));
_safmode = BA.ObjectToBoolean(_store._get("SafMode",false,_storepassword));
_logtrace("App start");
// The saved delta and last client time restore the client clock, so it does not follow device time
// backwards after a restart.
_deltadatetime = BA.ObjectToLongNumber(_store._get("DeltaDateTime",0,_storepassword));
// Stored client time is never allowed to fall before this date
_mindatetime = DateTime.DateTimeParse("01/11/2020","00:00:00");
_lastclienttime = BA.ObjectToLongNumber(_store._get("LastClientDateTime",_mindatetime,_storepassword));
if (_lastclienttime<_mindatetime) { 
_lastclienttime = _mindatetime;};
// This runs after _lastclienttime has been raised to the minimum date, so it never sees a stored
// time earlier than that.
_syncclientdatetime();
_logtrace("LastClientDateTime: "+DateTime.Date(_lastclienttime)+" "+DateTime.Time(_lastclienttime));
_logtrace("DeviceDateTime: "+DateTime.Date(DateTime.getNow())+" "+DateTime.Time(DateTime.getNow()));
_musicvolume = (int) (BA.ObjectToNumber(_store._get("VolumeMusic",10,_storepassword)));
_adsvolume = (int) (BA.ObjectToNumber(_store._get("VolumeAds",10,_storepassword)));
_subscriptionend = BA.ObjectToLongNumber(_store._get("SubscriptionEndDate",0,_storepassword));
_channels = (int) (BA.ObjectToNumber(_store._get("Channels",2,_storepassword)));
// Counts cached tracks; only when none are cached is SynchMode read from the stored schedule, and
// it is true when SynchMode is 0 or missing.
_cachedfilecount = File.ListFiles(_musicdir).getSize();
if (_cachedfilecount==0 && _store._containskey("Schedule")) { 
String _inicontent = BA.ObjectToString(_store._get("Schedule","",_storepassword));
iniparser _tempini = new iniparser();
_tempini._initialize(ba,_inicontent);
_synchmode = _tempini._getvalue("SCHEDULE","SynchMode",BA.NumberToString(0)).equals(BA.NumberToString(0));
 };
_lasttracks.Initialize();
// The stored lists replace the empty defaults; a missing key returns the default list.
_lasttracks = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _store._get("LastTracks",_lasttracks.getObject(),_storepassword));
_historylist1.Initialize();
_historylist1 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _store._get("HistoryList1",_historylist1.getObject(),_storepassword));
_historylist2.Initialize();
_historylist2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _store._get("HistoryList2",_historylist2.getObject(),_storepassword));
// Only the history and main timers start here; the others are enabled by _startplayer, _getnext,
// _applyserverdata or the retry helpers.
_historytimer.Initialize(ba,"HistoryTimer",10000L);
_historytimer.setEnabled(true);
_iadstimer.Initialize(ba,"IAdsTimer",10000L);
_adstimer.Initialize(ba,"AdsTimer",10000L);
_scheduletimer.Initialize(ba,"ScheduleTimer",10000L);
_nexttimer.Initialize(ba,"NextTimer",10000L);
_maintimer.Initialize(ba,"MainTimer",1000L);
_maintimer.setEnabled(true);
// The planner runs every 30 minutes once enabled.
_downloadlisttimer.Initialize(ba,"DownloadListTimer",30L*DateTime.TicksPerMinute);
_checktimer.Initialize(ba,"CheckTimer",120000L);
_downloadtimer.Initialize(ba,"DownloadTimer",1000L);
_statustimer.Initialize(ba,"StatusTimer",1000L);
_logtrace("TTLParam="+_ttlparam);
return "";
}
/**
 * Linear search by catalog id; every item in the list must be a _trackdata.
 */
public boolean  _containscatalogid(String _catalogid,List _templist) throws Exception{
final int limit = _templist.getSize();
for (int _i = 0; _i < limit; _i++) {
if (_catalogid.equals(((_trackdata) _templist.Get(_i)).CatalogId)) { 
return true;
 };
 };
return false;
}
/**
 * Takes the next ad, interruptor ads first, and prepares it on the idle player: in SAF mode by
 * decrypting the cached file into a temp file, otherwise by streaming it. The main tick starts it
 * once that player reports ready.
 */
public String  _playnext() throws Exception{
int _volume = 0;
String _atempfile = "";
String _aurl = "";
byte[] _bytes = null;
File.OutputStreamWrapper _out = null;
// Queued ads are taken before pending ones.
if (_iadslist.getSize()>0) { 
_currenttrack = (_trackdata)(_iadslist.Get(0));
_iadslist.RemoveAt(0);
 }else 
{ 
if (_pendingadqueue.getSize()>0) { 
_currenttrack = (_trackdata)(_pendingadqueue.Get(0));
_pendingadqueue.RemoveAt(0);
 }else {
// With both queues empty nothing changes, _currenttrack included.
return "";
 };
 };
_statusmessage = "";
// In SAF mode the ad must already be cached in _adsdir; a missing file is only logged and nothing
// is prepared.
if (_safmode) { 
if (__c.File.Exists(_adsdir,_currenttrack.CatalogId)) { 
// Files of 10000 bytes or less are treated as broken and removed.
if (__c.File.Size(_adsdir,_currenttrack.CatalogId)>10000) { 
int _eventindex = _getcurrenteventindex();
// The event's VolumeAds wins over the track's own volume, which is only its default.
_volume = (int) (Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"VolumeAds",BA.NumberToString(_currenttrack.Volume))));
_logtrace("Volume="+BA.NumberToString(_volume));
// The temp file name alternates so the idle player never overwrites the playing one.
if (_player1._ischeckendandisplaying()) { 
// Example: with _player1 active the temp name is _ttlparam followed by 2, and _player2 prepares
// it.
_atempfile = _ttlparam+BA.NumberToString(2);
 }else {
_atempfile = _ttlparam+BA.NumberToString(1);
 };
// The whole file is read and decrypted in memory before being written out.
_bytes = _utils._decrypt(getActivityBA(),__c.Bit.InputStreamToBytes(__c.File.OpenInput(_adsdir,_currenttrack.CatalogId).getObject()),_storepassword);
_out = __c.File.OpenOutput(_cachedir,_atempfile,__c.False);
_out.WriteBytes(_bytes,0,_bytes.length);
_out.Close();
if (_player1._ischeckendandisplaying()) { 
_player2._preparefile(_cachedir,_atempfile,_volume);
 }else {
_player1._preparefile(_cachedir,_atempfile,_volume);
 };
if (_currenttrack.PlayType==1) { 
_logtrace("Load ad file "+_currenttrack.CatalogId);
 }else 
{ 
if (_currenttrack.PlayType==2) { 
_logtrace("Load iAd file "+_currenttrack.CatalogId);
 };
 };
  }else {
try { _logtrace("Deleting file "+_currenttrack.CatalogId);
__c.File.Delete(_adsdir,_currenttrack.CatalogId);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_logtrace("Error deleting file "+_currenttrack.CatalogId);
 };
 };
 }else {
if (_currenttrack.PlayType==1) { 
_logtrace("Ad file "+_currenttrack.CatalogId+" is not found");
 }else 
{ 
if (_currenttrack.PlayType==2) { 
_logtrace("iAd file "+_currenttrack.CatalogId+" is not found");
 };
 };
 };
 }else {
// Outside SAF mode nothing is read from _adsdir; the ad is streamed from _host plus the track's Url
// path.
_aurl = _sslbypassurl("https://"+_host+_currenttrack.Url);
// Outside SAF mode the track's own Volume is used.
_volume = _currenttrack.Volume;
_logtrace("Volume="+BA.NumberToString(_volume));
if (_player1._ischeckendandisplaying()) { 
_player2._prepareuri(_aurl,_volume);
 }else {
_player1._prepareuri(_aurl,_volume);
 };
if (_currenttrack.PlayType==1) { 
_logtrace("Load ad file "+_currenttrack.CatalogId);
 }else 
{ 
if (_currenttrack.PlayType==2) { 
_logtrace("Load iAd file "+_currenttrack.CatalogId);
 };
 };
 };
return "";
}
/**
 * Prepares the next music track of the current event on the idle player in SAF mode. An event
 * without a Status counts as Playlist, and any other status prepares nothing.
 */
public String  _preparePlaylistTrack() throws Exception{
int _eventindex = 0;
_trackdata _t = null;
int _trackindex = 0;
int _filesize = 0;
int _volume = 0;
long _size = 0L;
String _asourcedir = "";
String _atempfile = "";
byte[] _bytes = null;
File.OutputStreamWrapper _out = null;
_eventindex = _getcurrenteventindex();
if ((_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"Status","Playlist")).equals("Playlist")) { 
_trackindex = _getnexttrackindex();
// 0 means nothing playable now; the main tick tries again on a later idle tick.
if (_trackindex==0) { 
_statusmessage = "Please wait...";
 }else {
_statusmessage = "";
_t = new _trackdata();
_t.TrackIndex = _trackindex;
_t.PlayListID = (int) (Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"PlaylistId"+BA.NumberToString(_trackindex),BA.NumberToString(0))));
_t.CatalogId = _scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
_t.Title = _scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"Title"+BA.NumberToString(_trackindex),"")+" - Catalog ID: "+_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),"");
// Length is in seconds. Example: 215 gives 215,000 ms.
_t.Duration = (long) (Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"Length"+BA.NumberToString(_trackindex),BA.NumberToString(0)))*1000);
_t.PlayType = 0;
// _currenttrack holds a copy made by deepCopy rather than the freshly built record itself.
_currenttrack = (_trackdata)(deepCopy(_t));
_filesize = (int) (__c.File.Size(_musicdir,_currenttrack.CatalogId));
_volume = (int) (Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"VolumeMusic",BA.NumberToString(_musicvolume))));
_logtrace("Volume="+BA.NumberToString(_volume));
if (__c.File.Exists(_musicdir,_currenttrack.CatalogId)) { 
_size = __c.File.Size(_musicdir,_currenttrack.CatalogId);
// Files of 10000 bytes or less are treated as broken and deleted below.
if (_size>10000) { 
// Smaller tracks are decrypted into the cache; larger ones are handed to the player as they are.
if (_filesize<10000000) { 
_asourcedir = _cachedir;
if (_player1._ischeckendandisplaying()) { 
_atempfile = _ttlparam+BA.NumberToString(2);
 }else {
_atempfile = _ttlparam+BA.NumberToString(1);
 };
_bytes = _utils._decrypt(getActivityBA(),__c.Bit.InputStreamToBytes(__c.File.OpenInput(_musicdir,_currenttrack.CatalogId).getObject()),_storepassword);
_out = __c.File.OpenOutput(_asourcedir,_atempfile,__c.False);
_out.WriteBytes(_bytes,0,_bytes.length);
_out.Close();
 }else {
_asourcedir = _musicdir;
// Large files are prepared straight from _musicdir under their catalog id, so no temp name
// alternation applies to them.
_atempfile = _currenttrack.CatalogId;
 };
// Both branches prepare on the idle player; only the source folder and file name differ.
if (_player1._ischeckendandisplaying()) { 
_player2._preparefile(_asourcedir,_atempfile,_volume);
 }else {
_player1._preparefile(_asourcedir,_atempfile,_volume);
 };
_logtrace("Load music track "+_currenttrack.CatalogId);
 }else {
_logtrace("Found a small track "+_currenttrack.CatalogId+". FileSize="+BA.NumberToString(_size)+". Deleting file");
try { __c.File.Delete(_musicdir,_currenttrack.CatalogId);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_logtrace("Error deleting file "+_currenttrack.CatalogId);
 };
 };
 };
 };
 };
return "";
}
/**
 * Runs every second: it advances client time and, while running, does per-minute work at second 0
 * and ad checks at second 50, then takes one player action chosen by priority and steps the
 * countdown down.
 */
public String _maintimer_tick() throws Exception{
// Saved before the update, so _lastclienttime holds the previous tick's client time.
_lastclienttime = _clientdatetime;
if ((_lasttickmillis>0)) { 
 // a gap of more than a minute between ticks means the device clock was changed
if ((Common.Abs(DateTime.getNow()-_lasttickmillis)>DateTime.TicksPerMinute)) { 
Common.LogImpl("51376262","Detected device date and time change",0);
// _clientdatetime still holds the previous tick's value here, so client time carries on from it.
// Example: client 10:00:00 with the device now at 15:00:00 gives a delta of minus five hours.
_deltadatetime = _clientdatetime-DateTime.getNow();
_store._put("DeltaDateTime",_deltadatetime,_storepassword);
Common.LogImpl("51376265","LastClientDateTime: "+DateTime.Date(_lasttickmillis)+" "+DateTime.Time(_lasttickmillis)+", NewDeviceDateTime: "+DateTime.Date(DateTime.getNow())+" "+DateTime.Time(DateTime.getNow()),0);
 };
 };
_lasttickmillis = DateTime.getNow();
_clientdatetime = DateTime.getNow()+_deltadatetime;
if ((_running)) { 
 // index 0 is second 0 of the minute, index 1 is second 50
switch (BA.switchObjectToInt(DateTime.GetSecond(_clientdatetime),0,50)) {
// Second 0 of each minute; a tick that misses that second misses this work for that minute.
case 0: {
// Persisted once a minute, so a restart resumes at most about a minute earlier.
_store._put("LastClientDateTime",_clientdatetime,_storepassword);
if ((_rebootenabled)) { 
if ((DateTime.GetMinute(_clientdatetime)==0)) { 
// Example: RebootHour 4 sets the flag at 04:00:00, and the player chain reboots on a later tick
// when neither player is active.
if ((_reboothour==DateTime.GetHour(_clientdatetime))) { 
_rebootpending = Common.True;
 };
 };
 };
if (_safmode) { 
// DateParse gives midnight of the day, so playback continues through the end date itself and stops
// on the following day.
if ((_subscriptionend<DateTime.DateParse(DateTime.Date(_clientdatetime)))) { 
_stop();
// A poll in five minutes can bring a new end date through _applyserverdata.
_getnext(300000);
_statusmessage = "Subscription expired "+DateTime.Date(_subscriptionend);
_logtrace(_statusmessage);
return "";
 };
if ((_checksilence && _scheduleloaded)) { 
if ((DateTime.TimeParse(DateTime.Time(_clientdatetime))>=DateTime.TimeParse(DateTime.Time(_istartingtime))) || (_synchmode)) { 
_handlescheduleevent();
 }else {
_processschedule();
 };
 }else {
_processschedule();
 };
 };
if ((_pendingadqueue.getSize()>0)) { 
_logtrace(BA.NumberToString(_pendingadqueue.getSize())+" ads pending");
// A countdown above 10 seconds discards queued regular ads.
if ((_icountdown>10)) { 
_pendingadqueue.Clear();
_logtrace("Removed all pending Ads");
 };
 };
 // play type 0 is a regular track
if ((_ncurrentplaytype==0)) { 
_logtrace("CurrentPlayType="+BA.NumberToString(_ncurrentplaytype));
// An interruptor ad is prepared on the idle player and the music on the active one is stopped, so
// the ready-player branch starts the ad.
if ((_iadslist.getSize()>0)) { 
_logtrace("IAdsList.Size="+BA.NumberToString(_iadslist.getSize()));
_playnext();
if (_player1._ischeckendandisplaying()) { 
_player1._stop();
 }else {
_player2._stop();
 };
_logtrace("Stop track "+_currenttitle);
 };
 };
 break; }
case 1: {
if ((_adsenabled)) { 
 // ads are checked ten seconds ahead
long _checktime = _clientdatetime+10000;
int _numberofads = (int)(Double.parseDouble(_adsparams._getvalue("ADS","NumberOfAds",BA.NumberToString(0))));
for (int _adindex = 1; _adindex <= _numberofads; _adindex++) {
int _status = (int)(Double.parseDouble(_adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Status",BA.NumberToString(0))));
int _interval = (int)(Double.parseDouble(_adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Interval",BA.NumberToString(30))));
String _cstartdate = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"StartDate","");
String _cenddate = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"EndDate","");
String _cstarttime = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"StartTime","");
String _cendtime = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"EndTime","");
String _weekdays = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"WeekDays","1111111");
int _cinterruptor = (int)(Double.parseDouble(_adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Interruptor",BA.NumberToString(0))));
if (((_status==1) && (_cstartdate.equals("") == false))) { 
// The date window is inclusive at both ends, and an empty EndDate leaves it open.
if (((DateTime.DateParse(_cstartdate)<=DateTime.DateParse(DateTime.Date(_checktime))) && ((_cenddate.equals("") || (DateTime.DateParse(_cenddate)>=DateTime.DateParse(DateTime.Date(_checktime))))))) { 
if (((_cstarttime.equals("") == false) && (DateTime.TimeParse(DateTime.Time(_checktime))>=DateTime.TimeParse(_cstarttime)) && ((_cendtime.equals("") || (DateTime.TimeParse(_cendtime)>=DateTime.TimeParse(DateTime.Time(_checktime))))))) { 
// Minutes since StartTime. Example: StartTime 09:00:00, Interval 30 and a tick at 10:29:50 give a
// check time of 10:30:00, 90 minutes, and 90 mod 30 is 0, so the ad is queued ten seconds before
// its slot.
long _elapsedms = DateTime.TimeParse(DateTime.Time(_checktime))-DateTime.TimeParse(_cstarttime);
long _ielapsed = (long) (_elapsedms/(double)1000/(double)60);
// An Interval of 0 from the ads data fires at StartTime only, the one multiple of 0.
if ((_interval==0 ? _ielapsed==0 : _ielapsed%_interval==0)) { 
int _dayofweek = DateTime.GetDayOfWeek(_checktime);
 // one flag per weekday, "1" means the ad runs that day
if ((_weekdays.substring(_dayofweek-1,_dayofweek).equals(BA.NumberToString(1)))) { 
_trackdata _pt = new _trackdata();
_pt.Initialize();
_pt.CatalogId = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"ID",BA.NumberToString(0));
_pt.Title = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Title","");
_pt.Duration = (long) (1000*Double.parseDouble(_adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Length",BA.NumberToString(0))));
_pt.Url = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"File","");
_pt.Volume = _adsvolume;
_pt.TrackIndex = _adindex;
// Interruptor ads are queued whatever the countdown; regular ads only while it is under 10
// seconds. A catalog id already in its list is not added again.
if ((_cinterruptor==1)) { 
if ((__c.Not(_containscatalogid(_pt.CatalogId,_iadslist)))) { 
_pt.PlayType = 2;
_iadslist.Add(_pt);
_logtrace("Added IAd "+_pt.CatalogId);
 };
 }else if((_icountdown<10)) { 
if ((__c.Not(_containscatalogid(_pt.CatalogId,_pendingadqueue)))) { 
_pt.PlayType = 1;
_pendingadqueue.Add(_pt);
_logtrace("Added Ad "+_pt.CatalogId);
 };
 };
 };
 };
 };
 };
 };
 };
 };
 break; }
}
;
// Exactly one branch runs per tick, in this priority: player errors, an active player, a waiting
// update, a pending reboot, the countdown, a ready player, and otherwise fetching the next item.
if ((_player1._iserror())) { 
_logtrace("Player1 error: "+_player1._geterrormessage());
_player1._stop();
// The other player is stopped too, unless it is the one playing.
if (!_player2._ischeckendandisplaying()) { 
_player2._stop();
 };
_isplaying = __c.False;
_currenttrack.Initialize();
 }else if((_player2._iserror())) { 
_logtrace("Player2 error: "+_player2._geterrormessage());
_player2._stop();
if (!_player1._ischeckendandisplaying()) { 
_player1._stop();
 };
_isplaying = __c.False;
_currenttrack.Initialize();
 }else if((_player1._ischeckendandisplaying())) { 
_lastposition = (long) _player1._position();
_checkstallstate();
 }else if((_player2._ischeckendandisplaying())) { 
_lastposition = (long) _player2._position();
_checkstallstate();
 }else if((_updatestate==3)) { 
// A saved update waits until neither player is active, then playback stops and the apk is
// installed.
_stop();
_updateapp();
 }else if((_rebootpending)) { 
_rebootpending = __c.False;
_stop();
_logtrace("Reboot");
utils._rebootdevice(getActivityBA());
 }else if((_icountdown>0 && _currenttrack.PlayType==0)) { 
_lastposition = 0;
_iprevclientdatetime = 0;
_currenttitle = "Countdown";
// With the UTC time format, seconds times 1000 reads as a duration. Example: 75 shows 00:01:15.
_statusmessage = DateTime.Time(_icountdown*1000);
if ((_mplaystate!=3)) { 
_mplaystate = 3;
_sendstatus();
 };
_isplaying = __c.False;
 }else if((_player1._isready())) { 
// _play starts the prepared player and records status, recent tracks and history.
_play(_player1);
 }else if((_player2._isready())) { 
_play(_player2);
 }else {
// Neither player is active or ready: the play state is cleared and the next item is fetched.
_iprevclientdatetime = 0;
_lastposition = 0;
_currenttitle = "";
_ncurrentplaytype = 0;
_resumeplayback();
 };
// The countdown steps down once per running tick, whatever branch ran.
if ((_icountdown>0)) { 
_icountdown = _icountdown-1;
 };
 };
return "";
}
/**
 * One-shot: disables itself, marks the player running and sends the poll, whose reply goes to
 * ResumableSub_GetNext_Complete.
 */
public String  _nexttimer_tick() throws Exception{
_nexttimer.setEnabled(__c.False);
_running = __c.True;
_statusmessage = "Connecting to server...";
String _url = "https://"+_host+"/str/play.cfm/plver."+BA.NumberToString(_androidversion);
if ((_deviceid.equals("") == false)) { 
_url = _url+"/did."+_deviceid;
 };
if ((_token.equals("") == false)) { 
_url = _url+"/tok."+_token;
 };
_sendrequest(_url,"GetNext");
return "";
}
/**
 * Checks a schedule waiting under NewSchedule and either defers it until its download window or
 * makes it current, then parses the stored current schedule and plans downloads. An empty or
 * ID-less new schedule is discarded and fetched again in 10 seconds.
 */
public String _loadschedule() throws Exception{
_schedulecheckpending = false;
if (_store._containskey("NewSchedule")) {
_logtrace("New schedule received. Checking the availability of data in the schedule...");
String _newdata = BA.ObjectToString(_store._get("NewSchedule", "", _storepassword));
if (_newdata.trim().equals("")) {
_logtrace("New schedule is empty. The next attempt to get the schedule will be in 10 seconds...");
_store._remove("NewSchedule");
_newschedulepending = false;
_schedulescheduleretry(10000L);
return "";
}
_logtrace("New schedule is not empty. Checking the integrity of the new schedule data...");
iniparser _newini = new iniparser();
_newini._initialize(ba, _newdata);
if (_newini._getvalue("SCHEDULE", "ID", "").equals("")) {
_logtrace("The new schedule has an invalid data structure. The next attempt to get the schedule will be in 10 seconds...");
_store._remove("NewSchedule");
_newschedulepending = false;
_schedulescheduleretry(10000L);
return "";
}
_logtrace("The structure of the schedule data is not broken. Start processing the new schedule...");
// A schedule whose numberOfEvents key reads 0 is discarded, and the current schedule stays in
// place.
if (_newini._getvalue("SCHEDULE", "numberOfEvents", "").equals(BA.NumberToString(0))) {
_logtrace("New schedule has no events. Schedule processing is complete.");
_store._remove("NewSchedule");
_newschedulepending = false;
return "";
}
int _eventcount = (int)(Double.parseDouble(_newini._getvalue("SCHEDULE", "NumberOfEvents", BA.NumberToString(0))));
for (int _eventindex = 1; _eventindex <= _eventcount; _eventindex++) {
String _eventstart = _newini._getvalue("EVENT_" + BA.NumberToString(_eventindex), "StartTime", BA.NumberToString(0));
int _entries = (int)(Double.parseDouble(_newini._getvalue("EVENT_" + BA.NumberToString(_eventindex), "NumberOfEntries", BA.NumberToString(0))));
String _status = _newini._getvalue("EVENT_" + BA.NumberToString(_eventindex), "Status", "Playlist");
_logtrace("Event_" + BA.NumberToString(_eventindex) + "(" + _eventstart + ")=" + _status + "(" + BA.NumberToString(_entries) + ")");
}
// SynchMode 0 or missing sets _synchmode, and a set _synchmode skips the wait for the download
// window.
_synchmode = _newini._getvalue("SCHEDULE", "SynchMode", BA.NumberToString(0)).equals(BA.NumberToString(0));
String _newstart = _newini._getvalue("SCHEDULE", "DownloadStartTime", "00:00:00");
String _newend = _newini._getvalue("SCHEDULE", "DownloadEndTime", "00:00:00");
long _newstarttime = DateTime.TimeParse(_newstart);
long _newendtime = DateTime.TimeParse(_newend);
long _timeofday = DateTime.TimeParse(DateTime.Time(_clientdatetime));
_newscheduledownloadstart = _newstarttime;
boolean _hasschedule = _store._containskey("Schedule");
// Outside the window is before its start or after its end; for a window over midnight, both.
if (_hasschedule && !_synchmode && (_newstarttime != 0L || _newendtime != 0L) && (_newstarttime <= _newendtime ? _timeofday < _newstarttime || _timeofday > _newendtime : _timeofday < _newstarttime && _timeofday > _newendtime)) {
// The new schedule waits for its download window before it replaces the current one
_newschedulepending = true;
_statusmessage = "Your new Custom Schedule will activate automatically at " + _newstart;
_logtrace("New schedule: ID=" + _newini._getvalue("SCHEDULE", "ID", "") + ", Name="
+ _newini._getvalue("SCHEDULE", "Name", "") + ", DateTimeLastUpdated="
+ _newini._getvalue("SCHEDULE", "DateTimeLastUpdated", "") + ", SynchMode="
+ _newini._getvalue("SCHEDULE", "SynchMode", "") + ", WeekDays="
+ _newini._getvalue("SCHEDULE", "WeekDays", "") + ", DownloadStartTime="
+ _newini._getvalue("SCHEDULE", "DownloadStartTime", "") + ", DownloadEndTime="
+ _newini._getvalue("SCHEDULE", "DownloadEndTime", "") + ", NumberOfEvents="
+ _newini._getvalue("SCHEDULE", "numberOfEvents", ""));
_logtrace("New Schedule will activate automatically at " + _newstart);
}else {
int _eventtotal = (int)(Double.parseDouble(_newini._getvalue("SCHEDULE", "NumberOfEvents", BA.NumberToString(0))));
// Skip the leading events whose status is Stop
int _firstevent;
// Stops at the first event whose status is not Stop, or one past the last event when all are Stop.
for (_firstevent = 1; _firstevent <= _eventtotal
&& _newini._getvalue("EVENT_" + BA.NumberToString(_firstevent), "Status", "").equals("Stop"); _firstevent++) {}
if (_scheduleini.IsInitialized()) {
// The different defaults make two missing CatalogId50 values compare unequal, so positions are
// reset in that case too.
if (!_scheduleini._getvalue("EVENT_" + BA.NumberToString(_firstevent), "CatalogId50", "-1")
.equals(_newini._getvalue("EVENT_" + BA.NumberToString(_firstevent), "CatalogId50", "-2"))) {
// Positions are cleared under the old schedule's ID.
_resetplaylistposition((int)(Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "ID", BA.NumberToString(0)))));
}
}else {
_resetplaylistposition((int)(Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "ID", BA.NumberToString(0)))));
}
// Walks the old schedule's entries; EncodingDateTime holds a date and a time separated by a space,
// and a value without the space fails the split and is only logged.
int _oldeventcount = (int)(Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "NumberOfEvents", BA.NumberToString(0))));
for (int _eventindex = 1; _eventindex <= _oldeventcount; _eventindex++) {
int _entries = (int)(Double.parseDouble(_scheduleini._getvalue("EVENT_" + BA.NumberToString(_eventindex), "NumberOfEntries", BA.NumberToString(0))));
for (int _trackindex = 1; _trackindex <= _entries; _trackindex++) {
String _catid = _scheduleini._getvalue("EVENT_" + BA.NumberToString(_eventindex), "CatalogId" + BA.NumberToString(_trackindex), BA.NumberToString(0));
String _encodingdatetime = _scheduleini._getvalue("EVENT_" + BA.NumberToString(_eventindex), "EncodingDateTime" + BA.NumberToString(_trackindex), "");
if (!_encodingdatetime.trim().equals("")) {
try {
String _encodingdate = Regex.Split(" ", _encodingdatetime)[0].trim();
String _encodingtime = Regex.Split(" ", _encodingdatetime)[1].trim();
long _encodedat = DateTime.DateTimeParse(_encodingdate, _encodingtime);
// A cached file older than its encoding time is deleted so it gets downloaded again
if (__c.File.Exists(_musicdir, _catid)) {
// A cached file last modified before its entry's encoding time is deleted, so the planner queues
// it again.
if (__c.File.LastModified(_musicdir, _catid) < _encodedat) {
_logtrace("A new track with the same ID " + _catid + " was detected. The track will be replaced.");
__c.File.Delete(_musicdir, _catid);
}
}
}
catch (Exception e) {
ba.setLastException(e);
_logtrace(BA.ObjectToString(Common.LastException(getActivityBA())));
}
}
}
}
// The new schedule becomes current only here, and NewSchedule is removed.
_store._put("Schedule", _newdata, _storepassword);
_store._remove("NewSchedule");
_newschedulepending = false;
_logtrace("Change schedule");
}
}
// Parses whatever is stored as current; with no Schedule stored it parses empty text and gets no
// events.
String _scheduledata = BA.ObjectToString(_store._get("Schedule", "", _storepassword));
_scheduleini._initialize(ba, _scheduledata);
// A missing key keeps the previous value.
_schedulelastupdated = _scheduleini._getvalue("SCHEDULE", "DateTimeLastUpdated", _schedulelastupdated);
String _startstr = _scheduleini._getvalue("SCHEDULE", "DownloadStartTime", "00:00:00");
String _endstr = _scheduleini._getvalue("SCHEDULE", "DownloadEndTime", "00:00:00");
_downloadstarttime = DateTime.TimeParse(_startstr);
_downloadendtime = DateTime.TimeParse(_endstr);
// The window counts as enabled when either end differs from 00:00:00.
_downloadwindowenabled = !_startstr.equals("00:00:00") || !_endstr.equals("00:00:00");
_cachedfilecount = File.ListFiles(_musicdir).getSize();
_logtrace("Set schedule: ID=" + _scheduleini._getvalue("SCHEDULE", "ID", "") + ", Name="
+ _scheduleini._getvalue("SCHEDULE", "Name", "") + ", DateTimeLastUpdated="
+ _scheduleini._getvalue("SCHEDULE", "DateTimeLastUpdated", "") + ", SynchMode="
+ _scheduleini._getvalue("SCHEDULE", "SynchMode", "") + ", WeekDays="
+ _scheduleini._getvalue("SCHEDULE", "WeekDays", "") + ", DownloadStartTime="
+ _scheduleini._getvalue("SCHEDULE", "DownloadStartTime", "") + ", DownloadEndTime="
+ _scheduleini._getvalue("SCHEDULE", "DownloadEndTime", "") + ", NumberOfEvents="
+ _scheduleini._getvalue("SCHEDULE", "numberOfEvents", ""));
// Order: clear the music list and mark it unchecked, plan at once, then mark the schedule loaded;
// when the planner's conditions fail, the list stays unchecked until its next run.
_updatedownloadlist();
_downloadlisttimer_tick();
_scheduleloaded = true;
return "";
}
public String  _manualreset() throws Exception{
_logtrace("Manual reset");
_stop();
Common.CallSubDelayed(ba,main.getObject(),"Stopped");
_resetdata();
return "";
}
/**
 * Clears the store but writes back the host, device id, token, history lists, trace log, last
 * tracks and channel count; everything else stored, such as volumes, SAF mode, schedules and play
 * positions, is dropped.
 */
public String  _resetdata() throws Exception{
List _emptylist = null;
List _tracelogdata = null;
_emptylist = new List();
_emptylist.Initialize();
// The trace log is read before the clear so it is kept.
_tracelogdata = (List) AbsObjectWrapper.ConvertToWrapper(new List(),(java.util.List) _store._get("TraceLogData",_emptylist.getObject(),_storepassword));
_logtrace("Reset data");
_store._clear();
_store._put("Host",_host,_storepassword);
_store._put("DeviceId",_deviceid,_storepassword);
_store._put("Token",_token,_storepassword);
_store._put("HistoryList1",_historylist1.getObject(),_storepassword);
_store._put("HistoryList2",_historylist2.getObject(),_storepassword);
_store._put("TraceLogData",_tracelogdata.getObject(),_storepassword);
_store._put("LastTracks",_lasttracks.getObject(),_storepassword);
_store._put("Channels",_channels,_storepassword);
return "";
}
/**
 * Afterwards every position under _scheduleid reads as 0, so each event's next track search starts
 * from its first entry.
 */
public String  _resetplaylistposition(int _scheduleid) throws Exception{
Map _empty = null;
Map _playindex = null;
Map _positions = null;
_empty = new Map();
_empty.Initialize();
_playindex = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),(Map.MyMap) _store._get("PlayIndex",_empty.getObject(),_storepassword));
_positions = new Map();
_positions.Initialize();
// The schedule ID's positions are replaced by an empty map.
_playindex.Put(_scheduleid,_positions.getObject());
_store._put("PlayIndex",_playindex.getObject(),_storepassword);
_logtrace("Reset playlist position");
return "";
}
/**
 * One-shot schedule request; the reply goes to _getschedule_complete.
 */
public String  _scheduletimer_tick() throws Exception{
String _url = "";
_scheduletimer.setEnabled(__c.False);
_statusmessage = "Receiving data now...";
_url = "https://"+_host+"/str/scheduleini.cfm/asynch.true";
if ((_deviceid).equals("") == false) { 
_url = _url+"/did."+_deviceid;
 };
if ((_token).equals("") == false) { 
_url = _url+"/tok."+_token;
 };
_sendrequest(_url,"GetSchedule");
return "";
}
/**
 * Finds the next playable entry of the current event, first after the saved position and then
 * before it, skipping recent tracks and uncached files and saving the chosen position; failing
 * that it picks a random cached entry. Returns 0 when nothing can be played. Example: 8 entries
 * and position 5 check 6, 7, 8, then 1 to 4.
 */
public int  _getnexttrackindex() throws Exception{
int _schedid = 0;
int _eventindex = 0;
int _trackindex = 0;
int _totentries = 0;
int _resumetrack = 0;
String _catid = "";
List _tracklist = null;
// Returns at once when nothing is cached or the cache is unchanged since the last empty search.
if (_cachedfilecount==0 || _cachedfilecount==_bufferedtracks) { 
return 0;
 };
_bufferedtracks = 0;
_schedid = 0;
_eventindex = _getcurrenteventindex();
_trackindex = 0;
_totentries = (int)(Double.parseDouble(_scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"NumberOfEntries",BA.NumberToString(0))));
// An event without entries stops playback, drops the stored schedule and polls again in 15
// seconds.
if (_totentries==0) { 
_logtrace("The next track was not found. Stop playback and get the Schedule again.");
_stop();
_store._remove("Schedule");
_getnext(15000);
 }else {
_schedid = (int)(Double.parseDouble(_scheduleini._getvalue("SCHEDULE","ID",BA.NumberToString(0))));
_resumetrack = _getplaylistposition(_schedid,_eventindex);
_logtrace("Search for next track after position "+BA.NumberToString(_resumetrack)+" in event "+BA.NumberToString(_eventindex)+".  In the event "+BA.NumberToString(_totentries)+" tracks");
for (_trackindex = _resumetrack+1; _trackindex <= _totentries; _trackindex++) {
_catid = _scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
if (_lasttracks.IndexOf(_catid)==-1 && __c.File.Exists(_musicdir,_catid)) { 
_saveplayposition(_schedid,_eventindex,_trackindex);
return _trackindex;
 };
 }
_logtrace("Search for next track before position "+BA.NumberToString(_resumetrack)+" in event "+BA.NumberToString(_eventindex)+". In the event "+BA.NumberToString(_totentries)+" tracks");
// The saved position itself is skipped by both loops; it can come back only through the random
// pick.
for (_trackindex = 1; _trackindex <= _resumetrack-1; _trackindex++) {
_catid = _scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
if (_lasttracks.IndexOf(_catid)==-1 && __c.File.Exists(_musicdir,_catid)) { 
_saveplayposition(_schedid,_eventindex,_trackindex);
return _trackindex;
 };
 }
_tracklist = new List();
_tracklist.Initialize();
for (_trackindex = 1; _trackindex <= _totentries; _trackindex++) {
_catid = _scheduleini._getvalue("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
if (__c.File.Exists(_musicdir,_catid)) { 
_tracklist.Add(_trackindex);
 };
 }
if (_tracklist.getSize()>0) { 
_logtrace("Loading a random track from the current event");
// Rnd(0, n) gives 0 to n - 1, so any cached entry can be chosen, recently played ones included,
// and no position is saved.
return (int)(BA.ObjectToNumber(_tracklist.Get(__c.Rnd(0,_tracklist.getSize()))));
 }else {
// Nothing playable in this event: skip searching until the cached file count changes
_bufferedtracks = _cachedfilecount;
 };
 };
return 0;
}
/**
 * On 200 the posted block, the head of _historylist2, is removed and the list stored; on failure
 * it stays for the next tick. Both paths clear _historypending.
 */
public String  _sendhistory_complete(httpjob _job) throws Exception{
switch (BA.switchObjectToInt(_job._errorcode,200)) {
case 0: {
_historylist2.RemoveAt(0);
_store._put("HistoryList2",_historylist2.getObject(),_storepassword);
 break; }
default: {
_historysendok = __c.False;
_logtrace(_geterrortext(_job));
 break; }
}
;
_historypending = __c.False;
return "";
}
    /**
     * Copies the apk into the file provider's shared folder and opens the installer: from SDK 24
     * with a content URI and read permission, below that with a file URI and the apk MIME type.
     */
    public String _installpackage(String _filename) throws Exception {
        File.Copy(File.getDirInternalCache(), _filename, starter._fileprovider._shareddir, _filename);
        IntentWrapper _install = new IntentWrapper();
        if (Phone.getSdkVersion() >= 24) {
            _install.Initialize("android.intent.action.INSTALL_PACKAGE",
                    BA.ObjectToString(starter._fileprovider._getfileuri(_filename)));
            _install.setFlags(Bit.Or(_install.getFlags(), Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else {
            _install.Initialize("android.intent.action.VIEW",
                    "file://" + File.Combine(starter._fileprovider._shareddir, _filename));
            _install.SetType("application/vnd.android.package-archive");
        }
        // Run the intent to trigger the installation
        Common.StartActivity(ba, _install.getObject());
        return "";
    }

    /**
     * Sends _mplaystate and re-arms the status timer at one minute, so the state is resent every
     * minute and a send caused by a change restarts that minute.
     */
    public String _sendstatus() throws Exception {
        if (!_deviceid.equals("") && !_token.trim().equals("")) {
            _statustimer.setEnabled(Common.False);
            _statustimer.setInterval(1L * DateTime.TicksPerMinute);
            _statustimer.setEnabled(Common.True);
            _sendrequest("https://" + _host + "/rsc/module/acmemusic/monitor/status/update.cfm/did." + _deviceid
                    + "/tok." + _token + "/status." + BA.NumberToString(_mplaystate), "SendStatus");
        }
        return "";
    }

    public void _sendstatus_complete(httpjob _job) throws Exception {
        new ResumableSub_SendStatus_Complete(this, _job).resume(ba, null);
    }

    /**
     * Stores the position under PlayIndex, _eventid then _playlistindex, creating the inner map
     * when missing, and writes the whole map back.
     */
    public String _saveplayposition(int _eventid, int _playlistindex, int _position) throws Exception {
        Map _defaultindexes = new Map();
        _defaultindexes.Initialize();
        Map _playlistindexes = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                (Map.MyMap) _store._get("PlayIndex", _defaultindexes.getObject(), _storepassword));
        Map _defaultindex = new Map();
        _defaultindex.Initialize();
        Map _eventindex = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                (Map.MyMap) _playlistindexes.GetDefault(_eventid, _defaultindex.getObject()));
        _eventindex.Put(_playlistindex, _position);
        _playlistindexes.Put(_eventid, _eventindex.getObject());
        _store._put("PlayIndex", _playlistindexes.getObject(), _storepassword);
        _logtrace("EventPosition=" + BA.NumberToString(_position));
        return "";
    }

    /**
     * Groups values per key, sorts the keys ascending and rebuilds the map in that order. Keys of
     * a Map are unique, so each group holds one value and the result is the input in key order.
     * Example: keys 020003 and 010003 come out as 010003, 020003.
     */
    public Map _groupandsortbykey(Map _unsortedmap) throws Exception {
        List _datagrouplist = new List();
        _datagrouplist.Initialize();
        Map _groupmap = new Map();
        _groupmap.Initialize();
        int _lastentry = _unsortedmap.getSize() - 1;
        List _datagroup = null;
        // Collect the values of each key into its own group
        for (int _i = 0; _i <= _lastentry; _i++) {
            Object _grouptag = _unsortedmap.GetKeyAt(_i);
            Object _code = _unsortedmap.GetValueAt(_i);
            _datagroup = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) _groupmap.Get(_grouptag));
            if (!_datagroup.IsInitialized()) {
                _datagroup.Initialize();
                _groupmap.Put(_grouptag, _datagroup.getObject());
                _datagrouplist.Add(_grouptag);
            }
            _datagroup.Add(_code);
        }
        _datagrouplist.Sort(Common.True);
        Map _groupedmap = new Map();
        _groupedmap.Initialize();
        int _lastgroup = _datagrouplist.getSize() - 1;
        for (int _i = 0; _i <= _lastgroup; _i++) {
            Object _grouptag = _datagrouplist.Get(_i);
            List _group = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) _groupmap.Get(_grouptag));
            int _lastvalue = _group.getSize() - 1;
            for (int _k = 0; _k <= _lastvalue; _k++) {
                _groupedmap.Put(_grouptag, _group.Get(_k));
            }
        }
        return _groupedmap;
    }

    /**
     * Example: below SDK 26 the scheme becomes http and the /music/ segment becomes
     * /music/sslbypass/; from SDK 26 the URL is returned unchanged.
     */
    public String _sslbypassurl(String _url) throws Exception {
        // Older devices fetch music over plain http
        return Phone.getSdkVersion() < 26
                ? _url.replace("https://", "http://").replace("/music/", "/music/sslbypass/")
                : _url;
    }

    /**
     * Marks the player running and, unless _isplaying is already set, starts a fetch with
     * _getnext(0), outside SAF mode only while polling works. With _haserror in SAF mode it loads
     * the ad list when both queues are empty and plays the next ad otherwise. The download timers
     * are enabled in every case.
     */
    public String _startplayer() throws Exception {
        _running = Common.True;
        if (_safmode) {
            if (_haserror) {
                _isplaying = Common.True;
                if (_iadslist.getSize() <= 0 && _pendingadqueue.getSize() <= 0) {
                    _loadadslist();
                } else {
                    _playnext();
                }
            } else if (!_isplaying) {
                _isplaying = Common.True;
                _getnext(0L);
            }
        } else if (!_isplaying && _checksilence) {
            _isplaying = Common.True;
            _getnext(0L);
        }
        _downloadtimer.setEnabled(Common.True);
        _checktimer.setEnabled(Common.True);
        _downloadlisttimer.setEnabled(Common.True);
        return "";
    }

    public String _statustimer_tick() throws Exception {
        _sendstatus();
        return "";
    }

    /**
     * Stops both players and the poll, schedule and download timers, empties the ad and download
     * queues, resets play, update and countdown state, and reports status 2. The main, history,
     * status and ad timers, the stored data and the loaded schedule are left as they are.
     */
    public String _stop() throws Exception {
        _logtrace("Stop");
        _player1._stop();
        _player2._stop();
        _nexttimer.setEnabled(Common.False);
        _scheduletimer.setEnabled(Common.False);
        _downloadtimer.setEnabled(Common.False);
        _checktimer.setEnabled(Common.False);
        _downloadlisttimer.setEnabled(Common.False);
        _iadslist.Clear();
        _pendingadqueue.Clear();
        _musicdownloadlist.Clear();
        _adsdownloadlist.Clear();
        _running = Common.False;
        _updatestate = 0;
        _icountdown = 0;
        _checksilence = Common.True;
        _synchmode = Common.False;
        _cachecheckcompleted = Common.False;
        _isplaying = Common.False;
        _haserror = Common.False;
        _adsenabled = Common.False;
        _statusmessage = "";
        _currenttitle = "";
        _ncurrentplaytype = 0;
        _currenttrack.Initialize();
        // 0 skips clock jump detection on the next tick.
        _lasttickmillis = 0L;
        _lastposition = 0L;
        _mplaystate = 2;
        _sendstatus();
        return "";
    }

    /**
     * Appends a line stamped with the client date and time to the stored trace log; when uploading
     * is on and ten or more lines wait, it posts them all and empties the list.
     */
    public String _logtrace(String _note) throws Exception {
        String _cleannote = _note.replace("error", "problem").replace("Error", "Problem").replace("ERROR", "PROBLEM");
        String _dateformat = DateTime.getDateFormat();
        // The date format is switched so DateTime.Date gives date and time, and it is restored at
        // the end.
        DateTime.setDateFormat("MM/dd/yyyy HH:mm:ss");
        List _emptylist = new List();
        _emptylist.Initialize();
        List _tracelogdata = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _store._get("TraceLogData", _emptylist.getObject(), _storepassword));
        _tracelogdata.Add("C " + DateTime.Date(_clientdatetime) + " --- " + _cleannote);
        _store._put("TraceLogData", _tracelogdata.getObject(), _storepassword);
        if (_sendtracelog && _tracelogdata.getSize() >= 10) {
            int _size = _tracelogdata.getSize();
            String _logdata = "";
            for (int _i = 0; _i < _size; _i++) {
                Object _entry = _tracelogdata.Get(_i);
                _logdata = _logdata + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10))
                        + BA.ObjectToString(_entry);
            }
            String _data = "did=" + _deviceid + "&traceData=" + _logdata
                    + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10))
                    + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10));
            _tracelogdata.Clear();
            _requestwithheaders("https://" + _host + "/module/acmemusic/trace/log_data.cfm", "", _data);
        }
        // Removes one oldest line per call, so after each call the list holds fewer than 1000
        // lines.
        if (_tracelogdata.getSize() >= 1000) {
            _tracelogdata.RemoveAt(0);
        }
        _store._put("TraceLogData", _tracelogdata.getObject(), _storepassword);
        DateTime.setDateFormat(_dateformat);
        return "";
    }

    /**
     * With root it copies update.apk to the shared folder and installs it through RootCmd, setting
     * a numbered error message on each failure; without root it opens the system installer through
     * _installpackage.
     */
    public String _updateapp() throws Exception {
        _updatestate = 0;
        _statusmessage = "Updating...";
        _logtrace("Start updating");
        if (_hasroot) {
            if (File.getExternalWritable()) {
                if (File.Exists(File.getDirInternalCache(), "update.apk")) {
                    File.Copy(File.getDirInternalCache(), "update.apk", starter._fileprovider._shareddir, "update.apk");
                    RootCmd _rootcmd = new RootCmd();
                    if (!_rootcmd.InstallApk(File.Combine(starter._fileprovider._shareddir, "update.apk"))) {
                        _statusmessage = "Update Error 1";
                        _logtrace("InstallApk Error");
                    }
                } else {
                    _statusmessage = "Update Error 2";
                    _logtrace("Update Error. Apk not found.");
                }
            } else {
                _statusmessage = "Update Error 3";
                _logtrace("Update Error. ExternalWritable=false");
            }
        } else {
            _installpackage("update.apk");
        }
        return "";
    }

    /**
     * Only PLAY and STOP are routed; any other name returns SubNotFound.
     */
    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        return BA.fastSubCompare(sub, "PLAY") ? _play((audioplayer) args[0])
                : BA.fastSubCompare(sub, "STOP") ? _stop() : BA.SubDelegator.SubNotFound;
    }
	/**
	 * Resumable state machine: resume runs states until a Sleep returns, and the next resume
	 * continues from the saved state. On 200 it runs the command in the reply text; other codes
	 * and unknown commands do nothing.
	 */
	public static class ResumableSub_SendStatus_Complete extends BA.ResumableSub {
		public ResumableSub_SendStatus_Complete(rboxplayer parent,httpjob job) {
			this.parent = parent;
			this.job = job;
		}
		rboxplayer parent;
		httpjob job;
		String text = "";
		boolean isRunning = false;
		List emptyList = null;
		String info = "";

		// Runs the remote command that the status request returned.
		@Override
		public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
                return;
            case 0:
                state = 1;
                break;
            case 1:
                state = 41;
                // Any code other than 200 goes straight to the end state.
                if (job._errorcode==200) {
                    state = 3;
                }
                break;
            case 3:
                state = 4;
                text = job._getresponsetext();
                break;
            case 4:
                state = 7;
                if (text.equals("")==false) {
                    state = 6;
                }
                break;
            case 6:
                state = 7;
                parent._logtrace("Command=" + text);
                break;
            case 7:
                state = 40;
                // Matching is case-insensitive after trimming; the index order is UPDATE, REBOOT,
                // PLAY, STOP, RESET DATA, CACHE CLEAR, INFO.
                switch (BA.switchObjectToInt(text.toUpperCase().trim(),"UPDATE","REBOOT","PLAY","STOP","RESET DATA","CACHE CLEAR","INFO")) {
                    case 0: {
                        state = 9;
                        break;
                    }
                    case 1: {
                        state = 11;
                        break;
                    }
                    case 2: {
                        state = 19;
                        break;
                    }
                    case 3: {
                        state = 21;
                        break;
                    }
                    case 4: {
                        state = 23;
                        break;
                    }
                    case 5: {
                        state = 33;
                        break;
                    }
                    case 6: {
                        state = 39;
                        break;
                    }
                }
                break;
            case 9:
                state = 40;
                parent._advancestate();
                break;
            case 11:
                state = 12;
                break;
            case 12:
                state = 17;
                // Reboot needs root; without it only a log line is written.
                if (parent._hasroot) { 
                    state = 14;
                }else {
                    state = 16;
                }
                break;
            case 14:
                state = 17;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._main.getObject(),"Stopped");
                // Waits three seconds after stopping before rebooting; the resume continues at
                // state 42.
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 42;
                return;
            case 42:
                state = 17;
                parent._logtrace("Reboot");
                parent._utils._rebootdevice(parent.getActivityBA());
                break;
            case 16:
                state = 17;
                parent._logtrace("Reboot not possible");
                break;
            case 17:
                state = 40;
                break;
            case 19:
                state = 40;
                // PLAY restarts playback: stop, notify main, wait three seconds, then start again
                // and notify main.
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._main.getObject(),"Stopped");
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 43;
                return;
            case 43:
                state = 40;
                parent._currentplayerindex = 0;
                parent._startplayer();
                parent.__c.CallSubDelayed(ba,parent._main.getObject(),"Playing");
                break;
            case 21:
                state = 40;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._main.getObject(),"Stopped");
                break;
            case 23:
                state = 24;
                // RESET DATA remembers whether the player was running, stops it if so, clears logs
                // and history, resets the store, and restarts three seconds later only if it was
                // running.
                isRunning = parent._running;
                break;
            case 24:
                state = 27;
                if (isRunning) { 
                    state = 26;
                }
                break;
            case 26:
                state = 27;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._main.getObject(),"Stopped");
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 44;
                return;
            case 44:
                state = 27;
                break;
            case 27:
                state = 28;
                emptyList = new List();
                emptyList.Initialize();
                parent._store._put("TraceLogData",emptyList.getObject(),parent._storepassword);
                parent._store._put("HistoryList1",emptyList.getObject(),parent._storepassword);
                parent._store._put("HistoryList2",emptyList.getObject(),parent._storepassword);
                parent._resetdata();
                break;
            case 28:
                state = 31;
                if (isRunning) { 
                    state = 30;
                }
                break;
            case 30:
                state = 31;
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 45;
                return;
            case 45:
                state = 31;
                parent._currentplayerindex = 0;
                parent._startplayer();
                parent.__c.CallSubDelayed(ba,parent._main.getObject(),"Playing");
                break;
            case 31:
                state = 40;
                break;
            case 33:
                state = 34;
                // Deletes all cached files; in SAF mode the ads and schedule are reloaded so their
                // downloads are planned again.
                parent._clearcache();
                break;
            case 34:
                state = 37;
                if (parent._safmode) { 
                    state = 36;
                }
                break;
            case 36:
                state = 37;
                parent._loadadsschedule();
                parent._processschedule();
                break;
            case 37:
                state = 40;
                break;
            case 39:
                state = 40;
                // The details are written to the trace log rather than sent in a reply.
                info = BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Version="+BA.NumberToString(parent._androidversion)+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"TTLParam="+parent._ttlparam+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"FreeSpace="+BA.NumberToString(parent._utils._getavailableinternalmemorymb(parent.getActivityBA()))+"MB."+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Token="+parent._token+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Rooted="+BA.ObjectToString(parent._hasroot);
                info = info+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"OS=Android"+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"SdkVersion="+BA.NumberToString(parent._phone.getSdkVersion())+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Package="+parent.__c.Application.getPackageName();
                parent._logtrace(info);
                break;
            case 40:
                state = 41;
                break;
            case 41:
                state = -1;
                break;
        }
    }
}
}
	/**
	 * One download step per tick: it chooses an ad or music file, skips it when already present,
	 * fetches it, checks its length against Content-Length, writes it and pops it from its list;
	 * most failures drop the head so the queue moves on. _busy is set while a download runs and
	 * cleared on every exit except the busy check itself.
	 */
	public static class ResumableSub_DownloadTimer_Tick extends BA.ResumableSub {
		public ResumableSub_DownloadTimer_Tick(rboxplayer parent) {
			this.parent = parent;
		}
		rboxplayer parent;
		String _dir = "";
		_trackinfo _track = null;
		String _url = "";
		httpjob _job = null;
		long _contentlength = 0L;
		List _headerslist = null;
		byte[] _bytes = null;
		File.OutputStreamWrapper _out = null;
		long _filesize = 0L;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        switch (state) {
            case -1:

return;

case 0:
this.state = 1;
if (true) break;

case 1:
//pick the next file to download, or release the downloader when nothing can be done now
this.state = 24;
// Checks in order: running, polling working, not busy, no update in progress, _hourlyaddue false,
// then ads before music; music also needs SAF mode, a ready list and at least 500 MB free.
if (parent._running == parent.__c.False) { 
this.state = 3;
}else if (parent._checksilence == parent.__c.False) { 
this.state = 5;
}else if (parent._busy) { 
this.state = 7;
}else if (parent._updatestate>0 && parent._updatestate<4) { 
this.state = 9;
}else if (parent._hourlyaddue) { 
this.state = 11;
}else if (parent._adsdownloadlist.getSize()>0) { 
// Ads are fetched even outside SAF mode, since their branch comes before that check.
this.state = 13;
}else if (parent._safmode == parent.__c.False) { 
this.state = 15;
}else if (parent._cachecheckcompleted == parent.__c.False) { 
this.state = 17;
}else if (parent._musicdownloadlist.getSize()==0) { 
this.state = 19;
}else if (parent._utils._getavailableinternalmemorymb(parent.getActivityBA())<500) { 
this.state = 21;
}else {
this.state = 23;
}if (true) break;

case 3:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 5:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 7:
this.state = 24;
return;

case 9:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 11:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 13:
this.state = 24;
_dir = parent._adsdir;
_track = (_trackinfo) parent._adsdownloadlist.Get(0);
parent._busy = parent.__c.True;
if (true) break;

case 15:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 17:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 19:
this.state = 24;
parent._busy = parent.__c.False;
return;

case 21:
//low on internal memory: drop the pending music downloads
this.state = 24;
parent._musicdownloadlist.Clear();
parent._busy = parent.__c.False;
return;

case 23:
this.state = 24;
_dir = parent._musicdir;
_track = (_trackinfo) parent._musicdownloadlist.Get(0);
parent._busy = parent.__c.True;
if (true) break;

case 24:
//already downloaded: take it off its list
this.state = 33;
// A file already present is popped without a request.
if (parent.__c.File.Exists(_dir,_track.CatalogId)) { 
this.state = 26;
}if (true) break;

case 26:
this.state = 27;
if (true) break;

case 27:
this.state = 32;
// Which list to pop is decided by comparing the chosen folder with _adsdir, so the two folders must
// differ or music entries would be removed from the ad list.
if (_dir.equals(parent._adsdir)) { 
this.state = 29;
}else {
this.state = 31;
}if (true) break;

case 29:
this.state = 32;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 31:
this.state = 32;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 32:
this.state = 33;
parent._busy = parent.__c.False;
return;

case 33:
this.state = 34;
// The URL is _host plus the item's path, with /did. and /tok. added when set.
_url = "https://"+parent._host+_track.Url;
if (true) break;

case 34:
this.state = 39;
if (parent._deviceid.equals("") == false) { 
this.state = 36;
}if (true) break;

case 36:
this.state = 39;
_url = _url+"/did."+parent._deviceid;
 if (true) break;

case 39:
this.state = 40;
if (true) break;

case 40:
this.state = 45;
if (parent._token.equals("") == false) { 
this.state = 42;
}if (true) break;

case 42:
this.state = 45;
_url = _url+"/tok."+parent._token;
 if (true) break;

case 45:
//start the request and wait for the job to complete
this.state = 46;
parent._sendrequest(_url,"DownloadFile");
// The resumable waits for the downloadfile_complete event and continues at state 145 with the job.
parent.__c.WaitFor("downloadfile_complete", ba, this, null);
this.state = 145;
return;
case 145:
this.state = 46;
_job = (httpjob) result[0];
if (true) break;

case 46:
this.state = 59;
// The listed codes keep the item queued for a later tick, 200 continues, and any other code is
// logged and drops the head. Example: 503 retries, 408 is dropped.
switch (BA.switchObjectToInt(_job._errorcode,-1,401,403,404,404,405,406,412,500,501,502,503,200)) {
case 0: 
case 1: 
case 2: 
case 3: 
case 4: 
case 5: 
case 6: 
case 7: 
case 8: 
case 9: 
case 10: 
case 11: {
this.state = 48;
if (true) break;
}
case 12: {
this.state = 50;
if (true) break;
}
default: {
this.state = 52;
if (true) break;
}
}
if (true) break;

case 48:
//known HTTP error: the file stays queued for a later attempt
this.state = 59;
parent._busy = parent.__c.False;
return;

case 50:
this.state = 59;
if (true) break;

case 52:
this.state = 53;
parent._logtrace("Downloader error: "+_track.CatalogId+" "+BA.NumberToString(_job._errorcode)+" "+parent._geterrortext(_job));
if (true) break;

case 53:
this.state = 58;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 55;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 57;
}if (true) break;

case 55:
this.state = 58;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 57:
this.state = 58;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 58:
this.state = 59;
parent._busy = parent.__c.False;
return;

case 59:
this.state = 60;
_contentlength = 0;
if (true) break;

case 60:
this.state = 83;
// catchState 76 routes an exception while reading the header to state 76.
this.catchState = 76;
this.state = 62;
if (true) break;

case 62:
this.state = 63;
this.catchState = 76;
_headerslist = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_job._res.GetHeaders().Get("content-length")));
if (true) break;

case 63:
this.state = 74;
if (_headerslist.getSize()>0) { 
this.state = 65;
}else {
this.state = 67;
}if (true) break;

case 65:
this.state = 74;
_contentlength = BA.ObjectToLongNumber(_headerslist.Get(0));
 if (true) break;

case 67:
this.state = 68;
parent._logtrace("Downloader error: Content-Length header of file "+_track.CatalogId+" not found");
if (true) break;

case 68:
this.state = 73;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 70;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 72;
}if (true) break;

case 70:
this.state = 73;
parent._logtrace("Downloader error: ("+BA.ObjectToString(parent._adsdownloadlist.Get(0))+") Get Content-Length header "+BA.ObjectToString(parent.__c.LastException(parent.getActivityBA())));
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 72:
this.state = 73;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 73:
this.state = 74;
parent._busy = parent.__c.False;
return;

case 74:
this.state = 83;
 if (true) break;

case 76:
this.state = 77;
this.catchState = 0;
parent._logtrace("Downloader error: ("+_track.CatalogId+") Get Content-Length header "+BA.ObjectToString(parent.__c.LastException(parent.getActivityBA())));
if (true) break;

case 77:
this.state = 82;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 79;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 81;
}if (true) break;

case 79:
this.state = 82;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 81:
this.state = 82;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 82:
this.state = 83;
parent._busy = parent.__c.False;
return;

case 83:
//the body must be as long as the Content-Length header says
this.state = 92;
this.catchState = 0;
// An exact match is required; a shorter or longer body drops the head.
if (_job._getbytes().length != _contentlength) { 
this.state = 85;
}if (true) break;

case 85:
this.state = 86;
parent._logtrace("Downloader error: Partial file "+_track.CatalogId+". ContentLength="+BA.NumberToString(_contentlength)+" DownloadedLength="+BA.NumberToString(_job._getbytes().length));
if (true) break;

case 86:
this.state = 91;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 88;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 90;
}if (true) break;

case 88:
this.state = 91;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 90:
this.state = 91;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 91:
this.state = 92;
parent._busy = parent.__c.False;
return;

case 92:
this.state = 109;
this.catchState = 102;
this.state = 94;
if (true) break;

case 94:
this.state = 95;
this.catchState = 102;
if (true) break;

case 95:
//smaller files are stored encrypted, larger ones as received
this.state = 100;
// The threshold is 10,000,000 bytes, so a 9,999,999-byte body is encrypted with _storepassword and a
// 10,000,000-byte body is written as received.
if (_job._getbytes().length<10000000) { 
this.state = 97;
}else {
this.state = 99;
}if (true) break;

case 97:
this.state = 100;
// Encrypted with _storepassword, matching the decrypt calls in _playnext and
// _preparePlaylistTrack.
_bytes = parent._utils._encrypt /*byte[]*/ (parent.getActivityBA(),_job._getbytes(),parent._storepassword);
_out = parent.__c.File.OpenOutput(_dir,_track.CatalogId,parent.__c.False);
_out.WriteBytes(_bytes,0,_bytes.length);
 if (true) break;

case 99:
this.state = 100;
_out = parent.__c.File.OpenOutput(_dir,_track.CatalogId,parent.__c.False);
_out.WriteBytes(_job._getbytes(),0,_job._getbytes().length);
 if (true) break;

case 100:
this.state = 109;
_out.Close();
 if (true) break;

case 102:
this.state = 103;
this.catchState = 0;
parent._logtrace("Downloader error: File "+_track.CatalogId+" "+BA.ObjectToString(parent.__c.LastException(parent.getActivityBA())));
if (true) break;

case 103:
this.state = 108;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 105;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 107;
}if (true) break;

case 105:
this.state = 108;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 107:
this.state = 108;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 108:
this.state = 109;
parent._busy = parent.__c.False;
return;

case 109:
this.state = 144;
this.catchState = 0;
// A file missing after the write is logged and dropped.
if (parent.__c.File.Exists(_dir,_track.CatalogId)) { 
this.state = 111;
}else {
this.state = 137;
}if (true) break;

case 111:
this.state = 112;
_filesize = parent.__c.File.Size(_dir,_track.CatalogId);
if (true) break;

case 112:
//keep the file only if it is complete, otherwise delete it
this.state = 135;
// A file smaller than Content-Length is deleted and dropped; anything else is kept.
if (_filesize>=_contentlength) { 
this.state = 114;
}else {
this.state = 122;
}if (true) break;

case 114:
this.state = 115;
if (true) break;

case 115:
this.state = 120;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 117;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 119;
}if (true) break;

case 117:
this.state = 120;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 119:
this.state = 120;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 120:
this.state = 135;
parent._logtrace("Downloaded file "+_track.CatalogId);
// The cached count is taken from the music folder even when an ad was just saved, since ads live
// in _adsdir.
parent._cachedfilecount = parent.__c.File.ListFiles(parent._musicdir).getSize();
 if (true) break;

case 122:
this.state = 123;
parent._logtrace("Downloader error: File "+_track.CatalogId+". OriginalSize="+BA.NumberToString(_contentlength)+" FileSize="+BA.NumberToString(_filesize)+". Deleting file");
if (true) break;

case 123:
this.state = 134;
this.catchState = 127;
this.state = 125;
if (true) break;

case 125:
this.state = 134;
this.catchState = 127;
parent.__c.File.Delete(_dir,_track.CatalogId);
 if (true) break;

case 127:
this.state = 128;
this.catchState = 0;
parent._logtrace("Error deleting file "+_track.CatalogId);
 if (true) break;

case 128:
this.state = 133;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 130;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 132;
}if (true) break;

case 130:
this.state = 133;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 132:
this.state = 133;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 133:
this.state = 134;
parent._busy = parent.__c.False;
return;

case 134:
this.state = 135;
this.catchState = 0;
 if (true) break;

case 135:
this.state = 144;
 if (true) break;

case 137:
this.state = 138;
parent._logtrace("Downloader error: File "+_track.CatalogId+" not found");
if (true) break;

case 138:
this.state = 143;
if (_dir.equals(parent._adsdir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 140;
}else if (_dir.equals(parent._musicdir) && parent._musicdownloadlist.getSize()>0) { 
this.state = 142;
}if (true) break;

case 140:
this.state = 143;
parent._adsdownloadlist.RemoveAt(0);
 if (true) break;

case 142:
this.state = 143;
parent._musicdownloadlist.RemoveAt(0);
 if (true) break;

case 143:
this.state = 144;
parent._busy = parent.__c.False;
return;

case 144:
this.state = -1;
parent._busy = parent.__c.False;
 if (true) break;
}
}
catch (Exception e) {
// catchState 0 means no handler is active and the exception propagates; otherwise the state jumps
// to the handler and the exception is kept as LastException.
if (catchState == 0)
    throw e;
else {
    state = catchState;
ba.setLastException(e);}
}
}
}
}
	// Reschedules the polling timer; stops playback when the identity or network settings are missing.
	public static class ResumableSub_GetNext extends BA.ResumableSub {
		public ResumableSub_GetNext(rboxplayer parent, long timeout) {
			this.parent = parent;
			this._timeout = timeout;
		}

		rboxplayer parent;
		long _timeout;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {

		while (true) {
			switch (state) {
			case -1:
				return;

			case 0:
				this.state = 1;
				// Disables the poll timer so only the interval set below applies.
				parent._logtrace("GetNext(" + BA.NumberToString(_timeout) + ")");
				parent._nexttimer.setEnabled(false);

				break;
			case 1:
				this.state = 4;

				// Without a device id or token it stops, tells main to show settings, and arms no
				// poll.
				if (parent._deviceid.trim().equals("") || parent._token.trim().equals("")) {
					this.state = 3;
				}

				break;
			case 3:
				this.state = 4;
				parent._stop();
				Common.CallSubDelayed(ba, main.getObject(), "Stopped");

				Common.CallSubDelayed(ba, main.getObject(), "ShowSettings");

				if (true) return;
				break;
			case 4:
				this.state = 7;

				// A blank _ttlparam stops playback and, after one second, shows "Network device
				// not found" and ends without arming a poll.
				if (parent._ttlparam.trim().equals("")) {
					this.state = 6;
				}

				break;
			case 6:
				this.state = 7;
				parent._stop();
				Common.CallSubDelayed(ba, main.getObject(), "Stopped");

				Common.Sleep(parent.getActivityBA(), this, 1000);
				this.state = 13;
				return;
			case 7:
				this.state = 12;

				// Delays below 1 ms are raised to 1 ms.
				if (_timeout < 1) {
					this.state = 9;
				}

				break;
			case 9:
				this.state = 12;
				_timeout = 1;

				break;
			case 12:
				this.state = -1;
				;
				parent._nexttimer.setInterval(_timeout);
				parent._nexttimer.setEnabled(true);

				break;
			case 13:
				this.state = 7;
				parent._statusmessage = "Network device not found";
				if (true) return;
				break;
			}
		}
		}

	}

	// Handles the poll response according to the HTTP status and the server's sub code.
	public static class ResumableSub_GetNext_Complete extends BA.ResumableSub {
		public ResumableSub_GetNext_Complete(rboxplayer parent, httpjob _job) {
			this.parent = parent;
			this._job = _job;
		}

		rboxplayer parent;
		httpjob _job;
		String _err = "";
		long _lastconnectiondatetime = 0L;
		int _subcode = 0;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {

		while (true) {
			switch (state) {
			case -1:
				return;

			case 0:
				this.state = 1;
				break;
			case 1:
				this.state = 4;

				if (!parent._running) {
					this.state = 3;
				}

				break;
			case 3:
				this.state = 4;
				if (true) return;
				break;
			case 4:
				this.state = 67;
				// Routes by code: -1 and the listed HTTP errors fail the poll, 200 applies the
				// reply, 427 reads the sub code, 512 stops for five minutes, and anything else
				// retries in 10 seconds.
				switch (BA.switchObjectToInt(_job._errorcode, -1, 401, 403, 404, 404, 405, 406, 412, 500, 501, 502, 503, 200, 427, 512)) {
				case 0:
					this.state = 6;
					break;
				case 1:
					this.state = 27;
					break;
				case 2:
					this.state = 27;
					break;
				case 3:
					this.state = 27;
					break;
				case 4:
					this.state = 27;
					break;
				case 5:
					this.state = 27;
					break;
				case 6:
					this.state = 27;
					break;
				case 7:
					this.state = 27;
					break;
				case 8:
					this.state = 27;
					break;
				case 9:
					this.state = 27;
					break;
				case 10:
					this.state = 27;
					break;
				case 11:
					this.state = 27;
					break;
				case 12:
					this.state = 48;
					break;
				case 13:
					this.state = 54;
					break;
				case 14:
					this.state = 64;
					break;
				default:
					this.state = 66;
					break;
				}
				break;
			case 6:
				this.state = 7;
				parent._isplaying = false;

				_err = parent._geterrortext(_job);
				// A failed poll marks polling as down, which pauses downloads, planning and
				// history sends.
				parent._checksilence = false;

				break;
			case 7:
				this.state = 25;

				if (parent._safmode) {
					this.state = 9;
				} else {
				this.state = 24;
			}
			 if (true) break;
			case 9:
				this.state = 10;
				_lastconnectiondatetime = BA.ObjectToLongNumber(parent._store._get("LastConnectionDateTime",parent._clientdatetime,parent._storepassword));
				// Whole days since the last 200 reply; a missing stored value defaults to now and
				// gives 0. Example: 3.6 days gives 3.
				parent._dayswithoutconnection = (int) ((parent._clientdatetime-_lastconnectiondatetime)/(double)DateTime.TicksPerDay);
				parent._statusmessage = BA.NumberToString(parent._dayswithoutconnection)+" days without a connection";
				parent._logtrace(BA.NumberToString(_job._errorcode)+". "+_err+". "+parent._statusmessage);

				break;
			case 10:
				this.state = 22;

				// After more than 10 days without a reply in SAF mode playback stops; otherwise it
				// reloads the schedule and ads as needed, keeps playing from the cache and polls
				// again in 10 seconds.
				if (parent._dayswithoutconnection>10) {
					this.state = 12;
				} else {
				this.state = 14;
			}
			 if (true) break;
			case 12:
				this.state = 22;
				parent._stop();
				parent._getnext(10000);

				break;
			case 14:
				this.state = 15;
			 if (true) break;
			case 15:
				this.state = 18;

				if (!parent._haserror) {
					this.state = 17;
				}

				break;
			case 17:
				this.state = 18;
				parent._processschedule();

				break;
			case 18:
				this.state = 21;

				if (!parent._adsenabled) {
					this.state = 20;
				}

				break;
			case 20:
				this.state = 21;
				parent._loadadsschedule();

				break;
			case 21:
				this.state = 22;
				parent._getnext(10000);

				break;
			case 22:
				this.state = 25;
				;
				break;
			case 24:
				this.state = 25;
				parent._statusmessage = "Connection failed";
				parent._logtrace(_err);
				parent._getnext(10000);

				break;
			case 25:
				this.state = 67;
				;
				break;
			case 27:
				this.state = 28;
				parent._isplaying = false;

				_err = parent._geterrortext(_job);
				parent._checksilence = false;

				break;
			case 28:
				this.state = 46;

				if (parent._safmode) {
					this.state = 30;
				} else {
				this.state = 45;
			}
			 if (true) break;
			case 30:
				this.state = 31;
				_lastconnectiondatetime = BA.ObjectToLongNumber(parent._store._get("LastConnectionDateTime",parent._clientdatetime,parent._storepassword));
				parent._dayswithoutconnection = (int) ((parent._clientdatetime-_lastconnectiondatetime)/(double)DateTime.TicksPerDay);
				parent._statusmessage = BA.NumberToString(parent._dayswithoutconnection)+" days without a connection";
				parent._logtrace(BA.NumberToString(_job._errorcode)+". "+_err+". "+parent._statusmessage);

				break;
			case 31:
				this.state = 43;

				if (parent._dayswithoutconnection>10) {
					this.state = 33;
				} else {
				this.state = 35;
			}
			 if (true) break;
			case 33:
				this.state = 43;
				parent._stop();
				// For HTTP errors the offline cut-off retries in five minutes instead of 10
				// seconds.
				parent._getnext(300000);

				break;
			case 35:
				this.state = 36;
			 if (true) break;
			case 36:
				this.state = 39;

				if (!parent._haserror) {
					this.state = 38;
				}

				break;
			case 38:
				this.state = 39;
				parent._processschedule();

				break;
			case 39:
				this.state = 42;

				if (!parent._adsenabled) {
					this.state = 41;
				}

				break;
			case 41:
				this.state = 42;
				parent._loadadsschedule();

				break;
			case 42:
				this.state = 43;
				parent._getnext(10000);

				break;
			case 43:
				this.state = 46;
				;
				break;
			case 45:
				this.state = 46;
				parent._statusmessage = "Connection failed";
				parent._logtrace(_err);
				parent._getnext(10000);

				break;
			case 46:
				this.state = 67;
				;
				break;
			case 48:
				this.state = 49;
				parent._statusmessage = "";

				break;
			case 49:
				this.state = 52;

				// The first success after a failure restores polling, clears the ads and error
				// flags and resyncs the clock.
				if (!parent._checksilence) {
					this.state = 51;
				}

				break;
			case 51:
				this.state = 52;
				parent._checksilence = true;
				parent._adsenabled = false;
				parent._haserror = false;
				parent._syncclientdatetime();

				break;
			case 52:
				this.state = 67;
				;
				// Records the connection time, applies the settings and track from the reply, and
				// polls again in five minutes.
				parent._dayswithoutconnection = 0;
				parent._store._put("LastConnectionDateTime", parent._clientdatetime, parent._storepassword);
				parent._applyserverdata(_job._getresponsetext());
				parent._getnext(300000);

				break;
			case 54:
				this.state = 55;
				_err = parent._geterrortext(_job);
				_subcode = parent._getsubcode(_job);
				parent._logtrace(BA.NumberToString(_job._errorcode)+" ("+BA.NumberToString(_subcode)+") "+_err);

				break;
			case 55:
				this.state = 62;
				// Sub codes 500 to 503 keep playing and retry in 10 minutes; 2000 to 2005 stop and
				// retry in 10 minutes; any other stops, tells main, and after one second shows the
				// error without arming a poll.
				switch (_subcode) {
				case 500:
				case 501:
				case 502:
				case 503:
					this.state = 57;
					break;
				case 2000:
				case 2001:
				case 2002:
				case 2003:
				case 2004:
				case 2005:
					this.state = 59;
					break;
				default:
					this.state = 61;
					break;
				}
				break;
			case 57:
				this.state = 62;
				parent._checksilence = false;
				parent._isplaying = false;
				parent._statusmessage = _err;
				parent._getnext(10*DateTime.TicksPerMinute);

				break;
			case 59:
				this.state = 62;
				parent._stop();
				parent._getnext(10*DateTime.TicksPerMinute);
				parent._statusmessage = _err;

				break;
			case 61:
				this.state = 62;
				parent._stop();
				Common.CallSubDelayed(ba, main.getObject(), "Stopped");

				Common.Sleep(parent.getActivityBA(),this,1000);
				this.state = 68;
				return;
			case 62:
				this.state = 67;
				;
				break;
			case 64:
				this.state = 67;
				_err = parent._geterrortext(_job);
				parent._logtrace(BA.NumberToString(_job._errorcode)+" "+_err);
				parent._stop();
				parent._getnext(300000);
				parent._statusmessage = _err;

				break;
			// Unlisted codes mark polling down without stopping and retry in 10 seconds.
			case 66:
				this.state = 67;
				parent._checksilence = false;
				parent._isplaying = false;

				_err = parent._geterrortext(_job);
				parent._statusmessage = _err;
				parent._logtrace(BA.NumberToString(_job._errorcode)+" "+_err);
				parent._getnext(10000);

				break;
			case 67:
				this.state = -1;
				;
				break;
			case 68:
				this.state = 62;
				parent._statusmessage = _err;

			}
		}
		}

	}


public String  _processschedule() throws Exception{
// A new schedule waiting in the store, or no schedule loaded yet, is (re)loaded.
if (_store._containskey("NewSchedule") || _scheduleloaded == false) { 
_loadschedule();
 };
return "";
}
/**
 * Reloads a pending new schedule, and stops a playing music track when the current event's status
 * is Stop; ads keep playing.
 */
public String  _handlescheduleevent() throws Exception{
if (_newschedulepending) { 
_processschedule();
 };
// A music track still playing into an event whose status is Stop is stopped.
if (_ncurrentplaytype == 0 && _scheduleini._getvalue("EVENT_"+BA.NumberToString(_getcurrenteventindex()),"Status","").equals("Stop")) { 
if (_player1._ischeckendandisplaying()) { 
_player1._stop();
_logtrace("Stop track "+_currenttitle);
 }else if (_player2._ischeckendandisplaying()) { 
_player2._stop();
_logtrace("Stop track "+_currenttitle);
 };
 };
return "";
}
public String  _updatedownloadlist() throws Exception{
// The old planned music downloads are dropped; the downloader waits until the new list is made.
_musicdownloadlist.Clear();
_cachecheckcompleted = false;
return "";
}
/**
 * Only marks the list ready; the downloader reads _musicdownloadlist itself.
 */
public String  _processdownloadlist() throws Exception{
_cachecheckcompleted = true;
return "";
}
/**
 * Starts the player and records the item: status 1 is sent on a change, music ids go to the
 * recent-tracks list, and a history record is stored with CatalogId, PlaylistId, PlayType and
 * DateTime lines, each ending in CRLF.
 */
public String  _play(audioplayer _player) throws Exception{
_player._play();
_isplaying = true;
_currenttitle = _currenttrack.Title;
_ncurrentplaytype = _currenttrack.PlayType;
if (_mplaystate != 1) { 
_mplaystate = 1;
_sendstatus();
 };
if (_currenttrack.PlayType == 0) { 
// The last ten music tracks are kept, so the track search skips them.
_lasttracks.Add(_currenttrack.CatalogId);
if (_lasttracks.getSize() > 10) { 
_lasttracks.RemoveAt(0);
 };
_store._put("LastTracks",_lasttracks.getObject(),_storepassword);
 };
String _crlf = BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10));
_historylist1.Add("CatalogId="+_currenttrack.CatalogId+_crlf+"PlaylistId="+BA.NumberToString(_currenttrack.PlayListID)+_crlf
+"PlayType="+BA.NumberToString(_currenttrack.PlayType)+_crlf+"DateTime="+DateTime.Date(_clientdatetime)+" "+DateTime.Time(_clientdatetime)+_crlf);
_store._put("HistoryList1",_historylist1.getObject(),_storepassword);
_logtrace("Play "+_currenttitle);
return "";
}
/**
 * Ads come first; in SAF mode the next cached track is prepared; outside it the server is polled
 * at once for a streamed track.
 */
public String  _resumeplayback() throws Exception{
if (_iadslist.getSize() > 0 || _pendingadqueue.getSize() > 0) { 
_playnext();
 }else if (_safmode) { 
// After a restart the stored schedule is loaded first, so the track is looked up in it.
if (_scheduleloaded == false) { 
_processschedule();
 };
_preparePlaylistTrack();
 }else if (_nexttrackrequested == false) { 
// Outside SAF mode the next track comes with the server's reply; it is asked once until it comes.
_nexttrackrequested = true;
_getnext(0L);
 };
return "";
}
/**
 * Treats a position more than 30 seconds behind elapsed client time as a stall and stops the
 * active player. Example: started at 10:00:00, at 10:01:00 the position should be 60,000; a
 * position of 25,000 leaves 35,000, above 30,000, so the track is stopped.
 */
public String  _checkstallstate() throws Exception{
if (_mplaystate != 1) { 
_mplaystate = 1;
_sendstatus();
 };
// The client time at which the track started is kept; a position that falls well behind it is a stall.
if (_iprevclientdatetime == 0) { 
_iprevclientdatetime = _clientdatetime - _lastposition;
 }else if (_clientdatetime - _iprevclientdatetime - _lastposition > 30000) { 
_logtrace("Track stalled: "+_currenttitle);
if (_player1._ischeckendandisplaying()) { 
_player1._stop();
 }else {
_player2._stop();
 };
_iprevclientdatetime = 0;
 };
return "";
}
/**
 * Loads the stored Ads text into _adsparams and enables ads; in SAF mode queues a download for
 * each ad whose file is missing.
 */
public String  _loadadsschedule() throws Exception{
_adsparams._initialize(ba,BA.ObjectToString(_store._get("Ads","",_storepassword)));
_adsenabled = true;
if (_safmode) { 
int _numberofads = (int)(Double.parseDouble(_adsparams._getvalue("ADS","NumberOfAds",BA.NumberToString(0))));
for (int _adindex = 1; _adindex <= _numberofads; _adindex++) {
String _id = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"ID",BA.NumberToString(0));
if (File.Exists(_adsdir,_id) == false) { 
_trackinfo _t = new _trackinfo();
_t.Initialize();
_t.CatalogId = _id;
_t.Url = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"File","");
_adsdownloadlist.Add(_t);
 };
 }
 };
return "";
}
/**
 * Queues every ad with Status 1 as a regular ad, whatever its dates, times or weekdays.
 */
public String  _loadadslist() throws Exception{
int _numberofads = (int)(Double.parseDouble(_adsparams._getvalue("ADS","NumberOfAds",BA.NumberToString(0))));
for (int _adindex = 1; _adindex <= _numberofads; _adindex++) {
String _section = "AD_"+BA.NumberToString(_adindex);
if (_adsparams._getvalue(_section,"Status",BA.NumberToString(0)).equals(BA.NumberToString(1))) { 
_trackdata _pt = new _trackdata();
_pt.Initialize();
_pt.CatalogId = _adsparams._getvalue(_section,"ID",BA.NumberToString(0));
_pt.Title = _adsparams._getvalue(_section,"Title","");
_pt.Duration = (long) (1000*Double.parseDouble(_adsparams._getvalue(_section,"Length",BA.NumberToString(0))));
_pt.Url = _adsparams._getvalue(_section,"File","");
_pt.Volume = _adsvolume;
_pt.TrackIndex = _adindex;
_pt.PlayType = 1;
_pendingadqueue.Add(_pt);
 };
 }
return "";
}
/**
 * One-shot request for the full ads data; the reply goes to _getads_complete.
 */
public String  _adstimer_tick() throws Exception{
_adstimer.setEnabled(false);
_statusmessage = "Receiving data now...";
String _requesturl = "https://"+_host+"/str/adsini.cfm";
if (!_deviceid.equals("")) { 
_requesturl = _requesturl+"/did."+_deviceid;
 };
if (!_token.equals("")) { 
_requesturl = _requesturl+"/tok."+_token;
 };
_sendrequest(_requesturl,"GetAds");
return "";
}
/**
 * Posts _text as a form body with the same headers as _sendrequest; the history and trace uploads
 * use it.
 */
public String  _requestwithheaders(String _url,String _jobname,String _text) throws Exception{
httpjob _job = new httpjob();
_job._initialize(ba,_jobname,this);
_job._startposttext(_url,_text);
_job._req.SetContentType("application/x-www-form-urlencoded");
_job._req.SetHeader("User-Agent",_appname+" PEARL (OS: "+_osname+")");
_job._req.SetHeader("TTLParam",_ttlparam);
return "";
}
public String  _normalizehost(String _h) throws Exception{
_h = _h.trim();
if (_h.toLowerCase().startsWith("https://")) { 
_h = _h.substring(8);
 }else if (_h.toLowerCase().startsWith("http://")) { 
_h = _h.substring(7);
 };
while (_h.endsWith("/")) { 
_h = _h.substring(0,_h.length()-1);
 };
return _h;
}
/**
 * Example: last client time 10:00:00, device time 09:00:00 and delta 0 give client 09:00:00, so
 * the delta becomes plus one hour and the clock resumes at 10:00:00. The delta is stored either
 * way.
 */
public String  _syncclientdatetime() throws Exception{
_clientdatetime = DateTime.getNow()+_deltadatetime;
// A client time before the last one kept raises the delta, so the clock resumes from there.
if (_clientdatetime < _lastclienttime) { 
_deltadatetime = _lastclienttime-DateTime.getNow();
_clientdatetime = _lastclienttime;
 };
_store._put("DeltaDateTime",_deltadatetime,_storepassword);
return "";
}
/**
 * Recomputes client time from the current delta and resets the tick reference, so the main tick
 * does not treat this change as a jump too.
 */
public String  _applytimechange() throws Exception{
_clientdatetime = DateTime.getNow()+_deltadatetime;
_lasttickmillis = DateTime.getNow();
return "";
}
/**
 * Applies the poll reply: SETTINGS values are stored, and keys missing from the reply keep their
 * current values except SafMode, TraceLog and UnlimitedDownloadList, which fall back to off. It
 * enables the schedule and ads timers on request, starts an update for a newer Version, and
 * outside SAF mode prepares a TRACK section as a stream.
 */
public String  _applyserverdata(String _text) throws Exception{
iniparser _ini = new iniparser();
_ini._initialize(ba,_text);
_safmode = _ini._getvalue("SETTINGS","SafMode",BA.NumberToString(0)).equals(BA.NumberToString(1));
_store._put("SafMode",_safmode,_storepassword);
_sendtracelog = _ini._getvalue("SETTINGS","TraceLog",BA.NumberToString(0)).equals(BA.NumberToString(1));
_store._put("TraceLog",_sendtracelog,_storepassword);
_musicvolume = (int)(Double.parseDouble(_ini._getvalue("SETTINGS","VolumeMusic",BA.NumberToString(_musicvolume))));
_store._put("VolumeMusic",_musicvolume,_storepassword);
_adsvolume = (int)(Double.parseDouble(_ini._getvalue("SETTINGS","VolumeAds",BA.NumberToString(_adsvolume))));
_store._put("VolumeAds",_adsvolume,_storepassword);
String _enddate = _ini._getvalue("SETTINGS","SubscriptionEndDate","");
if (!_enddate.equals("")) { 
_subscriptionend = DateTime.DateParse(_enddate);
_store._put("SubscriptionEndDate",_subscriptionend,_storepassword);
 };
_channels = (int)(Double.parseDouble(_ini._getvalue("SETTINGS","Channels",BA.NumberToString(_channels))));
_store._put("Channels",_channels,_storepassword);
_audioquality = (int)(Double.parseDouble(_ini._getvalue("SETTINGS","AudioQuality",BA.NumberToString(_audioquality))));
_unlimiteddownloadlist = _ini._getvalue("SETTINGS","UnlimitedDownloadList",BA.NumberToString(0)).equals(BA.NumberToString(1));
_reboothour = (int)(Double.parseDouble(_ini._getvalue("SETTINGS","RebootHour",BA.NumberToString(_reboothour))));
// The daily reboot holds only where the device has root; elsewhere the player plays on.
_rebootenabled = _reboothour >= 0 && _hasroot;
_icountdown = (int)(Double.parseDouble(_ini._getvalue("SETTINGS","Countdown",BA.NumberToString(_icountdown))));
// The schedule is fetched only when its DateTimeLastUpdated differs from the loaded one; a missing
// key compares equal.
if (!_ini._getvalue("SCHEDULE","DateTimeLastUpdated",_schedulelastupdated).equals(_schedulelastupdated)) { 
_scheduletimer.setEnabled(true);
 };
if (_ini._getvalue("ADS","Ads",BA.NumberToString(0)).equals(BA.NumberToString(1))) { 
_adstimer.setEnabled(true);
 };
if (_ini._getvalue("ADS","IAds",BA.NumberToString(0)).equals(BA.NumberToString(1))) { 
_iadstimer.setEnabled(true);
 };
// A Version above _androidversion starts the update through _advancestate.
if (Double.parseDouble(_ini._getvalue("SETTINGS","Version",BA.NumberToString(0))) > _androidversion) { 
_updateavailable = true;
_advancestate();
 };
if (!_safmode && !_ini._getvalue("TRACK","Url","").equals("")) { 
_trackdata _t = new _trackdata();
_t.Initialize();
_t.CatalogId = _ini._getvalue("TRACK","CatalogId","");
_t.Title = _ini._getvalue("TRACK","Title","");
_t.Url = _ini._getvalue("TRACK","Url","");
_t.Duration = (long) (1000*Double.parseDouble(_ini._getvalue("TRACK","Length",BA.NumberToString(0))));
_t.Volume = (int)(Double.parseDouble(_ini._getvalue("TRACK","Volume",BA.NumberToString(_musicvolume))));
// The streamed track becomes _currenttrack with PlayType 0 and is prepared on the idle player;
// clearing _nexttrackrequested lets a later idle tick ask again.
_currenttrack = _t;
String _url = _sslbypassurl("https://"+_host+_t.Url);
if (_player1._ischeckendandisplaying()) { 
_player2._prepareuri(_url,_t.Volume);
 }else {
_player1._prepareuri(_url,_t.Volume);
 };
_nexttrackrequested = false;
_logtrace("Load stream track "+_t.CatalogId);
 };
return "";
}
/**
 * Deletes every file in both cache folders, empties both download lists and resets the cached
 * count.
 */
public String  _clearcache() throws Exception{
List _files = File.ListFiles(_musicdir);
for (int _i = 0; _i < _files.getSize(); _i++) {
File.Delete(_musicdir,BA.ObjectToString(_files.Get(_i)));
 }
_files = File.ListFiles(_adsdir);
for (int _i = 0; _i < _files.getSize(); _i++) {
File.Delete(_adsdir,BA.ObjectToString(_files.Get(_i)));
 }
_musicdownloadlist.Clear();
_adsdownloadlist.Clear();
_cachedfilecount = 0;
// No schedule counts as loaded, so the schedule processed next plans the downloads again.
// Its date is forgotten too: the reload sets it again from the stored schedule, and where the
// store holds none the next poll asks the server for the schedule.
_scheduleloaded = false;
_schedulelastupdated = "";
_logtrace("Cache cleared");
return "";
}
}
