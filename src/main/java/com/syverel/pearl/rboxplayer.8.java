package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.phone.Phone;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public Common __c = null;
    public String _token = "";
    public String _kvspassword = "";
    public double _version = 0.0;
    public boolean _running = false;
    public boolean _safmode = false;
    public int _currentplayerindex = 0;
    public keyvaluestore _kvs = null;
    public String _ttlparam = "";
    public boolean _rooted = false;
    public Phone _phone = null;
    public main _mainactivity = null;
    public utils _utils = null;

	/**
	 * Continuation for the status request: each case is one step, and state holds the next step,
	 * so a Sleep can return and later resume at the saved state.
	 */
	public static class ResumableSub_SendStatus_Complete extends BA.ResumableSub {
		public ResumableSub_SendStatus_Complete(com.syverel.pearl.rboxplayer parent,httpjob job) {
			this.parent = parent;
			this.job = job;
		}
		com.syverel.pearl.rboxplayer parent;
		httpjob job;
		String text = "";
		boolean isRunning = false;
		List list1 = null;
		String info = "";

		// Runs the remote command that the status request returned.
		@Override
		public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
                return;
            case 0:
                state = 1;
                break;
            case 1:
                // Any non-200 reply goes straight to state 41 and ends the routine without running
                // a command.
                state = 41;
                if (job._status==200) {
                    state = 3;
                }
                break;
            case 3:
                state = 4;
                text = job._getstring();
                break;
            case 4:
                state = 7;
                // An empty reply skips the trace line but still reaches the command switch, where
                // it matches no case and ends at state 40.
                if (text.equals("")==false) {
                    state = 6;
                }
                break;
            case 6:
                state = 7;
                parent._logtrace("Command=" + text);
                break;
            case 7:
                state = 40;
                // The match is case-insensitive and ignores surrounding whitespace, so " reboot "
                // runs REBOOT. Any other text falls through to state 40 and does nothing.
                switch (BA.switchObjectToInt(text.toUpperCase().trim(),"UPDATE","REBOOT","PLAY","STOP","RESET DATA","CACHE CLEAR","INFO")) {
                    case 0: {
                        state = 9;
                        break;
                    }
                    case 1: {
                        state = 11;
                        break;
                    }
                    case 2: {
                        state = 19;
                        break;
                    }
                    case 3: {
                        state = 21;
                        break;
                    }
                    case 4: {
                        state = 23;
                        break;
                    }
                    case 5: {
                        state = 33;
                        break;
                    }
                    case 6: {
                        state = 39;
                        break;
                    }
                }
                break;
            case 9:
                state = 40;
                parent._startupdate();
                break;
            case 11:
                state = 12;
                break;
            case 12:
                state = 17;
                // Without root only a trace line is written, and playback is left running.
                if (parent._rooted) { 
                    state = 14;
                }else {
                    state = 16;
                }
                break;
            case 14:
                state = 17;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._mainactivity.getObject(),"Stopped");
                // Waits 3000 ms after stopping before the device reboots. The routine returns here
                // and resumes at state 42.
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                // The resume state is set after Sleep is called, and this works because Sleep only
                // schedules the resume for a later time. Moving this line after the return would
                // lose the resume point.
                this.state = 42;
                return;
            case 42:
                state = 17;
                parent._logtrace("Reboot");
                parent._utils._rebootdevice(parent.getActivityBA());
                break;
            case 16:
                state = 17;
                parent._logtrace("Reboot not possible");
                break;
            case 17:
                state = 40;
                break;
            case 19:
                state = 40;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._mainactivity.getObject(),"Stopped");
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 43;
                return;
            case 43:
                state = 40;
                // PLAY always restarts from the first player, even if it was already playing,
                // because it stops and waits 3000 ms first.
                parent._currentplayerindex = 0;
                parent._startplaying();
                parent.__c.CallSubDelayed(ba,parent._mainactivity.getObject(),"Playing");
                break;
            case 21:
                state = 40;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._mainactivity.getObject(),"Stopped");
                break;
            case 23:
                state = 24;
                // The running flag is saved before stopping, so only a player that was running
                // before the reset is restarted afterwards.
                isRunning = parent._running;
                break;
            case 24:
                state = 27;
                if (isRunning) { 
                    state = 26;
                }
                break;
            case 26:
                state = 27;
                parent._stop();
                parent.__c.CallSubDelayed(ba,parent._mainactivity.getObject(),"Stopped");
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 44;
                return;
            case 44:
                state = 27;
                break;
            case 27:
                state = 28;
                // One empty list is written under all three keys, which clears the trace log and
                // both history lists under the same password.
                list1 = new List();
                list1.Initialize();
                parent._kvs._putencrypted("TraceLogData",list1.getObject(),parent._kvspassword);
                parent._kvs._putencrypted("HistoryList1",list1.getObject(),parent._kvspassword);
                parent._kvs._putencrypted("HistoryList2",list1.getObject(),parent._kvspassword);
                parent._resetdata();
                break;
            case 28:
                state = 31;
                if (isRunning) { 
                    state = 30;
                }
                break;
            case 30:
                state = 31;
                // After the reset, a second 3000 ms wait comes before playback restarts. A player
                // that was running therefore stays stopped about 6 seconds in all.
                parent.__c.Sleep(parent.getActivityBA(),this,3000);
                this.state = 45;
                return;
            case 45:
                state = 31;
                parent._currentplayerindex = 0;
                parent._startplaying();
                parent.__c.CallSubDelayed(ba,parent._mainactivity.getObject(),"Playing");
                break;
            case 31:
                state = 40;
                break;
            case 33:
                state = 34;
                parent._clearcache();
                break;
            case 34:
                state = 37;
                // The ads schedule is reloaded and processed after clearing the cache only when
                // _safmode is true.
                if (parent._safmode) { 
                    state = 36;
                }
                break;
            case 36:
                state = 37;
                parent._loadadsschedule();
                parent._processschedule();
                break;
            case 37:
                state = 40;
                break;
            case 39:
                state = 40;
                // Each field of the report starts with CR LF, so the logged text begins with a
                // line break and holds one key=value pair per line. The report includes the token.
                info = BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Version="+BA.NumberToString(parent._version)+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"TTLParam="+parent._ttlparam+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"FreeSpace="+BA.NumberToString(parent._utils._getfreespacemb(parent.getActivityBA()))+"MB."+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Token="+parent._token+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Rooted="+BA.ObjectToString(parent._rooted);
                info = info+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"OS=Android"+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"SdkVersion="+BA.NumberToString(parent._phone.getSdkVersion())+BA.ObjectToString(parent.__c.Chr(13))+BA.ObjectToString(parent.__c.Chr(10))+"Package="+parent.__c.Application.getPackageName();
                parent._logtrace(info);
                break;
            case 40:
                state = 41;
                break;
            case 41:
                state = -1;
                break;
        }
    }
}
}
}
