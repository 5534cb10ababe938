/*
 * Describes one HTTP request and its outcome for the httputils module. A job is set up with
 * _initialize, which gives it an event name and a target module. Then _startget, _startpost or
 * _startposttext builds the request and posts it to httputils' SubmitJob as a delayed call.
 * _raisecomplete stores the error code and notifies the target through "<eventName>_Complete",
 * passing the job itself. The handler then reads the collected bytes from _out through _getbytes
 * or _getresponsetext.
 */
package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class httpjob extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.httpjob");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", httpjob.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public String _eventname = "";
public String _tag = "";
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest _req = null;
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse _res = null;
public Object _taskid = null;
public anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
public int _errorcode = 0;
public Object _targetmodule_ = null;
public com.syverel.pearl.main _main = null;
public com.syverel.pearl.httputils _httputils = null;
public com.syverel.pearl.restarter _restarter = null;
public com.syverel.pearl.settings _settings = null;
public com.syverel.pearl.starter _starter = null;
public com.syverel.pearl.utils _utils = null;
public String  _class_globals() throws Exception{
_eventname = "";
_tag = "";
_req = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest();
_res = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpResponse();
_taskid = new Object();
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_errorcode = 0;
_targetmodule_ = new Object();
return "";
}
public String  _raisecomplete(int _errcode) throws Exception{
_errorcode = _errcode;
// An empty event name suppresses the notification, so such a job finishes without calling back.
if ((_eventname).equals("") == false) { 
__c.CallSubDelayed2(ba,_targetmodule_,_eventname+"_Complete",this);};
return "";
}
public byte[]  _getbytes() throws Exception{
byte[] _data = null;
// ToBytesArray copies the collected bytes before Close releases the stream.
_data = _out.ToBytesArray();
_out.Close();
return _data;
}
public String  _startget(String _url) throws Exception{
_req.InitializeGet(_url);
// CallSubDelayed2 queues the call, so the job is handed over only after this sub returns; the
// caller must wait for the _Complete event rather than reading results here.
__c.CallSubDelayed2(ba,httputils.getObject(),"SubmitJob",this);
return "";
}
public String  _getresponsetext() throws Exception{
return __c.BytesToString(_getbytes(),0,_getbytes().length,"UTF-8");
}
public String  _initialize(BA _ba,String _evt,Object _target) throws Exception{
innerInitialize(_ba);
_eventname = _evt;
_targetmodule_ = _target;
return "";
}
public String  _startpost(String _url,byte[] _data) throws Exception{
_req.InitializePost2(_url,_data);
__c.CallSubDelayed2(ba,httputils.getObject(),"SubmitJob",this);
return "";
}
public String  _startposttext(String _url,String _txt) throws Exception{
// The text is encoded as UTF-8 before posting, so for example "é" becomes two bytes.
_startpost(_url,_txt.getBytes("UTF8"));
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
