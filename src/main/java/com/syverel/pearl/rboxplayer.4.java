package com.syverel.pearl;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator {


    

    public Common __c = null;
    public String host = "";
    public String statusMessage = "";
    public String storeName = "";
    public boolean safMode = false;
    public audioplayer primaryPlayer = null;
    public audioplayer secondaryPlayer = null;
    public iniparser scheduleIni = null;
    public String musicDir = "";
    public String adDir = "";
    public String cacheDir = "";
    public String ttlParam = "";
    public List pendingAds = null;
    public List adsQueue = null;
    public int musicVolume = 0;
    public _trackdata currentTrack = null;
    public utils utilities = null;
public static class _trackdata {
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
/**
 * Takes the next ad from adsQueue, else from pendingAds, and prepares it on whichever player is
 * not currently playing. Returns at once with nothing prepared when both lists are empty.
 */
public String  _playnext() throws Exception{
int _volume = 0;
String _atempfile = "";
String _aurl = "";
byte[] _bytes = null;
File.OutputStreamWrapper _out = null;
// Queued ads are taken before pending ones.
if (adsQueue.getSize()>0) { 
currentTrack = (_trackdata)(adsQueue.Get((int)(0)));
adsQueue.RemoveAt((int)(0));
 }else 
{ 
if (pendingAds.getSize()>0) { 
currentTrack = (_trackdata)(pendingAds.Get((int)(0)));
pendingAds.RemoveAt((int)(0));
 }else {
if (true) return "";
 };
 };
statusMessage = "";
if (safMode==rboxplayer.this.__c.True) { 
if (__c.File.Exists(adDir,currentTrack.CatalogId)==__c.True) { 
// Files of 10000 bytes or less are treated as broken and removed.
if (__c.File.Size(adDir,currentTrack.CatalogId)>10000) { 
int _adnumber = _getcurrenteventindex();
// The event's VolumeAds value overrides the track's own volume, which is only the fallback; a
// non-numeric value throws here.
_volume = (int) (Double.parseDouble(scheduleIni._getvalue("EVENT_"+BA.NumberToString(_adnumber),"VolumeAds",BA.NumberToString(currentTrack.Volume))));
_logtrace("Volume="+BA.NumberToString(_volume));
// The temp file name alternates so the idle player never overwrites the playing one.
if (primaryPlayer.checkEndAndIsPlaying()) { 
// Name 2 goes to the secondary player and name 1 to the primary, matching the choice of player
// below.
_atempfile = ttlParam+BA.NumberToString(2);
 }else {
_atempfile = ttlParam+BA.NumberToString(1);
 };
_bytes = utilities.decrypt(getActivityBA(),__c.Bit.InputStreamToBytes(__c.File.OpenInput(adDir,currentTrack.CatalogId).getObject()),rboxplayer.this.storeName);
_out = new File.OutputStreamWrapper();
_out = __c.File.OpenOutput(cacheDir,_atempfile,__c.False);
_out.WriteBytes(_bytes,(int) (0),_bytes.length);
_out.Close();
// This must ask the same question as the temp-name choice above, so the idle player gets the file
// just written for it.
if (primaryPlayer.checkEndAndIsPlaying()) { 
secondaryPlayer.prepareFile(cacheDir,_atempfile,_volume);
 }else {
primaryPlayer.prepareFile(cacheDir,_atempfile,_volume);
 };
if (currentTrack.PlayType==1) { 
_logtrace("Load ad file "+currentTrack.CatalogId);
 }else 
{ 
if (currentTrack.PlayType==2) { 
_logtrace("Load iAd file "+currentTrack.CatalogId);
 };
 };
  }else {
try { _logtrace("Deleting file "+currentTrack.CatalogId);
__c.File.Delete(adDir,currentTrack.CatalogId);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_logtrace("Error deleting file "+currentTrack.CatalogId);
 };
 };
 }else {
if (currentTrack.PlayType==1) { 
_logtrace("Ad file "+currentTrack.CatalogId+" is not found");
 }else 
{ 
if (currentTrack.PlayType==2) { 
_logtrace("iAd file "+currentTrack.CatalogId+" is not found");
 };
 };
 };
 }else {
// Outside SAF mode nothing is read from adDir; the ad is streamed from host plus the track's Url
// path.
_aurl = _adjusturlforsdk("https://"+host+currentTrack.Url);
_volume = currentTrack.Volume;
_logtrace("Volume="+BA.NumberToString(_volume));
if (primaryPlayer.checkEndAndIsPlaying()) { 
secondaryPlayer.prepareUri(_aurl,_volume);
 }else {
primaryPlayer.prepareUri(_aurl,_volume);
 };
if (currentTrack.PlayType==1) { 
_logtrace("Load ad file "+currentTrack.CatalogId);
 }else 
{ 
if (currentTrack.PlayType==2) { 
_logtrace("Load iAd file "+currentTrack.CatalogId);
 };
 };
 };
return "";
}
public String  _preparePlaylistTrack() throws Exception{
int _point = 0;
rboxplayer._trackdata _t = null;
int _ident = 0;
int _filesize = 0;
int _volume = 0;
long _size = 0L;
String _asourcedir = "";
String _atempfile = "";
byte[] _bytes = null;
File.OutputStreamWrapper _out = null;
// Builds the next music track from the current event's INI section, keys suffixed by track index;
// for example index 3 reads CatalogId3, Title3 and Length3.
_point = _getcurrenteventindex();
if ((scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"Status","Playlist")).equals("Playlist")) { 
_ident = _getnexttrackindex();
// A track index of 0 means no track is ready, so only the wait message is set and no player is
// touched.
if (_ident==0) { 
statusMessage = "Please wait...";
 }else {
statusMessage = "";
_t = new rboxplayer._trackdata();
_t.TrackIndex = _ident;
_t.PlayListID = (int) (Double.parseDouble(scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"PlaylistId"+BA.NumberToString(_ident),BA.NumberToString(0))));
_t.CatalogId = scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"CatalogId"+BA.NumberToString(_ident),BA.NumberToString(0));
_t.Title = scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"Title"+BA.NumberToString(_ident),"")+" - Catalog ID: "+scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"CatalogId"+BA.NumberToString(_ident),"");
// Length is stored in seconds and kept in milliseconds; 215.5 becomes 215500.
_t.Duration = (long) (Double.parseDouble(scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"Length"+BA.NumberToString(_ident),BA.NumberToString(0)))*1000);
_t.PlayType = (int) (0);
// currentTrack holds a copy made by _deepcopy rather than the freshly built record itself.
currentTrack = (rboxplayer._trackdata)(_deepcopy((Object)(_t)));
// The size is read before the existence check; the narrowing cast to int would wrap for files
// above about 2 GB.
_filesize = (int) (__c.File.Size(musicDir,currentTrack.CatalogId));
_volume = (int) (Double.parseDouble(scheduleIni._getvalue("EVENT_"+BA.NumberToString(_point),"VolumeMusic",BA.NumberToString(musicVolume))));
_logtrace("Volume="+BA.NumberToString(_volume));
if (__c.File.Exists(musicDir,currentTrack.CatalogId)) { 
_size = __c.File.Size(musicDir,currentTrack.CatalogId);
if (_size>10000) { 
// Smaller tracks are decrypted into the cache; larger ones are handed to the player as they are.
if (_filesize<10000000) { 
_asourcedir = cacheDir;
if (primaryPlayer.checkEndAndIsPlaying()) { 
_atempfile = ttlParam+BA.NumberToString(2);
 }else {
_atempfile = ttlParam+BA.NumberToString(1);
 };
_bytes = utilities.decrypt(getActivityBA(),__c.Bit.InputStreamToBytes(__c.File.OpenInput(musicDir,currentTrack.CatalogId).getObject()),rboxplayer.this.storeName);
_out = new File.OutputStreamWrapper();
_out = __c.File.OpenOutput(_asourcedir,_atempfile,__c.False);
_out.WriteBytes(_bytes,(int) (0),_bytes.length);
_out.Close();
 }else {
_asourcedir = musicDir;
// Large files are prepared straight from musicDir under their catalog id, so no temp name
// alternation applies to them.
_atempfile = currentTrack.CatalogId;
 };
if (primaryPlayer.checkEndAndIsPlaying()) { 
secondaryPlayer.prepareFile(_asourcedir,_atempfile,_volume);
 }else {
primaryPlayer.prepareFile(_asourcedir,_atempfile,_volume);
 };
_logtrace("Load music track "+currentTrack.CatalogId);
 }else {
_logtrace("Found a small track "+currentTrack.CatalogId+". FileSize="+BA.NumberToString(_size)+". Deleting file");
try { __c.File.Delete(musicDir,currentTrack.CatalogId);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_logtrace("Error deleting file "+currentTrack.CatalogId);
 };
 };
 };
 };
 };
return "";
}
}
