package com.syverel.pearl;

import android.content.Intent;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.object.JavaObject;

public class fileprovider extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.fileprovider");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", fileprovider.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public String _shareddir = "";
public boolean _usefileprovider = false;
public anywheresoftware.b4a.objects.RuntimePermissions _runtimepermissions = null;
public com.syverel.pearl.main _main = null;
public com.syverel.pearl.httputils _httputils = null;
public com.syverel.pearl.restarter _restarter = null;
public com.syverel.pearl.settings _settings = null;
public com.syverel.pearl.starter _starter = null;
public com.syverel.pearl.utils _utils = null;
public String  _class_globals() throws Exception{
_shareddir = "";
_usefileprovider = false;
_runtimepermissions = new anywheresoftware.b4a.objects.RuntimePermissions();
return "";
}
public Object  _getfileuri(String _filename) throws Exception{
Object _uri = null;
JavaObject _jo = null;
JavaObject _j2 = null;
JavaObject _context = null;
if (_usefileprovider==__c.False) { 
_jo = new JavaObject();
_uri = _jo.InitializeStatic("android.net.Uri").RunMethod("parse",new Object[]{"file://"+__c.File.Combine(_shareddir,_filename)});
 }else {
_j2 = new JavaObject();
_j2.InitializeNewInstance("java.io.File",new Object[]{_shareddir,_filename});
_context = new JavaObject();
_context.InitializeContext(ba);
_jo = new JavaObject();
_jo.InitializeStatic("androidx.core.content.FileProvider");
// The authority is the package name plus ".provider". It has to match a provider declared for the
// app, and the file must lie in a path that provider exposes, otherwise getUriForFile throws.
_uri = _jo.RunMethod("getUriForFile",new Object[]{_context.getObject(),__c.Application.getPackageName()+".provider",_j2.getObject()});
 };
return _uri;
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4a.phone.Phone _phone = null;
_phone = new anywheresoftware.b4a.phone.Phone();
// A FileProvider is needed from API 24 on or when external storage is not writable
if (_phone.getSdkVersion()>=24 || __c.File.getExternalWritable()==__c.False) { 
_usefileprovider = __c.True;
_shareddir = __c.File.Combine(__c.File.getDirInternal(),"shared");
// MakeDir makes sure the folder exists before files are written into it.
__c.File.MakeDir("",_shareddir);
 }else {
_usefileprovider = __c.False;
_shareddir = _runtimepermissions.GetSafeDirDefaultExternal("shared");
 };
__c.LogImpl("510092554","Using FileProvider? "+__c.SmartStringFormatter("",_usefileprovider),0);
return "";
}
public String  _addfiletointent(anywheresoftware.b4a.objects.IntentWrapper _intent,String _filename) throws Exception{
JavaObject _jo = null;
// Wraps the underlying Android intent so setData can be called on it by reflection; the change
// applies to the caller's intent.
_jo = (JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _intent.getObject());
_jo.RunMethod("setData",new Object[]{_getfileuri(_filename)});
// Bit.Or keeps the intent's existing flags and adds read permission so the receiving app can open
// the URI.
_intent.setFlags(__c.Bit.Or(_intent.getFlags(),Intent.FLAG_GRANT_READ_URI_PERMISSION));
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
