/*
 * Drives the internet-room flow through the app under Robolectric. The RoomHarness helpers are
 * pointed at GameService.INTERNET, the address the app uses, and a LobbyStandIn listening on port
 * 443 with a keystore serves a RoomEngine there. One test creates a room in the UI, lets a guest
 * join, and exchanges a move and a chat message each way. The other joins with a code that does
 * not exist and expects the error on the home screen.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Internet rooms through GameService.INTERNET, which the run points at stubs/' lobby stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InternetRoomTest extends RoomHarness {
    private LobbyStandIn lobby;

    @Before public void startLobby() throws Exception {
        // server is the harness field that the guest helpers and state() use, so it must name the
        // same address the app connects to.
        server = GameService.INTERNET;
        lobby = new LobbyStandIn(new RoomEngine(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lobby.json")),
                443, new File("target/lobby.p12"), "changeit".toCharArray());
    }

    /**
     * Closing after each test frees port 443 for the next lobby.
     */
    @After public void stopLobby() { lobby.close(); }

    @Test public void createsAnInternetRoomThatASecondPlayerJoinsToPlayAndChat() throws Exception {
        View root = home();
        type(root, "昵称", "阿明");
        Ui.click(root, "网络建房");
        startService();
        Ui.await("the room code", () -> Ui.screen(root).contains("房间码"));
        // The guest joins the room whose code the screen now shows.
        guestJoins(root);

        move(root, 112);
        // The host's stone shows as 1 and the guest's reply as 2, so the creator plays black.
        Ui.await("my move at the guest", () -> guestState().getJSONArray("board").getInt(112) == 1);
        guestAction("move", 113);
        Ui.await("the guest's move on my board", () -> state().getJSONArray("board").getInt(113) == 2);

        type(root, "和棋友说点什么", "好棋！");
        Ui.click(root, "发送");
        Ui.await("my message at the guest", () -> guestState().getJSONArray("messages").length() == 1);
        // The guest's chat goes straight to the server with the GUEST token and its own opId,
        // rather than through the UI.
        JSONObject reply = LanServerTest.post(server + "/api/chat", new JSONObject().put("token", LanServerTest.GUEST)
                .put("roomId", state().getString("roomId")).put("opId", "chat1").put("kind", "text").put("text", "承让了").toString());
        assertEquals(true, reply.getBoolean("ok"));
        Ui.await("the guest's message in my bubbles", () -> Ui.screen(root).contains("承让了"));
    }

    @Test public void aJoinByACodeThatDoesNotExistShowsItsErrorAtHome() {
        View root = home();
        type(root, "6 位房间码", "123456");
        Ui.click(root, "网络加入");
        startService();
        // A code with no room sends the app back home, where the last-failure line reports it.
        Ui.await("home", () -> Ui.screen(root).contains("上次联机失败：找不到房间，请检查房间码"));
    }
}
