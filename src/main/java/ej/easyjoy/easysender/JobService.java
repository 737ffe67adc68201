/*
 * Keeps a static, in-memory list of peer devices (ClientData) that the rest of the app reads
 * through static methods, backed by ClientDatabase for peers and PassDatabase for transfer
 * records. onCreate must run first: it sets up the databases, UDP objects, receivers and
 * mUserState that the static methods use. A refresh round clears every entry's beRefreshing flag,
 * re-adds the device's own record, probes through ClientUdp and, after Constant.REFRESH_TIME,
 * drops entries still unflagged and broadcasts "refreshUser". addOne and updateOne set the flag,
 * so entries passed through them before the timer fires survive the round. Network changes and
 * lost connections trigger new rounds, and a lost connection also marks unfinished transfers
 * failed.
 */
package ej.easyjoy.easysender;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.ShareData;
import ej.easyjoy.easysender.cn.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JobService extends Service {
	
	/**
	 * Serves both as the timeout action (run) posted by checkStateCallback and as the token that
	 * lets unSechduleCheck remove that pending post from handler.
	 */
	public interface stateCallback extends Runnable {
		public void  onResult(int result);
	}
	
	/**
	 * Set in onCreate; refresh does nothing while it is null.
	 */
	private static JobService mInstace;
	private static Context mCurScreen;
	private static ClientData mCurrentData;
	private static List<ClientData> mData = new ArrayList<ClientData>();
	private static ClientDatabase mClientDatabse;
	private static PassDatabase mDatabase;
	private static ServerUdp mSendUdp = null;
	private static ClientUdp mClientUdp = null;
	/**
	 * A uid present here means a state check for that peer is outstanding; while it stays, further
	 * checks for the uid are skipped.
	 */
	private static HashMap<String,JobService.stateCallback> mUserState;
	/**
	 * True from the start of a refresh round until mRefreshRunnable finishes, so a second round
	 * cannot start in between.
	 */
	public static boolean isRefreshing = false;
	
	public static void setCurrScreen(Context context)
	{
		mCurScreen = context;
	}

	public static Context getCurrScreen()
	{
		return mCurScreen;
	}
	public static void setCurrentUser(ClientData cd) {
		mCurrentData = cd;
	}



	public static ClientData getCurrentUser() {
		return mCurrentData;
	}

	
	public static ClientUdp getClientUdp() {
		return mClientUdp;
	}

	/**
	 * Returns the listed instance with the same uid, or the argument itself when none matches;
	 * fields are not copied either way.
	 */
	public static ClientData updateClientData(ClientData cd) {
		ClientData temp = cd;
		for (ClientData _cd : mData) {
			if (_cd.uid.equals(cd.uid)) {
				temp = _cd;
				break;
			}
		}
		return temp;
	}

	public static ServerUdp getSendUdp() {
		return mSendUdp;
	}

	public static  List<ClientData> getUserData() {
		return mData;
	}
	
	/**
	 * The stored remark is put on the incoming data first; in the update branch updateOne does not
	 * copy remark, so the listed entry keeps its own.
	 */
	public static void addOne(ClientData data) {
		Log.e("xiaoming", "增加 = " + data.toString());
		ClientData cd = mClientDatabse.getDataByUID(data.uid);
		if(cd != null){
			data.remark = cd.remark;
		}
		// A known uid has its listed entry overwritten in place, so other holders of that object
		// see the new values.
		if (!hasUser(data.uid)) {
			mData.add(data);
			 
		}else{
			updateOne(data);
		}
		Tools.sort(mData);
		// For a new uid this flags the listed object itself; for a known uid updateOne has already
		// flagged the listed entry.
		data.beRefreshing = true;
	}
	
	/**
	 * Copies the peer fields except remark onto every listed entry with the same uid, flags it as
	 * answered and saves it; updateOneWithRemark below does the same but also copies remark.
	 */
	public static void updateOne(ClientData data){
		Log.e("xiaoming", "更新前 = " + data.toString());
			for (ClientData cd : mData) {
				if (cd.uid.equals(data.uid)) {
					cd.clientIp = data.clientIp;
					cd.clientName = data.clientName;
					cd.birthday = data.birthday;
					cd.local = data.local;
					cd.sex =	data.sex;
					cd.nickName = data.nickName;
					cd.phoneType = data.phoneType;
					cd.beRefreshing = true;
					mClientDatabse.update(cd);
				}
			 }
			for (ClientData cd : mData) {
				Log.i("easySender", "updateOne 更新后 = " + cd.toString());
			}
	}
	
	
	public static void updateOneWithRemark(ClientData data){
		Log.e("xiaoming", "updateOneWithRemark 更新前 = " + data.toString());
		for (ClientData cd : mData) {
			
			if (cd.uid.equals(data.uid)) {
				
				cd.clientIp = data.clientIp;
				cd.clientName = data.clientName;
				cd.birthday = data.birthday;
				cd.local = data.local;
				cd.sex =	data.sex;
				cd.nickName = data.nickName;
				cd.remark = data.remark;
				cd.phoneType = data.phoneType;
				cd.beRefreshing = true;
				mClientDatabse.update(cd);
			}
		}
		
		for (ClientData cd : mData) {
			Log.i("easySender", "updateOneWithRemark 更新后 = " + cd.toString());
		}
	}
	
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		
		super.onCreate();
		// Assigned first so the refresh posted at the end of onCreate, and any broadcast-driven
		// refresh, can use this instance.
		mInstace = this;
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Android WiFi drops multicast packets unless a multicast lock is held; it is released in
		// onDestroy.
		mMulticastLock = wifi.createMulticastLock("test wifi");
		mMulticastLock.acquire();

		mDatabase = PassDatabase.getInstance(this);
		mClientDatabse = ClientDatabase.getInstance(this);
		
		SocketManager.ServerFile.openServer(this);
		BakManager.ServerFile.openServer(this);
		
		// Transfers left in wait, passing or accept by an earlier run of the process cannot
		// resume, so they are marked failed at start.
		setPassingToFailed();
		
		ClientData myClient = mClientDatabse.getMyClienData();
		// The own record is created once with a fresh uid; on later starts only its IP is
		// refreshed, as the address can change between networks.
		if(myClient == null){
			myClient = new ClientData();
			myClient.uid = Tools.getUID();
			myClient.clientIp = Tools.getLocalHostIp();
			myClient.clientName = Tools.getName();
			myClient.remark = "";
			myClient.nickName = myClient.clientName;
			myClient.phoneType = Tools.getName();
			myClient.version = Tools.getVersionCode(this);
			mClientDatabse.insert(myClient);
			
			mDatabase.getAll();
			ClientData cd = mClientDatabse.getDataByUID(myClient.uid);
			Tools.showToast(this," myClient = " + cd);
		}else{
			myClient.clientIp = Tools.getLocalHostIp();
			mClientDatabse.update(myClient);
		}

		mScreenReceiver = new ScreenBroadcastReceiver();
		mNewTaskReceiver = new NewTaskReceiver();
		mSendUdp = new ServerUdp(this);
		mClientUdp = new ClientUdp(this);
 
		mUserState = new HashMap<String, JobService.stateCallback>();
		final IntentFilter netWorkIntentFilter = new IntentFilter();
		netWorkIntentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
		netWorkIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		netWorkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetWorkReceiver, netWorkIntentFilter);
		
		
		//创建IntentFilter
		final IntentFilter screenFilter = new IntentFilter();
		//申请得到Action
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		//注册Receiver
		registerReceiver(mScreenReceiver, screenFilter);
		
		
		final IntentFilter newTaskFilter = new IntentFilter();
		newTaskFilter.addAction("addTask");
		registerReceiver(mNewTaskReceiver, newTaskFilter);

		Tools.showToast(this, "service 重启 : " + Build.VERSION.SDK_INT);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		},300);
	}

	/**
	 * Frees the UDP ports, the receivers and the multicast lock, so that a service created again
	 * binds and registers them anew.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mSendUdp.close();
		mClientUdp.close();
		unregisterReceiver(mNetWorkReceiver);
		unregisterReceiver(mScreenReceiver);
		unregisterReceiver(mNewTaskReceiver);
		mMulticastLock.release();
	}
	
	BroadcastReceiver mNetWorkReceiver = new BroadcastReceiver(){
		private String getConnectionType(int type) {
			String connType = "";
			if (type == ConnectivityManager.TYPE_MOBILE) {
				connType = "3G网络数据";
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				connType = "WIFI网络";
			}
			return connType;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered action goes to HotPot first, including the WiFi state actions that
			// the code below ignores.
			HotPot.nReceive(context,intent);
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){  
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);  
                if(info != null){  
                	// A connected, available WiFi network starts a refresh; a connected mobile
                	// network does nothing; any other state fails open transfers and refreshes.
                	if(NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()){  
	                    if(info.getType() == ConnectivityManager.TYPE_WIFI){
	                    	Log.i("easySender","wifi连上");
	                    	refresh();
	                    }
                	}else{
                		Log.i("easySender","wifi断开");
                		// 所有的传输中断
                		setPassingToFailed(); 
                		refresh();
                	}
                }
            }  
		}
	};


	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			    Log.i("easySender","ACTION_SCREEN_ON");
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				if(Tools.doProbability(20f)){
					int time = ShareData.getInt(JobService.this,"openTimes");
					if(time > 3){
						if(canshowAd()){
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the app is in the foreground and the current screen is MainActivity not on
	 * page 2, or a BaseActivity other than SettingActivity; the MainActivity and SettingActivity
	 * checks come first so they get their own answer.
	 */
	private boolean canshowAd() {
		boolean res = false;
		if(Tools.isAppOnForeground(JobService.this)){
			if(mCurScreen instanceof MainActivity){
				MainActivity ma = (MainActivity)mCurScreen;
				if(ma == null || ma.getCurrentPage() == 2){
					res = false;
				}else{
					res = true;
				}
			}else if(mCurScreen instanceof SettingActivity){
				res = false;
			}else if (mCurScreen instanceof BaseActivity) {
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Each record's state must be non-null; records in states other than the three listed are left
	 * as they are.
	 */
	private void setPassingToFailed() {
		List<PassData> list = mDatabase.getAll();
		if(list != null){
			for(PassData pd : list){
				if(pd.state.equals("wait") 
						|| pd.state.equals("passing")
						|| pd.state.equals("accept")){
					pd.state = "failed";
					mDatabase.update(pd);
				}
			}
		}
	}

	

	private class NewTaskReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("addTask")){
				PassData pd = (PassData) intent.getSerializableExtra("data");
				ClientData cd = JobService.getCurrentUser();
				if(cd != null && !cd.uid.equals(pd.clientUid)){
				}
			}
		}
	}
	 
	private  ScreenBroadcastReceiver mScreenReceiver;
	private  NewTaskReceiver mNewTaskReceiver;
	private WifiManager.MulticastLock mMulticastLock;
	public static boolean hasUser(String uid) {
		boolean res = false;
		for(ClientData data:getUserData()){
			if(data.uid.equals(uid)){
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Removes only the first entry with the uid; the break right after remove keeps the for-each
	 * iterator from throwing ConcurrentModificationException.
	 */
	public static  void removeUser(String id) {
		Log.e("xiaoming", "removeUser");
		for(ClientData data:getUserData()){
			if(data.uid.equals(id)){
				mData.remove(data);
				break;
			}
		}
	}

	/**
	 * Runs sendOrder on a new thread each call and returns before it finishes.
	 */
	public static void sendServerOrder(final int order,final PassData pd,final String ip) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSendUdp.sendOrder(order, pd, ip);
			}
		}).start();
		
	}
	
	public static void removePassItem(PassData data) {
		mSendUdp.removeItem(data);
	}

	 
	/**
	 * Removes by equals, unlike removeUser, which matches by uid.
	 */
	public static void deleteOne(ClientData data) {
		mData.remove(data);
	}


	
	/**
	 * Returns false only when a round is in progress or the service is not created; otherwise
	 * true, even if no probe is sent, and the connection toast is only a warning.
	 */
	public static boolean  refresh() {
		boolean res = false;
		do{  
			if(isRefreshing || mInstace == null){
				break;
			}
			res = true;
			
			if(!Tools.isWifi(mInstace) && !Tools.isApOn(mInstace)){
				Toast.makeText(mInstace, mInstace.getResources().getString(R.string.please_connect) ,Toast.LENGTH_SHORT).show();
			}
			// Cancels a pending prune so an earlier round's timer cannot cut this round short.
			handler.removeCallbacks(mRefreshRunnable);
			if (mClientUdp != null) {
				isRefreshing = true;
				if(mData != null){
					for(ClientData _cd:mData){
						_cd.beRefreshing = false;
					}
				}
				
				// Relies on onCreate having inserted the own record; re-adding it with
				// beRefreshing true keeps the own device from being pruned.
				ClientData cd = mClientDatabse.getMyClienData();
				cd.clientIp = Tools.getLocalHostIp();
				cd.beRefreshing = true;
				mClientDatabse.update(cd);
				addOne(cd);
				mClientUdp.refresh();
				handler.postDelayed(mRefreshRunnable,Constant.REFRESH_TIME);
			}
		  } while (false);
		return res;
	}
	
	// Drops users that did not answer the last refresh, then notifies the UI
	private static Runnable mRefreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(mData != null){
				// i advances only when an entry is kept, because removeUser shifts later items
				// down; e.g. [a unflagged, b flagged]: i=0 removes a, b moves to 0, is kept, i
				// becomes 1, loop ends.
				for(int i = 0;i < mData.size();){
					ClientData cd = mData.get(i);
					if(cd.beRefreshing == false){
						removeUser(cd.uid);
					}else{
						i++;
					}
				}
			}
			isRefreshing = false;
			Intent it = new Intent("refreshUser");
			mInstace.sendBroadcast(it);
		}
	};
	public static  boolean isRefreshing() {
		return isRefreshing;
	}
	
	public static  void clear() {
		mData.clear();
	}
	/**
	 * Zeroes taskNum on every listed entry with the uid, not just the first.
	 */
	public static void clearNumber(ClientData cd) {
		for(ClientData _cd:mData){
			if(_cd.uid.equals(cd.uid)){
				_cd.taskNum = 0;
			}
		}
		
	}

	/**
	 * Marks the record cancelled, stores the sender or receiver cancel action under "ACTIONL",
	 * then saves the record.
	 */
	public static void stopPass(Context context,PassData pd,boolean isSender){
		pd.state = "cancel";
		ShareData.putActionValue(context, pd, "ACTIONL",isSender?"ACTION_PASS_SENDER_CANCEL":"ACTION_PASS_RECEVIER_CANCEL" );
		mDatabase.update(pd);
	}
	
	/**
	 * At most one check per uid; when the address lookup or probe throws, the error is ignored but
	 * the callback is still registered and the timeout still scheduled.
	 */
	public static void checkStateCallback(final stateCallback callback,final ClientData cd) {
		if(!mUserState.containsKey(cd.uid)){
			try {
				mClientUdp.checkUserState(InetAddress.getByName(cd.clientIp));
			} catch (Exception e) {
			}
			mUserState.put(cd.uid, callback);
			// After 1000 ms of uptime, run() fires only if removeUserState has not removed the
			// uid; the entry itself stays in the map afterwards.
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					if(mUserState.containsKey(cd.uid)){
						callback.run();
					}
				}
			}, callback, SystemClock.uptimeMillis() + 1000);
		}
	}
	
	public static void unSechduleCheck(stateCallback callback) {
		handler.removeCallbacksAndMessages(callback);
	}
	
	public static  HashMap<String,JobService.stateCallback> getUserStateList(){
		return mUserState;
	}
	public static void removeUserState(String uid) {
		mUserState.remove(uid);
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that initializes the class; only
	 * posted runnables are used, so handleMessage adds nothing.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

}
