/*
 * Tests the connection rules on the client side, mostly as pure functions plus one live exchange.
 * SyncPolicy.readDelay picks the pause before the next state read, and GameService.isPrivateHost
 * decides which hosts may skip HTTPS. LatencyProbe times a state read against a real LanServer on
 * port 18798, and ChatState validates, compares, lists and merges chat data. The latency test
 * gives the probe its own connection opener and a clock kept in an AtomicLong. The opener advances
 * that clock by 90 before each connection, so every measured round reads exactly 90 ms.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the room connection: when to read, what counts as near, latency, and chat text. */
public class ConnectionRulesTest {
    /**
     * A fresh directory per test, so the rooms.json that the latency test's engine saves never
     * carries rooms into another run.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The table these cases pin: with the first flag set, the delay is 0 after a 20000 ms read,
     * when the fourth argument differs from the third, or when the second flag is off. Only an
     * unchanged pair after a 5 ms read waits 800. With the first flag off the floor is 250: a
     * changed pair or a 5000 ms read gives 250, while an unchanged pair after 200 ms gives 600.
     */
    @Test public void readDelayFollowsLongPollsAndShortPolls() {
        assertEquals("a held poll is followed at once", 0, SyncPolicy.readDelay(true, true, 3, 3, 20000));
        assertEquals(0, SyncPolicy.readDelay(true, true, 3, 4, 5));
        assertEquals("an unheld poll with no news waits", 800, SyncPolicy.readDelay(true, true, 3, 3, 5));
        assertEquals("the next read can be held", 0, SyncPolicy.readDelay(true, false, -1, 3, 5));
        assertEquals(250, SyncPolicy.readDelay(false, false, 3, 4, 100));
        assertEquals(600, SyncPolicy.readDelay(false, false, 3, 3, 200));
        assertEquals(250, SyncPolicy.readDelay(false, false, 3, 3, 5000));
    }

    @Test public void onlyPrivateIpv4HostsMayGoWithoutHttps() {
        for (String host : new String[]{"127.0.0.1", "10.0.0.5", "192.168.1.20", "172.16.0.1", "172.31.255.255", "169.254.3.4"})
            assertTrue(host, GameService.isPrivateHost(host));
        for (String host : new String[]{"172.32.0.1", "192.169.0.1", "8.8.8.8", "127.0.0.2", "10.0.0.256", "lobby.example", "10.0.0"})
            assertFalse(host, GameService.isPrivateHost(host));
    }

    @Test public void latencyIsMeasuredOnARealStateReadAndForgottenForAnotherRoom() throws Exception {
        // The port is fixed, so anything else holding 18798 makes start() throw an IOException, as
        // LanServerTest checks for its own port.
        LanServer server = new LanServer(new RoomEngine(new File(folder.getRoot(), "rooms.json")), 18798);
        server.start();
        // The clock starts at 0 and only the opener advances it, so a round that opens one
        // connection measures 90.
        AtomicLong clock = new AtomicLong();
        CountDownLatch otherRoomMayAnswer = new CountDownLatch(1);
        // From the second connection on, the sum passes 90 and the opener blocks on the latch.
        // That keeps the other room's read in flight while the test checks the in-progress text.
        LatencyProbe probe = new LatencyProbe(url -> {
            // The first read is the room's own; the other room's waits until the test has seen the
            // probe start over.
            try {
                if (clock.addAndGet(90) > 90) otherRoomMayAnswer.await();
            } catch (InterruptedException closed) {
                // An interrupt while waiting on the latch leaves as the IOException the opener may
                // throw, so closing the probe does not leave the read hanging on the latch.
                throw new IOException(closed);
            }
            return (HttpURLConnection) url.openConnection();
        }, clock::get);
        try {
            // The room is created over HTTP with the HOST token; its roomId is what the probe
            // reads state for.
            String roomId = LanServerTest.post("http://127.0.0.1:18798/api/create", new JSONObject()
                    .put("token", LanServerTest.HOST).put("opId", "c").toString()).getJSONObject("state").getString("roomId");
            // Before any start, the view shows the connecting text.
            assertEquals("正在连接…", probe.view(false, true).text);
            probe.start("http://127.0.0.1:18798", roomId, LanServerTest.HOST);
            // measured returns once the level is nonzero. The fake 90 ms gives the text with 90 ms
            // and the good rating.
            assertEquals("延迟 90 ms · 良好", measured(probe).text);
            // With the first flag off, the same result reports level 0, so the level depends on
            // the flag as well as on the measurement.
            assertEquals(0, probe.view(false, false).level);
            probe.start("http://127.0.0.1:18798", roomId, LanServerTest.HOST);
            // Starting again for the same room keeps level 3 rather than clearing it.
            assertEquals("the same room keeps its result", 3, probe.view(true, false).level);
            // A different roomId drops the old result, and the view shows the measuring text while
            // that read waits on the latch.
            probe.start("http://127.0.0.1:18798", "other", LanServerTest.HOST);
            assertEquals("正在测速…", probe.view(true, false).text);
            // Releasing the latch lets the other room's read finish. Its own clock difference is
            // again 90.
            otherRoomMayAnswer.countDown();
            assertEquals("延迟 90 ms · 良好", measured(probe).text);
        } finally {
            probe.close();
            server.close();
        }
        // This opener throws before every connection, so a round ends in the failure text without
        // touching the closed server.
        LatencyProbe unreachable = new LatencyProbe(url -> { throw new IOException("down"); }, clock::get);
        try {
            unreachable.start("http://127.0.0.1:18798", "room", LanServerTest.HOST);
            assertEquals("延迟未知 · 测速失败", measured(unreachable).text);
        } finally {
            unreachable.close();
        }
    }

    /** Waits up to five seconds for the probe's own thread to finish a round. */
    private static LatencyProbe.View measured(LatencyProbe probe) throws InterruptedException {
        // The loop polls every 10 ms until the level turns nonzero or five seconds pass. It
        // returns whatever the view holds then, so a stuck probe shows up as a wrong text.
        long end = System.currentTimeMillis() + 5000;
        while (probe.view(true, false).level == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        return probe.view(true, false);
    }

    @Test public void chatTextIsTrimmedCountedInCharactersAndFreeOfControls() {
        // Trimming covers the no-break space and the ideographic space, not only ASCII spaces.
        assertEquals("好棋", ChatState.text("\u00a0 好棋 \u3000"));
        // Refused inputs: empty, spaces only, a tab control character, a lone high surrogate, and
        // 121 characters.
        for (String bad : new String[]{"", "   ", "a\tb", "\ud83d", "x".repeat(121)}) {
            try {
                ChatState.text(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {}
        }
        // 120 emoji take 240 UTF-16 units but only 120 code points, and they are accepted, so the
        // limit counts code points.
        assertEquals(120, ChatState.text("\ud83d\ude00".repeat(120)).codePointCount(0, 240));
        assertTrue(ChatState.sameText(" 好棋 ", "好棋"));
        // Two identical texts with a newline are not "the same", because a text that fails
        // validation never compares equal.
        assertFalse(ChatState.sameText("a\nb", "a\nb"));
        assertEquals(6, ChatState.phrases(ChatState.DEFAULT_PHRASES).size());
        // The CRLF line ending and the blank line are dropped and each line is trimmed, leaving
        // two phrases.
        assertEquals(2, ChatState.phrases("一\r\n\n 二 \n").size());
        try {
            // Nine lines are refused, while the six default phrases pass.
            ChatState.phrases("1\n2\n3\n4\n5\n6\n7\n8\n9");
            fail("nine phrases");
        } catch (IllegalArgumentException expected) {}
        // An unknown sticker id gives -1 rather than throwing; naruto_laugh sits at index 4.
        assertEquals(-1, ChatState.stickerIndex("naruto_unknown"));
        assertEquals(4, ChatState.stickerIndex("naruto_laugh"));
    }

    /**
     * live has the newer game, version 5, but the older chat, chatVersion 1 with one message.
     * older has version 4 but chatVersion 2 with two messages.
     */
    @Test public void aMergedSnapshotKeepsTheNewerGameAndTheNewerChat() throws Exception {
        JSONObject live = new JSONObject("{\"roomId\":\"r\",\"version\":5,\"chatVersion\":1,\"chatSupported\":true,"
                + "\"messages\":[{\"id\":1}]}");
        JSONObject older = new JSONObject("{\"roomId\":\"r\",\"version\":4,\"chatVersion\":2,\"messages\":[{\"id\":1},{\"id\":2}]}");
        JSONObject merged = ChatState.merge(live, older);
        assertEquals(5, merged.getLong("version"));
        assertEquals(2, merged.getJSONArray("messages").length());
        // chatSupported comes from live even though older lacks the field.
        assertTrue(merged.getBoolean("chatSupported"));
        // For a different roomId, nothing of live's carries over. The result takes the other
        // room's version 1, no messages, and chatSupported false.
        JSONObject otherRoom = ChatState.merge(live, new JSONObject("{\"roomId\":\"s\",\"version\":1}"));
        assertEquals(1, otherRoom.getLong("version"));
        assertEquals(0, otherRoom.getJSONArray("messages").length());
        assertFalse(otherRoom.getBoolean("chatSupported"));
    }
}
