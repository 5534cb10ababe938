package com.syverel.pearl;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator
{
	public Common __c = null;

	public String token = "";
	public String statusMessage = "";
	public String deviceId = "";
	public String storeName = "";
	public boolean running = false;
	public boolean safMode = false;
	public long clientDateTime = 0L;
	public keyvaluestore store = null;
	public String ttlParam = "";
	public Timer fadeTimer = null;

	public boolean isPlaying = false;
	public boolean adsEnabled = false;
	public boolean checkSilence = false;
	public boolean hasError = false;
	public int daysWithoutConnection = 0;

	public main mainActivity = null;

	public static class _trackinfo
	{
		public boolean IsInitialized;

		public String CatalogId;
		public String Url;

		public void Initialize()
		{
			IsInitialized = true;
			CatalogId = "";
			Url = "";
		}

		@Override
		public String toString()
		{
			return BA.TypeToString(this, false);
		}
	}

	public static class ResumableSub_DownloadTimer_Tick extends BA.ResumableSub {
		public ResumableSub_DownloadTimer_Tick(rboxplayer parent) {
			this.parent = parent;
		}
		rboxplayer parent;
		String _dir = "";
		rboxplayer._trackinfo _track = null;
		String _url = "";
		httpjob _job = null;
		long _contentlength = 0L;
		List _headerslist = null;
		byte[] _bytes = null;
		File.OutputStreamWrapper _out = null;
		long _filesize = 0L;
	}

	// Reschedules the polling timer; stops playback when the identity or network settings are missing.
	public static class ResumableSub_GetNext extends BA.ResumableSub {
		public ResumableSub_GetNext(rboxplayer parent, long timeout) {
			this.parent = parent;
			this._timeout = timeout;
		}

		rboxplayer parent;
		long _timeout;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {

		while (true) {
			switch (state) {
			case -1:
				return;

			case 0:
				this.state = 1;
				parent.logTrace("GetNext(" + BA.NumberToString(_timeout) + ")");
				// The timer is disabled first so a pending tick can't fire with the old interval
				// while the new one is being set.
				parent.fadeTimer.setEnabled(false);

				break;
			case 1:
				this.state = 4;

				// Without a device id or token no request can be made, so polling ends here and
				// the settings screen is opened instead of rescheduling.
				if (parent.deviceId.trim().equals("") || parent.token.trim().equals("")) {
					this.state = 3;
				}

				break;
			case 3:
				this.state = 4;
				parent._stop();
				Common.CallSubDelayed(ba, main.getObject(), "Stopped");

				Common.CallSubDelayed(ba, main.getObject(), "ShowSettings");

				if (true) return;
				break;
			case 4:
				this.state = 7;

				// An empty ttlParam stops playback. After the one-second pause the status is set
				// and the sub returns, so no further poll is scheduled.
				if (parent.ttlParam.trim().equals("")) {
					this.state = 6;
				}

				break;
			case 6:
				this.state = 7;
				parent._stop();
				Common.CallSubDelayed(ba, main.getObject(), "Stopped");

				Common.Sleep(parent.getActivityBA(), this, 1000);
				this.state = 13;
				return;
			case 7:
				this.state = 12;

				// Timer intervals below 1 ms are raised to 1 so the timer still fires.
				if (_timeout < 1) {
					this.state = 9;
				}

				break;
			case 9:
				this.state = 12;
				_timeout = 1;

				break;
			case 12:
				this.state = -1;
				;
				parent.fadeTimer.setInterval(_timeout);
				parent.fadeTimer.setEnabled(true);

				break;
			case 13:
				this.state = 7;
				parent.statusMessage = "Network device not found";
				if (true) return;
				break;
			}
		}
		}

	}

	// Handles the poll response according to the HTTP status and the server's sub code.
	public static class ResumableSub_GetNext_Complete extends BA.ResumableSub {
		public ResumableSub_GetNext_Complete(rboxplayer parent, httpjob _job) {
			this.parent = parent;
			this._job = _job;
		}

		rboxplayer parent;
		httpjob _job;
		String _err = "";
		long _lastconnectiondatetime = 0L;
		int _subcode = 0;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {

		while (true) {
			switch (state) {
			case -1:
				return;

			case 0:
				this.state = 1;
				break;
			case 1:
				this.state = 4;

				// A response arriving after the player was stopped is ignored and schedules no
				// further poll.
				if (!parent.running) {
					this.state = 3;
				}

				break;
			case 3:
				this.state = 4;
				if (true) return;
				break;
			case 4:
				this.state = 67;
				// Index in this list picks the branch below: -1 maps to 0, 401 to 1, and so on;
				// 404 appears twice so both 3 and 4 lead to the same error branch. 200 is index
				// 12, 427 is index 13, 512 is index 14, and any status not listed falls to the
				// default.
				switch (BA.switchObjectToInt(_job.status, -1, 401, 403, 404, 404, 405, 406, 412, 500, 501, 502, 503, 200, 427, 512)) {
				case 0:
					this.state = 6;
					break;
				case 1:
					this.state = 27;
					break;
				case 2:
					this.state = 27;
					break;
				case 3:
					this.state = 27;
					break;
				case 4:
					this.state = 27;
					break;
				case 5:
					this.state = 27;
					break;
				case 6:
					this.state = 27;
					break;
				case 7:
					this.state = 27;
					break;
				case 8:
					this.state = 27;
					break;
				case 9:
					this.state = 27;
					break;
				case 10:
					this.state = 27;
					break;
				case 11:
					this.state = 27;
					break;
				case 12:
					this.state = 48;
					break;
				case 13:
					this.state = 54;
					break;
				case 14:
					this.state = 64;
					break;
				default:
					this.state = 66;
					break;
				}
				break;
			case 6:
				this.state = 7;
				parent.isPlaying = false;

				_err = parent.getErrorText(_job);
				parent.checkSilence = false;

				break;
			case 7:
				this.state = 25;

				if (parent.safMode) {
					this.state = 9;
				} else {
				this.state = 24;
			}
			 if (true) break;
			case 9:
				this.state = 10;
				_lastconnectiondatetime = BA.ObjectToLongNumber(parent.store.getValue((Object)("LastConnectionDateTime"),(Object)(parent.clientDateTime),parent.storeName));
				// Whole days since the last stored successful poll, truncated toward zero; 36
				// hours of ticks gives 1. If nothing is stored yet the default is clientDateTime
				// itself, so the count starts at 0.
				parent.daysWithoutConnection = (int) ((parent.clientDateTime-_lastconnectiondatetime)/(double)DateTime.TicksPerDay);
				parent.statusMessage = BA.NumberToString(parent.daysWithoutConnection)+" days without a connection";
				parent.logTrace(BA.NumberToString(_job.status)+". "+_err+". "+parent.statusMessage);

				break;
			case 10:
				this.state = 22;

				// Offline play is only allowed for up to 10 days; past that playback stops but
				// polling continues every 10 seconds.
				if (parent.daysWithoutConnection>10) {
					this.state = 12;
				} else {
				this.state = 14;
			}
			 if (true) break;
			case 12:
				this.state = 22;
				parent._stop();
				parent.getNext((long) (10000));

				break;
			case 14:
				this.state = 15;
			 if (true) break;
			case 15:
				this.state = 18;

				// The schedule is only processed while no error is flagged; a successful poll
				// clears hasError.
				if (!parent.hasError) {
					this.state = 17;
				}

				break;
			case 17:
				this.state = 18;
				parent._processschedule();

				break;
			case 18:
				this.state = 21;

				// Ads are loaded only once per offline stretch, since adsEnabled stays set until a
				// successful poll resets it.
				if (!parent.adsEnabled) {
					this.state = 20;
				}

				break;
			case 20:
				this.state = 21;
				parent._loadadsschedule();

				break;
			case 21:
				this.state = 22;
				parent.getNext((long) (10000));

				break;
			case 22:
				this.state = 25;
				;
				break;
			case 24:
				this.state = 25;
				parent.statusMessage = "Connection failed";
				parent.logTrace(_err);
				parent.getNext((long) (10000));

				break;
			case 25:
				this.state = 67;
				;
				break;
			case 27:
				this.state = 28;
				parent.isPlaying = false;

				_err = parent.getErrorText(_job);
				parent.checkSilence = false;

				break;
			case 28:
				this.state = 46;

				if (parent.safMode) {
					this.state = 30;
				} else {
				this.state = 45;
			}
			 if (true) break;
			case 30:
				this.state = 31;
				_lastconnectiondatetime = BA.ObjectToLongNumber(parent.store.getValue((Object)("LastConnectionDateTime"),(Object)(parent.clientDateTime),parent.storeName));
				parent.daysWithoutConnection = (int) ((parent.clientDateTime-_lastconnectiondatetime)/(double)DateTime.TicksPerDay);
				parent.statusMessage = BA.NumberToString(parent.daysWithoutConnection)+" days without a connection";
				parent.logTrace(BA.NumberToString(_job.status)+". "+_err+". "+parent.statusMessage);

				break;
			case 31:
				this.state = 43;

				// Same 10-day offline limit as the -1 branch, but after stopping the next poll
				// waits 5 minutes instead of 10 seconds.
				if (parent.daysWithoutConnection>10) {
					this.state = 33;
				} else {
				this.state = 35;
			}
			 if (true) break;
			case 33:
				this.state = 43;
				parent._stop();
				parent.getNext((long) (300000));

				break;
			case 35:
				this.state = 36;
			 if (true) break;
			case 36:
				this.state = 39;

				if (!parent.hasError) {
					this.state = 38;
				}

				break;
			case 38:
				this.state = 39;
				parent._processschedule();

				break;
			case 39:
				this.state = 42;

				if (!parent.adsEnabled) {
					this.state = 41;
				}

				break;
			case 41:
				this.state = 42;
				parent._loadadsschedule();

				break;
			case 42:
				this.state = 43;
				parent.getNext((long) (10000));

				break;
			case 43:
				this.state = 46;
				;
				break;
			case 45:
				this.state = 46;
				parent.statusMessage = "Connection failed";
				parent.logTrace(_err);
				parent.getNext((long) (10000));

				break;
			case 46:
				this.state = 67;
				;
				break;
			case 48:
				this.state = 49;
				parent.statusMessage = "";

				break;
			case 49:
				this.state = 52;

				// checkSilence doubles as a "first success after a failure" flag: the reset and
				// clock sync below run once, and later 200 responses skip them.
				if (!parent.checkSilence) {
					this.state = 51;
				}

				break;
			case 51:
				this.state = 52;
				parent.checkSilence = true;
				parent.adsEnabled = false;
				parent.hasError = false;
				parent.syncClientDateTime();

				break;
			case 52:
				this.state = 67;
				;
				parent.daysWithoutConnection = 0;
				// The connection time is saved before the response is applied, so the offline day
				// count restarts from this poll even if applying the data fails.
				parent.store.putValue((Object)("LastConnectionDateTime"), (Object)(parent.clientDateTime), parent.storeName);
				parent.applyServerData(_job.getResponseText());
				// After a success the next poll is 5 minutes out; failures mostly retry after 10
				// seconds.
				parent.getNext((long) (300000));

				break;
			case 54:
				this.state = 55;
				_err = parent.getErrorText(_job);
				_subcode = parent.getSubcode(_job);
				parent.logTrace(BA.NumberToString(_job.status)+" ("+BA.NumberToString(_subcode)+") "+_err);

				break;
			case 55:
				this.state = 62;
				// Server sub codes 500 to 503 keep the player alive and retry in 10 minutes. Codes
				// 2000 to 2005 stop playback and retry in 10 minutes. Any other code stops the
				// player and ends polling.
				switch (_subcode) {
				case 500:
				case 501:
				case 502:
				case 503:
					this.state = 57;
					break;
				case 2000:
				case 2001:
				case 2002:
				case 2003:
				case 2004:
				case 2005:
					this.state = 59;
					break;
				default:
					this.state = 61;
					break;
				}
				break;
			case 57:
				this.state = 62;
				parent.checkSilence = false;
				parent.isPlaying = false;
				parent.statusMessage = _err;
				parent.getNext((long) (10*60000));

				break;
			case 59:
				this.state = 62;
				parent._stop();
				parent.getNext((long) (10*60000));
				parent.statusMessage = _err;

				break;
			case 61:
				this.state = 62;
				parent._stop();
				Common.CallSubDelayed(ba, main.getObject(), "Stopped");

				// The one-second pause lets the Stopped call reach the main activity before the
				// status text is replaced.
				Common.Sleep(parent.getActivityBA(),this,1000);
				this.state = 68;
				return;
			case 62:
				this.state = 67;
				;
				break;
			case 64:
				this.state = 67;
				_err = parent.getErrorText(_job);
				parent.logTrace(BA.NumberToString(_job.status)+" "+_err);
				// A 512 status stops playback but keeps polling every 5 minutes.
				parent._stop();
				parent.getNext((long) (300000));
				parent.statusMessage = _err;

				break;
			case 66:
				this.state = 67;
				parent.checkSilence = false;
				parent.isPlaying = false;

				_err = parent.getErrorText(_job);
				parent.statusMessage = _err;
				parent.logTrace(BA.NumberToString(_job.status)+" "+_err);
				parent.getNext((long) (10000));

				break;
			case 67:
				this.state = -1;
				;
				break;
			case 68:
				this.state = 62;
				parent.statusMessage = _err;

			}
		}
		}

	}


}
