package com.syverel.pearl;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;

import ice.rootcmd.RootCmd;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator  {
	public Common __c = null;
	public String _host = "";
	public String _token = "";
	public String _statusmessage = "";
	public String _deviceid = "";
	public String _storename = "";
	public boolean _safmode = false;
	public int _cachedfilecount = 0;
	public audioplayer _primary = null;
	public audioplayer _secondary = null;
	public iniparser _scheduleini = null;
	public iniparser _secondaryini = null;
	public keyvaluestore _keystore = null;
	public String _musicdir = "";
	public String _adsdir = "";
	public String _internaldir = "";
	public String _cachedir = "";
	public String _androidid = "";
	public String _osname = "";
	public Timer _downloadlisttimer = null;
	public Timer _scheduletimer = null;
	public Timer _downloadtimer = null;
	public Timer _historytimer = null;
	public Timer _statustimer = null;
	public Timer _checktimer = null;
	public Timer _maintimer = null;
	public Timer _nexttimer = null;
	public Timer _iadstimer = null;
	public Timer _adstimer = null;
	public List _adslist = null;
	public List _adsqueue = null;
	public List _downloadqueue = null;
	public List _downloadlist = null;
	public List _historylist1 = null;
	public List _historylist2 = null;
	public List _lasttracks = null;
	public boolean _tracelog = false;
	public boolean _checksilence = false;
	public boolean _synchmode = false;
	public boolean _hasroot = false;
	public boolean _historypending = false;
	public long _deltadatetime = 0L;
	public long _mindatetime = 0L;
	public long _lastdatetime = 0L;
	public long _subscriptiondate = 0L;
	public int _channels = 0;
	public int _adsvolume = 0;
	public int _musicvolume = 0;
	public Phone _phone = null;
	public static class _trackdata{
		public String CatalogId;
		public long Duration;
		public boolean IsAlarm;
		public boolean IsInitialized;
		public String Path;
		public int PlayListID;
		public int PlayType;
		public String Title;
		public int TrackIndex;
		public String Url;
		public int Volume;
		/**
		 * These are the empty defaults. Callers fill in the fields they need after this call.
		 */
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
			return BA.TypeToString(this, false);
		}}

public String  _historytimer_tick() throws Exception{
// History is sent only when no upload is in flight and both a device id and a token are set.
if (!_historypending && !_deviceid.equals("") && !_token.trim().equals("")) { 
// New events are packed into blocks only while _checksilence is on; blocks that are already packed
// are still sent below.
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
for (int _i = 1; _i <= _eventscount; _i++) {
// Index 0 is read and then removed on each pass, so the oldest events go first. For example, 14
// queued events give a block of 10 on this tick and a block of the remaining 4 on the next.
_strhistory = _strhistory+"[EVENT_"+BA.NumberToString(_i)+"]"+BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10))+BA.ObjectToString(_historylist1.Get(0));
_historylist1.RemoveAt(0);
 };
// The header is added after the loop because NumberOfEvents is only known then. Lines are
// separated with CR LF.
_strhistory = "info=[HISTORY]"+BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10))+"NumberOfEvents="+BA.NumberToString(_eventscount)+BA.ObjectToString(Common.Chr(13))+BA.ObjectToString(Common.Chr(10))+_strhistory;
_historylist2.Add(_strhistory);
// Both lists are saved right after packing, so events that were moved into a block survive a
// restart before they are sent.
_keystore._put("HistoryList1",_historylist1.getObject(),_storename);
_keystore._put("HistoryList2",_historylist2.getObject(),_storename);
 };
if (_historylist2.getSize()>0) { 
// Set before the request, so later ticks send nothing until this flag is cleared again.
_historypending = true;
// Only the head block is posted. It stays in the list here.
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
public String  _iadstimer_tick() throws Exception{
// Runs once per enable: the timer turns itself off before requesting.
_iadstimer.setEnabled(false);
_statusmessage = "Receiving data now...";
String _requesturl = "https://"+_host+"/str/adsini.cfm/onlyiads.true";
if (!_deviceid.equals("")) { 
_requesturl = _requesturl+"/did."+_deviceid;
 };
if (!_token.equals("")) { 
_requesturl = _requesturl+"/tok."+_token;
 };
_request(_requesturl,"GetIAds");
return "";
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
// These formats and the zero time zone must be set before the DateTimeParse call below, which
// relies on this MM/dd/yyyy format.
DateTime.setDateFormat("MM/dd/yyyy");
DateTime.setTimeFormat("HH:mm:ss");
DateTime.SetTimeZone(0);
_storename = "JaneSmith";
if (File.Exists(File.getDirInternalCache(),"update.apk")) { 
File.Delete(File.getDirInternalCache(),"update.apk");};
_androidid = Phone.GetSettings("android_id");
// The rbox build keys its store by the device's android id
if (B4AApplication.getPackageName().equals("com.syverel.rbox")) { 
_storename = _androidid;
 };
_osname = "Android "+BA.NumberToString(Phone.getSdkVersion());
_internaldir = File.getDirInternal();
_cachedir = File.getDirInternalCache();
// The key store must be initialized before the first _get below.
_keystore._initialize(ba,_internaldir,"Db");
DateTime.ListenToExternalTimeChanges(ba);
if (B4AApplication.getPackageName().equals("com.syverel.rbox")) { 
new RootCmd();
_hasroot = RootCmd.haveRoot();
 };
_host = BA.ObjectToString(_keystore._get("Host","www.musicservice.example",_storename));
// The normalized host is written back, so later starts read the cleaned value.
_host = _normalizehost(_host);
_keystore._put("Host",_host,_storename);
_deviceid = BA.ObjectToString(_keystore._get("DeviceId","",_storename));
_token = BA.ObjectToString(_keystore._get("Token","",_storename));
_primary._initialize(ba);
_secondary._initialize(ba);
_downloadlist.Initialize();
_downloadqueue.Initialize();
_adslist.Initialize();
_adsqueue.Initialize();
_scheduleini._initialize(ba,"");
_secondaryini._initialize(ba,"");
_musicdir = File.Combine(_internaldir,"Music");
_adsdir = File.Combine(_internaldir,"Ads");
if (!File.Exists(_musicdir,"")) { 
File.MakeDir(_musicdir,"");};
if (!File.Exists(_adsdir,"")) { 
File.MakeDir(_adsdir,"");};
_tracelog = BA.ObjectToBoolean(_keystore._get("TraceLog",false,_storename));
_safmode = BA.ObjectToBoolean(_keystore._get("SafMode",false,_storename));
_logout("App start");
_deltadatetime = BA.ObjectToLongNumber(_keystore._get("DeltaDateTime",0,_storename));
// Stored client time is never allowed to fall before this date
_mindatetime = DateTime.DateTimeParse("01/11/2020","00:00:00");
_lastdatetime = BA.ObjectToLongNumber(_keystore._get("LastClientDateTime",_mindatetime,_storename));
if (_lastdatetime<_mindatetime) { 
_lastdatetime = _mindatetime;};
// This runs after _lastdatetime has been raised to the minimum date, so it never sees a stored
// time earlier than that.
_syncclientdatetime();
_logout("LastClientDateTime: "+DateTime.Date(_lastdatetime)+" "+DateTime.Time(_lastdatetime));
_logout("DeviceDateTime: "+DateTime.Date(DateTime.getNow())+" "+DateTime.Time(DateTime.getNow()));
_musicvolume = (int) (BA.ObjectToNumber(_keystore._get("VolumeMusic",10,_storename)));
_adsvolume = (int) (BA.ObjectToNumber(_keystore._get("VolumeAds",10,_storename)));
_subscriptiondate = BA.ObjectToLongNumber(_keystore._get("SubscriptionEndDate",0,_storename));
_channels = (int) (BA.ObjectToNumber(_keystore._get("Channels",2,_storename)));
_cachedfilecount = File.ListFiles(_musicdir).getSize();
// Synch mode is decided only when the music folder is empty and a saved schedule exists. It is
// true when SynchMode is "0" or missing, because "0" is the default.
if (_cachedfilecount==0 && _keystore._containskey("Schedule")) { 
String _inicontent = BA.ObjectToString(_keystore._get("Schedule","",_storename));
iniparser _tempini = new iniparser();
_tempini._initialize(ba,_inicontent);
_synchmode = _tempini._get("SCHEDULE","SynchMode",BA.NumberToString(0)).equals(BA.NumberToString(0));
 };
_lasttracks.Initialize();
// The empty list made by Initialize is only the default. If a stored list exists, it replaces that
// default.
_lasttracks = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _keystore._get("LastTracks",_lasttracks.getObject(),_storename));
_historylist1.Initialize();
_historylist1 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _keystore._get("HistoryList1",_historylist1.getObject(),_storename));
_historylist2.Initialize();
_historylist2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _keystore._get("HistoryList2",_historylist2.getObject(),_storename));
// Only the history and main timers start running here. The others are initialized but stay off
// until something enables them.
_historytimer.Initialize(ba,"HistoryTimer",10000L);
_historytimer.setEnabled(true);
_iadstimer.Initialize(ba,"IAdsTimer",10000L);
_adstimer.Initialize(ba,"AdsTimer",10000L);
_scheduletimer.Initialize(ba,"ScheduleTimer",10000L);
_nexttimer.Initialize(ba,"NextTimer",10000L);
_maintimer.Initialize(ba,"MainTimer",1000L);
_maintimer.setEnabled(true);
// 30 × 60000 = 1,800,000 ms, which is thirty minutes.
_downloadlisttimer.Initialize(ba,"DownloadListTimer",30L*60000L);
_checktimer.Initialize(ba,"CheckTimer",120000L);
_downloadtimer.Initialize(ba,"DownloadTimer",1000L);
_statustimer.Initialize(ba,"StatusTimer",1000L);
_logout("TTLParam="+_androidid);
return "";
}
/**
 * This is a linear scan. Every item must be a _trackdata, or the cast fails.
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
}
