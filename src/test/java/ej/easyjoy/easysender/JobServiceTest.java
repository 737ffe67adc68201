package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

/** J3: the service the app starts records this device, fails broken transfers and opens its ports. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {

    @Test
    public void creationStoresOwnRowFailsLeftTransfersAndBindsThePorts() throws Exception {
        Host.wifi("127.0.0.2");
        PassDatabase passes = PassDatabase.getInstance(Host.app());
        String[] states = {"wait", "passing", "accept", "success", "cancel", "failed"};
        for (String state : states) {
            PassData pd = new PassData();
            pd.id = state;
            pd.state = state;
            passes.insert(pd);
        }

        android.app.Service service = Host.startServices();

        ClientData own = ClientDatabase.getInstance(Host.app()).getMyClienData();
        assertEquals(Tools.getUID(), own.uid);
        assertEquals("127.0.0.2", own.clientIp);
        String[] after = {"failed", "failed", "failed", "success", "cancel", "failed"};
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], after[i], passes.getDataByID(states[i]).state);
        }

        Host.await("TCP 9911 and 9913 listen", () -> listens(9911) && listens(9913));
        assertThrows(BindException.class, () -> new ServerSocket(9911));
        assertThrows(BindException.class, () -> new ServerSocket(9913));
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_SERVER));
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_CLIENT));

        // a destroyed service frees its UDP ports, so the one created after it binds them again
        service.onDestroy();
        Host.await("UDP ports freed", () -> binds(Tools.UPDPORT_SERVER) && binds(Tools.UPDPORT_CLIENT));
        Robolectric.buildService(JobService.class).create();
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_SERVER));
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_CLIENT));
    }

    private static boolean binds(int port) {
        try (DatagramSocket s = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean listens(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
