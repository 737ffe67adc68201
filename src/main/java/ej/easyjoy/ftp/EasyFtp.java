/*
 * Runs an Apache FtpServer on the device's Wi-Fi address as a process-wide singleton.
 * startFtpServer does its setup on a new thread. It copies users.properties from assets, saves an
 * "anonymous" user rooted at the given directory, binds a listener to the Wi-Fi IP and PORT, then
 * starts the server. It posts 0 or 1 to the callback on the handler's thread. The start thread
 * sets mFtpServer and mUrl, which stopFtp, isConnected and getURL later read or clear.
 */
package ej.easyjoy.ftp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import ej.easyjoy.easysender.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class EasyFtp {
    /**
     * Id of the notification that stopFtp clears through Tools.clearNotfication.
     */
    private static final int NOTIFICATION_ID = 9900;
    private static EasyFtp mInstace;
    public FtpServer mFtpServer = null;
    /**
     * Set on a successful start and cleared on stop, but isConnected() works out its answer from
     * mFtpServer instead of reading this field.
     */
    private boolean isConnected;
    private Callback mCallback;
    /**
     * Context from the last startFtpServer call that passed the running check; stopFtp uses it for
     * the notification and Wi-Fi checks.
     */
    private Context mContext;
    private Handler mHandler;
    private String mUrl;
    /**
     * Not final: stopFtp increments it when off Wi-Fi, so later starts listen on the next port.
     */
    private static int PORT = 2221;
    @SuppressLint("SdCardPath")
    private static final String profilename = "users.properties";
    private static final String filename = Tools.FTPPATH + profilename;

    public interface Callback {
        void onFinish(int result);
    }

    public EasyFtp() {
        this.isConnected = false;
        // A no-argument Handler binds to the constructing thread's Looper, so callbacks run on
        // that thread.
        this.mHandler = new Handler();
    }

    /**
     * Creates the instance on first call and returns that same one afterwards.
     */
    public static EasyFtp getInstance() {
        if (mInstace == null) {
            mInstace = new EasyFtp();
        }
        return mInstace;
    }

    /**
     * WifiManager reports the IPv4 address with the first octet in the lowest byte, so each
     * shift-and-mask pulls out one octet in order; e.g. 0x0101A8C0 gives 192.168.1.1. Masking with
     * 255 also drops the sign bits that >> copies in.
     */
    public String intToIp(int i) {
        return (i & 255) + "." + ((i >> 8) & 255) + "." + ((i >> 16) & 255) + "." + ((i >> 24) & 255);
    }

    /**
     * Does nothing, and never calls back, while a server exists and is not stopped.
     */
    public void startFtpServer(Context context, Callback callback, String rootDir) {
        if (this.mFtpServer == null || this.mFtpServer.isStopped()) {
            this.mContext = context;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000L);
                        String ip = EasyFtp.this.intToIp(((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getIpAddress());
                        FtpServerFactory ftpServerFactory = new FtpServerFactory();
                        File file = new File(EasyFtp.filename);
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        // createNewFile leaves an existing file untouched; the asset copy on the
                        // next line supplies the contents.
                        file.createNewFile();
                        Tools.copyAssets(context, EasyFtp.profilename, EasyFtp.filename);
                        PropertiesUserManagerFactory propertiesUserManagerFactory = new PropertiesUserManagerFactory();
                        BaseUser baseUser = new BaseUser();
                        baseUser.setHomeDirectory(rootDir);
                        baseUser.setName("anonymous");
                        List<Authority> authorities = new ArrayList<>();
                        baseUser.setAuthorities(authorities);
                        ftpServerFactory.setUserManager(propertiesUserManagerFactory.createUserManager());
                        ftpServerFactory.getUserManager().save(baseUser);
                        ListenerFactory listenerFactory = new ListenerFactory();
                        listenerFactory.setPort(EasyFtp.PORT);
                        // Binding to the Wi-Fi IP means the server listens on that address rather
                        // than on every interface.
                        listenerFactory.setServerAddress(ip);
                        EasyFtp.this.mUrl = "ftp://" + ip + ":" + EasyFtp.PORT;
                        ftpServerFactory.addListener("default", listenerFactory.createListener());
                        EasyFtp.this.mFtpServer = ftpServerFactory.createServer();
                        Log.d("", "开启了FTP服务器  ip = " + ip);
                        EasyFtp.this.mFtpServer.start();
                        // The flag is set only after start() returns without throwing.
                        EasyFtp.this.isConnected = true;
                        // Result 0 means started; it is posted through mHandler so the callback
                        // runs on the handler's thread, not on this worker.
                        if (callback != null) {
                            EasyFtp.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(0);
                                }
                            });
                        }
                    } catch (Exception e) {
                        System.out.println("startFtpServer : ");
                        e.printStackTrace();
                        // Any exception in setup or start lands here and reports result 1.
                        if (callback != null) {
                            EasyFtp.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(1);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    public String getURL() {
        return this.mUrl;
    }

    /**
     * Shutdown runs on a new thread and this method returns at once, before the server has
     * stopped.
     */
    public void stopFtp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("", "easyftp Suspended1 == " + EasyFtp.this.mFtpServer.isSuspended());
                    Log.i("", "easyftp Suspended2 == " + EasyFtp.this.mFtpServer.isStopped());
                    if (EasyFtp.this.mFtpServer != null) {
                        Log.i("", "easyftp Suspended3 == " + EasyFtp.this.mFtpServer.isStopped());
                        Log.i("", "easyftp Suspended4 == " + EasyFtp.this.mFtpServer.isStopped());
                        Tools.clearNotfication(EasyFtp.this.mContext, EasyFtp.NOTIFICATION_ID);
                        EasyFtp.this.isConnected = false;
                        // On Wi-Fi the server is stopped. Otherwise stop() is skipped and PORT
                        // moves up by one, e.g. 2221 to 2222, before the reference is dropped.
                        if (Tools.isWifi(EasyFtp.this.mContext)) {
                            EasyFtp.this.mFtpServer.stop();
                        } else {
                            EasyFtp.PORT++;
                        }
                        // Clearing the reference lets the next startFtpServer pass its null check.
                        EasyFtp.this.mFtpServer = null;
                    }
                } catch (Exception e) {
                    // Any exception still clears the reference and the flag, so a later start is
                    // not blocked.
                    EasyFtp.this.mFtpServer = null;
                    EasyFtp.this.isConnected = false;
                }
            }
        }).start();
    }

    public boolean isConnected() {
        // True only while a server exists and is neither stopped nor suspended.
        return (this.mFtpServer == null || this.mFtpServer.isStopped() || this.mFtpServer.isSuspended()) ? false : true;
    }
}
