/*
 * Android service that holds the process-wide runtime context and passes its lifecycle callbacks
 * on as named events (create, start, task removed) to the static handlers below. onCreate builds
 * the shared context only once per process: it runs main's global initializer by reflection and
 * loads the handler table, while each service instance gets its own helper. The handlers keep a
 * partial wake lock, a player object and a foreground notification, and they reach the helper
 * through mostCurrent, which onCreate sets.
 */
package com.syverel.pearl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.NotificationWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;

import java.lang.reflect.Method;

public class starter extends Service {
	
    static starter mostCurrent;
	public static BA processBA;
public Common __c = null;
public static fileprovider _fileprovider = null;
public static rboxplayer _rboxplayer = null;
public static int _notificationid = 0;
public static RuntimePermissions _runtimepermissions = null;
public static Phone.PhoneWakeState _wakestate = null;
public main _main = null;
public httputils _httputils = null;
public restarter _restarter = null;
public settings _settings = null;
public utils _utils = null;
private ServiceHelper _service;

public static Class<?> getObject() {
    return starter.class;
}

/**
 * Receiver that starts this service, attaching the received intent as an internal extra when there
 * is one.
 */
public static class starter_BR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        BA.LogInfo("** Receiver (starter) OnReceive **");
        android.content.Intent in = new android.content.Intent(context, starter.class);
        if (intent != null)
            in.putExtra("b4a_internal_intent", intent);
        ServiceHelper.StarterHelper.startServiceFromReceiver(context, in, true, BA.class);
    }

}
	@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // processBA is static and outlives re-creation of the service, so the globals and the
        // handler table are set up only the first time.
        if (processBA == null) {
            processBA = new BA(this, null, null, "com.syverel.pearl", "com.syverel.pearl.starter");
            if (BA.isShellModeRuntimeCheck(processBA)) {
                processBA.raiseEvent2(null, true, "SHELL", false);
            }
            try {
                Class<?> appClass = Class.forName(BA.applicationContext.getPackageName() + ".main");
                appClass.getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                // A failure to find or run main's initializer is rethrown unchecked, which aborts
                // onCreate.
                throw new RuntimeException(e);
            }
            processBA.loadHtSubs(this.getClass());
            anywheresoftware.b4a.objects.ServiceHelper.init();
        }
        _service = new anywheresoftware.b4a.objects.ServiceHelper(this);
        processBA.service = this;
        if (BA.isShellModeRuntimeCheck(processBA)) {
            processBA.raiseEvent2(null, true, "CREATE", true, "com.syverel.pearl.starter", processBA, _service, Common.Density);
        }
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (starter) Create ***");
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
        ServiceHelper.StarterHelper.runWaitForLayouts();
    }
		@Override
		public void onStart(android.content.Intent intent, int startId) {
		    onStartCommand(intent, 0, 0);
		}
       @Override
       public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
           // If the helper returns false, the start is queued until layouts are ready, and the
           // queued path raises service_create itself before the start event.
           if (ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
               public void run() {
                   handleStart(intent);
               }}))
               ;
           else {
            	ServiceHelper.StarterHelper.addWaitForLayout (new Runnable() {
            		public void run() {
                       processBA.setActivityPaused(false);
                       BA.LogInfo("** Service (starter) Create **");
            		    processBA.raiseEvent(null, "service_create");
					    handleStart(intent);
                        ServiceHelper.StarterHelper.removeWaitForLayout();
            		}
            	});
           }
           processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		    // Asks the system not to recreate the service on its own after it has been killed.
		    return android.app.Service.START_NOT_STICKY;
       }
       @Override
       public void onTaskRemoved(android.content.Intent rootIntent) {
           super.onTaskRemoved(rootIntent);
           processBA.raiseEvent(null, "service_taskremoved");
       }
       private void handleStart(android.content.Intent intent) {
    	   BA.LogInfo("** Service (starter) Start **");
    	   // The start handler is looked up by name. If it declares parameters it gets a wrapped
    	   // intent, otherwise it is called with none; if no handler exists, nothing happens.
    	   Method startEvent = processBA.htSubs.get("service_start");
    	   if (startEvent != null) {
    		   if (startEvent.getParameterTypes().length > 0) {
    			   IntentWrapper jiw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
    			   processBA.raiseEvent(null, "service_start", jiw);
    		   }
    		   else {
    			   processBA.raiseEvent(null, "service_start");
    		   }
    	   }
       }
	
	@Override
	public void onDestroy() {
        super.onDestroy();
        // No destroy event is raised from this callback, so _service_destroy does not run here.
        BA.LogInfo("** Service (starter) Destroy (ignored)**");
    }

@Override
	public IBinder onBind(android.content.Intent intent) {
		return null;
	}
/**
 * Returns false for every error.
 */
public static boolean  _application_error(B4AException _error,String _stacktrace) throws Exception{
return false;
}
public static NotificationWrapper  _createnotification(String _message) throws Exception{
NotificationWrapper _notification = null;
_notification = new NotificationWrapper();
// Low importance and no sound keep the notification quiet; the title is the app label and the
// target is main.
_notification.Initialize2(NotificationManager.IMPORTANCE_LOW);
_notification.setSound(false);
_notification.setIcon("icon");
_notification.SetInfoNew(processBA,BA.ObjectToCharSequence(B4AApplication.getLabelName()),BA.ObjectToCharSequence(_message),main.getObject());
return _notification;
}
public static String  _process_globals() throws Exception{
_fileprovider = new fileprovider();
_rboxplayer = new rboxplayer();
// The start and stop calls share this id, so they act on the same notification.
_notificationid = 1;
_runtimepermissions = new RuntimePermissions();
_wakestate = new Phone.PhoneWakeState();
return "";
}
public static String  _service_create() throws Exception{
_fileprovider._initialize(processBA);
// The partial wake lock taken here is released in the destroy and task-removed handlers.
_wakestate.PartialLock(processBA);
// Delete a cached update package if one is present
if (File.Exists(File.getDirInternalCache(),"update.apk")) {
File.Delete(File.getDirInternalCache(),"update.apk");
 };
// The player is initialised after the file provider and wake lock, then given the app label and
// version code.
_rboxplayer._initialize(processBA);
_rboxplayer._appname = B4AApplication.getLabelName();
_rboxplayer._androidversion = B4AApplication.getVersionCode();
return "";
}
public static String  _service_destroy() throws Exception{
_wakestate.ReleasePartialLock();
mostCurrent._service.StopForeground(_notificationid);
return "";
}
public static String  _service_start(IntentWrapper _startingintent) throws Exception{
// Stops the helper's automatic foreground mode and starts main if main is paused.
mostCurrent._service.StopAutomaticForeground();
if (Common.IsPaused(processBA,main.getObject())) { 
Common.StartActivity(processBA,main.getObject());};
return "";
}
public static String  _service_taskremoved() throws Exception{
// Clean-up order: release the wake lock, drop the notification, stop the player, then ask main to
// run FinishActivity.
_wakestate.ReleasePartialLock();
mostCurrent._service.StopForeground(_notificationid);
_rboxplayer._stop();
Common.CallSubNew(processBA,main.getObject(),"FinishActivity");
return "";
}
public static String  _startforegroundwithmessage(String _msg) throws Exception{
// Uses mostCurrent, so it needs onCreate to have run first.
mostCurrent._service.StartForeground(_notificationid,(Notification)(_createnotification(_msg).getObject()));
return "";
}
public static String  _stopforegroundservice() throws Exception{
// Stops the notification that was shown under the shared id.
mostCurrent._service.StopForeground(_notificationid);
return "";
}
}
