/*
 * Serves an index.html page from assets and a "download" route over HTTP on port 4477 through
 * AndServer. startHttp builds and starts the server on a background thread and posts 0 or 1 to the
 * callback. AndServerTestHandler answers "download" by copying the file at the path
 * Tools.getPackage returns for this app's package name into Tools.APK_FILE, then sending that copy
 * as an attachment. The singleton keeps the context from its first creation for that handler.
 */
package ej.easyjoy.http;

import android.content.Context;
import android.os.Handler;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.website.AssetsWebsite;
import com.yanzhenjie.andserver.website.BasicWebsite;

import ej.easyjoy.easysender.Tools;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;

public class EasyHttp {
    private static EasyHttp mInstace;
    public Context mContext;
    public static final int PORT = 4477;
    private Server mServer;
    /**
     * Created with the instance, so callbacks are posted to the Looper of whichever thread first
     * called getInstance.
     */
    private Handler mHandler = new Handler();

    public interface Callback {
        void onFinish(int result);
    }

    private EasyHttp(Context context) {
        this.mContext = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static EasyHttp getInstance(Context context) {
        if (mInstace == null) {
            mInstace = new EasyHttp(context);
        }
        return mInstace;
    }

    public class MainIndex implements RequestHandler {
        @Override
        public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        }
    }

    public class AndServerTestHandler implements RequestHandler {
        @Override
        public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
            System.out.println("AndServerTestHandler come in");
            // Each request recopies the source file into Tools.APK_FILE, creating the parent
            // folders first, and then streams that copy.
            String apkPath = Tools.getPackage(EasyHttp.this.mContext, Tools.getPackageName(EasyHttp.this.mContext));
            File file = new File(Tools.APK_FILE);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            Tools.copyFile(apkPath, Tools.APK_FILE);
            // An attachment disposition makes browsers save the response under the copy's file
            // name instead of displaying it.
            httpResponse.addHeader("Content-Disposition", "attachment; filename=" + file.getName());
            httpResponse.setEntity(new FileEntity(file, "application/octet-stream"));
        }
    }

    public String getURL() {
        return "http://" + Tools.getLocalHostIp() + ":" + PORT + "/download";
    }

    /**
     * Each call builds and starts a new server and stores it in mServer; this context supplies the
     * assets, while the download handler uses mContext.
     */
    public void startHttp(final Context context, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                    BasicWebsite assetsWebsite = new AssetsWebsite(context.getAssets(), "index.html");
                    AndServer andServer = new AndServer.Build().port(EasyHttp.PORT).website(assetsWebsite).registerHandler("download", new AndServerTestHandler()).build();
                    EasyHttp.this.mServer = andServer.createServer();
                    EasyHttp.this.mServer.start();
                    if (callback != null) {
                        EasyHttp.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinish(0);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception during build or start reports result 1.
                    if (callback != null) {
                        EasyHttp.this.mHandler.post(new Runnable() {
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

    public void stopHttp() {
        // Only a running server is stopped; the reference is kept afterwards.
        if (this.mServer != null && this.mServer.isRunning()) {
            this.mServer.stop();
        }
    }
}
