/*
 * Static helpers for encrypting and decrypting bytes with a secret string, reading free internal
 * memory, testing for NaN and rebooting through root. getObject throws instead of returning
 * anything.
 */
package com.syverel.pearl;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.object.B4XEncryption;

import com.rootsoft.oslibrary.OSLibrary;

import ice.rootcmd.RootCmd;

public class utils {

	private static utils mostCurrent = new utils();
public Common __c = null;
public main _main = null;
public httputils _httputils = null;
public restarter _restarter = null;
public settings _settings = null;
public starter _starter = null;

public static Object getObject() {
	   throw new RuntimeException("Code module does not support this method.");
}

/**
 * Each cipher helper builds a fresh B4XEncryption per call, keyed by the secret string it is
 * given.
 */
public static byte[]  _decrypt(BA ba,byte[] _b,String _secret) throws Exception{
B4XEncryption _b4x = new B4XEncryption();
return _b4x.Decrypt(_b,_secret);
}
public static byte[]  _encrypt(BA ba,byte[] _b,String _secret) throws Exception{
B4XEncryption _b4x = new B4XEncryption();
return _b4x.Encrypt(_b,_secret);
}
public static long  _getavailableinternalmemorymb(BA ba) throws Exception{
OSLibrary _os = new OSLibrary();
// Uses the BA's processBA when it has one, and the BA itself otherwise.
_os.Initialize(ba.processBA!=null ? ba.processBA : ba,"os");
// Divides by 1024 twice and truncates toward zero, so 1,572,864 gives 1.
return (long) (_os.getAvailableInternalMemorySize()/(double)1024/(double)1024);
}
public static boolean  _isnan(BA ba,double _value) throws Exception{
// NaN is the only double that is not equal to itself.
return _value!=_value;
}
public static String  _process_globals() throws Exception{
return "";
}
public static String  _rebootdevice(BA ba) throws Exception{
RootCmd _rc = new RootCmd();
// Runs the reboot command through the root helper; the return value is always an empty string.
_rc.execRootCmdSilent("reboot");
return "";
}
}
