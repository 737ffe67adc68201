/*
 * Gathers the app's static helpers for the device id, network state, storage paths, file copying,
 * notifications, media and contact export, and QR images. The only shared state is the application
 * context that init stores. getUID, getLocalHostIp and getBroadCastIP read it, so they must not
 * run before init. The path constants are worked out when the class loads, through getSDCardPath,
 * which needs no context. Most of the file helpers report failure by a return value (-1, null,
 * false or "") and a log line, and do not throw.
 */
package ej.easyjoy.easysender;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.ShareData;
import ej.easyjoy.easysender.cn.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers. The members without a Context argument use the application context that
 * EasySenderApplication hands over through init.
 */
public class Tools {
    public static final int UPDPORT_SERVER = 9910;
    public static final int UPDPORT_CLIENT = 9912;

    /**
     * Built when the class loads. They only use getSDCardPath, so they are ready even before init
     * runs.
     */
    public static final String DESTINATIONPATH = getSDCardPath() + "/EasySender/";
    public static final String FTPPATH = getSDCardPath() + "/EasySender/ftp/";
    public static final String APK_FILE = getSDCardPath() + "/EasySender/apk/EasySender.apk";

    private static Context mContext;

    public static void init(Context context) {
        // The application context is kept, not the caller's, so a static field never holds on to
        // an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Made once and kept, so the same id comes back after a restart.
     */
    public static synchronized String getUID() {
        // synchronized makes two first calls that run at the same time agree on one id. Without
        // it, each could make and store a different UUID.
        String uid = ShareData.getString(mContext, "myUID");
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            ShareData.put(mContext, "myUID", uid);
        }
        return uid;
    }

    public static String getName() {
        return Build.MODEL;
    }

    public static String getLocalHostIp() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    public static String getBroadCastIP() {
        String ip = getLocalHostIp();
        return ip.substring(0, ip.lastIndexOf(".") + 1) + "255";
    }

    public static byte[] toByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // obj and everything it refers to must be Serializable. If not, writeObject throws an
            // IOException and the method returns null.
            oos.writeObject(obj);
            oos.flush();
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            Log.i("easySender", "toByteArray exception = " + e);
            return null;
        }
    }

    /**
     * Gives null when the bytes are no serialized object of that class.
     */
    public static Object toObject(byte[] bytes, Class<?> cls) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object obj = ois.readObject();
            ois.close();
            // This check also turns a null object into a null result.
            if (cls.isInstance(obj)) {
                return obj;
            }
        } catch (Exception e) {
            Log.i("easySender", "toObject exception = " + e);
        }
        return null;
    }

    public static byte[] genCompatBytesArray(byte[] buff, int len) {
        // Copies the first len bytes. A len above buff.length pads the copy with zeros.
        return Arrays.copyOf(buff, len);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getScaleSize(Context context, float dp) {
        return dp * getScale(context);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Counts only when the active network is Wi-Fi and is connected, not while it is still
        // connecting.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * The hotspot state is only reachable through WifiManager's hidden isWifiApEnabled.
     */
    public static boolean isApOn(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any failure while looking up or calling the method counts as the hotspot being off.
            return (Boolean) wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isCanUse(Context context) {
        return isWifi(context) || isApOn(context);
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Root of the first storage whose removable flag equals removable, "" when there is none.
     */
    public static String getStoragePath(Context context, boolean removable) {
        // These are the app's own folders, one for each storage volume. Cutting at
        // "/Android/data/" gives the root of the volume, so
        // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0".
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir != null && Environment.isExternalStorageRemovable(dir) == removable) {
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    // If the marker is not found, or is at the very start, the app folder is
                    // returned as it is.
                    return index > 0 ? path.substring(0, index) : path;
                }
            }
        }
        return "";
    }

    public static boolean fileExsits(String path) {
        return new File(path).exists();
    }

    /**
     * Returns 0 on success and -1 on failure. A file is never copied onto itself, since opening
     * the target would empty the source.
     */
    public static int copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Canonical paths also catch the same file reached through ".." or links.
            // getCanonicalPath may throw, and that is then caught below as a failure.
            if (new File(from).getCanonicalPath().equals(new File(to).getCanonicalPath())) {
                return -1;
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buff = new byte[64 * 1024];
            int len;
            // Copies in blocks of up to 64 KB until read returns -1. Only the len bytes read each
            // time are written.
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            return 0;
        } catch (Exception e) {
            Log.i("easySender", "copyFile exception = " + e);
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean delete(String path) {
        return deleteFile(path);
    }

    /**
     * Callable from any thread: the toast is posted to the main looper.
     */
    public static void showToast(final Context context, final String text) {
        // Toast needs a looper thread, so the work is posted to the main thread from any caller.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Only this process's own entry counts, and only at foreground importance.
                if (info.pid == Process.myPid()
                        && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The own device first, then the others by nickname.
     */
    public static void sort(List<ClientData> list) {
        final String myUid = getUID();
        Collections.sort(list, new Comparator<ClientData>() {
            @Override
            public int compare(ClientData a, ClientData b) {
                boolean aSelf = myUid.equals(a.uid);
                boolean bSelf = myUid.equals(b.uid);
                // When one side is this device and the other is not, this device goes first. Only
                // two other devices are compared by nickname.
                if (aSelf != bSelf) {
                    return aSelf ? -1 : 1;
                }
                // A null nickname sorts as "", ahead of any name.
                String aName = a.nickName == null ? "" : a.nickName;
                String bName = b.nickName == null ? "" : b.nickName;
                return aName.compareToIgnoreCase(bName);
            }
        });
    }

    /**
     * One notification per sender (its id comes from the sender's uid); tapping it opens the chat
     * with that sender.
     */
    public static void sendNotification(Context context, ClientData cd, PassData pd) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "easySender";
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        // The sender's number is both the request code and the notification id. A new message from
        // the same sender replaces its notification, and FLAG_UPDATE_CURRENT refreshes that
        // sender's extras only.
        int id = ClientDatabase.getUIDNumber(cd);
        Intent it = new Intent(context, SendActivity.class);
        it.putExtra("clientData", cd);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23 the intent is made immutable, since nothing needs to fill it in later.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(context, id, it, flags);
        // The title is the remark, or the nickname when there is no remark. The text is the
        // message text, or the file name when there is no text.
        String title = TextUtils.isEmpty(cd.remark) ? cd.nickName : cd.remark;
        String text = TextUtils.isEmpty(pd.text) ? pd.filename : pd.text;
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        nm.notify(id, builder.build());
    }

    public static void clearNotfication(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public static String getSDAvailableSize(Context context) {
        StatFs stat = new StatFs(getSDCardPath());
        // The block count is cast to long before multiplying, so large volumes do not overflow an
        // int. For example, 3,000,000 blocks of 4096 bytes is about 12.3 billion, beyond the int
        // limit.
        long size = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        return Formatter.formatFileSize(context, size);
    }

    public static List<File> getAllImageFile(Context context) {
        return queryFiles(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA);
    }

    public static List<File> getAllVedFiles(Context context) {
        return queryFiles(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA);
    }

    public static List<File> getAllAudFiles(Context context) {
        return queryFiles(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA);
    }

    private static List<File> queryFiles(Context context, android.net.Uri uri, String column) {
        List<File> list = new ArrayList<File>();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // MediaStore can keep rows for files that are gone, so only paths that still exist
                // are returned.
                if (path != null && new File(path).exists()) {
                    list.add(new File(path));
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Writes every contact name with its phone numbers to a vCard file and returns that file.
     */
    public static File readContact(Context context) {
        File file = new File(context.getFilesDir(), "contact.vcf");
        Map<String, List<String>> contacts = new HashMap<String, List<String>>();
        List<String> names = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Phone rows come one per number. They are grouped by display name, in the order
                // each name first appears, so one card lists all of that name's numbers. Two
                // contacts with the same name share one card.
                if (!contacts.containsKey(name)) {
                    contacts.put(name, new ArrayList<String>());
                    names.add(name);
                }
                contacts.get(name).add(cursor.getString(1));
            }
            cursor.close();
        }
        try {
            PrintWriter writer = new PrintWriter(file, "UTF-8");
            for (String name : names) {
                // Each card is written as vCard 3.0 lines ending in CRLF: BEGIN, VERSION and FN,
                // then one TEL line per number, then END.
                writer.print("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\n");
                for (String number : contacts.get(name)) {
                    writer.print("TEL:" + number + "\r\n");
                }
                writer.print("END:VCARD\r\n");
            }
            writer.close();
        } catch (IOException e) {
            Log.i("easySender", "readContact exception = " + e);
        }
        return file;
    }

    /**
     * True with the given chance in percent.
     */
    public static boolean doProbability(float percent) {
        // Math.random gives values from 0 up to but not including 1, so percent 0 never gives true
        // and percent 100 always does. For example, 25 gives true for draws below 0.25.
        return Math.random() * 100 < percent;
    }

    public static boolean isCN(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static int getVersionCode(Context context) {
        try {
            // versionCode is the integer build number, not the version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Path of that package's APK, null when it is not installed.
     */
    public static String getPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The file's name, cut to max characters with ".." in the middle: two thirds from the start,
     * the rest from the end (18 keeps the first 12 and the last 6, as the item views do).
     */
    public static String getThumFileName(String path, int max) {
        String name = new File(path).getName();
        if (name.length() <= max) {
            return name;
        }
        // Keeps max*2/3 characters from the start and max-head from the end, so the result is
        // max+2 long. For example, a 30-character name with max 18 becomes 12 + ".." + 6 = 20
        // characters.
        int head = max * 2 / 3;
        return name.substring(0, head) + ".." + name.substring(name.length() - (max - head));
    }

    public static String getExpainPath(String path) {
        File file = new File(path);
        try {
            // If the canonical path cannot be worked out, the absolute path is used instead,
            // without resolving "..".
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Overwrites dest with the named asset. A failure is only logged, and may leave a part-written
     * file.
     */
    public static void copyAssets(Context context, String assetName, String dest) {
        try {
            InputStream in = context.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(dest);
            byte[] buff = new byte[8 * 1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.i("easySender", "copyAssets exception = " + e);
        }
    }

    /**
     * Black modules on white, 500 x 500 px; null when the text cannot be encoded.
     */
    public static Bitmap createQRBitmap(String text) {
        int size = 500;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 leaves a quiet zone one module wide inside the 500 px square.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // The pixels are stored row by row at y*size+x, which is the layout setPixels
                    // reads with stride size.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            Log.i("easySender", "createQRBitmap exception = " + e);
            return null;
        }
    }
}
