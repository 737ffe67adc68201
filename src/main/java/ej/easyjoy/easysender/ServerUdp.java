/*
 * Runs a UDP endpoint on a fixed port that sends and answers small control messages for passing
 * text and file offers between devices. Every datagram carries a three-byte marker, an order byte
 * at index 3, then a serialized PassData. The constructor binds the socket and starts a thread
 * running run(). That loop hands each packet first to the inner ReceiverUdp, which handles
 * requests aimed at this device, and then to handleSendData, which handles replies to requests
 * this device sent. Both paths update PassDatabase and ClientDatabase and tell the UI through
 * broadcast Intents, while TimeCheckManager broadcasts a timeout when a three-second timer set
 * after a send is not removed first.
 */
package ej.easyjoy.easysender;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.ShareData;
import ej.easyjoy.easysender.cn.R;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class ServerUdp implements Runnable {

    private JobService mAct;
    private DatagramSocket mUdp;
    private TimeCheckManager mCheckMgr;
    private PassDatabase mDatabase;
    private ClientDatabase mClientDatabase;
    private ReceiverUdp mReceiverUdp;
    /**
     * Volatile so that close(), called from another thread, is seen by the receive loop in run().
     */
    private volatile boolean isOver = false;
    private Handler mHandler = new Handler();

    private HashMap<String, Integer> mTask = new HashMap<>();
    /**
     * Keyed by PassData id; sendTimeout marks a present entry "failed" when that transfer's timer
     * fires.
     */
    private HashMap<String, EasySemaphore> mLockMap = new HashMap<String, EasySemaphore>();

    public ServerUdp(JobService act) {
        this.mAct = act;

        // If binding the port fails, the exception is only logged, the remaining fields stay null
        // and the receive thread is never started.
        try {
            this.mUdp = new DatagramSocket(Tools.UPDPORT_SERVER);

            // Allows this socket to send to broadcast addresses as well as single hosts.
            mUdp.setBroadcast(true);

            mCheckMgr = TimeCheckManager.getInstance();

            mDatabase = PassDatabase.getInstance(mAct);
            mClientDatabase = ClientDatabase.getInstance(mAct);

            // The receiver shares this socket, so its replies also leave from the server port.
            mReceiverUdp = new ReceiverUdp(this.mUdp, mAct);

            // Started only after every field is set, because run() immediately uses mUdp and
            // mReceiverUdp.
            new Thread(this).start();
        } catch (SocketException e) {
            Log.v("easySender", "ServerUdp exception " + e.getMessage() + e.getCause());
            e.printStackTrace();
        }
    }

    /** Ends the receive loop and frees the port. */
    public void close() {
        // The flag is set before closing: close() makes the blocked receive() throw, the loop
        // catches it, re-checks isOver and exits.
        isOver = true;
        if (mUdp != null) {
            mUdp.close();
        }
    }

    public DatagramSocket getSocket() {
        return mUdp;
    }

    private void sendCancel(PassData passData) {
        Intent it = new Intent("cancel");
        it.putExtra("data", passData);
        mAct.sendBroadcast(it);
    }

    public void run() {

        // One buffer is reused for every packet, so bytes past getLength() may be left over from
        // an earlier, longer packet; the handlers copy only the first getLength() bytes.
        byte[] message = new byte[Constant.byteSize];
        DatagramPacket datagramPacket = new DatagramPacket(message, message.length);

        while (!isOver) {
            try {

                if (mUdp != null && !mUdp.isClosed()) {
                    mUdp.receive(datagramPacket);
                    try {
                        // Each handler checks the marker and acts only on its own orders, so
                        // passing every packet to both is harmless. Any exception is caught below,
                        // so one bad packet does not end the loop.
                        mReceiverUdp.handleReceiverData(datagramPacket);
                        handleSendData(datagramPacket);
                    } catch (InterruptedException e) {
                        Log.v("trans", e.toString());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a datagram as marker, order, then payload. For example, a 100-byte serialized
     * PassData gives a 104-byte packet sent to the peer's server port. A payload longer than
     * Constant.byteSize minus 4 makes arraycopy throw, and the catch below only logs it.
     */
    public void sendOrder(int order, PassData passData, String destIP) {
        Log.v("easySender", "mUdp server sendFile start  = " + destIP + "  " + order);

        // accept (-18) and refuse (-20) are sent by the receiver side
        if (order == Constant.ORDER_ACCEPT_PASS || order == Constant.ORDER_RECEIVER_CANCEL_PASS) {
            mReceiverUdp.sendOrder(order, passData, destIP);
            return;
        }

        try {
            InetAddress ip = InetAddress.getByName(destIP);
            byte[] buf = new byte[Constant.byteSize];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;

            if (order == Constant.ORDER_SENDER_CANCEL_PASS) {
                // Set before serializing so the peer receives the cancel state inside the payload.
                passData.state = "cancel";
            }

            buf[3] = (byte) order;
            byte[] passData_byte = Tools.toByteArray(passData);
            System.arraycopy(passData_byte, 0, buf, 4, passData_byte.length);

            DatagramPacket packet = new DatagramPacket(buf, passData_byte.length + 4, ip, Tools.UPDPORT_SERVER);
            mUdp.send(packet);

            Log.v("easySender", "mUdp server sendFile destIP  = " + destIP);

        } catch (Exception e) {
            Log.v("easySender", "mUdp server sendFile exception ");
            e.printStackTrace();
        }
    }

    public void removeItem(PassData pd) {
        Intent it = new Intent("removeItem");
        it.putExtra("data", pd);
        mAct.sendBroadcast(it);
    }

    /**
     * Resends an existing text entry. The entry's filename, state, sender data, time and text are
     * reset before it is serialized. The old row is deleted and reinserted so the stored record
     * matches the refreshed fields. The UI is told to add the task before the packet goes out.
     */
    public void reSendText(final String text, final ClientData cd, final PassData pd) {
        try {
            InetAddress ip = InetAddress.getByName(cd.clientIp);

            byte[] buf = new byte[Constant.byteSize];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;
            buf[3] = Constant.ORDER_SENDER_SEND_TEXT;

            pd.filename = "";
            pd.state = "wait";
            pd.clientData = mClientDatabase.getMyClienData();
            pd.time = String.valueOf(System.currentTimeMillis());
            pd.text = text;

            // Writes the new time to the existing row before that row is deleted and replaced
            // below.
            mDatabase.updateColumn(pd, PassDatabase.COLUMN_TIME, pd.time);

            sendAddTask(pd);
            mDatabase.delete(pd);
            mDatabase.insert(pd);

            byte[] passData = Tools.toByteArray(pd);
            System.arraycopy(passData, 0, buf, 4, passData.length);

            DatagramPacket packet = new DatagramPacket(buf, passData.length + 4, ip, Tools.UPDPORT_SERVER);
            mUdp.send(packet);

            Log.v("easySender", "mUdp server reSendText destIP  = " + cd.clientIp);

            // If no success reply removes this timer within three seconds, sendTimeout marks the
            // transfer failed and broadcasts "timeout".
            mCheckMgr.setTimeCheck(pd, new TimeCheckManager.Callback() {
                @Override
                public void onResult() {
                    sendTimeout(pd);
                }
            }, 1000 * 3);

        } catch (Exception e) {
            Log.v("easySender", "mUdp server reSendText exception ");
            e.printStackTrace();
        }
    }

    /**
     * Creates a new text entry with a random UUID id, stores it and the peer, and sends it. The
     * peer echoes the same bytes back with a success order, and handleSendData then stops the
     * timer started here.
     */
    public void sendText(final String text, final ClientData cd) {
        try {
            InetAddress ip = InetAddress.getByName(cd.clientIp);

            byte[] buf = new byte[Constant.byteSize];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;
            buf[3] = Constant.ORDER_SENDER_SEND_TEXT;

            final PassData pd = new PassData();
            pd.id = UUID.randomUUID().toString();
            pd.text = text;
            pd.serverUid = Tools.getUID();
            pd.clientUid = cd.uid;
            pd.filename = "";
            pd.state = "wait";
            pd.clientData = mClientDatabase.getMyClienData();

            sendAddTask(pd);
            mDatabase.insert(pd);
            mClientDatabase.insert(cd);

            byte[] passData = Tools.toByteArray(pd);
            System.arraycopy(passData, 0, buf, 4, passData.length);

            DatagramPacket packet = new DatagramPacket(buf, passData.length + 4, ip, Tools.UPDPORT_SERVER);
            mUdp.send(packet);

            Log.v("easySender", "mUdp server sendText destIP  = " + cd.clientIp);

            mCheckMgr.setTimeCheck(pd, new TimeCheckManager.Callback() {
                @Override
                public void onResult() {
                    sendTimeout(pd);
                }
            }, 1000 * 3);

        } catch (Exception e) {
            Log.v("easySender", "mUdp server sendText exception ");
            e.printStackTrace();
        }
    }

    /**
     * Skips any path whose File.length() is 0, which includes missing files, and shows a toast
     * naming it. Each remaining path gets its own ClientFile thread.
     */
    public void sendFileList(final Context context, String[] path, ClientData cd) {
        for (int i = 0; i < path.length; i++) {
            final String str = path[i];
            if (new File(str).length() == 0) {
                // Posted through mHandler so the toast is shown on the thread that created the
                // handler, not on the caller's thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.file) + Tools.getThumFileName(str, 18) + context.getResources().getString(R.string.not_exists), Toast.LENGTH_SHORT).show();
                    }
                }, 10);
                continue;
            }
            new SocketManager.ClientFile(mAct, path[i], cd).start();
        }
    }

    private void sendTimeout(PassData pd) {
        // The lock is optional; the timeout broadcast below is sent either way.
        EasySemaphore semaphore = mLockMap.get(pd.id);
        if (semaphore != null) {
            semaphore.setState("failed");
        }

        Intent it = new Intent("timeout");
        it.putExtra("data", pd);
        mAct.sendBroadcast(it);
    }

    private InetAddress getIPAdress(DatagramPacket datagramPacket) {
        return datagramPacket.getAddress();
    }

    /**
     * Handles replies to this device's own requests. Synchronized so its database and timer
     * updates do not interleave with other calls on this object.
     */
    private synchronized void handleSendData(DatagramPacket datagramPacket) throws IOException, InterruptedException {
        byte[] data = datagramPacket.getData();
        InetAddress destIP = getIPAdress(datagramPacket);
        String temp = destIP.toString().replace("/", "");

        // Drops packets whose source is this device's own address, such as echoes of its own
        // broadcasts.
        if (temp.equals(Tools.getLocalHostIp())) {
            return;
        }

        int dataLength = datagramPacket.getLength();

        Intent it = null;

        if (data[0] == 85 && data[1] == -86 && data[2] == -103) {
            int order = data[3];

            switch (order) {
                case Constant.ORDER_RECEIVE_FINISHED :
                    Log.i("easySender", "ORDER_RECEIVE_FINISHED");
                    // Copies only bytes 4 up to the packet length, so leftovers in the reused
                    // buffer are not deserialized.
                    byte[] finishedBytes = Arrays.copyOfRange(data, 4, dataLength);
                    PassData finishedData = (PassData) Tools.toObject(finishedBytes, PassData.class);
                    finishedData.state = "success";
                    mDatabase.updateColumn(finishedData, PassDatabase.COLUMN_STATE, finishedData.state);

                    it = new Intent("changeState");
                    it.putExtra("data", finishedData);
                    mAct.sendBroadcast(it);

                    break;
                case Constant.ORDER_RECEIVER_CANCEL_PASS :
                    byte[] cancelBytes = Arrays.copyOfRange(data, 4, dataLength);
                    PassData cancelData = (PassData) Tools.toObject(cancelBytes, PassData.class);
                    ShareData.putActionValue(mAct, cancelData, "ACTIONL", "ACTION_PASS_RECEVIER_CANCEL");
                    sendCancel(cancelData);

                    break;
                case Constant.ORDER_SENDER_TEXT_RECEIVE_SUCCESS : // 接收对方回复的消息
                    byte[] answerBytes = Arrays.copyOfRange(data, 4, dataLength);
                    PassData answerData = (PassData) Tools.toObject(answerBytes, PassData.class);
                    answerData.state = "success";

                    mDatabase.updateColumn(answerData, PassDatabase.COLUMN_STATE, answerData.state);

                    // Stops the three-second timer started by sendText or reSendText, so no
                    // timeout is reported for a delivered text.
                    mCheckMgr.removeTimeCheck(answerData);
                    break;
            }
        }

    }

    private void sendAddTask(PassData pd) {
        Intent it = new Intent("addTask");
        it.putExtra("data", pd);
        mAct.sendBroadcast(it);
    }

    /**
     * Handles incoming requests and replies for the receiving role on the shared socket. It reuses
     * the outer class's databases, timer manager and broadcast helpers.
     */
    public class ReceiverUdp {

        private JobService mAct;
        private DatagramSocket mUdp;

        public ReceiverUdp(DatagramSocket udp, JobService act) {
            this.mAct = act;
            this.mUdp = udp;
        }

        private synchronized void handleReceiverData(DatagramPacket datagramPacket) throws IOException, InterruptedException {

            byte[] data = datagramPacket.getData();
            InetAddress destIP = getIPAdress(datagramPacket);
            String temp = destIP.toString().replace("/", "");

            if (temp.equals(Tools.getLocalHostIp())) {
                return;
            }

            int dataLength = datagramPacket.getLength();

            // Reply buffer; only the text-request case fills and sends it.
            byte[] buf = new byte[Constant.byteSize];

            if (data[0] == 85 && data[1] == -86 && data[2] == -103) {

                int order = data[3];

                switch (order) {
                    case Constant.ORDER_SENDER_CANCEL_PASS :
                        byte[] cancelBytes = Arrays.copyOfRange(data, 4, dataLength);
                        PassData cancelData = (PassData) Tools.toObject(cancelBytes, PassData.class);
                        ShareData.putActionValue(mAct, cancelData, "ACTIONL", "ACTION_PASS_SENDER_CANCEL");
                        sendCancel(cancelData);

                        break;
                    case Constant.ORDER_SENDER_SEND_TEXT : // 接收文字请求

                        final byte[] textBytes = Arrays.copyOfRange(data, 4, dataLength);
                        final PassData textData = (PassData) Tools.toObject(textBytes, PassData.class);

                        Tools.showToast(mAct, "收到发送文字请求 : ");

                        // A notification is raised only when no conversation user is set or that
                        // user is not the sender.
                        if (JobService.getCurrentUser() == null
                                || !JobService.getCurrentUser().equals(textData.clientData)) {
                            Tools.sendNotification(mAct, textData.clientData, textData);
                        }

                        buf[0] = 85;
                        buf[1] = -86;
                        buf[2] = -103;
                        buf[3] = Constant.ORDER_SENDER_TEXT_RECEIVE_SUCCESS;

                        // Stored as already successful on this side, before the acknowledgement is
                        // sent.
                        textData.state = "success";
                        mDatabase.insert(textData);
                        mClientDatabase.insert(textData.clientData);

                        sendAddTask(textData);

                        // 将消息发回
                        System.arraycopy(textBytes, 0, buf, 4, textBytes.length);

                        // Replies to the source address but on the fixed server port, not the
                        // packet's source port.
                        DatagramPacket _packet = new DatagramPacket(buf, textBytes.length + 4, destIP, Tools.UPDPORT_SERVER);
                        try {
                            mUdp.send(_packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        break;

                }
            }
        }

        /**
         * Sends an accept or refuse answer. Accept marks the data "accept" and starts a
         * three-second timeout. Refuse marks it "cancel" and also broadcasts the cancel locally,
         * so this device's UI updates without waiting on the network.
         */
        public void sendOrder(int order, PassData passData, String destIP) {
            byte[] buf = new byte[Constant.byteSize];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;

            if (order == Constant.ORDER_ACCEPT_PASS) {
                buf[3] = Constant.ORDER_ACCEPT_PASS;
                passData.state = "accept";

                Log.i("easySender", "passFile PASS_ACCEPT : " + passData.toString());

                mCheckMgr.setTimeCheck(passData, new TimeCheckManager.Callback() {
                    @Override
                    public void onResult() {
                        sendTimeout(passData);
                    }
                }, 1000 * 3);
            }

            if (order == Constant.ORDER_RECEIVER_CANCEL_PASS) { // 拒绝
                buf[3] = Constant.ORDER_RECEIVER_CANCEL_PASS;
                passData.state = "cancel";
                Log.i("easySender", "passFile PASS_REFUSE");

                sendCancel(passData);
            }

            byte[] passData_byte = Tools.toByteArray(passData);
            System.arraycopy(passData_byte, 0, buf, 4, passData_byte.length);

            try {
                DatagramPacket _packet = new DatagramPacket(buf, passData_byte.length + 4, InetAddress.getByName(destIP), Tools.UPDPORT_SERVER);
                mUdp.send(_packet);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
