package com.syverel.pearl;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public String _host = "";
    public String _token = "";
    public String _statusmessage = "";
    public String _deviceid = "";
    public String _storename = "";
    public String _appname = "";
    public boolean _running = false;
    public long _clientdatetime = 0L;
    public iniparser _scheduleini = null;
    public iniparser _adsconfig = null;
    public keyvaluestore _store = null;
    public String _ttlparam = "";
    public String _osname = "";
    public Timer _scheduletimer = null;
    public Timer _iadstimer = null;
    public Timer _adstimer = null;
    public boolean _updateavailable = false;
    public boolean _adsenabled = false;
    public int _updatestate = 0;
    public main _mainactivity = null;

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

    public String _fullreset() throws Exception {
        _logtrace("Manual full reset");
        _stop();
        Common.CallSubDelayed(ba, main.getObject(), "Stopped");
        List data = new List();
        data.Initialize();
        _store._put("TraceLogData", data.getObject(), _storename);
        _store._put("HistoryList1", data.getObject(), _storename);
        _store._put("HistoryList2", data.getObject(), _storename);
        _resetdata();
        return "";
    }

    public String _sendrequest(String url, String jobName) throws Exception {
        httpjob job = new httpjob();
        job._initialize(ba, jobName, this);
        job._download(url);
        job._req.SetHeader("User-Agent", _appname + " PEARL (OS: " + _osname + ")");
        job._req.SetHeader("TTLParam", _ttlparam);
        return "";
    }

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

    public String _getads_complete(httpjob job) throws Exception {
        if (_running) {
            switch (BA.switchObjectToInt(job._status, 200)) {
                case 0:
                    {
                        _statusmessage = "";
                        _store._put("Ads", job._getstring(), _storename);
                        String url = "https://" + _host + "/str/ack.cfm/ads.true";
                        if (!_deviceid.equals("")) {
                            url = url + "/did." + _deviceid;
                        }
                        _sendrequest(!_token.equals("") ? url + "/tok." + _token : url, "");
                        _loadadsschedule();
                        break;
                    }
                default:
                    {
                        String err = _geterrortext(job);
                        _logtrace("GetAds: " + BA.NumberToString(job._status) + " " + err);
                        _scheduleadsretry(10000L);
                        break;
                    }
            }
        }
        return "";
    }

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

    public int _getsubcode(httpjob job) throws Exception {
        int result;
        try {
            if (job._response.GetHeaders().IsInitialized()) {
                if (job._response.GetHeaders().getSize() > 0) {
                    if (job._response.GetHeaders().ContainsKey("subcode")) {
                        List headersList = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) job._response.GetHeaders().Get("subcode"));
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

    public String _geterrortext(httpjob job) throws Exception {
        String errmsg;
        if (!job._jobtag.equals("")) {
            errmsg = job._jobtag;
        } else {
            try {
                if (job._response.GetHeaders().IsInitialized()) {
                    if (job._response.GetHeaders().getSize() > 0) {
                        if (job._response.GetHeaders().ContainsKey("statusdescription")) {
                            List headersList = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                    (java.util.List) job._response.GetHeaders().Get("statusdescription"));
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

    public String _scheduleiadsretry(long interval) throws Exception {
        _iadstimer.setEnabled(false);
        if (!_deviceid.trim().equals("") && !_token.trim().equals("")) {
            long delay = interval < 1L ? 1L : interval;
            _iadstimer.setInterval(delay);
            _iadstimer.setEnabled(true);
        }
        return "";
    }

    public String _getiads_complete(httpjob job) throws Exception {
        if (_running) {
            switch (BA.switchObjectToInt(job._status, 200)) {
                case 0:
                    {
                        _statusmessage = "";
                        _adsconfig._initialize(ba, job._getstring());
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
                        _logtrace("GetIAds: " + BA.NumberToString(job._status) + " " + err);
                        _scheduleiadsretry(10000L);
                        break;
                    }
            }
        }
        return "";
    }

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

    public void _getnext(long playerId) throws Exception {
        new ResumableSub_GetNext(this, playerId).resume(ba, null);
    }

    public void _getnext_complete(httpjob job) throws Exception {
        new ResumableSub_GetNext_Complete(this, job).resume(ba, null);
    }

    public int _getplaylistposition(int eventIndex, int playlistIndex) throws Exception {
        int position;
        if (_store._containskey("MapPlaylistPosition")) {
            // A saved position is used once and then discarded
            Map defaultMap = new Map();
            defaultMap.Initialize();
            position = (int) BA.ObjectToNumber(((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (Map.MyMap) _store._get("MapPlaylistPosition", defaultMap.getObject(), _storename)))
                    .GetDefault(playlistIndex, 0));
            _saveplayposition(eventIndex, playlistIndex, position);
            _store._remove("MapPlaylistPosition");
        } else {
            Map defaultMap = new Map();
            defaultMap.Initialize();
            Map playIndex = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (Map.MyMap) _store._get("PlayIndex", defaultMap.getObject(), _storename));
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

    public String _getschedule_complete(httpjob job) throws Exception {
        if (_running) {
            switch (BA.switchObjectToInt(job._status, 200)) {
                case 0:
                    {
                        _statusmessage = "";
                        String schedule = job._getstring();
                        _store._put("NewSchedule", schedule, _storename);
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
                        _logtrace("GetSchedule: " + BA.NumberToString(job._status) + " " + err);
                        _schedulescheduleretry(10000L);
                        break;
                    }
            }
        }
        return "";
    }

    public String _checkforupdate() throws Exception {
        _updateavailable = false;
        _statusmessage = "Loading new software version now... ";
        _sendrequest(B4AApplication.getPackageName().equals("com.syverel.rbox")
                ? "https://" + _host + "/str/app/rbox.apk" : "https://" + _host + "/str/app/player.apk",
                "GetUpdate");
        return "";
    }

    public String _getupdate_complete(httpjob job) throws Exception {
        if (job._status == 200) {
            String dirInternalCache = File.getDirInternalCache();
            long contentLength;
            if (job._response.GetHeaders().IsInitialized()) {
                try {
                    List headersList = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                            (java.util.List) job._response.GetHeaders().Get("content-length"));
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
                                _logtrace("Deleting file: " + "update.apk");
                                File.Delete(dirInternalCache, "update.apk");
                            } catch (Exception e) {
                                ba.setLastException(e);
                                _logtrace("Error deleting file: " + "update.apk");
                            }
                        }
                    } else {
                        _updatestate = 4;
                        _statusmessage = "Update error";
                        _logtrace("Error. File " + "update.apk" + " not found");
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
}
