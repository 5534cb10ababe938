package com.syverel.pearl;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;

import ice.rootcmd.RootCmd;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public String _host = "";
    public String _token = "";
    public String _clientversion = "";
    public String _statusmessage = "";
    public String _deviceid = "";
    public String _storename = "";
    public boolean _running = false;
    public boolean _schedulemode = false;
    public long _clientdatetime = 0L;
    public long _lastposition = 0L;
    public long _lasttickmillis = 0L;
    public audioplayer _primaryplayer = null;
    public audioplayer _secondaryplayer = null;
    public keyvaluestore _store = null;
    public Timer _downloadlisttimer = null;
    public Timer _scheduletimer = null;
    public Timer _clocktimer = null;
    public Timer _statustimer = null;
    public Timer _checktimer = null;
    public Timer _fadetimer = null;
    public List _pendingads = null;
    public List _adsqueue = null;
    public List _adsdownloadlist = null;
    public List _downloadqueue = null;
    public boolean _isplaying = false;
    public boolean _adslistready = false;
    public boolean _sendtracelog = false;
    public boolean _adsenabled = false;
    public boolean _checksilence = false;
    public boolean _synchmode = false;
    public boolean _cachecheckdone = false;
    public boolean _haserror = false;
    public int _adcountdown = 0;
    public int _playstate = 0;
    public int _updatestate = 0;
    public int _currentplaytype = 0;
    public _trackdata _currenttrack = null;
    public Phone _phone = null;
    public starter _starter = null;

    public String _installpackage(String _filename) throws Exception {
        File.Copy(File.getDirInternalCache(), _filename, starter._fileprovider._filedir, _filename);
        IntentWrapper _install = new IntentWrapper();
        if (Phone.getSdkVersion() >= 24) {
            _install.Initialize("android.intent.action.INSTALL_PACKAGE",
                    BA.ObjectToString(starter._fileprovider._geturiforfile(_filename)));
            // 1 = FLAG_GRANT_READ_URI_PERMISSION
            _install.setFlags(Bit.Or(_install.getFlags(), 1));
        } else {
            _install.Initialize("android.intent.action.VIEW",
                    "file://" + File.Combine(starter._fileprovider._filedir, _filename));
            _install.SetType("application/vnd.android.package-archive");
        }
        // Run the intent to trigger the installation
        Common.StartActivity(ba, _install.getObject());
        return "";
    }

    public String _sendstatus() throws Exception {
        if (!_deviceid.equals("") && !_token.trim().equals("")) {
            _statustimer.setEnabled(Common.False);
            _statustimer.setInterval(1L * DateTime.TicksPerMinute);
            _statustimer.setEnabled(Common.True);
            _sendrequest("https://" + _host + "/rsc/module/acmemusic/monitor/status/update.cfm/did." + _deviceid
                    + "/tok." + _token + "/status." + BA.NumberToString(_playstate), "SendStatus");
        }
        return "";
    }

    public void _sendstatus_complete(httpjob _job) throws Exception {
        new ResumableSub_SendStatus_Complete(this, _job).resume(ba, null);
    }

    public String _saveplayposition(int _eventid, int _playlistindex, int _position) throws Exception {
        Map _defaultindexes = new Map();
        _defaultindexes.Initialize();
        Map _playlistindexes = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                (Map.MyMap) _store._getdefault("PlayIndex", _defaultindexes.getObject(), _storename));
        Map _defaultindex = new Map();
        _defaultindex.Initialize();
        Map _eventindex = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                (Map.MyMap) _playlistindexes.GetDefault(_eventid, _defaultindex.getObject()));
        _eventindex.Put(_playlistindex, _position);
        _playlistindexes.Put(_eventid, _eventindex.getObject());
        _store._putat("PlayIndex", _playlistindexes.getObject(), _storename);
        _logtrace("EventPosition=" + BA.NumberToString(_position));
        return "";
    }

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
            int _lastvalue = _datagroup.getSize() - 1;
            for (int _k = 0; _k <= _lastvalue; _k++) {
                _groupedmap.Put(_grouptag, _group.Get(_k));
            }
        }
        return _groupedmap;
    }

    public String _sslbypassurl(String _url) throws Exception {
        // Older devices fetch music over plain http
        return Phone.getSdkVersion() < 26
                ? _url.replace("https://", "http://").replace("/music/", "/music/sslbypass/")
                : _url;
    }

    public String _startplayer() throws Exception {
        _running = Common.True;
        if (_schedulemode) {
            if (_haserror) {
                _isplaying = Common.True;
                if (_adsqueue.getSize() <= 0 && _pendingads.getSize() <= 0) {
                    _loadadslist();
                } else {
                    _playnextad();
                }
            } else if (!_isplaying) {
                _isplaying = Common.True;
                _startplayback(0L);
            }
        } else if (!_isplaying && _checksilence) {
            _isplaying = Common.True;
            _startplayback(0L);
        }
        _clocktimer.setEnabled(Common.True);
        _checktimer.setEnabled(Common.True);
        _downloadlisttimer.setEnabled(Common.True);
        return "";
    }

    public String _statustimer_tick() throws Exception {
        _sendstatus();
        return "";
    }

    public String _stop() throws Exception {
        _logtrace("Stop");
        _primaryplayer._stop();
        _secondaryplayer._stop();
        _fadetimer.setEnabled(Common.False);
        _scheduletimer.setEnabled(Common.False);
        _clocktimer.setEnabled(Common.False);
        _checktimer.setEnabled(Common.False);
        _downloadlisttimer.setEnabled(Common.False);
        _adsqueue.Clear();
        _pendingads.Clear();
        _downloadqueue.Clear();
        _adsdownloadlist.Clear();
        _running = Common.False;
        _updatestate = 0;
        _adcountdown = 0;
        _checksilence = Common.True;
        _synchmode = Common.False;
        _adslistready = Common.False;
        _isplaying = Common.False;
        _haserror = Common.False;
        _adsenabled = Common.False;
        _statusmessage = "";
        _clientversion = "";
        _currentplaytype = 0;
        _currenttrack.Initialize();
        _lasttickmillis = 0L;
        _lastposition = 0L;
        _playstate = 2;
        _sendstatus();
        return "";
    }

    public String _logtrace(String _note) throws Exception {
        String _cleannote = _note.replace("error", "problem").replace("Error", "Problem").replace("ERROR", "PROBLEM");
        String _dateformat = DateTime.getDateFormat();
        DateTime.setDateFormat("MM/dd/yyyy HH:mm:ss");
        List _emptylist = new List();
        _emptylist.Initialize();
        List _tracelogdata = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _store._getdefault("TraceLogData", _emptylist.getObject(), _storename));
        _tracelogdata.Add("C " + DateTime.Date(_clientdatetime) + " --- " + _cleannote);
        _store._putat("TraceLogData", _tracelogdata.getObject(), _storename);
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
        if (_tracelogdata.getSize() >= 1000) {
            _tracelogdata.RemoveAt(0);
        }
        _store._putat("TraceLogData", _tracelogdata.getObject(), _storename);
        DateTime.setDateFormat(_dateformat);
        return "";
    }

    public String _updateapp() throws Exception {
        _updatestate = 0;
        _statusmessage = "Updating...";
        _logtrace("Start updating");
        if (_cachecheckdone) {
            if (File.getExternalWritable()) {
                if (File.Exists(File.getDirInternalCache(), "update.apk")) {
                    File.Copy(File.getDirInternalCache(), "update.apk", starter._fileprovider._filedir, "update.apk");
                    RootCmd _rootcmd = new RootCmd();
                    if (!_rootcmd.InstallApk(File.Combine(starter._fileprovider._filedir, "update.apk"))) {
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

    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        return BA.fastSubCompare(sub, "PLAY") ? _play((audioplayer) args[0])
                : BA.fastSubCompare(sub, "STOP") ? _stop() : BA.SubDelegator.SubNotFound;
    }
}
