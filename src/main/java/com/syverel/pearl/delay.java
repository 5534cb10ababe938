/*
 * One-shot timer that, after a given number of milliseconds, calls back into a target module with
 * a delayed call to "<eventName>_DelayDone". _initialize stores the target and event name and arms
 * the timer. _timer1_tick disables the timer before notifying, so each initialize fires once, and
 * _stoptimer cancels a pending callback.
 */
package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class delay extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4a.BA(_ba, this, htSubs, "com.syverel.pearl.delay");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", delay.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.Timer timer = null;
public Object _targetmodule_ = null;
public String _eventname_ = "";
public com.syverel.pearl.main _main = null;
public com.syverel.pearl.httputils _httputils = null;
public com.syverel.pearl.restarter _restarter = null;
public com.syverel.pearl.settings _settings = null;
public com.syverel.pearl.starter _starter = null;
public com.syverel.pearl.utils _utils = null;
public String  _stoptimer() throws Exception{
timer.setEnabled(__c.False);
return "";
}
public String  _class_globals() throws Exception{
timer = new anywheresoftware.b4a.objects.Timer();
_targetmodule_ = new Object();
_eventname_ = "";
return "";
}
public String  _initialize(BA _ba,Object _targetmodule,String _eventname,long _msdelay) throws Exception{
// The globals below give a second initialize a new timer, so the earlier one is stopped first.
if (timer != null) { 
timer.setEnabled(__c.False);};
innerInitialize(_ba);
_targetmodule_ = _targetmodule;
_eventname_ = _eventname;
// A delay of zero or less, for example -5, becomes 1 ms, so the timer is still armed and fires
// almost at once.
if (_msdelay<=0) { 
_msdelay = 1;};
// A fresh timer is initialized with the delay as its interval; an already initialized one is only
// disabled before being enabled again.
if (timer.IsInitialized()) { 
timer.setEnabled(__c.False);
 }else {
timer.Initialize(ba,"Timer1",_msdelay);
 };
timer.setEnabled(__c.True);
return "";
}
public String  _timer1_tick() throws Exception{
// Disabling the timer before the callback stops repeat ticks, which makes the delay one-shot.
timer.setEnabled(__c.False);
// Notifies the target module with "<eventName>_DelayDone"
__c.CallSubDelayed(ba,_targetmodule_,_eventname_+"_DelayDone");
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
