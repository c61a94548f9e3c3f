/*
 * Tests the app as a guest joining a room that a separate LanServer on port 18766 hosts, with
 * Robolectric shadows supplying a Wi-Fi network. Before each test hostElsewhere creates a room
 * over HTTP and keeps its code and roomId. join() then fills in the host address and code on the
 * home screen, taps join and starts the service. The tests cover a join that plays a move the host
 * sees, a wrong code that ends at home, and cancelling a join that keeps retrying.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The app joins a room that another phone hosts, over the Wi-Fi network (see WifiNetworkShadow). */
@RunWith(RobolectricTestRunner.class)
public class JoinTest extends RoomHarness {
    private LanServer host;
    private String code, roomId;

    @Before public void hostElsewhere() throws Exception {
        // Builds capabilities with the Wi-Fi transport and attaches them to a new network, so the
        // app sees the active network as Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // A network made now, so it carries this test's shadow.
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(network, cm.getActiveNetworkInfo());
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        // The host's rooms are saved in the app cache directory, apart from anything the app
        // itself writes.
        host = new LanServer(new RoomEngine(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.json")), 18766);
        host.start();
        // The host creates the room under the HOST token; code and roomId are kept for joins and
        // direct reads.
        JSONObject state = LanServerTest.post(LAN + "/api/create", new JSONObject().put("token", LanServerTest.HOST)
                .put("opId", "c1").put("name", "房主").toString()).getJSONObject("state");
        code = state.getString("code");
        roomId = state.getString("roomId");
    }

    @After public void closeHost() { host.close(); }

    private View join(String roomCode) {
        View root = home();
        type(root, "房主地址", "127.0.0.1");
        type(root, "6 位房间码", roomCode);
        Ui.click(root, "加入");
        startService();
        return root;
    }

    @Test public void joinsByAddressAndCodeAndPlays() throws Exception {
        View root = join(code);
        // The host's name under black shows the guest has joined and that the host holds black.
        Ui.await("the joined room", () -> Ui.screen(root).contains("黑 房主"));
        Ui.text(root, "等待对方落子");
        // The host reads the room to get the current version. The move it then posts at x 7, y 7,
        // cell 112, carries that version and round 1, so it is not refused as a conflict.
        JSONObject seen = LanServerTest.post(LAN + "/api/state", new JSONObject()
                .put("token", LanServerTest.HOST).put("roomId", roomId).toString()).getJSONObject("state");
        assertEquals("playing", seen.getString("status"));
        LanServerTest.post(LAN + "/api/action", new JSONObject().put("token", LanServerTest.HOST).put("roomId", roomId)
                .put("opId", "m1").put("expectedVersion", seen.getLong("version")).put("round", 1)
                .put("action", "move").put("x", 7).put("y", 7).toString());
        // The guest answers at 113, and the host's board must come to show 2 there.
        move(root, 113);
        Ui.await("my move at the host", () -> LanServerTest.post(LAN + "/api/state", new JSONObject()
                .put("token", LanServerTest.HOST).put("roomId", roomId).toString())
                .getJSONObject("state").getJSONArray("board").getInt(113) == 2);
    }

    @Test public void aWrongCodeEndsAtHomeWithItsError() {
        // Picks a six-digit code certain to differ from the real one.
        View root = join(code.equals("100000") ? "100001" : "100000");
        Ui.await("home", () -> Ui.screen(root).contains("上次联机失败：找不到房间，请检查房间码"));
        // A failed join leaves no session behind.
        assertFalse(GameService.hasSession(RuntimeEnvironment.getApplication()));
    }

    @Test public void cancellingAJoinStillConnectingAbandonsIt() {
        View root = home();
        // Only 127.0.0.1 counts as a private host among loopback addresses, so this join never connects.
        type(root, "房主地址", "127.0.0.2");
        type(root, "6 位房间码", code);
        Ui.click(root, "加入");
        startService();
        // The join keeps retrying, and the reconnecting text shows that the service is running
        // before the cancel.
        Ui.await("the retry", () -> Ui.screen(root).contains("正在重连"));
        Ui.text(root, "正在加入房间…");
        Ui.click(root, "取消");
        Ui.await("home", () -> Ui.screen(root).contains("人机对战"));
        assertFalse(GameService.hasSession(RuntimeEnvironment.getApplication()));
    }
}
