package ej.easyjoy.easysender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part for the tests and the start: the emulated Wi-Fi on a loopback address, the
 * permissions the app asks for, and the service that the app starts.
 */
public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void wifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    public static void grant() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper (its clock with it) and lets other threads work until done is true, at most 10 s. */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A peer's packet of the app's protocol (0x55 0xAA 0x99, the order, the serialized body), sent from that loopback address. */
    public static void udp(String from, String to, int port, int order, Object body) throws Exception {
        byte[] data = Tools.toByteArray(body);
        byte[] buf = new byte[data.length + 4];
        buf[0] = 0x55;
        buf[1] = (byte) 0xAA;
        buf[2] = (byte) 0x99;
        buf[3] = (byte) order;
        System.arraycopy(data, 0, buf, 4, data.length);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
            socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(to), port));
        }
    }

    /** A finger put down inside v, as the screen delivers it (to the decor view, on-screen coordinates); then 300 ms of real time for the views' timers. */
    public static void pressInside(Activity screen, View v) throws Exception {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t,
                MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 4f, 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that class in the tree below v. */
    public static View find(View v, Class<?> c) {
        if (c.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Creates the services the app has started so far; returns the last one. */
    public static android.app.Service startServices() throws Exception {
        android.app.Service last = null;
        Intent it;
        while ((it = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> c = Class.forName(it.getComponent().getClassName()).asSubclass(android.app.Service.class);
            last = Robolectric.buildService(c, it).create().startCommand(0, 1).get();
            System.out.println("service created: " + c.getName());
        }
        return last;
    }
}
