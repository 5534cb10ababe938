/*
 * Service that opens the main activity and then stops itself. restarter_BR starts it, passing on
 * the broadcast it received as an extra. onCreate prepares processBA, and each start command
 * raises service_start, whose handler starts main and calls stopSelf on the current instance.
 */
package com.syverel.pearl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class restarter extends Service {

    static restarter mostCurrent;
	public static BA processBA;
public Common __c = null;
public main _main = null;
public starter _starter = null;
public httputils _httputils = null;
public settings _settings = null;
public utils _utils = null;

public static Class<?> getObject() {
    return restarter.class;
}

/** Boot receiver: starts this service, which opens main. */
public static class restarter_BR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        BA.LogInfo("** Receiver (restarter) OnReceive **");
        android.content.Intent in = new android.content.Intent(context, restarter.class);
        // The received broadcast travels inside the service intent under the b4a_internal_intent
        // key; a null intent adds nothing.
        if (intent != null)
            in.putExtra("b4a_internal_intent", intent);
        context.startService(in);
    }

}
	@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        if (processBA == null) {
            processBA = new BA(this, null, null, "com.syverel.pearl", "com.syverel.pearl.restarter");
            processBA.loadHtSubs(this.getClass());
        }
        processBA.service = this;
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (restarter) Create ***");
        processBA.raiseEvent(null, "service_create");
    }
       @Override
       public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
    	   BA.LogInfo("** Service (restarter) Start **");
    	   // service_start is raised on every start command, so each start opens main again and
    	   // then stops the service.
    	   processBA.raiseEvent(null, "service_start");
		   return android.app.Service.START_NOT_STICKY;
       }

	@Override
	public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (restarter) Destroy **");
        // onDestroy only marks processBA paused; unlike httputils, it raises no service_destroy
        // event.
        processBA.setActivityPaused(true);
    }

@Override
	public IBinder onBind(android.content.Intent intent) {
		return null;
	}
public static String  _process_globals() throws Exception{
return "";
}
public static String  _service_create() throws Exception{
return "";
}
/**
 * Opens main, then stops: the starter service does the rest.
 */
public static String  _service_start() throws Exception{
Common.StartActivity(processBA,main.getObject());
// _service_start is static, so stopSelf goes through mostCurrent, the instance set in onCreate.
mostCurrent.stopSelf();
return "";
}
}
