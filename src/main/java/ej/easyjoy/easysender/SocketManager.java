/*
 * Moves one file over TCP between two devices, with both sides on the fixed port below. openServer
 * runs a background accept loop that starts a ServerFile thread for each connection. That thread
 * reads a serialized PassData header and records the task. It replies with GET_FILE_NAME_ORDER
 * once the transfer is accepted, then streams the bytes into a file under Tools.DESTINATIONPATH.
 * ClientFile connects to the peer's IP, sends the header, waits for any reply and streams the file
 * in 1 MiB chunks. Each loop polls the per-transfer action value in ShareData for cancels, stores
 * state in PassDatabase and broadcasts "addTask", "progress", "cancel" and "timeout" intents to
 * the UI.
 */
package ej.easyjoy.easysender;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.PassDataUtils;
import ej.easyjoy.data.ShareData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.UUID;

public class SocketManager {
	/**
	 * Reply token the receiver writes once the transfer is accepted; ClientFile compares the reply
	 * to it ignoring case.
	 */
	public static final String GET_FILE_NAME_ORDER = "getFileName";
	/**
	 * Shared by ServerSocket in openServer and by the Socket that ClientFile opens, so both
	 * devices must use this same value.
	 */
	public final static int port = 9911;
	public final static String PASS_FINISHED = "passFinished";
	public final static int TIME_TICK = 1000;
	public final static int SOCEKT_TIMEOUT = Integer.MAX_VALUE;
	
	/**
	 * Receiving side: one thread per accepted socket, handling exactly one incoming file.
	 */
	public static class ServerFile extends Thread {
		private Socket socket;
		private boolean bInterupt = false;
		int mTimeCount;
		/**
		 * One 1 MiB buffer is reused for the header read and then for every data chunk.
		 */
		byte[] buff = new byte[1024 * 1024];
		private PassData mPassdata;
		private boolean bcanceled = false;
		private ClientData mClientData;
		private PassDatabase mPassDatabase;
		/**
		 * Static, so every ServerFile shares one listener and one Context; run() needs openServer
		 * to have set mContext first.
		 */
		private static ServerSocket server = null;
		private static Context mContext;
		byte[] out_buff = new byte[1024 * 1024];
		protected boolean bStop;
		protected Timer mTimer = new Timer();

		public ServerFile(Socket socket) {
			
			this.socket = socket;
		}

		private void sendProgress(PassData passDatas) {
			Intent it = new Intent("progress");
			it.putExtra("data", passDatas);
			mContext.sendBroadcast(it);
		}

		private void sendAddTask(PassData pd) {
			Intent it = new Intent("addTask");
			it.putExtra("data", pd);
			mContext.sendBroadcast(it);
		}

		/**
		 * Closing the static listener makes the pending accept() in openServer throw, which ends
		 * its loop through the IOException branch.
		 */
		public void closeServer() {
			try {
				server.close();
			} catch (IOException e) {

			}
		}

		/**
		 * Any previous listener is closed before binding again, so calling this twice rebinds the
		 * port instead of failing with the port in use.
		 */
		public static void openServer(final Context context) {
			mContext = context;
			new Thread() {
				public void run() {
					try {
						if (server != null) {
							if (!server.isClosed()) {
								server.close();
							}
						}
						server = new ServerSocket(port);
						Log.i("easySender", "tcp pass openServer success : " + server);
						while (true) {
							// accept() blocks; each connection gets its own thread, so several
							// transfers can run at once.
							Socket socket = server.accept();
							ServerFile sf = new ServerFile(socket);
							sf.start();
						}
					} catch (IOException e) {
						Log.i("easySender", "tcp pass openServer exception");
					}
				}
			}.start();
		}

		public void run() {
			Log.i("easySender", "getSDAvailableSize = "+Tools.getSDAvailableSize(mContext));
			InputStream input = null;
			OutputStream output = null;
			FileOutputStream fout = null;
			mPassDatabase = PassDatabase.getInstance(mContext);
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
				socket.setTcpNoDelay(true);
				// Expects the whole header to arrive in this single read of up to 1 MiB; the first
				// len bytes are copied out and deserialized.
				int len = input.read(buff) ;
				byte[] obj_buff = Tools.genCompatBytesArray(buff, len);
				Log.i("easySender", "tcp pass server file length : " + obj_buff.length);
				mPassdata = (PassData) Tools.toObject(obj_buff, PassData.class);
				Log.i("easySender", "tcp pass server file passData : " + PassDataUtils.toString(mPassdata));
				Log.i("easySender", "tcp pass server file isAppOnForeground : " + Tools.isAppOnForeground(mContext));
				// isPlainFileName rejects names carrying path parts, so the file cannot be written
				// outside the destination folder.
				if (mPassdata != null && isPlainFileName(mPassdata.filename)) {
					mClientData = mPassdata.clientData;
					// Clears this transfer's action value, so the cancel checks in the receive
					// loop start from an empty action.
					ShareData.putActionValue(mContext, mPassdata, "ACTIONL", "");
					// A notification is posted only when the sender is not the user JobService
					// reports as current.
					if(JobService.getCurrentUser() == null || !JobService.getCurrentUser().equals(mClientData)){
						Tools.sendNotification(mContext, mClientData, mPassdata);
					}
				} else {
					return;
				}
				File file = new File(Tools.DESTINATIONPATH + mPassdata.filename);
				// With autoReceve at 0 the transfer is accepted at once; otherwise the row is
				// polled until its state becomes "accept" or "cancel".
				if (ShareData.getInt(mContext, "autoReceve") == 0) {
					mPassdata.state = "passing";
					mPassDatabase.insert(mPassdata);
					sendAddTask(mPassdata);
					output.write(GET_FILE_NAME_ORDER.getBytes());
					output.flush();
				} else {
					sendAddTask(mPassdata);
					mPassDatabase.insert(mPassdata);
					// wait until the user accepts or cancels the transfer
					while (true) {
						// Polls every 100 ms; the state is changed elsewhere through PassDatabase,
						// and the socket stays open meanwhile.
						this.sleep(100);
						PassData pd = mPassDatabase.getDataByID(mPassdata.id);
						if (pd.state.equals("accept")) {
							output.write(GET_FILE_NAME_ORDER.getBytes());
							output.flush();
							break;
						} else if (pd.state.equals("cancel")) {
							input.close();
							output.close();
							socket.close();
							return;
						}
					}
				}
				// An existing file with the same name is deleted, so the stream starts a new file
				// instead of keeping old content.
				if (file.exists()) {
					file.delete();
				}
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				fout = new FileOutputStream(file);
				startCheck();
				// Ends when read returns -1 (the sender closed its side), on a cancel action, or
				// when bInterupt is set.
				while (true) {
					int curlen = input.read(buff);
					if (curlen != -1) {
						reset();
						// Checked after each chunk is read but before it is written, so on a
						// cancel the chunk just read is dropped.
						if (ShareData.getActionState(mContext, mPassdata, "ACTIONL").equals("ACTION_PASS_SENDER_CANCEL")) {
							mPassdata.state = "cancel";
							Log.i("easySender", "tcp pass server recevier cancel : ");
							sendCancel(mPassdata);
							bcanceled = true;
							Log.i("easySender", "tcp pass server sender cancel : ");
							break;
						}else if (ShareData.getActionState(mContext, mPassdata, "ACTIONL").equals("ACTION_PASS_RECEVIER_CANCEL")) {
							mPassdata.state = "cancel";
							bcanceled = true;
							Log.i("easySender", "tcp pass server recevier cancel : ");
							break;
						}
						if (!bInterupt) {
							fout.write(buff, 0, curlen);
							// Running byte count; the check after the loop compares it with the
							// size the sender announced.
							mPassdata.hasSendSize += curlen;
							mPassdata.curPassData = null;
							Log.i("easySender", "tcp pass server curlen : " + curlen + ",hasSend = " + mPassdata.hasSendSize + ", size = " + mPassdata.size);
							sendProgress(mPassdata);
						} else {
							Log.i("easySender", "tcp pass server recevier bInterupt : ");
							break;
						}
					} else {
						break;
					}
				}
				Log.i("easySender", "tcp pass server over : ");
				reset();
				checkStop();
				// Success needs an exact byte match. Example: size 3,000,000 read as 1,048,576 +
				// 1,048,576 + 902,848 reaches 3,000,000.
				if (mPassdata.hasSendSize == mPassdata.size) {
					mPassdata.state = "success";
					mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
					PassData pd = mPassDatabase.getDataByID(mPassdata.id);
					Log.i("easySender", "tcp pass server sendOrder : " + PassDataUtils.toString(mPassdata) + "     " + mClientData.clientIp);
					// Tells the sender, at the IP from the header, that receiving finished.
					JobService.sendServerOrder(Constant.ORDER_RECEIVE_FINISHED, mPassdata, mClientData.clientIp);
					sendProgress(mPassdata);
					PassDataUtils.toString(pd);
				} else {
					// Short transfer: "failed" if interrupted, "cancel" if a cancel action was
					// seen, otherwise "failed".
					if (bInterupt) {
						mPassdata.state = "failed";
						mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
					} else if (bcanceled) {
						mPassdata.state = "cancel";
						mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
					} else {
						mPassdata.state = "failed";
						mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
					}
				}
				fout.close();
				input.close();
				socket.close();
				return;
			} catch (Exception e) {
				Log.i("easySender", "tcp pass server exception : ");
				e.printStackTrace();
				if(mPassdata != null && !mPassdata.state.equalsIgnoreCase("cancel")){
					sendTimeout(mPassdata);
				}
				checkStop();
			} finally {
				// Close failures here are swallowed, including a null output when the socket
				// failed before its streams were opened.
				try {
					if (fout != null) {
						fout.close();
					}
					output.close();
					input.close();
					socket.close();
				} catch (Exception e) {
				}
			}

		}

		private void sendTimeout(PassData pd) {
			Intent it = new Intent("timeout");
			it.putExtra("data", pd);
			mContext.sendBroadcast(it);
		}

		/**
		 * A name passes only if File.getName() returns it unchanged. "a.txt" passes; "dir/a.txt"
		 * yields "a.txt" and fails, as do ".", ".." and empty.
		 */
		private static boolean isPlainFileName(String name) {
			return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
					&& name.equals(new File(name).getName());
		}

		private void sendCancel(PassData passData) {
			Intent it = new Intent("cancel");
			it.putExtra("data", passData);
			mContext.sendBroadcast(it);
		}

		/**
		 * Hook left empty here; subclasses can override it to start a watchdog.
		 */
		protected void startCheck() {

		}

		/**
		 * Called for each chunk, zeroing the tick counter that a checking subclass could use for
		 * inactivity.
		 */
		protected void reset() {
			mTimeCount = 0;
		}

		protected void checkStop() {
			
		}
	}

	/**
	 * Sending side. The constructor records the task, and start() then runs the transfer on this
	 * thread.
	 */
	public static class ClientFile extends Thread {

		private int mTimeCount;
		private boolean bcanceled = false;
		private PassData mPassdata;
		String mFilePath;
		private boolean bInterupt = false;
		byte[] buff = new byte[1024 * 1024];
		/**
		 * 50 KiB is enough for the short accept reply.
		 */
		byte[] int_buff = new byte[50 * 1024];
		protected Timer mTimer = new Timer();
		ClientData mClientData;
		Context mContext;

		private ClientDatabase mClientDatabase;
		private PassDatabase mPassDatabase;

		/**
		 * Pass null passData for a new transfer or an existing record to resend it; init() picks
		 * the path.
		 */
		public ClientFile(Context context,String path, ClientData cd, PassData passData) {
			mPassdata = passData;
			mFilePath = path;
			mClientDatabase = ClientDatabase.getInstance(context);
			mPassDatabase = PassDatabase.getInstance(context);
			mClientData = cd;
			mContext = context;
			init();
		}
		
		public ClientFile(Context context,String path,ClientData cd) {
			this(context, path, cd, null);
		}

		private void sendProgress(PassData passDatas) {
			Intent it = new Intent("progress");
			it.putExtra("data", passDatas);
			mContext.sendBroadcast(it);
		}

		private void sendAddTask(PassData pd) {
			Intent it = new Intent("addTask");
			it.putExtra("data", pd);
			mContext.sendBroadcast(it);
		}

		/**
		 * A new transfer gets a random UUID id and a size taken from the file length; a resend
		 * resets progress fields and clears its action value.
		 */
		private void init() {
			if (mPassdata == null) {
				mPassdata = new PassData();
				mPassdata.id = UUID.randomUUID().toString();
				mPassdata.serverUid = Tools.getUID();
				mPassdata.clientUid = mClientData.uid;
				mPassdata.clientData = mClientDatabase.getMyClienData();
				mPassdata.sendPath = mFilePath;
				mPassdata.filename = new File(mFilePath).getName();
				mPassdata.dataNumber++;
				mPassdata.state = "passing";
				mPassdata.curPassData = null;
				mPassdata.size  = (int) new File(mFilePath).length();
				mPassdata.bRead = 0;
				mPassDatabase.insert(mPassdata);
				sendAddTask(mPassdata);
				mClientDatabase.insert(mClientData);
			} else {
				mPassdata.state = "passing";
				mPassdata.bRead = 0;
				mPassdata.filename = new File(mPassdata.sendPath).getName();
				mPassdata.curSendSize = 0;
				mPassdata.clientData = mClientDatabase.getMyClienData();
				mPassdata.time = String.valueOf(System.currentTimeMillis());
				mPassdata.curPassData = null;
				mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_TIME, mPassdata.time);
				ShareData.putActionValue(mContext, mPassdata, "ACTIONL", "");
				sendAddTask(mPassdata);
				// Delete followed by insert replaces the stored row with the updated fields under
				// the same id.
				mPassDatabase.delete(mPassdata);
				mPassDatabase.insert(mPassdata);
			}
		}

		public void run() {
			super.run();
			Socket socket = null;
			FileInputStream fin = null;
			try {
				socket = new Socket(mClientData.clientIp, port);
				socket.setTcpNoDelay(true);
				InputStream input = socket.getInputStream();
				OutputStream output = socket.getOutputStream();
				File file = new File(mPassdata.sendPath);
				startCheck();
				// Written in one call so the receiver's single header read can pick it up.
				byte[] passData = Tools.toByteArray(mPassdata);
				output.write(passData, 0, passData.length);
				output.flush();
				// Blocks until the receiver answers. A result of 0 or -1 aborts; any non-empty
				// reply continues to streaming, and only the token updates the state early.
				int len = input.read(int_buff);
				reset();
				if (len > 0) {
					String accpet = new String(int_buff, 0, len);
					if (accpet.equalsIgnoreCase(GET_FILE_NAME_ORDER)) {
						mPassdata.state = "passing";
						mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
						Log.i("easySender", "tcp pass getFileName Complete : " + accpet);
					}
				}else{
					output.close();
					input.close();
					socket.close();
					return;
				}
				Log.i("easySender", "tcp pass client start time " + System.currentTimeMillis());
				Log.i("easySender", "tcp pass client fileSize : " + file.length());
				mPassdata.state = "passing";
				mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
				fin = new FileInputStream(file);
				// available() returning 0 is taken as end of file.
				while (fin.available() != 0) {
					reset();
					if (ShareData.getActionState(mContext, mPassdata, "ACTIONL").equals("ACTION_PASS_SENDER_CANCEL")) {
						mPassdata.state = "cancel";
						Log.i("easySender", "tcp pass client sender cancel : ");
						bcanceled = true;
						break;
					}else if (ShareData.getActionState(mContext, mPassdata, "ACTIONL").equals("ACTION_PASS_RECEVIER_CANCEL")) {
						mPassdata.state = "cancel";
						Log.i("easySender", "tcp pass client recevier cancel : ");
						bcanceled = true;
						break;
					}
					if (bInterupt) {
						break;
					}
					int curlen = fin.read(buff);
					mPassdata.hasSendSize += curlen;
					// Writes the state column on each chunk, so the row is touched once per 1 MiB.
					mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
					Log.i("easySender", "tcp pass client sendFile len : " + curlen + ",hasSend = " + mPassdata.hasSendSize);
					mPassdata.curPassData = null;
					sendProgress(mPassdata);
					// Progress is broadcast before the chunk is written, so the UI count can lead
					// the bytes actually sent.
					output.write(buff, 0, curlen);
					output.flush();
				}
				checkStop();
				if (bInterupt) {
					mPassdata.state = "failed";
					mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
				} else if (bcanceled) {
					mPassdata.state = "cancel";
					mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
				} else {
					mPassdata.state = "failed";
					mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
				}
				output.close();
				fin.close();
				socket.close();
				return;
			} catch (Exception e) {
				Log.i("easySender", "tcp pass failed : ");
				e.printStackTrace();
				// On error, "timeout" is broadcast unless the transfer was cancelled.
				if(!mPassdata.state.equalsIgnoreCase("cancel")){
					sendTimeout(mPassdata);
				}
				checkStop();
			} finally {
				try {
					if (fin != null) {
						fin.close();
					}
					socket.close();
				} catch (Exception e) {
				}
			}

		}

		protected void startCheck() {

		}

		protected void reset() {
			mTimeCount = 0;
		}

		protected void checkStop() {

		}

		private void sendTimeout(PassData pd) {
			Intent it = new Intent("timeout");
			it.putExtra("data", pd);
			mContext.sendBroadcast(it);
		}

	}
}
