/*
 * Backs up contacts, SMS, images, audio and video from this device to a peer over TCP port 9913.
 * genBakModel gathers the files from the static mContext, which a BakManager must set first. A
 * ClientFile thread sends a serialized PassData, waits for the getFileName reply, then sends each
 * file as a serialized BakPassModel header plus raw bytes and waits for a one-byte ack. openServer
 * runs a ServerFile per accepted socket, which writes each file into Tools.DESTINATIONPATH and
 * answers PASS_NEXT, or PASS_SUCCESS after the last file; errors become "timeout" broadcasts.
 */
package ej.easyjoy.easysender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ej.easyjoy.data.BakModel;
import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.PassDataUtils;
import ej.easyjoy.easysender.cn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

public class BakManager {
    public static Activity mContext;

    /**
     * Written by the server as plain bytes once it has read the PassData; the client compares it
     * case-insensitively.
     */
    public final static String GET_FILE_NAME_ORDER = "getFileName";
    public final static String PASS_FINISHED = "passFinished";
    public static final int TIME_TICK = 1000;
    public static final int SOCEKT_TIMEOUT = Integer.MAX_VALUE;
    public static final int port = 9913;
    /**
     * One-byte acks the server writes with OutputStream.write(int) and the client reads with
     * InputStream.read(), so both sides must agree on these values.
     */
    private static int PASS_SUCCESS = 1;
    private static int PASS_NEXT = 2;
    private static int PASS_FAILED = 3;
    /**
     * Static, so each new ClientFile replaces the listener for all of them.
     */
    private static OnProgressListener mListener;

    public BakManager(Activity context) {
        mContext = context;

    }

    /**
     * Maps each localized category title to its files: one contacts file from Tools.readContact,
     * one SMS XML from SmsInfoService, and every image, audio and video file Tools returns. Each
     * category is put even with an empty list; if two titles resolve to the same string, the later
     * list replaces the earlier one.
     */
    public static BakModel genBakModel() {
        BakModel model = new BakModel();
        HashMap<String, List<File>> bakFiles = new HashMap<>();

        String contact_title = mContext.getString(R.string.bak_title_contact);
        List<File> contact_list = new ArrayList<>();
        contact_list.add(Tools.readContact(mContext));
        bakFiles.put(contact_title, contact_list);

        String sms_title = mContext.getString(R.string.bak_title_sms);
        List<File> sms_list = new ArrayList<>();
        SmsInfoService smsService = new SmsInfoService(mContext);
        sms_list.add(smsService.createXml());
        bakFiles.put(sms_title, sms_list);

        String pic_title = mContext.getString(R.string.bak_title_pic);
        List<File> pic_list = new ArrayList<>();
        pic_list.addAll(Tools.getAllImageFile(mContext));
        bakFiles.put(pic_title, pic_list);

        String aud_title = mContext.getString(R.string.bak_title_music);
        List<File> aud_list = new ArrayList<>();
        aud_list.addAll(Tools.getAllAudFiles(mContext));
        bakFiles.put(aud_title, aud_list);

        String ved_title = mContext.getString(R.string.bak_title_vedio);
        List<File> ved_list = new ArrayList<>();
        ved_list.addAll(Tools.getAllVedFiles(mContext));
        bakFiles.put(ved_title, ved_list);
        model.setmBakFiles(bakFiles);

        return model;
    }


    public static class ClientFile extends Thread {
        private PassData mPassdata;
        private int mTimeCount;
        private boolean bcanceled = false;
        private boolean bInterupt = false;
        ClientData mClientData;
        Context mContext;
        protected Timer mTimer = new Timer();
        /**
         * buff carries up to 1 MB of file data per write; int_buff receives the server's
         * getFileName reply.
         */
        byte[] buff = new byte[1024 * 1024];
        byte[] int_buff = new byte[50 * 1024];

        /**
         * A field initializer runs before the constructor body, so this reads BakManager.mContext
         * rather than this thread's mContext and snapshots the device's files when the ClientFile
         * is created.
         */
        BakModel mModel = genBakModel();
        private ClientDatabase mClientDatabase;
        private PassDatabase mPassDatabase;

        public ClientFile(Context context, ClientData cd, OnProgressListener listener) {
            mListener = listener;
            mClientDatabase = ClientDatabase.getInstance(context);
            mPassDatabase = PassDatabase.getInstance(context);
            mClientData = cd;
            mContext = context;
            init();
        }


        private void sendProgress(PassData passData) {
            Intent it = new Intent("progress");
            it.putExtra("data", passData);
            mContext.sendBroadcast(it);
        }

        /**
         * Each transfer gets a fresh random UUID and carries this device's ClientData so the
         * server learns who is sending.
         */
        private void init() {
            mPassdata = new PassData();
            mPassdata.id = UUID.randomUUID().toString();
            mPassdata.clientData = mClientDatabase.getMyClienData();
        }

        @Override
        public void run() {
            super.run();
            Socket socket = null;
            FileInputStream fin = null;
            try {
                // Connects to the peer's clientIp on the same port the server side listens on.
                socket = new Socket(mClientData.clientIp, port);
                socket.setTcpNoDelay(true);
                InputStream input = socket.getInputStream();
                final OutputStream output = socket.getOutputStream();
                File src_path = new File(mPassdata.sendPath);

                startCheck();

                // 先发送PassData数据(带本机的ClientData)
                byte[] bytes = Tools.toByteArray(mPassdata);
                output.write(bytes);
                output.flush();
                // 读取文件名字
                int len = input.read(int_buff);

                reset();

                // Any non-empty reply lets the transfer continue, though only getFileName marks
                // the PassData "passing" in PassDatabase; end of stream closes the streams and
                // returns.
                if (len > 0) {
                    String accpet = new String(int_buff, 0, len);
                    if (accpet.equalsIgnoreCase(GET_FILE_NAME_ORDER)) {
                        mPassdata.state = "passing";
                        mPassDatabase.updateColumn(mPassdata, PassDatabase.COLUMN_STATE, mPassdata.state);
                        Log.i("easySender", "tcp pass getFileName Complete : " + accpet);
                    }
                } else {
                    output.close();
                    input.close();
                    socket.close();
                    return;
                }

                //接下来发送每个文件信息
                HashMap<String, List<File>> content = mModel.getmBakFiles();
                Set<String> keys = content.keySet();
                // Counts files, not bytes: 1 contacts file, 1 SMS file, 3 images, 0 audio and 2
                // videos give 7, and curSize runs 1 to 7 so the server can tell the 7th is last.
                int totalsize = 0;
                int curSize = 0;
                for (String key : keys) {
                    totalsize += content.get(key).size();
                }
                for (String key : keys) {
                    for (File f : content.get(key)) {
                        fin = new FileInputStream(f);
                        BakModel.BakPassModel model = new BakModel.BakPassModel();
                        model.filename = Tools.getExpainPath(f.getAbsolutePath());
                        // The server reads exactly filesize body bytes after the header, so this
                        // length of the file at model.filename decides where it expects the next
                        // header.
                        model.filesize = new File(model.filename).length();
                        model.subject = key;
                        model.totalSize = totalsize;
                        curSize += 1;
                        model.curSize = curSize;
                        output.write(Tools.toByteArray(model));
                        output.flush();
                        // 读取发送
                        while (fin.available() != 0) {
                            len = fin.read(buff);
                            output.write(buff, 0, len);
                            output.flush();
                        }
                        // 发送结束等待服务器端回复是否成功
                        fin.close();
                        // Blocks for the server's ack: PASS_NEXT moves to the next file,
                        // PASS_SUCCESS leaves this category's loop, and any other value, including
                        // -1 at end of stream, also goes on to the next file.
                        int flag = input.read();
                        if (flag == PASS_NEXT) {
                            continue;
                        } else if (flag == PASS_SUCCESS) {
                            break;
                        }
                    }
                }
                checkStop();
                output.close();
                socket.close();

            } catch (Exception e) {
                Log.i("easySender", "tcp pass failed : ");
                e.printStackTrace();
                // A transfer already marked cancel does not also broadcast a timeout.
                if (!mPassdata.state.equalsIgnoreCase("cancel")) {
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
                mTimer.cancel();
            }
        }


        /**
         * startCheck and checkStop are empty here and reset only zeroes mTimeCount; being
         * protected, a subclass can override them.
         */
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

    public static class ServerFile extends Thread {

        private static Context mContext;
        private static ServerSocket server = null;
        private final Socket socket;
        private boolean bInterupt = false;
        private boolean bcanceled = false;
        private PassData mPassdata;
        private ClientData mClientData;
        protected boolean bStop;
        int mTimeCount;
        byte[] buff = new byte[1024 * 1024];
        byte[] out_buff = new byte[1024 * 1024];
        protected Timer mTimer = new Timer();

        public ServerFile(final Socket socket) {

            this.socket = socket;
        }

        // 进度
        private void sendProgress(PassData passData) {
            Intent it = new Intent("progress");
            it.putExtra("data", passData);
            mContext.sendBroadcast(it);
        }

        /**
         * Like the other send helpers, broadcasts the PassData under the "data" extra; only the
         * action string differs.
         */
        private void sendAddTask(PassData pd) {
            Intent it = new Intent("addTask");
            it.putExtra("data", pd);
            mContext.sendBroadcast(it);
        }

        /**
         * Stores the context in the static mContext used by every ServerFile's broadcasts, so it
         * must run before any connection is served. The listener closes an earlier server socket,
         * then accepts forever, one ServerFile thread per connection; the loop ends only when
         * accept throws, for example after closeServer closes the socket.
         */
        public static void openServer(final Context mContext) {
            ServerFile.mContext = mContext;
            new Thread() {
                public void run() {
                    try {
                        if (server != null && !server.isClosed()) {
                            server.close();
                        }
                        server = new ServerSocket(port);
                        Log.i("easySender", "tcp pass openServer success : " + server);
                        while (true) {
                            ServerFile sf = new ServerFile(server.accept());
                            sf.start();
                        }

                    } catch (IOException e) {
                        Log.i("easySender", "tcp pass openServer exception");
                    }
                }
            }.start();

        }

        public void closeServer() {
            try {
                server.close();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            Log.i("easySender", "getSDAvailableSize = " + Tools.getSDAvailableSize(mContext));

            InputStream input = null;
            OutputStream output = null;
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                socket.setTcpNoDelay(true);
                byte[] obj_buff;
                // The whole serialized PassData is expected in this first read of up to 1 MB; the
                // client sends nothing more until it gets getFileName back.
                int len = input.read(buff);
                obj_buff = Tools.genCompatBytesArray(buff, len);
                Log.i("easySender", "tcp pass server file length : " + obj_buff.length);
                mPassdata = (PassData) Tools.toObject(obj_buff, PassData.class);
                Log.i("easySender", "tcp pass server file passData : " + PassDataUtils.toString(mPassdata));
                Log.i("easySender", "tcp pass server file isAppOnForeground : " + Tools.isAppOnForeground(mContext));
                mClientData = mPassdata.clientData;
                output.write(GET_FILE_NAME_ORDER.getBytes());
                output.flush();

                int curLength = 0;
                // True whenever the next bytes read begin a new BakPassModel header rather than
                // file data.
                boolean bOneEnd = true;
                BakModel.BakPassModel passModel = null;
                FileOutputStream fout = null;

                while (true) {
                    len = input.read(buff);

                    if (len == -1) {
                        break;
                    }
                    if (bOneEnd) {
                        obj_buff = Tools.genCompatBytesArray(buff, len);
                        Log.i("easySender", "tcp pass server file length : " + obj_buff.length);
                        passModel = (BakModel.BakPassModel) Tools.toObject(obj_buff, BakModel.BakPassModel.class);
                        bOneEnd = false;
                        // the read may hold the file's first bytes after its header
                        curLength = len - Tools.toByteArray(passModel).length;
                        // Only the base name is kept, so same-named files from different folders
                        // map to the same destination path.
                        File file = new File(Tools.DESTINATIONPATH, new File(passModel.filename).getName());
                        file.getParentFile().mkdirs();
                        fout = new FileOutputStream(file);
                        fout.write(buff, len - curLength, curLength);
                    }

                    // Reads no more than the bytes still owed so the next header is not consumed
                    // here: filesize 5000 with curLength 1000 caps reads at 4000. If the header
                    // read already held the whole body the cap is 0, read returns 0 and the file
                    // completes at once.
                    while ((len = input.read(buff, 0, (int) Math.min(buff.length, passModel.filesize - curLength))) != -1) {
                        curLength += len;
                        if (curLength == passModel.filesize) {
                            // The last file (curSize equal to totalSize) gets PASS_SUCCESS and
                            // ends the session; any other file gets PASS_NEXT and bOneEnd so the
                            // outer loop reads the next header.
                            if (passModel.curSize == passModel.totalSize) {
                                fout.write(buff, 0, len);
                                fout.close();
                                output.write(PASS_SUCCESS);
                                break;
                            } else {
                                bOneEnd = true;
                                output.write(PASS_NEXT);
                                output.flush();
                                fout.write(buff, 0, len);
                                fout.close();
                                break;
                            }
                        } else {
                            fout.write(buff, 0, len);
                        }
                    }
                    // Reached with bOneEnd false after the last file or when the peer closed
                    // mid-file; both end the session.
                    if (bOneEnd) {
                        continue;
                    }
                    Log.i("easySender", "tcp pass server over : ");
                    input.close();
                    socket.close();
                    break;
                }
            } catch (Exception e) {
                Log.i("easySender", "tcp pass server exception : ");
                e.printStackTrace();
                // Any read, parse or write error ends the session with a timeout broadcast
                // carrying the PassData received so far.
                sendTimeout(mPassdata);
            } finally {
                try {
                    output.close();
                    input.close();
                    socket.close();
                } catch (Exception e) {
                }
                mTimer.cancel();
            }
        }


        private void sendTimeout(PassData pd) {
            Intent it = new Intent("timeout");
            it.putExtra("data", pd);
            mContext.sendBroadcast(it);
        }

        private void sendCancel(PassData passData) {
            Intent intent = new Intent("cancel");
            intent.putExtra("data", passData);
            mContext.sendBroadcast(intent);
        }

    }

    public interface OnProgressListener {
        void onProgress(String subject, String message, float pecent);
    }
}
