/*
 * Runs a room hosted through MainActivity and GameService from start to finish, on top of the
 * harness. The host acts through the screen while the second seat sends HTTP requests to the room
 * server, and each step waits on either the screen or the service's snapshot before the next one.
 * The tests cover a full game with a win, a restart, a resignation, a score reset and leaving the
 * room; chat with text and a sticker; returning to the room from a new activity; the latency
 * readout; and a port that is already taken.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A room hosted on this phone, with a second player over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest extends RoomHarness {
    @Test public void hostsARoomPlaysToAWinRestartsResignsAndLeaves() throws Exception {
        View root = hostRoom();
        String code = state().getString("code");
        Ui.text(root, "房间码 " + code);
        Ui.text(root, "等待对手加入");
        guestJoins(root);
        Ui.text(root, "黑 阿明（你）");

        // The host plays the top row at cells 0 to 4 and the guest answers on the second row at
        // 15+x. For x=2 the host taps (2,0) and the guest plays cell 17, which is (2,1). After the
        // host's fifth stone at cell 4 the loop breaks, so the guest never blocks the row.
        for (int x = 0; x < 5; x++) {
            move(root, x);
            if (x == 4) break;
            // The lambdas below need an effectively final copy of x.
            int at = x;
            // The guest's action is built from the version it last saw, so it waits until the
            // host's stone (1 on the board) has reached the snapshot.
            Ui.await("my move at the guest", () -> state().getJSONArray("board").getInt(at) == 1);
            assertEquals(1, guestAction("move", 15 + x).getJSONArray("board").getInt(x));
            // The guest's stones show as 2, and the host's next tap is only enabled once this has
            // been redrawn.
            Ui.await("the guest's move on my board", () -> state().getJSONArray("board").getInt(15 + at) == 2);
        }
        Ui.await("the win", () -> Ui.screen(root).contains("你赢了 · 五子连珠"));
        Ui.text(root, "第 1 局 · 比分 你 1 : 0 对方");

        Ui.click(root, "再来一局");
        Ui.await("my vote", () -> Ui.screen(root).contains("已申请再来一局"));
        guestAction("restart", -1);
        Ui.await("round two", () -> Ui.screen(root).contains("第 2 局"));
        // Colours swap: the guest now holds black and moves first.
        Ui.text(root, "黑 小红");
        // Cell 112 is x=112%15=7, y=112/15=7, the centre of the 15-wide board.
        guestAction("move", 112);
        Ui.await("my turn in round two", () -> Ui.screen(root).contains("轮到你落子"));
        Ui.click(root, "认输");
        Ui.await("the resignation", () -> Ui.screen(root).contains("对方获胜 · 你已认输"));

        Ui.click(root, "清零");
        Ui.await("the cleared scores", () -> Ui.screen(root).contains("比分 你 0 : 0"));
        Ui.click(root, "退出房间");
        Ui.await("home", () -> Ui.screen(root).contains("人机对战"));
        // Leaving the room also ends the stored session.
        assertFalse(GameService.hasSession(RuntimeEnvironment.getApplication()));
    }

    @Test public void chatSendsTextAndAStickerIntoTheRoom() throws Exception {
        View root = hostRoom();
        guestJoins(root);
        type(root, "和棋友说点什么", "你好，一起下棋吧");
        Ui.click(root, "发送");
        Ui.await("the text at the guest", () -> guestState().getJSONArray("messages").length() == 1);
        assertEquals("你好，一起下棋吧", guestState().getJSONArray("messages").getJSONObject(0).getString("text"));
        Ui.await("the input cleared after the acknowledgement", () -> Ui.screen(root).contains("0/120"));
        Thread.sleep(900); // the server's interval between two messages of one seat

        Ui.click(root, "火影表情");
        Ui.await("chat to open", () -> Ui.described(root, "发送火影表情：大笑").isEnabled());
        Ui.described(root, "发送火影表情：大笑").performClick();
        Ui.await("the sticker at the guest", () -> guestState().getJSONArray("messages").getJSONObject(1)
                .getString("stickerId").equals("naruto_laugh"));
        // Back folds the open sticker panel instead of leaving the room.
        activity.onBackPressed();
        assertTrue(Ui.screen(root).contains("房间码"));
        assertFalse(Ui.described(root, "发送火影表情：大笑").isShown());
    }

    /**
     * The second activity is built while the first room's service is still running, so it opens on
     * that room instead of home.
     */
    @Test public void aNewActivityGoesStraightBackIntoTheRoom() throws Exception {
        hostRoom();
        String code = state().getString("code");
        View again = home();
        Ui.text(again, "房间码 " + code);
    }

    @Test public void theRoomShowsAMeasuredRoundTrip() throws Exception {
        View root = hostRoom();
        // The pattern needs digits, so the text only matches once a round trip has really been
        // measured.
        Ui.await("a measured round trip", () -> Ui.screen(root).matches(".*网络 · 延迟 \\d+ ms · .*"));
    }

    @Test public void aTakenPortEndsTheHostingAtHomeWithItsError() throws Exception {
        // Holding port 18766 makes the room server's bind fail; the socket is closed before the
        // session check below.
        try (ServerSocket taken = new ServerSocket(18766)) {
            View root = home();
            Ui.click(root, "建房");
            startService();
            Ui.await("home", () -> Ui.screen(root).contains("上次联机失败：连接服务启动失败：局域网端口 18766 已被占用"));
        }
        assertFalse(GameService.hasSession(RuntimeEnvironment.getApplication()));
    }
}
