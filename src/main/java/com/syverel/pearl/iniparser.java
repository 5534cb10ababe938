/*
 * Parses INI-style text into a map of sections, each a map from key to string value, and answers
 * lookups by section and key with a fallback default. _initialize must run before _getvalue:
 * _class_globals only creates _sections, and _initialize initializes and fills it.
 */
package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class iniparser extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.iniparser");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", iniparser.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
// Section name (lower case) -> Map.MyMap of key (lower case) -> value
public anywheresoftware.b4a.objects.collections.Map _sections = null;
public String  _class_globals() throws Exception{
_sections = new anywheresoftware.b4a.objects.collections.Map();
return "";
}
/**
 * Reads [SECTION] lines and key=value lines (CR LF or LF). Lines starting with ';' are comments.
 * Section and key names are kept in lower case, so lookups ignore case as INI files do.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba,String _text) throws Exception{
innerInitialize(_ba);
_sections.Initialize();
// Keys that appear before any [section] line go into a section stored under the empty name.
anywheresoftware.b4a.objects.collections.Map _current = new anywheresoftware.b4a.objects.collections.Map();
_current.Initialize();
_sections.Put("",_current.getObject());
// Splitting on LF alone leaves a trailing CR on CR LF lines; the trim below removes it along with
// other surrounding spaces.
String[] _lines = _text.split("\n");
for (String _rawline : _lines) {
String _line = _rawline.trim();
if (_line.length()==0 || _line.startsWith(";")) { 
continue;};
if (_line.startsWith("[") && _line.endsWith("]")) { 
String _name = _line.substring(1,_line.length()-1).trim().toLowerCase();
// A repeated header reopens the existing section, so the keys of both blocks merge and a later
// value for the same key replaces the earlier one.
if (_sections.ContainsKey(_name)) { 
_current = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (anywheresoftware.b4a.objects.collections.Map.MyMap)(_sections.Get(_name)));
 }else {
_current = new anywheresoftware.b4a.objects.collections.Map();
_current.Initialize();
_sections.Put(_name,_current.getObject());
 };
continue;
 };
int _eq = _line.indexOf("=");
// Lines with no '=' or with '=' first (an empty key) are dropped. Only the first '=' splits the
// line, so "a = b=c" stores key "a" with value "b=c".
if (_eq>0) { 
_current.Put(_line.substring(0,_eq).trim().toLowerCase(),_line.substring(_eq+1).trim());
 };
}
return "";
}
public String  _getvalue(String _section,String _key,String _default) throws Exception{
// Both the section and the key are lowered before lookup, so "Main"/"Host" finds what was read as
// [MAIN] host=...; a missing section or a missing key both return _default.
if (_sections.ContainsKey(_section.toLowerCase())==__c.False) { 
return _default;};
anywheresoftware.b4a.objects.collections.Map _m = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (anywheresoftware.b4a.objects.collections.Map.MyMap)(_sections.Get(_section.toLowerCase())));
return BA.ObjectToString(_m.GetDefault(_key.toLowerCase(),_default));
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
