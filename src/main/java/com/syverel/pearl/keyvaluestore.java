/*
 * Keeps a map of keys to values in a single file, each value serialized with B4XSerializator and
 * then encrypted with a password the caller gives. _initialize must be called first: it sets the
 * directory and file name and loads any existing table. _put, _remove and _clear each rewrite the
 * whole file through _save. Because each value is encrypted on its own, different keys may use
 * different passwords.
 */
package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class keyvaluestore extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.keyvaluestore");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", keyvaluestore.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public String _dir = "";
public String _filename = "";
// key -> encrypted, serialized value (byte[])
public anywheresoftware.b4a.objects.collections.Map _table = null;
public anywheresoftware.b4a.randomaccessfile.B4XSerializator _ser = null;
public anywheresoftware.b4a.object.B4XEncryption _cipher = null;
public String  _class_globals() throws Exception{
_dir = "";
_filename = "";
_table = new anywheresoftware.b4a.objects.collections.Map();
_ser = new anywheresoftware.b4a.randomaccessfile.B4XSerializator();
_cipher = new anywheresoftware.b4a.object.B4XEncryption();
return "";
}
/**
 * The whole table is kept in dir/fileName: read here, written again after each change.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba,String _d,String _fn) throws Exception{
innerInitialize(_ba);
_dir = _d;
_filename = _fn;
_table.Initialize();
// A missing or empty file leaves the freshly initialized empty table; otherwise the file holds the
// serialized table exactly as _save wrote it.
if (__c.File.Exists(_dir,_filename)) { 
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _in = __c.File.OpenInput(_dir,_filename);
byte[] _data = __c.Bit.InputStreamToBytes(_in.getObject());
_in.Close();
if (_data.length>0) { 
_table = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (anywheresoftware.b4a.objects.collections.Map.MyMap)(_ser.ConvertBytesToObject(_data)));
 };
 };
return "";
}
public String  _put(String _key,Object _value,String _password) throws Exception{
// Only ciphertext is kept, in memory as well as on disk, so reading back needs the same password.
_table.Put(_key,_cipher.Encrypt(_ser.ConvertObjectToBytes(_value),_password));
_save();
return "";
}
/**
 * Returns the default when the key is missing or the value cannot be decrypted with this password.
 */
public Object  _get(String _key,Object _default,String _password) throws Exception{
if (_table.ContainsKey(_key)==__c.False) { 
return _default;};
try {
// A wrong password makes decryption or deserialization throw. The exception is recorded as the
// last exception and the default is returned instead of being raised.
return _ser.ConvertBytesToObject(_cipher.Decrypt((byte[])(_table.Get(_key)),_password));
} 
       catch (Exception e) {
			ba.setLastException(e);
return _default;
 }
}
public boolean  _containskey(String _key) throws Exception{
// Checks presence only: no password is needed, and a value stored under another password still
// counts.
return _table.ContainsKey(_key);
}
public String  _remove(String _key) throws Exception{
_table.Remove(_key);
_save();
return "";
}
public String  _clear() throws Exception{
_table.Clear();
_save();
return "";
}
public String  _save() throws Exception{
byte[] _data = _ser.ConvertObjectToBytes(_table.getObject());
// OpenOutput with append false replaces the file's contents, so after each write the file holds
// the whole current table.
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = __c.File.OpenOutput(_dir,_filename,__c.False);
_out.WriteBytes(_data,0,_data.length);
_out.Close();
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
