/*
 * Settings activity where the user edits the player's host, device id and token. onCreate builds
 * the BA objects and raises activity_create, whose handler loads the layout and fills the fields
 * from starter._rboxplayer. OK writes the edited values back to the player and its store and
 * closes; Cancel only closes. Unlike main, it neither runs process globals nor starts a service,
 * so starter._rboxplayer must already exist when this screen opens.
 */
package com.syverel.pearl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;

public class settings extends Activity {
public static settings mostCurrent;
public static BA processBA;
public BA activityBA;
public ActivityWrapper _activity;
public Common __c = null;
public LabelWrapper _label1 = null;
public LabelWrapper _label2 = null;
public LabelWrapper _label3 = null;
public EditTextWrapper _edittexthost = null;
public EditTextWrapper _edittextdeviceid = null;
public EditTextWrapper _edittexttoken = null;
public ButtonWrapper _buttonok = null;
public ButtonWrapper _buttoncancel = null;
public main _main = null;
public starter _starter = null;
public httputils _httputils = null;
public restarter _restarter = null;
public utils _utils = null;

public static Class<?> getObject() {
    return settings.class;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mostCurrent = this;
    // Only the first settings instance in the process creates processBA; later instances reuse it.
    boolean firstTime = processBA == null;
    if (firstTime) {
        processBA = new BA(getApplicationContext(), null, null, "com.syverel.pearl", "com.syverel.pearl.settings");
        processBA.loadHtSubs(settings.class);
    }
    FrameLayout content = new FrameLayout(this);
    setContentView(content);
    activityBA = new BA(this, null, null, "com.syverel.pearl", "com.syverel.pearl.settings");
    activityBA.activity = this;
    activityBA.loadHtSubs(settings.class);
    _activity = new ActivityWrapper();
    _activity.setObject(content);
    BA.LogInfo("** Activity (settings) Create, isFirst = " + firstTime + " **");
    processBA.raiseEvent2(null, true, "activity_create", false, firstTime);
}

@Override
protected void onResume() {
    super.onResume();
    mostCurrent = this;
    processBA.setActivityPaused(false);
    activityBA.setActivityPaused(false);
    processBA.raiseEvent(null, "activity_resume");
}

@Override
protected void onPause() {
    super.onPause();
    processBA.raiseEvent2(null, true, "activity_pause", false, isFinishing());
    processBA.setActivityPaused(true);
    activityBA.setActivityPaused(true);
}

public static String  _process_globals() throws Exception{
return "";
}
/**
 * Shows the player's host, device id and token for editing.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("2",mostCurrent.activityBA);
mostCurrent._activity.setTitle(BA.ObjectToCharSequence("Settings"));
// The fields show the values the player holds in memory; the store is not read here.
mostCurrent._edittexthost.setText(BA.ObjectToCharSequence(starter._rboxplayer._host));
mostCurrent._edittextdeviceid.setText(BA.ObjectToCharSequence(starter._rboxplayer._deviceid));
mostCurrent._edittexttoken.setText(BA.ObjectToCharSequence(starter._rboxplayer._token));
return "";
}
public static String  _activity_resume() throws Exception{
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
return "";
}
/**
 * Stores the typed values in the player and in its store (the host normalized), then closes.
 */
public static String  _buttonok_click() throws Exception{
rboxplayer _p = null;
_p = starter._rboxplayer;
// The host goes through the player's _normalizehost before it is kept; the device id and token are
// only trimmed of surrounding spaces.
_p._host = _p._normalizehost(mostCurrent._edittexthost.getText());
_p._deviceid = mostCurrent._edittextdeviceid.getText().trim();
_p._token = mostCurrent._edittexttoken.getText().trim();
// Each value is stored with the player's store password, and every _put rewrites the store file,
// so these three calls write it three times. The key names must match the ones read back
// elsewhere, such as "Host" in the tests.
_p._store._put("Host",_p._host,_p._storepassword);
_p._store._put("DeviceId",_p._deviceid,_p._storepassword);
_p._store._put("Token",_p._token,_p._storepassword);
mostCurrent._activity.Finish();
return "";
}
public static String  _buttoncancel_click() throws Exception{
mostCurrent._activity.Finish();
return "";
}
}
