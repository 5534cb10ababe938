/*
 * Runs HTTP requests for httpjob objects on one shared OkHttp client and routes each answer back
 * to the job that sent it. _submitjob gives the job the next task number, files it in _taskidtojob
 * and executes the request under that number. The client then raises hc_ResponseSuccess or
 * hc_ResponseError with the same number. The handler takes the job out of the map, and
 * _completejob copies the response body into the job's output stream before raising its
 * completion. The client and map are created in _process_globals and must be initialized by
 * _service_create before any job is submitted.
 */
package com.syverel.pearl;

import android.app.Service;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4h.okhttp.OkHttpClientWrapper;

import java.lang.reflect.Method;

public class httputils extends Service {

    static httputils mostCurrent;
	public static BA processBA;
public Common __c = null;
public static OkHttpClientWrapper _hc = null;
public static Map _taskidtojob = null;
public static int _taskcounter = 0;
private ServiceHelper _service;

public static Class<?> getObject() {
    return httputils.class;
}
	@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // processBA is static and outlives service instances in the process, so only the first
        // create builds it and loads the handler table; later creates reuse it.
        if (processBA == null) {
            processBA = new BA(this, null, null, "com.syverel.pearl", "com.syverel.pearl.httputils");
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (httputils) Create ***");
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
    }
		@Override
		public void onStart(android.content.Intent intent, int startId) {
		    onStartCommand(intent, 0, 0);
		}
       @Override
       public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
           // When StarterHelper returns false, the Runnable is not run now but handed to
           // addWaitForLayout. That deferred path raises service_create again before handleStart
           // and then removes the wait.
           if (ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
               public void run() {
                   handleStart(intent);
               }}))
               ;
           else {
            	ServiceHelper.StarterHelper.addWaitForLayout (new Runnable() {
            		public void run() {
                       processBA.setActivityPaused(false);
                       BA.LogInfo("** Service (httputils) Create **");
            		    processBA.raiseEvent(null, "service_create");
					    handleStart(intent);
                        ServiceHelper.StarterHelper.removeWaitForLayout();
            		}
            	});
           }
           processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		    // If the process is killed, Android does not recreate this service on its own; it runs
		    // again only when started again.
		    return android.app.Service.START_NOT_STICKY;
       }
       private void handleStart(android.content.Intent intent) {
    	   BA.LogInfo("** Service (httputils) Start **");
    	   Method startEvent = processBA.htSubs.get("service_start");
    	   if (startEvent != null) {
    		   // service_start is raised with an IntentWrapper only when the loaded handler
    		   // declares a parameter; _service_start here takes one, so the first branch is the
    		   // one used.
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
        BA.LogInfo("** Service (httputils) Destroy **");
        processBA.raiseEvent(null, "service_destroy");
    }

@Override
	public IBinder onBind(android.content.Intent intent) {
		return null;
	}
public static String  _process_globals() throws Exception{
_hc = new OkHttpClientWrapper();
_taskidtojob = new Map();
_taskcounter = 0;
return "";
}
public static String  _service_create() throws Exception{
_hc.Initialize("hc");
_taskidtojob.Initialize();
return "";
}
public static String  _service_start(IntentWrapper _startingintent) throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
return "";
}
/**
 * Sends the job's request. The answer completes the job through hc_ResponseSuccess or
 * hc_ResponseError; each job has its own task id.
 */
public static String  _submitjob(httpjob _job) throws Exception{
// Task ids start at 1 and rise by one per job. The same id is stored in the job, used as the map
// key and passed to Execute, so the event handlers below can find the job again.
_taskcounter = (int) (_taskcounter+1);
_job._taskid = _taskcounter;
_taskidtojob.Put(_taskcounter,_job);
_hc.Execute(processBA,_job._req,_taskcounter);
return "";
}
public static String  _hc_responsesuccess(OkHttpClientWrapper.OkHttpResponse _response,int _taskid) throws Exception{
httpjob _job = (httpjob)(_taskidtojob.Get(_taskid));
// Removing the entry right after the lookup keeps the map holding only jobs still waiting for an
// answer.
_taskidtojob.Remove(_taskid);
_completejob(_job,_response,_response.getStatusCode());
return "";
}
/**
 * statusCode is -1 when nothing answered; the response is then empty.
 */
public static String  _hc_responseerror(OkHttpClientWrapper.OkHttpResponse _response,String _reason,int _statuscode,int _taskid) throws Exception{
httpjob _job = (httpjob)(_taskidtojob.Get(_taskid));
_taskidtojob.Remove(_taskid);
// The status code handed to the job is the one from the error event, not one read from the
// response.
Common.LogImpl("0","HttpUtils: task "+BA.NumberToString(_taskid)+" failed: "+_reason,0);
_completejob(_job,_response,_statuscode);
return "";
}
public static String  _completejob(httpjob _job,OkHttpClientWrapper.OkHttpResponse _response,int _statuscode) throws Exception{
// The whole body is read into memory, and _out is sized to exactly its length and filled with it:
// a 512-byte body gives a 512-byte stream, and an empty body gives an empty one.
byte[] _body = _response.GetBytes();
_job._res = _response;
_job._out.InitializeToBytesArray((int) (_body.length));
_job._out.WriteBytes(_body,0,_body.length);
_job._raisecomplete(_statuscode);
return "";
}
}
