/*
 * Wraps one ExoPlayer-based player with ready, playing and error flags that callers poll.
 * _initialize must run first, since it resets the globals and then initializes the player and a
 * 200 ms fade timer. A prepare call loads a source and sets ready, _play sets playing, and _stop
 * starts a fade-out that the timer ends by pausing. The Player_Complete and Player_Error events
 * clear the flags, and the error event also stores the message.
 */
package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class audioplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.audioplayer");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        // Both branches run _class_globals, so every initialize recreates the player and timer
        // objects before _initialize initializes them.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", audioplayer.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public boolean _iserror_ = false;
public String _errormessage_ = "";
public anywheresoftware.b4a.objects.SimpleExoPlayerWrapper player = null;
public anywheresoftware.b4a.objects.Timer fadeoutTimer = null;
public float _volume_ = 0f;
public boolean _isplaying_ = false;
public boolean _isready_ = false;
public com.syverel.pearl.main _main = null;
public com.syverel.pearl.httputils _httputils = null;
public com.syverel.pearl.restarter _restarter = null;
public com.syverel.pearl.settings _settings = null;
public com.syverel.pearl.starter _starter = null;
public com.syverel.pearl.utils _utils = null;
public String  _class_globals() throws Exception{
_iserror_ = false;
_errormessage_ = "";
player = new anywheresoftware.b4a.objects.SimpleExoPlayerWrapper();
fadeoutTimer = new anywheresoftware.b4a.objects.Timer();
_volume_ = 0f;
_isplaying_ = false;
_isready_ = false;
return "";
}
public double  _getduration() throws Exception{
return player.getDuration();
}
public String  _geterrormessage() throws Exception{
return _errormessage_;
}
public String  _fadeouttimer_tick() throws Exception{
// Each 200 ms tick keeps four fifths of the volume; from 1.0 it goes 0.8, 0.64 and so on, first
// falling below 0.01 on the 21st tick, about 4.2 s after _stop.
_volume_ = (float) (_volume_-_volume_/(double)5);
if (_volume_>0.01) { 
player.setVolume(_volume_);
 }else {
player.Pause();
fadeoutTimer.setEnabled(__c.False);
 };
 return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
fadeoutTimer.Initialize(ba,"FadeoutTimer",200);
player.Initialize(ba,"Player");
return "";
}
public boolean  _iserror() throws Exception{
return _iserror_;
}
/**
 * Besides reporting the playing flag, this starts the fade when a long track nears its end:
 * duration 180000 and position 178500 leave 1500 ms, which is under 2000, so _stop runs and false
 * is returned.
 */
public boolean  _ischeckendandisplaying() throws Exception{
if (_isplaying_) { 
double _position = player.getPosition();
double _duration = player.getDuration();
int _mstocutearly = 2000;
// Tracks longer than 40 s are stopped shortly before their end
if (_position>40000 && _duration>40000) { 
if (_duration-_position<_mstocutearly) { 
_stop();
 };
 };
 };
return _isplaying_;
}
public boolean  _isready() throws Exception{
return _isready_;
}
public String  _preparefile(String _path,String _filename,int _volume10) throws Exception{
_isready_ = __c.True;
_isplaying_ = __c.False;
_iserror_ = __c.False;
_errormessage_ = "";
// Disabling the timer and pausing first keeps a fade still running from the previous track from
// lowering the volume of, or pausing, the new source.
fadeoutTimer.setEnabled(__c.False);
player.Pause();
player.Prepare(player.CreateFileSource(_path,_filename));
// The volume is given in tenths, so 7 gives 0.7; the value is not clamped.
_volume_ = (float) (_volume10/(double)10);
player.setVolume(_volume_);
return "";
}
public String  _prepareuri(String _uri,int _volume10) throws Exception{
_isready_ = __c.True;
_isplaying_ = __c.False;
_iserror_ = __c.False;
_errormessage_ = "";
fadeoutTimer.setEnabled(__c.False);
player.Pause();
player.Prepare(player.CreateUriSource(_uri));
_volume_ = (float) (_volume10/(double)10);
player.setVolume(_volume_);
return "";
}
public String  _play() throws Exception{
player.Play();
_isready_ = __c.False;
_isplaying_ = __c.True;
return "";
}
public String  _player_complete() throws Exception{
_isready_ = __c.False;
_isplaying_ = __c.False;
_iserror_ = __c.False;
_errormessage_ = "";
return "";
}
public String  _player_error(String _message) throws Exception{
_isready_ = __c.False;
_isplaying_ = __c.False;
_iserror_ = __c.True;
_errormessage_ = _message;
return "";
}
public double  _position() throws Exception{
return player.getPosition();
}
public String  _stop() throws Exception{
// Playback is paused by the fade-out timer once the volume has dropped
fadeoutTimer.setEnabled(__c.True);
// The flags drop at once, so polls report not playing during the audible fade; the lowered volume
// stays until the next prepare sets it again.
_isready_ = __c.False;
_isplaying_ = __c.False;
_iserror_ = __c.False;
_errormessage_ = "";
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// Only PLAY and STOP can be reached by name through this dynamic dispatch; any other name returns
// SubNotFound.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "PLAY"))
	return _play();
if (BA.fastSubCompare(sub, "STOP"))
	return _stop();
return BA.SubDelegator.SubNotFound;
}
}
