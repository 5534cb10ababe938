package com.syverel.pearl;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
	public anywheresoftware.b4a.keywords.Common __c = null;
	public String _host = "";
	public String _token = "";
	public String _statusmessage = "";
	public String _deviceid = "";
	public String _storename = "";
	public long _clientdatetime = 0L;
	public int _cachedfilecount = 0;
	public com.syverel.pearl.iniparser _scheduleini = null;
	public com.syverel.pearl.keyvaluestore _store = null;
	public String _musicdir = "";
	public String _schedulelastupdated = "";
	public long _newscheduledownloadstart = 0L;
	public anywheresoftware.b4a.objects.Timer _scheduletimer = null;
	public anywheresoftware.b4a.objects.collections.List _historylist1 = null;
	public anywheresoftware.b4a.objects.collections.List _historylist2 = null;
	public anywheresoftware.b4a.objects.collections.List _lasttracks = null;
	public boolean _schedulecheckpending = false;
	public boolean _historysendok = false;
	public boolean _synchmode = false;
	public boolean _newschedulepending = false;
	public boolean _downloadwindowenabled = false;
	public boolean _scheduleloaded = false;
	public boolean _historypending = false;
	public long _downloadendtime = 0L;
	public long _downloadstarttime = 0L;
	public int _channels = 0;
	public int _bufferedtracks = 0;
	public com.syverel.pearl.main _main = null;

public String _loadschedule() throws Exception{
_schedulecheckpending = false;
if (_store._containskey("NewSchedule")) {
_logtrace("New schedule received. Checking the availability of data in the schedule...");
String _newdata = BA.ObjectToString(_store._getdefault("NewSchedule", "", _storename));
if (_newdata.trim().equals("")) {
_logtrace("New schedule is empty. The next attempt to get the schedule will be in 10 seconds...");
_store._remove("NewSchedule");
_newschedulepending = false;
_requestschedulelater(10000L);
return "";
}
_logtrace("New schedule is not empty. Checking the integrity of the new schedule data...");
com.syverel.pearl.iniparser _newini = new com.syverel.pearl.iniparser();
_newini._initialize(ba, _newdata);
if (_newini._get("SCHEDULE", "ID", "").equals("")) {
_logtrace("The new schedule has an invalid data structure. The next attempt to get the schedule will be in 10 seconds...");
_store._remove("NewSchedule");
_newschedulepending = false;
_requestschedulelater(10000L);
return "";
}
_logtrace("The structure of the schedule data is not broken. Start processing the new schedule...");
// The zero-event check reads numberOfEvents while the count below reads NumberOfEvents; both key
// spellings appear in this method.
if (_newini._get("SCHEDULE", "numberOfEvents", "").equals(BA.NumberToString(0))) {
_logtrace("New schedule has no events. Schedule processing is complete.");
_store._remove("NewSchedule");
_newschedulepending = false;
return "";
}
// Values come back as strings and are parsed as doubles, so "3.0" is accepted; a non-numeric value
// throws.
int _eventcount = (int)(Double.parseDouble(_newini._get("SCHEDULE", "NumberOfEvents", BA.NumberToString(0))));
// This loop only logs each event's start time, status and entry count; it changes no state.
for (int _eventindex = 1; _eventindex <= _eventcount; _eventindex++) {
String _eventstart = _newini._get("EVENT_" + BA.NumberToString(_eventindex), "StartTime", BA.NumberToString(0));
int _entries = (int)(Double.parseDouble(_newini._get("EVENT_" + BA.NumberToString(_eventindex), "NumberOfEntries", BA.NumberToString(0))));
String _status = _newini._get("EVENT_" + BA.NumberToString(_eventindex), "Status", "Playlist");
_logtrace("Event_" + BA.NumberToString(_eventindex) + "(" + _eventstart + ")=" + _status + "(" + BA.NumberToString(_entries) + ")");
}
_synchmode = _newini._get("SCHEDULE", "SynchMode", BA.NumberToString(0)).equals(BA.NumberToString(0));
String _newstart = _newini._get("SCHEDULE", "DownloadStartTime", "00:00:00");
String _newend = _newini._get("SCHEDULE", "DownloadEndTime", "00:00:00");
long _newstarttime = DateTime.TimeParse(_newstart);
long _newendtime = DateTime.TimeParse(_newend);
// Reducing the client time to its time-of-day makes it comparable with the window times, which
// TimeParse also gives as times within a day.
long _timeofday = DateTime.TimeParse(DateTime.Time(_clientdatetime));
// Kept so that the activation time of a pending schedule is known after this method returns.
_newscheduledownloadstart = _newstarttime;
boolean _hasschedule = _store._containskey("Schedule");
if (_hasschedule && !_synchmode && (_newstarttime != 0L || _newendtime != 0L) && (_timeofday < _newstarttime || _timeofday > _newendtime) && _timeofday < _newstarttime && _timeofday > _newendtime) {
// The new schedule waits for its download window before it replaces the current one
_newschedulepending = true;
_statusmessage = "Your new Custom Schedule will activate automatically at " + _newstart;
_logtrace("New schedule: ID=" + _newini._get("SCHEDULE", "ID", "") + ", Name="
+ _newini._get("SCHEDULE", "Name", "") + ", DateTimeLastUpdated="
+ _newini._get("SCHEDULE", "DateTimeLastUpdated", "") + ", SynchMode="
+ _newini._get("SCHEDULE", "SynchMode", "") + ", WeekDays="
+ _newini._get("SCHEDULE", "WeekDays", "") + ", DownloadStartTime="
+ _newini._get("SCHEDULE", "DownloadStartTime", "") + ", DownloadEndTime="
+ _newini._get("SCHEDULE", "DownloadEndTime", "") + ", NumberOfEvents="
+ _newini._get("SCHEDULE", "numberOfEvents", ""));
_logtrace("New Schedule will activate automatically at " + _newstart);
}else {
int _eventtotal = (int)(Double.parseDouble(_newini._get("SCHEDULE", "NumberOfEvents", BA.NumberToString(0))));
// Skip the leading events whose status is Stop
int _firstevent;
for (_firstevent = 1; _firstevent <= _eventtotal
&& _newini._get("EVENT_" + BA.NumberToString(_firstevent), "Status", "").equals("Stop"); _firstevent++) {}
if (_scheduleini.IsInitialized()) {
// Different defaults (-1 and -2) make a key missing on both sides count as a change, which resets
// the play position.
if (!_scheduleini._get("EVENT_" + BA.NumberToString(_firstevent), "CatalogId50", "-1")
.equals(_newini._get("EVENT_" + BA.NumberToString(_firstevent), "CatalogId50", "-2"))) {
// The position reset uses the ID of the current schedule, read before it is replaced.
_resetplaylistposition((int)(Double.parseDouble(_scheduleini._get("SCHEDULE", "ID", BA.NumberToString(0)))));
}
}else {
_resetplaylistposition((int)(Double.parseDouble(_scheduleini._get("SCHEDULE", "ID", BA.NumberToString(0)))));
}
int _oldeventcount = (int)(Double.parseDouble(_scheduleini._get("SCHEDULE", "NumberOfEvents", BA.NumberToString(0))));
// Walks every track of the current schedule so that cached files superseded by a newer encoding
// are removed before the new schedule takes over.
for (int _eventindex = 1; _eventindex <= _oldeventcount; _eventindex++) {
int _entries = (int)(Double.parseDouble(_scheduleini._get("EVENT_" + BA.NumberToString(_eventindex), "NumberOfEntries", BA.NumberToString(0))));
for (int _trackindex = 1; _trackindex <= _entries; _trackindex++) {
String _catid = _scheduleini._get("EVENT_" + BA.NumberToString(_eventindex), "CatalogId" + BA.NumberToString(_trackindex), BA.NumberToString(0));
String _encodingdatetime = _scheduleini._get("EVENT_" + BA.NumberToString(_eventindex), "EncodingDateTime" + BA.NumberToString(_trackindex), "");
if (!_encodingdatetime.trim().equals("")) {
try {
// EncodingDateTime is expected as a date, a space, then a time; a value without a space throws at
// the index 1 split and is only logged.
String _encodingdate = Regex.Split(" ", _encodingdatetime)[0].trim();
String _encodingtime = Regex.Split(" ", _encodingdatetime)[1].trim();
long _encodedat = DateTime.DateTimeParse(_encodingdate, _encodingtime);
// A cached file older than its encoding time is deleted so it gets downloaded again
if (__c.File.Exists(_musicdir, _catid)) {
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
// The new data becomes the stored schedule before the pending copy is removed, so the store never
// holds neither copy.
_store._put("Schedule", _newdata, _storename);
_store._remove("NewSchedule");
_newschedulepending = false;
_logtrace("Change schedule");
}
}
// Runs on every call, whether or not a new schedule was applied, so the in-memory schedule always
// matches the stored one.
String _scheduledata = BA.ObjectToString(_store._getdefault("Schedule", "", _storename));
_scheduleini._initialize(ba, _scheduledata);
// If the schedule lacks DateTimeLastUpdated the previous value is kept.
_schedulelastupdated = _scheduleini._get("SCHEDULE", "DateTimeLastUpdated", _schedulelastupdated);
String _startstr = _scheduleini._get("SCHEDULE", "DownloadStartTime", "00:00:00");
String _endstr = _scheduleini._get("SCHEDULE", "DownloadEndTime", "00:00:00");
_downloadstarttime = DateTime.TimeParse(_startstr);
_downloadendtime = DateTime.TimeParse(_endstr);
// The download window counts as enabled when either bound is not midnight; both at 00:00:00 means
// no window.
_downloadwindowenabled = !_startstr.equals("00:00:00") || !_endstr.equals("00:00:00");
// The file count is taken after stale tracks were deleted, so the track search sees the current
// cache size.
_cachedfilecount = File.ListFiles(_musicdir).getSize();
_logtrace("Set schedule: ID=" + _scheduleini._get("SCHEDULE", "ID", "") + ", Name="
+ _scheduleini._get("SCHEDULE", "Name", "") + ", DateTimeLastUpdated="
+ _scheduleini._get("SCHEDULE", "DateTimeLastUpdated", "") + ", SynchMode="
+ _scheduleini._get("SCHEDULE", "SynchMode", "") + ", WeekDays="
+ _scheduleini._get("SCHEDULE", "WeekDays", "") + ", DownloadStartTime="
+ _scheduleini._get("SCHEDULE", "DownloadStartTime", "") + ", DownloadEndTime="
+ _scheduleini._get("SCHEDULE", "DownloadEndTime", "") + ", NumberOfEvents="
+ _scheduleini._get("SCHEDULE", "numberOfEvents", ""));
// The download list is rebuilt from the schedule just loaded, and a tick runs at once instead of
// waiting for the timer.
_updatedownloadlist();
_downloadlisttimer_tick();
// Set last, so the flag is true only after the schedule, window and download list are all in
// place.
_scheduleloaded = true;
return "";
}
public String  _manualreset() throws Exception{
_logtrace("Manual reset");
_stop();
// Stopped is raised through CallSubDelayed, so it runs after this method and the data reset have
// finished.
Common.CallSubDelayed(ba,main.getObject(),"Stopped");
_resetdata();
return "";
}
public String  _resetdata() throws Exception{
anywheresoftware.b4a.objects.collections.List _test = null;
anywheresoftware.b4a.objects.collections.List _traceback = null;
_test = new anywheresoftware.b4a.objects.collections.List();
_test.Initialize();
// The trace log is read before the store is cleared.
_traceback = (List) AbsObjectWrapper.ConvertToWrapper(new List(),(java.util.List) _store._getdefault("TraceLogData",_test.getObject(),_storename));
_logtrace("Reset data");
// Everything not written back below is lost, including the schedules and the play positions.
_store._clear();
_store._put("Host",(Object)(_host),_storename);
_store._put("DeviceId",(Object)(_deviceid),_storename);
_store._put("Token",(Object)(_token),_storename);
_store._put("HistoryList1",_historylist1.getObject(),_storename);
_store._put("HistoryList2",_historylist2.getObject(),_storename);
_store._put("TraceLogData",_traceback.getObject(),_storename);
_store._put("TraceLogData",_lasttracks.getObject(),_storename);
_store._put("Channels",(Object)(_channels),_storename);
return "";
}
public String  _resetplaylistposition(int _scheduleid) throws Exception{
anywheresoftware.b4a.objects.collections.Map _empty = null;
anywheresoftware.b4a.objects.collections.Map _map1 = null;
anywheresoftware.b4a.objects.collections.Map _map2 = null;
anywheresoftware.b4a.objects.collections.Map _map3 = null;
_empty = new anywheresoftware.b4a.objects.collections.Map();
_empty.Initialize();
// Play positions are kept per schedule ID in one map stored under PlayIndex.
_map1 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),(Map.MyMap) _store._getdefault("PlayIndex",_empty.getObject(),_storename));
_map2 = new anywheresoftware.b4a.objects.collections.Map();
_map2.Initialize();
// An empty map is stored only for a schedule ID with no entry yet; an existing entry is put back
// as it was.
_map3 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),(Map.MyMap) _map1.GetDefault((Object)(_scheduleid),_map2.getObject()));
_map1.Put((Object)(_scheduleid),_map3.getObject());
_store._put("PlayIndex",_map1.getObject(),_storename);
_logtrace("Reset playlist position");
return "";
}
public String  _scheduletimer_tick() throws Exception{
String _url = "";
// The timer is switched off so no second request starts while this one is pending.
_scheduletimer.setEnabled(__c.False);
_statusmessage = "Receiving data now...";
_url = "https://"+_host+"/str/scheduleini.cfm/asynch.true";
// Device id and token are added as path segments only when set.
if ((_deviceid).equals("") == false) { 
_url = _url+"/did."+_deviceid;
 };
if ((_token).equals("") == false) { 
_url = _url+"/tok."+_token;
 };
_sendrequest(_url,"GetSchedule");
return "";
}
public int  _getnexttrackindex() throws Exception{
int _schedid = 0;
int _eventindex = 0;
int _trackindex = 0;
int _totentries = 0;
int _resumetrack = 0;
String _catid = "";
anywheresoftware.b4a.objects.collections.List _tracklist = null;
// Returns 0 (no track) when nothing is cached, or when the cached file count still equals the
// count recorded after a search that found nothing playable.
if (_cachedfilecount==0 || _cachedfilecount==_bufferedtracks) { 
if (true) return (int) (0);
 };
// Clearing the marker means any later change in the cached file count allows a full search again.
_bufferedtracks = (int) (0);
_schedid = 0;
_eventindex = (int) (_getcurrenteventindex());
_trackindex = 0;
// An event with zero entries means the schedule cannot supply a track, so playback stops, the
// stored schedule is dropped and a new one is requested after 15 seconds.
_totentries = (int)(Double.parseDouble(_scheduleini._get("EVENT_"+BA.NumberToString(_eventindex),"NumberOfEntries",BA.NumberToString(0))));
if (_totentries==0) { 
_logtrace("The next track was not found. Stop playback and get the Schedule again.");
_stop();
_store._remove("Schedule");
_getnext((long) (15000));
 }else {
_schedid = (int)(Double.parseDouble(_scheduleini._get("SCHEDULE","ID",BA.NumberToString(0))));
// The search resumes after the last saved position, so tracks in an event rotate in order across
// calls instead of restarting at entry 1.
_resumetrack = (int) (_getplaylistposition(_schedid,_eventindex));
_logtrace("Search for next track after position "+BA.NumberToString(_resumetrack)+" in event "+BA.NumberToString(_eventindex)+".  In the event "+BA.NumberToString(_totentries)+" tracks");
{
final int step8 = 1;
final int limit8 = _totentries;
// First pass covers the entries after the saved position; an entry qualifies only if its catalog
// id is not among the recent tracks and its file exists in the music directory.
for (_trackindex = (int) (_resumetrack+1) ; (step8 > 0 && _trackindex <= limit8) || (step8 < 0 && _trackindex >= limit8); _trackindex = ((int)(0 + _trackindex + step8)) ) {
_catid = _scheduleini._get("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
if (_lasttracks.IndexOf((Object)(_catid))==-1 && __c.File.Exists(_musicdir,_catid)) { 
_saveplayposition(_schedid,_eventindex,_trackindex);
if (true) return _trackindex;
 };
 }
};
// Second pass wraps around to the entries before the saved position; the saved position itself is
// tried only by the random fallback.
_logtrace("Search for next track before position "+BA.NumberToString(_resumetrack)+" in event "+BA.NumberToString(_eventindex)+". In the event "+BA.NumberToString(_totentries)+" tracks");
{
final int step13 = 1;
final int limit13 = (int) (_resumetrack-1);
// With a saved position of 0 or 1 the limit is below 1 and this loop does not run.
for (_trackindex = (int) (1) ; (step13 > 0 && _trackindex <= limit13) || (step13 < 0 && _trackindex >= limit13); _trackindex = ((int)(0 + _trackindex + step13)) ) {
_catid = _scheduleini._get("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
if (_lasttracks.IndexOf((Object)(_catid))==-1 && __c.File.Exists(_musicdir,_catid)) { 
_saveplayposition(_schedid,_eventindex,_trackindex);
if (true) return _trackindex;
 };
 }
};
// Fallback ignores the recent-tracks filter, so a track that played recently can be chosen again
// if it is the only cached one.
_tracklist = new anywheresoftware.b4a.objects.collections.List();
_tracklist.Initialize();
{
final int step20 = 1;
final int limit20 = _totentries;
for (_trackindex = (int) (1) ; (step20 > 0 && _trackindex <= limit20) || (step20 < 0 && _trackindex >= limit20); _trackindex = ((int)(0 + _trackindex + step20)) ) {
_catid = _scheduleini._get("EVENT_"+BA.NumberToString(_eventindex),"CatalogId"+BA.NumberToString(_trackindex),BA.NumberToString(0));
if (__c.File.Exists(_musicdir,_catid)) { 
_tracklist.Add((Object)(_trackindex));
 };
 }
};
if (_tracklist.getSize()>0) { 
// A random pick is not saved as the play position, so the next search still resumes from the last
// saved one.
_logtrace("Loading a random track from the current event");
// Rnd's upper bound is exclusive, so the index falls in 0..size-1; e.g. with 3 cached entries it
// picks list index 0, 1 or 2.
if (true) return (int)(BA.ObjectToNumber(_tracklist.Get(__c.Rnd((int) (0),_tracklist.getSize()))));
 }else {
// Nothing playable in this event: skip searching until the cached file count changes
_bufferedtracks = _cachedfilecount;
 };
 };
if (true) return (int) (0);
return 0;
}
public String  _sendhistory_complete(com.syverel.pearl.httpjob _job) throws Exception{
switch (BA.switchObjectToInt(_job._responsecode,200)) {
case 0: {
// Only a 200 response removes the first history item, so a failed send keeps it for a later
// attempt.
_historylist2.RemoveAt((int) (0));
_store._put("HistoryList2",_historylist2.getObject(),_storename);
 break; }
default: {
_historysendok = __c.False;
_logtrace(_geterrortext(_job));
 break; }
}
;
// Cleared on success and failure alike so a new send can start.
_historypending = __c.False;
if (true) return "";
return "";
}
}
