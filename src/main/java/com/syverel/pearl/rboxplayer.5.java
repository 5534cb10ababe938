package com.syverel.pearl;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
 public anywheresoftware.b4a.keywords.Common __c = null;
public String _host = "";
public String _token = "";
public String _currenttitle = "";
public String _statusmessage = "";
public String _deviceid = "";
public String _storename = "";
public double _androidversion = 0;
public boolean _running = false;
public boolean _safmode = false;
public long _clientdatetime = 0L;
public long _iprevclientdatetime = 0L;
public long _lastposition = 0L;
public com.syverel.pearl.audioplayer _player1 = null;
public com.syverel.pearl.audioplayer _player2 = null;
public com.syverel.pearl.iniparser _adsparams = null;
public com.syverel.pearl.keyvaluestore _keyvalues = null;
public long _istartingtime = 0L;
public anywheresoftware.b4a.objects.Timer _nexttimer = null;
public anywheresoftware.b4a.objects.collections.List _pendingadqueue = null;
public anywheresoftware.b4a.objects.collections.List _iadslist = null;
public boolean _blnisplaying = false;
public boolean _blnadscheck = false;
public boolean _checksilence = false;
public boolean _synchmode = false;
public boolean _isrunning = false;
public boolean _rebootenabled = false;
public boolean _rebootpending = false;
public long _deltadatetime = 0L;
public long _lastclienttime = 0L;
public long _lasttickmillis = 0L;
public long _subscriptionend = 0L;
public int _adsvolume = 0;
public int _icountdown = 0;
public int _mplaystate = 0;
public int _updatestate = 0;
public int _ncurrentplaytype = 0;
public int _reboothour = 0;
public com.syverel.pearl.rboxplayer._trackdata _ctrack = null;
public com.syverel.pearl.utils _utils = null;
public static class _trackdata{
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
			return BA.TypeToString(this, false);
		}}
public String _maintimer_tick() throws Exception{
// Kept so other code can compare against the clock value of the previous tick.
_lastclienttime = _clientdatetime;
if ((_lasttickmillis>0)) { 
 // a gap of more than a minute between ticks means the device clock was changed
if ((anywheresoftware.b4a.keywords.Common.Abs(anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_lasttickmillis)>60000)) { 
anywheresoftware.b4a.keywords.Common.LogImpl("51376262","Detected device date and time change",0);
// The offset keeps the client clock on its previous course after the jump; it is stored so it
// survives a restart.
_deltadatetime = (long) (_clientdatetime-anywheresoftware.b4a.keywords.Common.DateTime.getNow());
_keyvalues._put("DeltaDateTime",_deltadatetime,_storename);
anywheresoftware.b4a.keywords.Common.LogImpl("51376265","LastClientDateTime: "+anywheresoftware.b4a.keywords.Common.DateTime.Date(_lasttickmillis)+" "+anywheresoftware.b4a.keywords.Common.DateTime.Time(_lasttickmillis)+", NewDeviceDateTime: "+anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+" "+anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow()),0);
 };
 };
_lasttickmillis = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
// Every schedule decision below uses this shifted clock rather than the raw device time.
_clientdatetime = (long) (anywheresoftware.b4a.keywords.Common.DateTime.getNow()+_deltadatetime);
if ((_running)) { 
 // index 0 is second 0 of the minute, index 1 is second 50
switch (BA.switchObjectToInt(anywheresoftware.b4a.keywords.Common.DateTime.GetSecond(_clientdatetime),(int)(0),(int)(50))) {
case 0: {
_keyvalues._put("ClientDateTime",_clientdatetime,_storename);
if ((_rebootenabled)) { 
if ((anywheresoftware.b4a.keywords.Common.DateTime.GetMinute(_clientdatetime)==0)) { 
if ((_reboothour==anywheresoftware.b4a.keywords.Common.DateTime.GetHour(_clientdatetime))) { 
_rebootpending = anywheresoftware.b4a.keywords.Common.True;
 };
 };
 };
if (_safmode) { 
// Only the date part is compared, so a subscription ending today still plays through the whole
// day.
if ((_subscriptionend<anywheresoftware.b4a.keywords.Common.DateTime.DateParse(anywheresoftware.b4a.keywords.Common.DateTime.Date(_clientdatetime)))) { 
_stop();
// After expiry the server is asked again in five minutes instead of playing.
_getnext((long) (300000));
_statusmessage = "Subscription expired "+anywheresoftware.b4a.keywords.Common.DateTime.Date(_subscriptionend);
_logtrace(_statusmessage);
return "";
 };
if ((_checksilence && _isrunning)) { 
// Before the starting time of day the schedule is processed normally; synch mode skips that check.
if ((anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(anywheresoftware.b4a.keywords.Common.DateTime.Time(_clientdatetime))>=anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(anywheresoftware.b4a.keywords.Common.DateTime.Time(_istartingtime))) || (_synchmode)) { 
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
// A countdown above ten seconds means the queued ads are no longer timely and are dropped.
if ((_icountdown>10)) { 
_pendingadqueue.Clear();
_logtrace("Removed all pending Ads");
 };
 };
 // play type 0 is a regular track
if ((_ncurrentplaytype==0)) { 
_logtrace("CurrentPlayType="+BA.NumberToString(_ncurrentplaytype));
if ((_iadslist.getSize()>0)) { 
_logtrace("IAdsList.Size="+BA.NumberToString(_iadslist.getSize()));
_playnextiad();
// Whichever player is currently sounding is stopped so the interrupting ad can take over.
if (_player1._checkendandisplaying()) { 
_player1._stop();
 }else {
_player2._stop();
 };
_logtrace("Stop track "+_currenttitle);
 };
 };
 break; }
case 1: {
if ((_blnadscheck)) { 
 // ads are checked ten seconds ahead
long _checktime = (long) (_clientdatetime+10000);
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
// An empty EndDate means no end date; an empty StartDate already skipped the ad above.
if (((anywheresoftware.b4a.keywords.Common.DateTime.DateParse(_cstartdate)<=anywheresoftware.b4a.keywords.Common.DateTime.DateParse(anywheresoftware.b4a.keywords.Common.DateTime.Date(_checktime))) && ((_cenddate.equals("") || (anywheresoftware.b4a.keywords.Common.DateTime.DateParse(_cenddate)>=anywheresoftware.b4a.keywords.Common.DateTime.DateParse(anywheresoftware.b4a.keywords.Common.DateTime.Date(_checktime))))))) { 
// An ad with no StartTime never plays, because the elapsed-minute count below needs it as a base.
if (((_cstarttime.equals("") == false) && (anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(anywheresoftware.b4a.keywords.Common.DateTime.Time(_checktime))>=anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(_cstarttime)) && ((_cendtime.equals("") || (anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(_cendtime)>=anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(anywheresoftware.b4a.keywords.Common.DateTime.Time(_checktime))))))) { 
long _iinterval = (long) (anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(anywheresoftware.b4a.keywords.Common.DateTime.Time(_checktime))-anywheresoftware.b4a.keywords.Common.DateTime.TimeParse(_cstarttime));
// Whole minutes since the ad's StartTime; the ad fires when this is a multiple of Interval, e.g.
// StartTime 08:00 with Interval 30 fires at 08:00, 08:30 and 09:00.
long _ielapsed = (long) (_iinterval/(double)1000/(double)60);
// An Interval of 0 from the ads data makes this a division by zero.
if ((_ielapsed%_interval==0)) { 
int _dy = anywheresoftware.b4a.keywords.Common.DateTime.GetDayOfWeek(_checktime);
 // one flag per weekday, "1" means the ad runs that day
if ((_weekdays.substring((int) (_dy-1),(int) (_dy)).equals(BA.NumberToString(1)))) { 
com.syverel.pearl.rboxplayer._trackdata _pt = new com.syverel.pearl.rboxplayer._trackdata();
_pt.Initialize();
_pt.CatalogId = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"ID",BA.NumberToString(0));
_pt.Title = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Title","");
_pt.Duration = (long) (1000*Double.parseDouble(_adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"Length",BA.NumberToString(0))));
_pt.Url = _adsparams._getvalue("AD_"+BA.NumberToString(_adindex),"File","");
_pt.Volume = _adsvolume;
_pt.TrackIndex = _adindex;
// Interruptor ads go to the list that stops the current track; the others wait for the countdown
// and are only queued while fewer than ten countdown seconds remain.
if ((_cinterruptor==1)) { 
// Both lists are deduplicated by CatalogId, so an ad already waiting is not queued twice on
// repeated checks.
if ((__c.Not(_containscatalogid(_pt.CatalogId,_iadslist)))) { 
_pt.PlayType = 2;
_iadslist.Add((Object)(_pt));
_logtrace("Added IAd "+_pt.CatalogId);
 };
 }else if((_icountdown<10)) { 
if ((__c.Not(_containscatalogid(_pt.CatalogId,_pendingadqueue)))) { 
_pt.PlayType = 1;
_pendingadqueue.Add((Object)(_pt));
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
// Errors are handled before any other state; on an error both players are stopped unless the other
// one is still playing, and the current track is cleared.
if ((_player1._iserror())) { 
_logtrace("Player1 error: "+_player1._geterrormessage());
_player1._stop();
if ((_player2._checkendandisplaying()==__c.False)) { 
_player2._stop();
 };
_blnisplaying = __c.False;
_ctrack.Initialize();
 }else if((_player2._iserror())) { 
_logtrace("Player2 error: "+_player2._geterrormessage());
_player2._stop();
if ((_player1._checkendandisplaying()==__c.False)) { 
_player1._stop();
 };
_blnisplaying = __c.False;
_ctrack.Initialize();
 }else if((_player1._checkendandisplaying())) { 
_lastposition = (long) _player1._getposition();
_checkstallstate();
 }else if((_player2._checkendandisplaying())) { 
_lastposition = (long) _player2._getposition();
_checkstallstate();
 }else if((_updatestate==3)) { 
_stop();
_updateapp();
 }else if((_rebootpending)) { 
_rebootpending = __c.False;
_stop();
_logtrace("Reboot");
// The flag is cleared first so the reboot is requested only once.
utils._rebootdevice(getActivityBA());
 }else if((_icountdown>0 && _ctrack.PlayType==0)) { 
_lastposition = (long) (0);
_iprevclientdatetime = (long) (0);
_currenttitle = "Countdown";
// The remaining seconds are shown as a clock time, e.g. 75 seconds shows as 00:01:15 in the
// device's time format.
_statusmessage = anywheresoftware.b4a.keywords.Common.DateTime.Time((int) (_icountdown*1000));
// Status is sent only on the change into play state 3, not on every countdown second.
if ((_mplaystate!=3)) { 
_mplaystate = 3;
_sendstatus();
 };
_blnisplaying = __c.False;
 }else if((_player1._isready())) { 
_play(_player1);
 }else if((_player2._isready())) { 
_play(_player2);
 }else {
_iprevclientdatetime = (long) (0);
_lastposition = (long) (0);
_currenttitle = "";
_ncurrentplaytype = 0;
_resumeplayback();
 };
// The countdown drops by one each tick, so it counts seconds only when the timer interval is one
// second.
if ((_icountdown>0)) { 
_icountdown = (int) (_icountdown-1);
 };
 };
return "";
}
public String  _nexttimer_tick() throws Exception{
// The timer is one-shot; it is disabled before the request so the server is not asked again until
// it is re-armed.
_nexttimer.setEnabled(__c.False);
_running = __c.True;
_statusmessage = "Connecting to server...";
// The Android version is formatted as a number, so a fractional value appears in the path as is.
String _url = "https://"+_host+"/str/play.cfm/plver."+BA.NumberToString(_androidversion);
// Device id and token are appended only when set, so an unregistered device sends the bare URL.
if ((_deviceid.equals("") == false)) { 
_url = _url+"/did."+_deviceid;
 };
if ((_token.equals("") == false)) { 
_url = _url+"/tok."+_token;
 };
_sendrequest(_url,"GetNext");
return "";
}
}
