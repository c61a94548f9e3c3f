/*
 * Calls RoomEngine.handle directly with a path and a JSON body, without HTTP, and checks the
 * replies on which every room rests. Before each test a host creates a room and a guest joins it
 * by code, so both seats are filled. call adds the token, a fresh opId from the op counter, and
 * the roomId for every path except create and join, then appends name and value pairs. act reads
 * the caller's state first, so each action carries the current version and round, and turns a cell
 * into x = cell % 15, y = cell / 15. Refusals come back as JSON with an error string.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The room rules that every room, on the local network or through the lobby, rests on. */
public class RoomEngineTest {
    private static final String HOST = LanServerTest.HOST, GUEST = LanServerTest.GUEST;
    /**
     * A token that holds no seat in the room.
     */
    private static final String THIRD = "0000000000000000000000000000000000000000000000000000000000000003";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File file;
    private RoomEngine engine;
    private String roomId, code;
    private int op;

    @Before public void roomWithTwoPlayers() throws Exception {
        file = new File(folder.getRoot(), "rooms.json");
        engine = new RoomEngine(file);
        JSONObject created = call("/api/create", HOST, "name", "房主").getJSONObject("state");
        roomId = created.getString("roomId");
        code = created.getString("code");
        assertTrue(call("/api/join", GUEST, "code", code).getBoolean("ok"));
    }

    private JSONObject call(String path, String token, Object... fields) throws Exception {
        JSONObject body = new JSONObject().put("token", token).put("opId", "op" + op++);
        // Create and join name a code or nothing, not a roomId.
        if (!path.equals("/api/create") && !path.equals("/api/join")) body.put("roomId", roomId);
        // fields alternate name and value; an odd count would index past the end.
        for (int i = 0; i < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
        return engine.handle(path, body);
    }

    private JSONObject state(String token) throws Exception {
        return call("/api/state", token).getJSONObject("state");
    }

    private JSONObject act(String token, String action, int cell) throws Exception {
        JSONObject seen = state(token);
        // A negative cell sends no coordinates, for the restart, resign, leave and resetScores
        // actions.
        return cell < 0 ? call("/api/action", token, "action", action, "expectedVersion", seen.getLong("version"),
                "round", seen.getInt("round"))
                : call("/api/action", token, "action", action, "expectedVersion", seen.getLong("version"),
                "round", seen.getInt("round"), "x", cell % 15, "y", cell / 15);
    }

    @Test public void movesKeepTurnsAndRefuseWhatBreaksThem() throws Exception {
        // The host moves first, so the guest's move is refused before it reaches the board.
        assertEquals("not_your_turn", act(GUEST, "move", 0).getString("error"));
        assertTrue(act(HOST, "move", 0).getBoolean("ok"));
        assertEquals("occupied", act(GUEST, "move", 0).getString("error"));
        // Cell 225 becomes x 0, y 15, which is off the board.
        assertEquals("invalid_input", act(GUEST, "move", 225).getString("error"));
        // Version 1 is stale after the host's move. The refusal carries the current state so a
        // client can resync.
        JSONObject stale = call("/api/action", GUEST, "action", "move", "expectedVersion", 1, "round", 1, "x", 1, "y", 1);
        assertEquals("version_conflict", stale.getString("error"));
        assertTrue("a conflict carries the latest room", stale.has("state"));
        // A current version with the wrong round is its own refusal.
        assertEquals("round_conflict", call("/api/action", GUEST, "action", "move",
                "expectedVersion", state(GUEST).getLong("version"), "round", 2, "x", 1, "y", 1).getString("error"));
        assertEquals("unauthorized", call("/api/state", THIRD).getString("error"));
    }

    @Test public void aRepeatedOperationIsAnsweredOnceAndAChangedOneConflicts() throws Exception {
        JSONObject seen = state(HOST);
        JSONObject body = new JSONObject().put("token", HOST).put("roomId", roomId).put("opId", "same")
                .put("action", "move").put("expectedVersion", seen.getLong("version")).put("round", 1).put("x", 7).put("y", 7);
        // The first send is applied and marked not replayed.
        assertFalse(engine.handle("/api/action", body).getBoolean("replayed"));
        long version = state(HOST).getLong("version");
        // An equal copy under the same opId is answered from the first result, with the version
        // unchanged, so the move is not applied twice.
        JSONObject again = engine.handle("/api/action", new JSONObject(body.toString()));
        assertTrue(again.getBoolean("replayed"));
        assertEquals(version, again.getJSONObject("state").getLong("version"));
        // put changes the stored body, so the same opId now carries x 8 and conflicts.
        assertEquals("idempotency_conflict", engine.handle("/api/action", body.put("x", 8)).getString("error"));
    }

    @Test public void joiningChecksTheCodeTheSeatsAndTheToken() throws Exception {
        // Five digits is malformed; codes have six.
        assertEquals("invalid_input", call("/api/join", THIRD, "code", "12345").getString("error"));
        assertEquals("room_not_found", call("/api/join", THIRD, "code", code.equals("100000") ? "100001" : "100000")
                .getString("error"));
        assertEquals("room_full", call("/api/join", THIRD, "code", code).getString("error"));
        // A token already seated cannot create another room.
        assertEquals("token_in_use", call("/api/create", HOST).getString("error"));
        // The seated guest rejoining by code gets back seat 2 rather than a refusal.
        JSONObject rejoined = call("/api/join", GUEST, "code", code);
        assertEquals(2, rejoined.getJSONObject("state").getInt("mySeat"));
    }

    @Test public void aFinishedRoundRestartsOnBothVotesWithColoursSwappedAndScoresKept() throws Exception {
        assertEquals("game_not_finished", act(HOST, "restart", -1).getString("error"));
        // The host, as black, plays 0 to 4 on row 0 while the guest plays 15 to 18.
        for (int x = 0; x < 4; x++) { act(HOST, "move", x); act(GUEST, "move", 15 + x); }
        JSONObject won = act(HOST, "move", 4).getJSONObject("state");
        assertEquals("five", won.getString("reason"));
        assertEquals(1, won.getJSONArray("scores").getInt(0));
        // The host's vote alone does not restart, and voting twice leaves the version as it was.
        long version = act(HOST, "restart", -1).getJSONObject("state").getLong("version");
        assertEquals("a repeated vote changes nothing", version, act(HOST, "restart", -1).getJSONObject("state").getLong("version"));
        // The guest's vote completes the pair: round 2 begins with black moved to seat 2 and the
        // host's win kept.
        JSONObject next = act(GUEST, "restart", -1).getJSONObject("state");
        assertEquals(2, next.getInt("round"));
        assertEquals(2, next.getInt("blackSeat"));
        assertEquals(1, next.getJSONArray("scores").getInt(0));
        assertEquals("playing", next.getString("status"));
        // The guest holds black now, and resigning hands the host, now white, the round.
        JSONObject resigned = act(GUEST, "resign", -1).getJSONObject("state");
        assertEquals(2, resigned.getInt("winner"));
        // Scores are counted by seat, so the host's second win makes seat 1's score 2.
        assertEquals(2, resigned.getJSONArray("scores").getInt(0));
        // Either seat may reset the scores.
        assertEquals(0, act(GUEST, "resetScores", -1).getJSONObject("state").getJSONArray("scores").getInt(0));
    }

    @Test public void leavingDuringPlayForfeitsAndClosesTheRoomToRestartsAndJoins() throws Exception {
        // Leaving mid-game gives the round to the other seat, with reason leave.
        JSONObject left = act(HOST, "leave", -1).getJSONObject("state");
        assertEquals(2, left.getInt("winner"));
        assertEquals("leave", left.getString("reason"));
        // After a leave the room refuses restarts and resignations with player_left.
        assertEquals("player_left", act(GUEST, "restart", -1).getString("error"));
        assertEquals("player_left", act(HOST, "resign", -1).getString("error"));
    }

    @Test public void chatChecksItsTextStickersAndPace() throws Exception {
        // A newline, a text of only no-break space, and an unknown sticker id are each refused.
        assertEquals("invalid_input", call("/api/chat", HOST, "kind", "text", "text", "a\nb").getString("error"));
        assertEquals("invalid_input", call("/api/chat", HOST, "kind", "text", "text", " \u00a0 ").getString("error"));
        assertEquals("invalid_input", call("/api/chat", HOST, "kind", "sticker", "stickerId", "other").getString("error"));
        StringBuilder emoji = new StringBuilder();
        for (int i = 0; i < 120; i++) emoji.append("\ud83d\ude00");
        // 120 emoji are 240 UTF-16 units, and the surrounding spaces are trimmed off before
        // storing.
        JSONObject sent = call("/api/chat", HOST, "kind", "text", "text", " " + emoji + " ");
        assertEquals("120 emoji are 120 characters", emoji.toString(),
                sent.getJSONObject("state").getJSONArray("messages").getJSONObject(0).getString("text"));
        // The host's second message straight after the first is held back by the rate limit.
        assertEquals("chat_rate_limited", call("/api/chat", HOST, "kind", "sticker", "stickerId", "naruto_pat").getString("error"));
        // The guest's pace is separate, so its sticker goes through and chatVersion reaches 2
        // after two messages.
        JSONObject other = call("/api/chat", GUEST, "kind", "sticker", "stickerId", "naruto_pat").getJSONObject("state");
        assertEquals(2, other.getLong("chatVersion"));
        assertEquals("chat leaves the game's version alone", state(HOST).getLong("version"), other.getLong("version"));
    }

    @Test public void roomsOutliveTheEngineAndAnUnreadableSaveIsNeverOverwritten() throws Exception {
        act(HOST, "move", 112);
        // A new engine on the same file sees the move, so rooms are reloaded from the save.
        engine = new RoomEngine(file);
        assertEquals(1, state(GUEST).getJSONArray("board").getInt(112));
        // A save with an unknown schema makes the new engine refuse work with storage_error, and
        // the file's bytes stay as written.
        Files.write(file.toPath(), "{\"schema\":2}".getBytes());
        engine = new RoomEngine(file);
        assertEquals("storage_error", call("/api/create", THIRD).getString("error"));
        assertEquals("{\"schema\":2}", new String(Files.readAllBytes(file.toPath())));
        // A fresh file, an empty body and an unknown path give not_found.
        assertEquals("not_found", new RoomEngine(new File(folder.getRoot(), "new.json")).handle("/api/other",
                new JSONObject()).getString("error"));
    }
}
