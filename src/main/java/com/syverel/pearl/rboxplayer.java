package com.syverel.pearl;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.randomaccessfile.B4XSerializator;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public String _textvalue1 = "";
    public String _textvalue2 = "";
    public String _textvalue3 = "";
    public String _textvalue4 = "";
    public String _textvalue5 = "";
    public String _storesection = "";
    public String _textvalue6 = "";
    public String _textvalue7 = "";
    public String _textvalue8 = "";
    public double _doublevalue = 0.0;
    public boolean _running = false;
    public boolean _safmode = false;
    public long _referencetime = 0L;
    public long _longvalue1 = 0L;
    public long _longvalue2 = 0L;
    public int _cachesize = 0;
    public int _intvalue1 = 0;
    public audioplayer _player1 = null;
    public audioplayer _player2 = null;
    public iniparser _scheduleini = null;
    public iniparser _secondaryini = null;
    public keyvaluestore _store = null;
    public String _musicdir = "";
    public String _textvalue9 = "";
    public String _textvalue10 = "";
    public String _textvalue11 = "";
    public String _textvalue12 = "";
    public String _textvalue13 = "";
    public String _textvalue14 = "";
    public long _longvalue3 = 0L;
    public Timer _downloadlisttimer = null;
    public Timer _timer1 = null;
    public Timer _timer2 = null;
    public Timer _timer3 = null;
    public Timer _timer4 = null;
    public Timer _timer5 = null;
    public Timer _timer6 = null;
    public Timer _timer7 = null;
    public Timer _timer8 = null;
    public Timer _timer9 = null;
    public List _list1 = null;
    public List _list2 = null;
    public List _list3 = null;
    public List _musicdownloadlist = null;
    public List _list4 = null;
    public List _list5 = null;
    public List _list6 = null;
    public boolean _flag1 = false;
    public boolean _cachecheckcompleted = false;
    public boolean _flag2 = false;
    public boolean _flag3 = false;
    public boolean _checksilence = false;
    public boolean _flag4 = false;
    public boolean _flag5 = false;
    public boolean _flag6 = false;
    public boolean _flag7 = false;
    public boolean _unlimiteddownloadlist = false;
    public boolean _flag8 = false;
    public boolean _flag9 = false;
    public boolean _flag10 = false;
    public long _deltadatetime = 0L;
    public long _longvalue4 = 0L;
    public long _longvalue5 = 0L;
    public long _longvalue6 = 0L;
    public long _longvalue7 = 0L;
    public long _longvalue8 = 0L;
    public long _longvalue9 = 0L;
    public long _longvalue10 = 0L;
    public int _audioquality = 0;
    public int _intvalue2 = 0;
    public int _intvalue3 = 0;
    public int _intvalue4 = 0;
    public int _intvalue5 = 0;
    public int _intvalue6 = 0;
    public int _intvalue7 = 0;
    public int _intvalue8 = 0;
    public int _intvalue9 = 0;
    public int _intvalue10 = 0;
    public _trackdata _trackdata1 = null;
    public _trackdata _trackdata2 = null;
    public Phone _phone = null;
    public utils _utils = null;

    public String _class_globals() throws Exception {
        _textvalue1 = "";
        _textvalue2 = "";
        _textvalue3 = "";
        _textvalue4 = "";
        _textvalue5 = "";
        _storesection = "";
        _textvalue6 = "";
        _textvalue7 = "";
        _textvalue8 = "";
        _doublevalue = 0.0;
        _running = false;
        _safmode = false;
        _referencetime = 0L;
        _longvalue1 = 0L;
        _longvalue2 = 0L;
        _cachesize = 0;
        _intvalue1 = 1;
        _player1 = new audioplayer();
        _player2 = new audioplayer();
        _scheduleini = new iniparser();
        _secondaryini = new iniparser();
        _store = new keyvaluestore();
        _musicdir = "";
        _textvalue9 = "";
        _textvalue10 = "";
        _textvalue11 = "";
        _textvalue12 = "";
        _textvalue13 = "";
        _textvalue14 = "";
        _longvalue3 = 0L;
        _downloadlisttimer = new Timer();
        _timer1 = new Timer();
        _timer2 = new Timer();
        _timer3 = new Timer();
        _timer4 = new Timer();
        _timer5 = new Timer();
        _timer6 = new Timer();
        _timer7 = new Timer();
        _timer8 = new Timer();
        _timer9 = new Timer();
        _list1 = new List();
        _list2 = new List();
        _list3 = new List();
        _musicdownloadlist = new List();
        _list4 = new List();
        _list5 = new List();
        _list6 = new List();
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
        _intvalue2 = 0;
        _intvalue3 = 0;
        _intvalue4 = 0;
        _intvalue5 = 0;
        _intvalue6 = 0;
        _intvalue7 = 0;
        _intvalue8 = 0;
        _intvalue9 = -1;
        _intvalue10 = 0;
        _trackdata1 = new _trackdata();
        _trackdata2 = new _trackdata();
        _phone = new Phone();
        return "";
    }

    /**
     * This copies an object by converting it to bytes and back with B4XSerializator, so it only
     * handles types that B4XSerializator supports.
     */
    public Object deepCopy(Object in) throws Exception {
        B4XSerializator serializer;
        serializer = new B4XSerializator();
        return serializer.ConvertBytesToObject(serializer.ConvertObjectToBytes(in));
    }

    public String _datetime_timechanged() throws Exception {
        _catlog("Device DateTime changed");
        // The offset is stored so the schedule keeps running on its own reference time after the
        // device clock is changed.
        _deltadatetime = _referencetime - DateTime.getNow();
        _store._putvalue("DeltaDateTime", _deltadatetime, _storesection);
        _applytimechange();
        return "";
    }

    public String _downloadlisttimer_tick() throws Exception {
        if (_running && _checksilence && _safmode) {
            // restart the timer
            _downloadlisttimer.setEnabled(false);
            // Turning the timer off and on again restarts its interval from this tick.
            _downloadlisttimer.setEnabled(true);
            _cachecheckcompleted = false;
            int eventIndex = _geteventindex();
            List pendingEvents = new List();
            pendingEvents.Initialize();
            int numberOfEvents = (int) Double.parseDouble(_scheduleini._getvalue("SCHEDULE", "NumberOfEvents",
                    BA.NumberToString(0)));
            // events without a status, from the current one to the end, then from the start
            for (int index = eventIndex; index <= numberOfEvents; index++) {
                if (_scheduleini._getvalue("EVENT_" + BA.NumberToString(index), "Status", "").equals("")) {
                    pendingEvents.Add(index);
                }
            }
            // The decrement keeps the second pass from counting the current event twice.
            eventIndex--;
            for (int index = 1; index <= eventIndex; index++) {
                if (_scheduleini._getvalue("EVENT_" + BA.NumberToString(index), "Status", "").equals("")) {
                    pendingEvents.Add(index);
                }
            }
            // With no pending events this stays 0, so the lookups below read an EVENT_0 section
            // and fall back to their defaults: length 0 and start 00:00:00.
            int firstEvent = 0;
            if (pendingEvents.getSize() > 0) {
                firstEvent = (int) BA.ObjectToNumber(pendingEvents.Get(0));
            }
            long firstEventLength = (long) (Double.parseDouble(_scheduleini._getvalue("EVENT_"
                    + BA.NumberToString(firstEvent), "Length", BA.NumberToString(0))) * 60.0 * 1000.0);
            long firstEventEnd = DateTime.DateTimeParse(DateTime.Date(_referencetime),
                    _scheduleini._getvalue("EVENT_" + BA.NumberToString(firstEvent), "StartTime", "00:00:00"))
                    + firstEventLength;
            String today = DateTime.Date(_referencetime);
            // This is the time left in the first pending event, measured from the reference time.
            // It is negative once that event has ended, which makes its first group close at the
            // first track after the limit.
            long remainingTime = firstEventEnd - DateTime.DateTimeParse(today, DateTime.Time(_referencetime));
            Map groups = new Map();
            groups.Initialize();
            Map currentGroup = new Map();
            currentGroup.Initialize();
            int trackCount = 0;
            // An empty pending list gives -1 here, so the loop does not run and the group map
            // stays empty.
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
                    // The map is keyed by catalog id, so a catalog id that repeats within one
                    // group keeps only its last URL and counts once in the copy.
                    currentGroup.Put(catalogId,
                            "/rsc/module/syverel/play/get/authTrack.cfm/playlistTrack_iid." + pid + "/uuid." + uid);
                    groupEntries++;
                    trackCount++;
                    groupLength = entryLength * 1000 + groupLength;
                    // close the group once it runs five minutes past its limit, or at the last entry
                    if (groupLength > 300000L + groupLimit || entry == numberOfEntries) {
                        groupNumber++;
                        // Each part is zero-padded to two digits so the text keys sort in group,
                        // position, event order. Above 99 the number gets wider and that order no
                        // longer holds.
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
                        // Only the first group of an event uses the remaining time. After a group
                        // closes, the limit resets to the whole event length.
                        groupLimit = eventLength;
                    }
                }
            }
            // The groups are put in key order, so downloads follow group, then position, then
            // event.
            Map orderedGroups = _ordermap(groups);
            // average track size in MB, scaled by the audio quality
            double trackSizeMb = 3.4;
            // Quality 2, and any value not listed here, keeps the full 3.4 MB estimate.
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
            long freeSpace = utils._getfreespacemb(getActivityBA());
            // Cache capacity in tracks is free space plus what the music folder already holds,
            // minus a 550 MB reserve, divided by the per-track estimate. With 2000 MB free, 450 MB
            // cached and quality 0 (0.85 MB per track): (2000 + 450 - 550) / 0.85 gives about 2235
            // tracks. A negative result makes the candidate loop add nothing.
            int maxCachedTracks = (int) ((freeSpace + (long) (_getdirsize(_musicdir, false) / 1024.0 / 1024.0) - 550L)
                    / trackSizeMb);
            _catlog("Estimated cache size " + BA.NumberToString(maxCachedTracks) + " tracks");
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
                    // The stop check runs before the add, so the candidates never exceed
                    // maxCachedTracks. This break only leaves the inner loop, and each later group
                    // hits it at once.
                    if (candidates.getSize() >= maxCachedTracks) {
                        break;
                    }
                    // A track is listed once as wanted, but it may be a candidate several times if
                    // it appears in more than one group.
                    if (wantedFiles.IndexOf(catalogId) == -1) {
                        wantedFiles.Add(catalogId);
                    }
                    _trackinfo track = new _trackinfo();
                    track.CatalogId = catalogId;
                    track.Url = BA.ObjectToString(group.Get(catalogId));
                    candidates.Add(track);
                }
            }
            List cachedFiles = File.ListFiles(_musicdir);
            _musicdownloadlist.Clear();
            int candidateCount = candidates.getSize();
            for (int c = 0; c < candidateCount; c++) {
                _trackinfo track = (_trackinfo) candidates.Get(c);
                // The download list is capped at 50 unless the unlimited flag is set. Cached files
                // are matched by exact file name against the catalog id.
                if (_musicdownloadlist.getSize() >= 50 && !_unlimiteddownloadlist) {
                    break;
                }
                if (cachedFiles.IndexOf(track.CatalogId) == -1) {
                    _musicdownloadlist.Add(track);
                }
            }
            // make room by deleting cached files that are no longer scheduled
            if (_cachesize + _musicdownloadlist.getSize() > maxCachedTracks) {
                // This is how many unwanted cached files must go to fit the new downloads within
                // the estimated capacity.
                int excess = _cachesize + _musicdownloadlist.getSize() - maxCachedTracks;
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
                            // When a delete fails, one planned download is dropped so the total
                            // stays within capacity. The last entry is the one removed.
                            _musicdownloadlist.RemoveAt(_musicdownloadlist.getSize() - 1);
                            _catlog("Error deleting file " + fileName);
                        }
                    }
                }
            }
            // This is the count taken before the deletions, so it includes any files removed
            // above.
            _cachesize = cachedFiles.getSize();
            _catlog("FreeSpace=" + BA.NumberToString(utils._getfreespacemb(getActivityBA())) + "MB. CacheSize="
                    + BA.NumberToString(_cachesize) + ". MusicDownloadListSize="
                    + BA.NumberToString(_musicdownloadlist.getSize()));
            _processdownloadlist();
            return "";
        }
        return "";
    }

    public void _downloadtimer_tick() throws Exception {
        new ResumableSub_DownloadTimer_Tick(this).resume(ba, null);
    }

    public void _downloadfile_complete(httpjob job) throws Exception {}
}
