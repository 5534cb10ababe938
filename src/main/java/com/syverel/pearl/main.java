/*
 * Main screen activity that shows the state of the player held in starter._rboxplayer. From it the
 * user can start or stop the player, open settings, or reset the player from the options menu.
 * Android lifecycle callbacks raise the matching events through processBA, which reach the static
 * _activity_create, _activity_resume and _activity_pause handlers below. On resume the screen is
 * refreshed, and a one-second timer keeps calling _refresh until pause disables it. The timer
 * itself is initialized only on the first create in the process.
 */
package com.syverel.pearl;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ProgressBarWrapper;
import anywheresoftware.b4a.objects.Timer;

public class main extends Activity {
public static main mostCurrent;
public static BA processBA;
/**
 * Makes initializeProcessGlobals run once per process, even though both main and starter can call
 * it.
 */
private static boolean processGlobalsDone;
public BA activityBA;
public ActivityWrapper _activity;
public Common __c = null;
public static Timer _timer1 = null;
public LabelWrapper _labeltitle = null;
public LabelWrapper _labelmessage = null;
public LabelWrapper _labeltime = null;
public LabelWrapper _labelversion = null;
public LabelWrapper _labelmode = null;
public LabelWrapper _labelcache = null;
public LabelWrapper _labelcontrol = null;
public ProgressBarWrapper _progressbarposition = null;
public starter _starter = null;
public httputils _httputils = null;
public restarter _restarter = null;
public settings _settings = null;
public utils _utils = null;

public static Class<?> getObject() {
    return main.class;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mostCurrent = this;
    // processBA is static, so it is null only for the first main instance in the process; later
    // creates reuse it and skip global setup.
    boolean firstTime = processBA == null;
    if (firstTime) {
        processBA = new BA(getApplicationContext(), null, null, "com.syverel.pearl", "com.syverel.pearl.main");
        processBA.loadHtSubs(main.class);
        initializeProcessGlobals();
        // The B4A runtime runs the starter service before any other component.
        if (starter.processBA == null)
            Common.StartService(processBA, starter.getObject());
    }
    FrameLayout content = new FrameLayout(this);
    setContentView(content);
    // Each activity instance gets its own activityBA, used for loading the layout and for menu
    // events, while processBA outlives instances.
    activityBA = new BA(this, null, null, "com.syverel.pearl", "com.syverel.pearl.main");
    activityBA.activity = this;
    activityBA.loadHtSubs(main.class);
    _activity = new ActivityWrapper();
    _activity.setObject(content);
    BA.LogInfo("** Activity (main) Create, isFirst = " + firstTime + " **");
    processBA.raiseEvent2(null, true, "activity_create", false, firstTime);
}

@Override
protected void onResume() {
    super.onResume();
    mostCurrent = this;
    processBA.setActivityPaused(false);
    activityBA.setActivityPaused(false);
    BA.LogInfo("** Activity (main) Resume **");
    processBA.raiseEvent(null, "activity_resume");
}

@Override
protected void onPause() {
    super.onPause();
    BA.LogInfo("** Activity (main) Pause, UserClosed = " + isFinishing() + " **");
    processBA.raiseEvent2(null, true, "activity_pause", false, isFinishing());
    processBA.setActivityPaused(true);
    activityBA.setActivityPaused(true);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // A menu item's id is its index in menuItems, which lets onOptionsItemSelected map an id back
    // to its event name. _activity_create adds Settings, Reset and Full reset in that order, so
    // they get ids 0, 1 and 2.
    for (int i = 0; i < _activity.menuItems.size(); i++)
        menu.add(Menu.NONE, i, i, _activity.menuItems.get(i).title);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int i = item.getItemId();
    // Ids outside the list are not ours and go to the default handling.
    if (i < 0 || i >= _activity.menuItems.size())
        return super.onOptionsItemSelected(item);
    activityBA.raiseEvent(null, _activity.menuItems.get(i).eventName + "_click");
    return true;
}

/** Runs each module's _process_globals once per process (starter calls it by reflection, main on its first create). */
public static void initializeProcessGlobals() {
    if (processGlobalsDone)
        return;
    processGlobalsDone = true;
    try {
        main._process_globals();
        starter._process_globals();
        httputils._process_globals();
        restarter._process_globals();
        settings._process_globals();
        utils._process_globals();
    } catch (Exception e) {
        // Any failure is rethrown unchecked; processGlobalsDone is already true, so a later call
        // will not retry.
        throw new RuntimeException(e);
    }
}
public static String  _process_globals() throws Exception{
_timer1 = new Timer();
return "";
}
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("1",mostCurrent.activityBA);
mostCurrent._activity.AddMenuItem(BA.ObjectToCharSequence("Settings"),"mnuSettings");
mostCurrent._activity.AddMenuItem(BA.ObjectToCharSequence("Reset"),"mnuReset");
mostCurrent._activity.AddMenuItem(BA.ObjectToCharSequence("Full reset"),"mnuFullReset");
// _timer1 is static and outlives activity instances, so it is initialized with its 1000 ms
// interval only on the first create in the process.
if (_firsttime) { 
_timer1.Initialize(processBA,"Timer1",1000);
 };
return "";
}
/**
 * Shows the player's state at once and then each second; the control label follows whether the
 * player runs.
 */
public static String  _activity_resume() throws Exception{
_refresh();
_timer1.setEnabled(true);
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
_timer1.setEnabled(false);
return "";
}
public static String  _timer1_tick() throws Exception{
_refresh();
return "";
}
/**
 * Control word, title, status message, position bar and time, mode, cached file count and version of the player.
 */
public static String  _refresh() throws Exception{
rboxplayer _p = starter._rboxplayer;
// With no player, or one not initialized, only the control label is set (to PLAY); the other
// labels keep their last text.
if (_p == null || !_p.IsInitialized()) { 
_stopped();
return "";};
if (_p._running) { 
_playing();
 }else {
_stopped();
 };
mostCurrent._labeltitle.setText(BA.ObjectToCharSequence(_p._currenttitle));
mostCurrent._labelmessage.setText(BA.ObjectToCharSequence(_p._statusmessage));
if (_p._currenttrack != null && _p._currenttrack.Duration>0) { 
// The bar shows position as a percentage of the duration: a position of 30000 in a track of
// duration 120000 gives 25. The Duration > 0 check keeps the division away from zero.
mostCurrent._progressbarposition.setProgress((int) (_p._lastposition*100/(double)_p._currenttrack.Duration));
 }else {
mostCurrent._progressbarposition.setProgress(0);
 };
mostCurrent._labeltime.setText(BA.ObjectToCharSequence(DateTime.Time(_p._lastposition)));
if (_p._safmode) { 
mostCurrent._labelmode.setText(BA.ObjectToCharSequence("SAF"));
 }else {
mostCurrent._labelmode.setText(BA.ObjectToCharSequence("Streaming"));
 };
mostCurrent._labelcache.setText(BA.ObjectToCharSequence("Cache: "+BA.NumberToString(_p._cachedfilecount)));
mostCurrent._labelversion.setText(BA.ObjectToCharSequence("Version "+B4AApplication.getVersionName()));
return "";
}
public static String  _labelcontrol_click() throws Exception{
// The label is switched at once rather than at the next timer tick.
if (starter._rboxplayer._running) { 
starter._rboxplayer._stop();
_stopped();
 }else {
starter._rboxplayer._startplayer();
_playing();
 };
return "";
}
public static String  _stopped() throws Exception{
mostCurrent._labelcontrol.setText(BA.ObjectToCharSequence("PLAY"));
return "";
}
public static String  _playing() throws Exception{
mostCurrent._labelcontrol.setText(BA.ObjectToCharSequence("STOP"));
return "";
}
public static String  _showsettings() throws Exception{
Common.StartActivity(mostCurrent.activityBA,settings.getObject());
return "";
}
public static String  _finishactivity() throws Exception{
mostCurrent._activity.Finish();
return "";
}
public static String  _mnusettings_click() throws Exception{
_showsettings();
return "";
}
public static String  _mnureset_click() throws Exception{
starter._rboxplayer._manualreset();
return "";
}
public static String  _mnufullreset_click() throws Exception{
starter._rboxplayer._fullreset();
return "";
}
}
