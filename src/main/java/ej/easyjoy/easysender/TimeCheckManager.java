/*
 * Keeps one retry timer per transfer, matched by PassData id, in a lazily created singleton.
 * setTimeCheck starts a timer, resetTime restarts the window and removeTimeCheck cancels it. Each
 * expiry raises pass_timeout_times on the shared PassData. The callback fires once that count is
 * already 3 or more.
 */
package ej.easyjoy.easysender;

import android.util.Log;

import ej.easyjoy.data.PassData;
import ej.easyjoy.data.PassDataID;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimeCheckManager {
	private static TimeCheckManager mInstance;
	List<TimerCheck> mCheckList = new ArrayList<>();
	public void setTimeCheck(PassData pd, Callback callback, int timeout) {
		TimerCheck tc = new TimerCheck(pd, callback, timeout);
		tc.startCheck();
		mCheckList.add(tc);
	}

	/**
	 * Stops every checker with a matching id but removes only the last one matched; remove(null)
	 * does nothing when none match.
	 */
	public void removeTimeCheck(PassData pd) {
		TimerCheck my = null;
		for (TimerCheck tc : mCheckList) {
			if (tc.getID().equals(pd.id)) {
				tc.stop();
				my = tc;
			}
		}
		mCheckList.remove(my);
	}

	/**
	 * Overload for PassDataID; it matches on the id field just like the PassData version.
	 */
	public void resetTime(PassDataID pd) {
		for (TimerCheck tc : mCheckList) {
			if (tc.getID().equals(pd.id)) {
				tc.resetTime();
			}
		}
	}
	
	public void resetTime(PassData pd) {
		for (TimerCheck tc : mCheckList) {
			if (tc.getID().equals(pd.id)) {
				tc.resetTime();
			}
		}
	}
	
	public static TimeCheckManager getInstance() {
		if (mInstance == null) {
			mInstance = new TimeCheckManager();
		}
		return mInstance;
	}
	
	class TimerCheck {

		private PassData mPassdata;
		private Callback mCallback;
		private int mTimeout;
		private Timer mTimer;

		TimerTask mCheckTask = new TimerTask() {

			@Override
			public void run() {
				Log.i("easySender", "TimerCheck timeout");
				mCallback.onResult();
			}
		};

		public TimerCheck(PassData pd, Callback callback, int timeout) {
			mPassdata = pd;
			mCallback = callback;
			mTimeout = timeout;
			mTimer = new Timer();
		}

		/**
		 * Schedules a single run after mTimeout ms. Starting from 0, expiries at counts 0, 1 and 2
		 * restart the wait, and the fourth expiry (count 3) calls onResult and cancels the Timer.
		 */
		public void startCheck() {
			mCheckTask = new TimerTask() {

				@Override
				public void run() {
					if(mPassdata.pass_timeout_times++ >= 3){
						mCallback.onResult();
						mTimer.cancel();
					}else{
						resetTime();
					}
				}
			};
			mTimer.schedule(mCheckTask, mTimeout);
		}

		public String getID() {
			return mPassdata.id;
		}

		public void stop() {
			mCheckTask.cancel();
		}

		/**
		 * Cancels the pending task, then startCheck schedules a fresh one, so each call restarts
		 * the full timeout window.
		 */
		public void resetTime() {
			Log.i("easySender", "TimerCheck resetTime");
			mCheckTask.cancel();
			mCheckTask = new TimerTask() {

				@Override
				public void run() {
					
					Log.i("easySender", "尝试重新传输 : " + mPassdata.pass_timeout_times + "   " + mPassdata.filename);
					if(mPassdata.pass_timeout_times++ >= 3){
						mCallback.onResult();
					}else{
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						resetTime();
					}
				}
			};
			startCheck();
		}
	}

	public interface Callback {

		void onResult();
	}
	
	private TimeCheckManager(){
		
	}
}
