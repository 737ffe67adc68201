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
    private volatile boolean isOver = false;
    private Handler mHandler = new Handler();

    private HashMap<String, Integer> mTask = new HashMap<>();
    private HashMap<String, EasySemaphore> mLockMap = new HashMap<String, EasySemaphore>();

    public ServerUdp(JobService act) {
        this.mAct = act;

        try {
            this.mUdp = new DatagramSocket(Tools.UPDPORT_SERVER);

            mUdp.setBroadcast(true);

            mCheckMgr = TimeCheckManager.getInstance();

            mDatabase = PassDatabase.getInstance(mAct);
            mClientDatabase = ClientDatabase.getInstance(mAct);

            mReceiverUdp = new ReceiverUdp(this.mUdp, mAct);

            new Thread(this).start();
        } catch (SocketException e) {
            Log.v("easySender", "ServerUdp exception " + e.getMessage() + e.getCause());
            e.printStackTrace();
        }
    }

    /** Ends the receive loop and frees the port. */
    public void close() {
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

        byte[] message = new byte[30720];
        DatagramPacket datagramPacket = new DatagramPacket(message, message.length);

        while (!isOver) {
            try {

                if (mUdp != null && !mUdp.isClosed()) {
                    mUdp.receive(datagramPacket);
                    try {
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

    public void sendOrder(int order, PassData passData, String destIP) {
        Log.v("easySender", "mUdp server sendFile start  = " + destIP + "  " + order);

        // accept (-18) and refuse (-20) are sent by the receiver side
        if (order == -18 || order == -20) {
            mReceiverUdp.sendOrder(order, passData, destIP);
            return;
        }

        try {
            InetAddress ip = InetAddress.getByName(destIP);
            byte[] buf = new byte[30720];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;

            if (order == -19) {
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

    public void reSendText(final String text, final ClientData cd, final PassData pd) {
        try {
            InetAddress ip = InetAddress.getByName(cd.clientIp);

            byte[] buf = new byte[30720];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;
            buf[3] = -17;

            pd.filename = "";
            pd.state = "wait";
            pd.clientData = mClientDatabase.getMyClienData();
            pd.time = String.valueOf(System.currentTimeMillis());
            pd.text = text;

            mDatabase.updateColumn(pd, PassDatabase.COLUMN_TIME, pd.time);

            sendAddTask(pd);
            mDatabase.delete(pd);
            mDatabase.insert(pd);

            byte[] passData = Tools.toByteArray(pd);
            System.arraycopy(passData, 0, buf, 4, passData.length);

            DatagramPacket packet = new DatagramPacket(buf, passData.length + 4, ip, Tools.UPDPORT_SERVER);
            mUdp.send(packet);

            Log.v("easySender", "mUdp server reSendText destIP  = " + cd.clientIp);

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

    public void sendText(final String text, final ClientData cd) {
        try {
            InetAddress ip = InetAddress.getByName(cd.clientIp);

            byte[] buf = new byte[30720];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;
            buf[3] = -17;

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

    public void sendFileList(final Context context, String[] path, ClientData cd) {
        for (int i = 0; i < path.length; i++) {
            final String str = path[i];
            if (new File(str).length() == 0) {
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
        EasySemaphore aphore = mLockMap.get(pd.id);
        if (aphore != null) {
            aphore.setState("failed");
        }

        Intent it = new Intent("timeout");
        it.putExtra("data", pd);
        mAct.sendBroadcast(it);
    }

    private InetAddress getIPAdress(DatagramPacket datagramPacket) {
        return datagramPacket.getAddress();
    }

    private synchronized void handleSendData(DatagramPacket datagramPacket) throws IOException, InterruptedException {
        byte[] data = datagramPacket.getData();
        InetAddress destIP = getIPAdress(datagramPacket);
        String temp = destIP.toString().replace("/", "");

        if (temp.equals(Tools.getLocalHostIp())) {
            return;
        }

        int dataLength = datagramPacket.getLength();

        Intent it = null;

        if (data[0] == 85 && data[1] == -86 && data[2] == -103) {
            int order = data[3];

            switch (order) {
                case -21 :
                    Log.i("easySender", "ORDER_RECEIVE_FINISHED");
                    byte[] passData_byte2 = Arrays.copyOfRange(data, 4, dataLength);
                    PassData passData2 = (PassData) Tools.toObject(passData_byte2, PassData.class);
                    passData2.state = "success";
                    mDatabase.updateColumn(passData2, PassDatabase.COLUMN_STATE, passData2.state);

                    it = new Intent("changeState");
                    it.putExtra("data", passData2);
                    mAct.sendBroadcast(it);

                    break;
                case -20 :
                    byte[] passData_byte4 = Arrays.copyOfRange(data, 4, dataLength);
                    PassData passData4 = (PassData) Tools.toObject(passData_byte4, PassData.class);
                    ShareData.putActionValue(mAct, passData4, "ACTIONL", "ACTION_PASS_RECEVIER_CANCEL");
                    sendCancel(passData4);

                    break;
                case -18 : // 接收对方回复的消息
                    byte[] passData_byte5 = Arrays.copyOfRange(data, 4, dataLength);
                    PassData passData5 = (PassData) Tools.toObject(passData_byte5, PassData.class);
                    passData5.state = "success";

                    mDatabase.updateColumn(passData5, PassDatabase.COLUMN_STATE, passData5.state);

                    mCheckMgr.removeTimeCheck(passData5);
                    break;
            }
        }

    }

    private void sendAddTask(PassData pd) {
        Intent it = new Intent("addTask");
        it.putExtra("data", pd);
        mAct.sendBroadcast(it);
    }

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

            byte[] buf = new byte[30720];

            if (data[0] == 85 && data[1] == -86 && data[2] == -103) {

                int order = data[3];

                switch (order) {
                    case -19 :
                        byte[] passData_byte1 = Arrays.copyOfRange(data, 4, dataLength);
                        PassData passData1 = (PassData) Tools.toObject(passData_byte1, PassData.class);
                        ShareData.putActionValue(mAct, passData1, "ACTIONL", "ACTION_PASS_SENDER_CANCEL");
                        sendCancel(passData1);

                        break;
                    case -17 : // 接收文字请求

                        final byte[] passData_byte2 = Arrays.copyOfRange(data, 4, dataLength);
                        final PassData passData2 = (PassData) Tools.toObject(passData_byte2, PassData.class);

                        Tools.showToast(mAct, "收到发送文字请求 : ");

                        if (JobService.getCurrentUser() == null
                                || !JobService.getCurrentUser().equals(passData2.clientData)) {
                            Tools.sendNotification(mAct, passData2.clientData, passData2);
                        }

                        buf[0] = 85;
                        buf[1] = -86;
                        buf[2] = -103;
                        buf[3] = -18;

                        passData2.state = "success";
                        mDatabase.insert(passData2);
                        mClientDatabase.insert(passData2.clientData);

                        sendAddTask(passData2);

                        // 将消息发回
                        System.arraycopy(passData_byte2, 0, buf, 4, passData_byte2.length);

                        DatagramPacket _packet = new DatagramPacket(buf, passData_byte2.length + 4, destIP, Tools.UPDPORT_SERVER);
                        try {
                            mUdp.send(_packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        break;

                }
            }
        }

        public void sendOrder(int order, PassData passData, String destIP) {
            byte[] buf = new byte[30720];
            buf[0] = 85;
            buf[1] = -86;
            buf[2] = -103;

            if (order == -18) {
                buf[3] = -18;
                passData.state = "accept";

                Log.i("easySender", "passFile PASS_ACCEPT : " + passData.toString());

                mCheckMgr.setTimeCheck(passData, new TimeCheckManager.Callback() {
                    @Override
                    public void onResult() {
                        sendTimeout(passData);
                    }
                }, 1000 * 3);
            }

            if (order == -20) { // 拒绝
                buf[3] = -20;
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
