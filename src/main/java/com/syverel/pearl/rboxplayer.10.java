package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
public Common __c = null;
public static class _trackinfo {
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
}public String _host = "";
public String _token = "";
public String _deviceid = "";
public String _storename = "";
public boolean _running = false;
public boolean _safmode = false;
public int _cachedfilecount = 0;
public String _musicdir = "";
public String _addir = "";
public anywheresoftware.b4a.objects.collections.List _adsdownloadlist = null;
public anywheresoftware.b4a.objects.collections.List _downloadqueue = null;
public boolean _adslistready = false;
public boolean _checksilence = false;
public boolean _busy = false;
public boolean _hourlyaddue = false;
public int _updatestate = 0;
public com.syverel.pearl.utils _utilities = null;
public static class ResumableSub_DownloadTimer_Tick extends BA.ResumableSub {
com.syverel.pearl.rboxplayer parent;
String _dir = "";
com.syverel.pearl.rboxplayer._trackinfo _track = null;
String _url = "";
httpjob _job = null;
long _contentlength = 0L;
anywheresoftware.b4a.objects.collections.List _headerslist = null;
byte[] _bytes = null;
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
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
// The checks run in priority order: stopping, silence checking off, a download already running, an
// update in progress (states 1 to 3) or an hourly ad due all end the tick before any list is
// touched.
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
this.state = 13;
}else if (parent._safmode == parent.__c.False) { 
this.state = 15;
}else if (parent._adslistready == parent.__c.False) { 
this.state = 17;
}else if (parent._downloadqueue.getSize()==0) { 
this.state = 19;
}else if (parent._utilities._getavailableinternalmemorymb(parent.getActivityBA())<500) { 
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
_dir = parent._addir;
_track = (com.syverel.pearl.rboxplayer._trackinfo) parent._adsdownloadlist.Get((int) (0));
// _busy is set before the first wait so overlapping ticks exit at the _busy check instead of
// starting a second download.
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
parent._downloadqueue.Clear();
parent._busy = parent.__c.False;
return;

case 23:
this.state = 24;
_dir = parent._musicdir;
_track = (com.syverel.pearl.rboxplayer._trackinfo) parent._downloadqueue.Get((int) (0));
parent._busy = parent.__c.True;
if (true) break;

case 24:
//already downloaded: take it off its list
this.state = 33;
// A file that already exists is removed from the head of its list without a request, so the next
// tick moves on to the following entry.
if (parent.__c.File.Exists(_dir,_track.CatalogId)) { 
this.state = 26;
}if (true) break;

case 26:
this.state = 27;
if (true) break;

case 27:
this.state = 32;
// Which list to pop is decided by comparing the chosen folder with _addir, so the two folders must
// differ or music entries would be removed from the ad list.
if (_dir.equals(parent._addir)) { 
this.state = 29;
}else {
this.state = 31;
}if (true) break;

case 29:
this.state = 32;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 31:
this.state = 32;
parent._downloadqueue.RemoveAt((int) (0));
 if (true) break;

case 32:
this.state = 33;
parent._busy = parent.__c.False;
return;

case 33:
this.state = 34;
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
// The job arrives through the downloadfile_complete event raised for the "DownloadFile" request;
// state 145 picks it up as result[0].
parent.__c.WaitFor("downloadfile_complete", ba, this, null);
this.state = 145;
return;
case 145:
this.state = 46;
_job = (httpjob) result[0];
if (true) break;

case 46:
this.state = 59;
// 404 appears twice in the match list, so indexes 0 to 11 cover every listed error status and only
// index 12 (200) proceeds to saving.
switch (BA.switchObjectToInt(_job.Status,(Object)(-1),(Object)(401),(Object)(403),(Object)(404),(Object)(404),(Object)(405),(Object)(406),(Object)(412),(Object)(500),(Object)(501),(Object)(502),(Object)(503),(Object)(200))) {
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
// Any status not listed, such as a timeout or an unlisted code, is logged and the item is dropped
// from its list, unlike the listed errors, which leave it queued.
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
parent._logtrace("Downloader error: "+_track.CatalogId+" "+BA.NumberToString(_job.Status)+" "+parent._geterrortext(_job));
if (true) break;

case 53:
this.state = 58;
// Each failure path checks the list size before RemoveAt(0), because the list may have been
// cleared (for example, by the low-memory branch) while the request was pending.
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 55;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 57;
}if (true) break;

case 55:
this.state = 58;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 57:
this.state = 58;
parent._downloadqueue.RemoveAt((int) (0));
 if (true) break;

case 58:
this.state = 59;
parent._busy = parent.__c.False;
return;

case 59:
this.state = 60;
_contentlength = (long) (0);
if (true) break;

case 60:
this.state = 83;
this.catchState = 76;
this.state = 62;
if (true) break;

case 62:
this.state = 63;
this.catchState = 76;
_headerslist = new anywheresoftware.b4a.objects.collections.List();
// The header lookup can throw when no content-length entry exists; that lands in the handler at
// case 76, which logs and drops the head item.
_headerslist = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_job.Response.GetHeaders().Get((Object)("content-length"))));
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
_contentlength = BA.ObjectToLongNumber(_headerslist.Get((int) (0)));
 if (true) break;

case 67:
this.state = 68;
parent._logtrace("Downloader error: Content-Length header of file "+_track.CatalogId+" not found");
if (true) break;

case 68:
this.state = 73;
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 70;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 72;
}if (true) break;

case 70:
this.state = 73;
// This path is reached only when the header list is empty. Its message prints the whole track
// object through BA.ObjectToString.
parent._logtrace("Downloader error: ("+BA.ObjectToString(parent._adsdownloadlist.Get((int) (0)))+") Get Content-Length header "+BA.ObjectToString(parent.__c.LastException(parent.getActivityBA())));
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 72:
this.state = 73;
parent._downloadqueue.RemoveAt((int) (0));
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
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 79;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 81;
}if (true) break;

case 79:
this.state = 82;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 81:
this.state = 82;
parent._downloadqueue.RemoveAt((int) (0));
 if (true) break;

case 82:
this.state = 83;
parent._busy = parent.__c.False;
return;

case 83:
//the body must be as long as the Content-Length header says
this.state = 92;
this.catchState = 0;
// A missing header leaves _contentlength at 0, but that path returns earlier, so this check always
// compares against a real header value.
if (_job.GetBytes().length != _contentlength) { 
this.state = 85;
}if (true) break;

case 85:
this.state = 86;
parent._logtrace("Downloader error: Partial file "+_track.CatalogId+". ContentLength="+BA.NumberToString(_contentlength)+" DownloadedLength="+BA.NumberToString(_job.GetBytes().length));
if (true) break;

case 86:
this.state = 91;
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 88;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 90;
}if (true) break;

case 88:
this.state = 91;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 90:
this.state = 91;
parent._downloadqueue.RemoveAt((int) (0));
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
// The threshold is 10,000,000 bytes, so a 9,999,999-byte body is encrypted with _storename and a
// 10,000,000-byte body is written as received.
if (_job.GetBytes().length<10000000) { 
this.state = 97;
}else {
this.state = 99;
}if (true) break;

case 97:
this.state = 100;
_bytes = parent._utilities._encrypt /*byte[]*/ (parent.getActivityBA(),_job.GetBytes(),parent._storename);
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
// The file is opened in overwrite mode (append is False), so a rerun replaces any leftover partial
// file of the same name.
_out = parent.__c.File.OpenOutput(_dir,_track.CatalogId,parent.__c.False);
_out.WriteBytes(_bytes,(int) (0),_bytes.length);
 if (true) break;

case 99:
this.state = 100;
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_out = parent.__c.File.OpenOutput(_dir,_track.CatalogId,parent.__c.False);
_out.WriteBytes(_job.GetBytes(),(int) (0),_job.GetBytes().length);
 if (true) break;

case 100:
this.state = 109;
// Close runs only after a successful write; if OpenOutput or WriteBytes throws, the stream is left
// open and case 102 handles the error.
_out.Close();
 if (true) break;

case 102:
this.state = 103;
this.catchState = 0;
parent._logtrace("Downloader error: File "+_track.CatalogId+" "+BA.ObjectToString(parent.__c.LastException(parent.getActivityBA())));
if (true) break;

case 103:
this.state = 108;
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 105;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 107;
}if (true) break;

case 105:
this.state = 108;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 107:
this.state = 108;
parent._downloadqueue.RemoveAt((int) (0));
 if (true) break;

case 108:
this.state = 109;
parent._busy = parent.__c.False;
return;

case 109:
this.state = 144;
this.catchState = 0;
// Reaching here with no file means the write step ended without creating it; the entry is then
// dropped and not retried.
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
// For files under the threshold this compares the encrypted size with the header length, so it
// assumes encryption never shrinks the data.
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
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 117;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 119;
}if (true) break;

case 117:
this.state = 120;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 119:
this.state = 120;
parent._downloadqueue.RemoveAt((int) (0));
 if (true) break;

case 120:
this.state = 135;
parent._logtrace("Downloaded file "+_track.CatalogId);
// The cached count is taken from the music folder even when an ad was just saved, since ads live
// in _addir.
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
// If deleting the short file fails, the error is only logged; the file stays, and the next tick's
// existence check will treat it as already downloaded.
parent.__c.File.Delete(_dir,_track.CatalogId);
 if (true) break;

case 127:
this.state = 128;
this.catchState = 0;
parent._logtrace("Error deleting file "+_track.CatalogId);
 if (true) break;

case 128:
this.state = 133;
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 130;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 132;
}if (true) break;

case 130:
this.state = 133;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 132:
this.state = 133;
parent._downloadqueue.RemoveAt((int) (0));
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
if (_dir.equals(parent._addir) && parent._adsdownloadlist.getSize()>0) { 
this.state = 140;
}else if (_dir.equals(parent._musicdir) && parent._downloadqueue.getSize()>0) { 
this.state = 142;
}if (true) break;

case 140:
this.state = 143;
parent._adsdownloadlist.RemoveAt((int) (0));
 if (true) break;

case 142:
this.state = 143;
parent._downloadqueue.RemoveAt((int) (0));
 if (true) break;

case 143:
this.state = 144;
parent._busy = parent.__c.False;
return;

case 144:
// Every path through the machine finishes with _busy cleared, so the next tick can start a new
// download.
this.state = -1;
parent._busy = parent.__c.False;
 if (true) break;
}
}
catch (Exception e) {
if (catchState == 0)
    throw e;
else {
    state = catchState;
ba.setLastException(e);}
}
}
}
}
}
