/*
 * Runs this device's side of a small UDP discovery and presence protocol on port
 * Tools.UPDPORT_CLIENT. Every packet holds the bytes 0x55 0xAA 0x99, then a type byte (0 for a
 * presence check, 1 for an online notice), then a serialized ClientData from offset 4. The
 * constructor binds the socket and starts run, which receives on one thread and hands each packet
 * to handleData. The sender classes share that socket and send from their own threads. A sendTimes
 * counter in each payload marks the step of an exchange, and receivers answer only early steps, so
 * every exchange ends after a few packets.
 */
package ej.easyjoy.easysender;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import ej.easyjoy.data.ClientData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClientUdp implements Runnable {
    private JobService mAct = null;

    private DatagramSocket mUdp;//udp对象

    private volatile boolean isOver = false;

    /**
     * Timers from startCheck, keyed by user uid, so stopCheck can find and cancel the timer for a
     * given user.
     */
    private HashMap<String, Timer> mCheckTimer;

    private ClientDatabase mClientDatabase = null;

    /**
     * If binding fails, for example because the port is already taken, mUdp stays null and no
     * receive thread starts. Later sends then fail inside their own try blocks. Broadcast must be
     * enabled for GetServerResponseThread to send to the subnet broadcast address.
     */
    public ClientUdp(JobService act) {
        mAct = act;
        mCheckTimer = new HashMap<>();
        mClientDatabase = ClientDatabase.getInstance(mAct);
        try {
            Log.i("easySender", "ClientUdp new");
            mUdp = new DatagramSocket(Tools.UPDPORT_CLIENT);
            mUdp.setBroadcast(true);
            new Thread(this).start();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /** Ends the receive loop and frees the port. */
    public void close() {
        // The flag is set before the socket is closed. Closing makes a blocked receive throw, and
        // the loop then sees isOver and exits.
        isOver = true;
        if (mUdp != null) {
            mUdp.close();
        }
    }

    /**
     * Announces this device in two ways, each on a new thread using the shared socket: three
     * broadcasts to the subnet, and a unicast sweep of the /24 when known users exist.
     */
    public void refresh() {
        new Thread(new GetServerResponseThread(0, false)).start();
        new Thread(new SingleGetServerThread(mAct)).start();
    }

    @Override
    public void run() {
        // One buffer is reused for every packet, and handleData reads the payload only up to the
        // packet length.
        byte[] message = new byte[Constant.byteSize];
        while (!isOver) {
            try {
                if (mUdp != null && !mUdp.isClosed()) {
                    DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                    mUdp.receive(datagramPacket);
                    Log.i("trans", "mUdp receive start = client " + mUdp);

                    handleData(datagramPacket);
                }
            } catch (Exception e) {
                // Any failure, including a payload that cannot be deserialized in handleData, is
                // logged and the loop keeps receiving.
                e.printStackTrace();
            }
        }
    }

    private void addOneUser(ClientData data) {
        Log.i("easySender", "添加一个用户 = " + data.clientName);
        // Stores the user through JobService, then broadcasts a refreshUser intent that carries
        // the ClientData to listeners.
        JobService.addOne(data);
        Intent it = new Intent("refreshUser");
        it.putExtra("data", data);
        mAct.sendBroadcast(it);
    }

    /**
     * Runs every 2000 ms after a first delay of 2000 ms, sending a presence packet with sendTimes
     * 4 because times 3 is incremented before sending. The VerifyThread runs on the timer's own
     * thread, and any failure, such as an unresolvable IP, is dropped.
     */
    private void startCheck(final ClientData cd) {
        Timer timer = new Timer();
        mCheckTimer.put(cd.uid, timer);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    new VerifyThread(3, InetAddress.getByName(cd.clientIp)).run();
                } catch (Exception e) {
                }
            }

        }, 2000, 2000);
    }

    private void stopCheck(ClientData cd) {
        // The map entry is removed before the timer is cancelled. cancel stops future runs, and
        // purge drops the cancelled task from the timer's queue.
        Timer timer = mCheckTimer.get(cd.uid);
        mCheckTimer.remove(cd.uid);
        if (null != timer) {
            timer.cancel();
            timer.purge();
        }
    }


    private InetAddress getIPAdress(DatagramPacket datagramPacket) {
        return datagramPacket.getAddress();
    }

    /**
     * 更新一个用户
     *
     * @param data
     */
    private void updateOneUser(ClientData data) {
        Log.i("easySender", "更新一个用户 = " + data.toString());

        JobService.updateOne(data);
        Intent it = new Intent("refreshUser");
        mAct.sendBroadcast(it);
    }

    /**
     * 处理通知信息
     *
     * @param datagramPacket
     * @throws IOException
     * @throws FileNotFoundException
     */
    private synchronized void handleData(DatagramPacket datagramPacket)
            throws IOException, FileNotFoundException {
        // getData returns the whole reused buffer, so dataLength rather than data.length bounds
        // the payload.
        byte[] data = datagramPacket.getData();
        int dataLength = datagramPacket.getLength();
        InetAddress destIP = getIPAdress(datagramPacket);
        // For a received address, InetAddress.toString has the form "/a.b.c.d". Removing the slash
        // gives the dotted string that is compared with the local IP.
        String temp = destIP.toString().replace("/", "");
        Log.i("easySender", "handleData : 上线0" + temp);
        // Packets from this device's own address, such as its own broadcasts coming back, are
        // ignored.
        if (!temp.equals(Tools.getLocalHostIp())) {
            // Packets without the three-byte header, and types other than 0 and 1, are dropped
            // without a reply.
            if (data[0] == (byte) 0x55 && data[1] == (byte) 0xAA && data[2] == (byte) 0x99) {

                switch (data[3]) {
                    case 0:// 在线验证
                        byte[] clientData_byte = Arrays.copyOfRange(data, 4, dataLength);
                        ClientData cd = (ClientData) Tools.toObject(clientData_byte, ClientData.class);
                        Log.i("easySender", "client verify = " + cd.sendTimes);
                        // Presence exchange: checkUserState sends sendTimes 1. The peer sees 1
                        // here and answers with VerifyThread(1), which sends 2. The first device
                        // then sees 2 and reports the peer online. Values above 2 get no reply.
                        if (cd.sendTimes <= 1) {
                            new Thread(new VerifyThread(cd.sendTimes, destIP)).start();
                        } else if (cd.sendTimes == 2) {
                            // The callback is looked up by the uid in the payload, which
                            // VerifyThread fills with the replying device's own uid. The callback
                            // then receives onResult(1).
                            HashMap<String, JobService.stateCallback> list = JobService.getUserStateList();
                            for (String key : list.keySet()) {
                                if (key.equals(cd.uid)) {
                                    list.get(key).onResult(1);
                                }
                            }
                        }
                        break;
                    case 1:// 上线通知
                        clientData_byte = Arrays.copyOfRange(data, 4, dataLength);
                        cd = (ClientData) Tools.toObject(clientData_byte, ClientData.class);
                        Log.i("easySender", "client getOnline = " + cd.clientIp);
                        // The packet's source address replaces the IP carried in the payload, so
                        // the stored user is reached at the address it actually sent from.
                        cd.clientIp = destIP.toString().replace("/", "");
                        addOneUser(cd);
                        // Online exchange: a reply carries sendTimes + 1, and only 0 and 1 are
                        // answered. A sweep packet with 0 gets a reply with 1, which is answered
                        // with 2, and the exchange ends there. A broadcast with 1 gets one reply
                        // with 2, while broadcasts with 2 and 3 are only recorded.
                        if (cd.sendTimes < 2) {
                            new Thread(new GetServerResponseThreadBack(cd.sendTimes, cd.clientIp)).start();
                        }
                        break;
                }
            }
        }
    }

    // 向其他的用户发送返回状态信息
    private void sendUpdate(ClientData cd) {
        Intent it = new Intent("userUpdate");
        it.putExtra("data", cd);
        mAct.sendBroadcast(it);
    }

    public void checkUserState(InetAddress ip) {
        Log.i("easySender", "start checkUserState");
        // Starts a presence exchange at step 0, so the packet sent carries sendTimes 1. The result
        // comes back through the state callback in handleData.
        new Thread(new VerifyThread(0, ip)).start();
    }

    // ping一下目标客户端判断是否在线
    private class VerifyThread implements Runnable {
        private InetAddress destIp = null;
        private int times = 0;

        public VerifyThread(int times, InetAddress destIp) {
            this.times = times;
            this.destIp = destIp;
        }

        @Override
        public void run() {
            try {
                byte[] buf = new byte[Constant.byteSize];
                ClientData cd = new ClientData();
                cd.uid = Tools.getUID();
                // clientIp holds the recipient's address, not the sender's. On receipt, handleData
                // reads only sendTimes and uid from this packet.
                cd.clientIp = destIp.toString().replace("/", "");
                cd.clientName = Tools.getName();
                // times is incremented before use, so a thread built with times n sends sendTimes
                // n + 1.
                cd.sendTimes = ++times;
                byte[] clientData_byte = Tools.toByteArray(cd);

                Log.i("easySender", "VerzifyThread destIP = " + destIp);

                buf[0] = (byte) 0x55;
                buf[1] = (byte) 0xAA;
                buf[2] = (byte) 0x99;
                buf[3] = (byte) 0x00;

                // The serialized data must fit in Constant.byteSize - 4 bytes (30716). A larger
                // payload makes arraycopy throw, and the packet is not sent.
                System.arraycopy(clientData_byte, 0, buf, 4, clientData_byte.length);
                DatagramPacket packet = new DatagramPacket(buf, clientData_byte.length + 4, destIp,
                        Tools.UPDPORT_CLIENT);
                mUdp.send(packet);
            } catch (Exception e) {
                Log.i("easySender", "VerifyThread exception = " + e.getMessage() + "  " + e.getCause());
                e.printStackTrace();
            }
        }

    }

    // 收到在线信息的回复
    private class GetServerResponseThreadBack implements Runnable {
        private String mDestIp = null;
        private int times = 0;

        public GetServerResponseThreadBack(int times, String destip) {
            this.times = times;
            mDestIp = destip;
        }

        public void run() {
            try {
                byte[] buf = new byte[Constant.byteSize];
                // The reply carries this device's own stored data rather than the sender's, so the
                // peer learns who answered.
                ClientData clientData = mClientDatabase.getMyClienData();
                clientData.sendTimes = ++times;
                byte[] clientData_byte = Tools.toByteArray(clientData);

                Log.i("easySender", "GetServerResponseThreadBack destIP = " + InetAddress.getByName(mDestIp));

                buf[0] = (byte) 0x55;
                buf[1] = (byte) 0xAA;
                buf[2] = (byte) 0x99;
                buf[3] = (byte) 0x01;

                System.arraycopy(clientData_byte, 0, buf, 4, clientData_byte.length);
                DatagramPacket packet = new DatagramPacket(buf, clientData_byte.length + 4, InetAddress.getByName(mDestIp),
                        Tools.UPDPORT_CLIENT);
                mUdp.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 向局域网广播本机信息，共发送三次
    private class GetServerResponseThread implements Runnable {
        private int times = 0;

        public GetServerResponseThread(int times, boolean refresh) {
            this.times = times;
        }

        public void run() {
            Log.i("easySender", "GetServerResponseThread start");
            // Sends three times, with sendTimes 1, 2 and 3, because times starts at 0 from refresh
            // and is incremented on each pass.
            int cnt = 0;
            do {
                try {
                    byte[] buf = new byte[Constant.byteSize];

                    String broadcastIP = Tools.getBroadCastIP();

                    InetAddress destIP = InetAddress.getByName(broadcastIP);
                    ClientData clientData = mClientDatabase.getMyClienData();
                    clientData.sendTimes = ++times;
                    byte[] clientData_byte = Tools.toByteArray(clientData);

                    Log.i("easySender", "GetServerResponseThread broadcastIP = " + broadcastIP);
                    Log.i("easySender", "GetServerResponseThread destIP = " + destIP + "   " + clientData_byte.length);

                    buf[0] = (byte) 0x55;
                    buf[1] = (byte) 0xAA;
                    buf[2] = (byte) 0x99;
                    buf[3] = (byte) 0x01;

                    System.arraycopy(clientData_byte, 0, buf, 4, clientData_byte.length);
                    DatagramPacket packet = new DatagramPacket(buf, clientData_byte.length + 4, destIP,
                            Tools.UPDPORT_CLIENT);
                    mUdp.send(packet);
                    // Spaces the three sends 300 ms apart. A failed pass skips this pause and goes
                    // straight to the next pass.
                    Thread.sleep(300);
                } catch (Exception e) {
                    Log.i("easySender", "GetServerResponseThread exception = ");
                    e.printStackTrace();
                }

            } while (++cnt < 3);
        }
    }


    /**
     * Sweeps the local /24 by unicast, sending an online notice with sendTimes 0 to each host
     * address. Every peer that receives it starts the three-step exchange traced in handleData.
     */
    private class SingleGetServerThread implements Runnable {
        private Context mContext = null;

        public SingleGetServerThread(Context context) {
            mContext = context;
        }

        public void run() {
            try {
                ConnectivityManager cm = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.getActiveNetworkInfo();

                WifiManager wm = (WifiManager) mContext.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();

                int ipAddress = wi.getIpAddress();

                String ip = Formatter.formatIpAddress(ipAddress);
                String prefix = ip.substring(0, ip.lastIndexOf(".") + 1);

                List<ClientData> cdList = JobService.getUserData();
                // The sweep runs only when JobService already holds at least one user.
                if (null != cdList && cdList.size() != 0) {

                    // Targets host numbers 0 through 254, which includes this device's own
                    // address. The packet sent to itself is dropped by handleData's own-IP check.
                    for (int i = 0; i < 255; i++) {
                        String testIp = prefix + String.valueOf(i);

                        byte[] buf = new byte[Constant.byteSize];

                        InetAddress destIP = InetAddress.getByName(testIp);
                        ClientData clientData = mClientDatabase.getMyClienData();
                        clientData.sendTimes = 0;
                        byte[] clientData_byte = Tools.toByteArray(clientData);

                        Log.i("easySender", "SingleGetServerThread = " + testIp + "   ");

                        buf[0] = (byte) 0x55;
                        buf[1] = (byte) 0xAA;
                        buf[2] = (byte) 0x99;
                        buf[3] = (byte) 0x01;

                        System.arraycopy(clientData_byte, 0, buf, 4, clientData_byte.length);
                        DatagramPacket packet = new DatagramPacket(buf, clientData_byte.length + 4, destIP,
                                Tools.UPDPORT_CLIENT);
                        // Any exception ends the rest of the sweep, with nothing logged.
                        mUdp.send(packet);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

}
