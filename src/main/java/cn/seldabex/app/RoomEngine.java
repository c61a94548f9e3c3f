/*
 * Serves a two-player Gomoku room API from one JSON document held in memory and mirrored to a
 * file. handle checks the path, token and operation id, then answers state reads from the current
 * document and applies create, join, chat and action requests to a deep copy. The copy replaces
 * the in-memory document only after persist has written it, so a failed write leaves the old state
 * in place. Each mutating request stores a receipt keyed by token hash plus opId, so a retry is
 * answered rather than applied twice. Room states sent to clients are built by snapshot, which
 * copies only the public fields.
 */
package cn.seldabex.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gomoku room service. The object is synchronized at the public API boundary
 * and persists every accepted mutation before returning success.
 */
public final class RoomEngine {
    /**
     * Room keys copied into each client snapshot; tokenHashes and chatLastSentAt are not listed,
     * so they stay out of responses. validateSavedState also requires every one of these keys to
     * exist in a loaded room.
     */
    private static final String[] PUBLIC_FIELDS = {
            "roomId", "code", "version", "round", "status", "board", "blackSeat",
            "turn", "winner", "reason", "lastMove", "restartVotes", "players",
            "updatedAt", "scores", "draws", "chatVersion", "messages"
    };
    /**
     * Maximum messages kept per room; applyChat trims older entries to stay within it and the
     * loader rejects a saved room holding more.
     */
    private static final int CHAT_HISTORY_LIMIT = 100;
    /**
     * Minimum gap in milliseconds between two chat messages from the same seat, compared against
     * chatLastSentAt.
     */
    private static final long CHAT_INTERVAL_MS = 800L;

    private final SecureRandom random = new SecureRandom();
    private final File stateFile;
    /**
     * Whole saved document: schema, rooms keyed by roomId, and operation receipts keyed by token
     * hash plus opId. It is replaced only after a successful persist.
     */
    private JSONObject root;
    /**
     * Set when the saved file could not be read or failed validation; each later handle call then
     * returns storage_error instead of overwriting that file with a fresh state.
     */
    private boolean unavailable;

    public RoomEngine(File stateFile) {
        if (stateFile == null) throw new IllegalArgumentException("stateFile");
        // Made absolute so persist gets a non-null parent directory even for a bare file name.
        this.stateFile = stateFile.getAbsoluteFile();
        try {
            if (this.stateFile.exists()) {
                byte[] bytes = Files.readAllBytes(this.stateFile.toPath());
                root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Validation fills missing score and chat fields into root in place before
                // checking, so saves lacking those fields load with zero defaults.
                validateSavedState(root);
            } else {
                // A missing file starts an empty schema-1 document; nothing is written until the
                // first accepted mutation.
                root = new JSONObject().put("schema", 1)
                        .put("rooms", new JSONObject())
                        .put("operations", new JSONObject());
            }
        } catch (IOException | JSONException error) {
            // The error is not rethrown; the engine is still built and reports the problem on each
            // request.
            unavailable = true;
        }
    }

    /**
     * Returns a response object with ok true or false; failures become error codes instead of
     * exceptions. Checks run in order: path, body, token, receipt lookup, then the path-specific
     * branch.
     */
    public synchronized JSONObject handle(String path, JSONObject body) {
        try {
            if (unavailable) {
                throw failure("storage_error", "房间存档暂时无法读取，请保留数据后重试");
            }
            if (!"/api/create".equals(path) && !"/api/join".equals(path)
                    && !"/api/state".equals(path) && !"/api/action".equals(path)
                    && !"/api/chat".equals(path)) {
                throw failure("not_found", "接口不存在");
            }
            if (body == null) throw failure("invalid_input", "正文必须是 JSON 对象");

            // The token must be 64 lowercase hex characters; only its SHA-256 hash is stored, and
            // that hash is what identifies the caller's seat.
            String token = string(body, "token");
            if (!token.matches("[0-9a-f]{64}")) {
                throw failure("invalid_input", "恢复凭据格式不正确");
            }
            String tokenHash = hash(token);
            String operationKey = null;
            String operationDigest = null;
            // State reads take no opId and leave no receipt.
            if (!"/api/state".equals(path)) {
                String opId = string(body, "opId");
                if (!opId.matches("[A-Za-z0-9_.:-]{1,80}")) {
                    throw failure("invalid_input", "操作标识格式不正确");
                }
                // A repeated operation id is answered from the stored receipt instead of being applied again.
                operationKey = tokenHash + ":" + opId;
                // The digest covers the path and the canonical body, so resending the same request
                // under the same opId replays, while changed content under that opId is a
                // conflict. Sorting keys in canonical keeps the digest the same whatever the key
                // order.
                operationDigest = hash(path + "\n" + canonical(body));
                JSONObject previous = root.getJSONObject("operations")
                        .optJSONObject(operationKey);
                if (previous != null) {
                    JSONObject room = root.getJSONObject("rooms")
                            .getJSONObject(previous.getString("roomId"));
                    // A replay still requires the token to hold a seat in the receipt's room.
                    int seat = seatFor(room, tokenHash);
                    if (seat == 0) {
                        throw failure("unauthorized", "房间凭据无效，请使用原设备恢复");
                    }
                    JSONObject state = snapshot(room, seat);
                    // The conflict response carries the current state so the client can
                    // resynchronise.
                    if (!previous.getString("digest").equals(operationDigest)) {
                        throw new ApiFailure("idempotency_conflict",
                                "操作标识重复，请刷新后操作", state);
                    }
                    // The replay returns the room as it is now, not as it was when the operation
                    // first ran, and flags replayed.
                    return success(state, true);
                }
            }

            // Reads use root directly because nothing is changed.
            if ("/api/state".equals(path)) {
                JSONObject room = authenticate(root, body, tokenHash);
                return success(snapshot(room, seatFor(room, tokenHash)), false);
            }

            // Deep copy by serialising and reparsing; every change below touches only next, so any
            // failure thrown before persist leaves root untouched.
            JSONObject next = new JSONObject(root.toString());
            JSONObject rooms = next.getJSONObject("rooms");
            JSONObject room;
            int seat;

            if ("/api/create".equals(path)) {
                // A token may hold a seat in at most one room, including finished and closed ones.
                if (findToken(rooms, tokenHash) != null) {
                    throw failure("token_in_use", "此凭据已有房间，请先恢复原房间");
                }
                String code;
                do {
                    // nextInt(900000) + 100000 gives 100000 to 999999, always six digits, matching
                    // the join pattern and the loader check; the loop redraws when another room
                    // already has the code.
                    code = Integer.toString(random.nextInt(900000) + 100000);
                } while (findCode(rooms, code) != null);
                String roomId;
                do {
                    byte[] raw = new byte[16];
                    random.nextBytes(raw);
                    // 16 random bytes become 32 hex characters, the format authenticate and the
                    // loader require.
                    roomId = hex(raw);
                } while (rooms.has(roomId));

                seat = 1;
                // The creator takes seat 1 as black. Status waiting with turn 0 blocks moves and
                // resigning until a second player joins; version starts at 1, the minimum the
                // loader accepts.
                room = new JSONObject()
                        .put("roomId", roomId)
                        .put("code", code)
                        .put("version", 1L)
                        .put("round", 1)
                        .put("status", "waiting")
                        .put("board", emptyBoard())
                        .put("blackSeat", 1)
                        .put("turn", 0)
                        .put("winner", 0)
                        .put("reason", "")
                        .put("lastMove", -1)
                        .put("restartVotes", noVotes())
                        .put("scores", new JSONArray().put(0).put(0))
                        .put("draws", 0)
                        .put("chatVersion", 0L)
                        .put("messages", new JSONArray())
                        .put("chatLastSentAt", new JSONArray().put(0L).put(0L))
                        .put("players", new JSONArray()
                                .put(player(1, name(body), true))
                                .put(player(2, "", false)))
                        .put("updatedAt", now())
                        .put("tokenHashes", new JSONArray().put(tokenHash).put(""));
                // Creation does not call changed, so a new room stays at version 1.
                rooms.put(roomId, room);
            } else if ("/api/join".equals(path)) {
                String code = string(body, "code");
                if (!code.matches("[0-9]{6}")) {
                    throw failure("invalid_input", "请输入 6 位房间码");
                }
                room = findCode(rooms, code);
                if (room == null) throw failure("room_not_found", "找不到房间，请检查房间码");

                // A token already seated in this room gets its own seat back without changes, so
                // join also works for recovery; a receipt is still stored.
                JSONObject own = findToken(rooms, tokenHash);
                if (own != null) {
                    if (!own.getString("roomId").equals(room.getString("roomId"))) {
                        throw failure("token_in_use", "此凭据已有房间，请先恢复原房间");
                    }
                    seat = seatFor(room, tokenHash);
                } else {
                    // A closed room, or one where either player has left, cannot take a newcomer
                    // into seat 2.
                    if (room.getString("status").equals("closed") || anyLeft(room)) {
                        throw failure("room_closed", "此房间已经结束，请创建新房间");
                    }
                    if (room.getJSONArray("players").getJSONObject(1).getBoolean("joined")) {
                        throw failure("room_full", "房间已经有两位棋友");
                    }
                    seat = 2;
                    room.getJSONArray("players").put(1, player(2, name(body), true));
                    room.getJSONArray("tokenHashes").put(1, tokenHash);
                    // Turn 1 means black, and seat 1 holds black in round 1, so the creator moves
                    // first.
                    room.put("status", "playing").put("turn", 1);
                    changed(room);
                }
            } else {
                // Chat and actions need a roomId plus a seat in it, looked up in next so changes
                // land in the copy.
                room = authenticate(next, body, tokenHash);
                seat = seatFor(room, tokenHash);
                if ("/api/chat".equals(path)) {
                    // Chat does not call changed; chatVersion counts messages instead, so an
                    // expectedVersion a client holds stays valid across chat traffic.
                    applyChat(room, seat, body);
                } else if (applyAction(room, seat, body)) {
                    changed(room);
                }
            }

            // Each accepted mutation, even one that changed nothing, records its digest and room
            // so a retry can be answered from this receipt.
            next.getJSONObject("operations").put(operationKey, new JSONObject()
                    .put("digest", operationDigest)
                    .put("roomId", room.getString("roomId")));
            // Writing happens before root is replaced; if persist throws, the IOException becomes
            // storage_error and root still holds the previous state.
            persist(next);
            root = next;
            return success(snapshot(room, seat), false);
        } catch (ApiFailure error) {
            // A failure may carry a snapshot taken before the rejected change.
            return error(error.code, error.getMessage(), error.state);
        } catch (IOException error) {
            return error("storage_error", "未能保存本次操作，请保留当前页面并重试", null);
        } catch (JSONException | IllegalArgumentException error) {
            // Lookup errors on malformed data and IllegalArgumentException both come back as
            // invalid_input.
            return error("invalid_input", "请求格式不正确", null);
        }
    }

    /**
     * Checks the sender and content, applies the per-seat rate limit, then appends a message whose
     * id is chatVersion + 1.
     */
    private static void applyChat(JSONObject room, int seat, JSONObject body)
            throws JSONException, ApiFailure {
        // Taken before any change and attached to the player_left, room_closed and rate-limit
        // failures.
        JSONObject currentState = snapshot(room, seat);
        JSONArray players = room.getJSONArray("players");
        if (players.getJSONObject(seat - 1).getBoolean("left")) {
            throw new ApiFailure("player_left", "已经离开此房间", currentState);
        }
        String status = room.getString("status");
        // Chat is allowed while waiting, playing or finished; closed rooms reject it.
        if (!status.equals("waiting") && !status.equals("playing")
                && !status.equals("finished")) {
            throw new ApiFailure("room_closed", "此房间已经结束", currentState);
        }
        String kind = string(body, "kind");
        long nextId = room.getLong("chatVersion") + 1L;
        JSONObject message = new JSONObject()
                .put("id", nextId).put("seat", seat).put("kind", kind);
        if (kind.equals("text")) {
            String original = string(body, "text");
            // The scan rejects control characters and unpaired surrogates anywhere, including at
            // the ends, so a message containing a newline or tab is refused rather than trimmed.
            for (int offset = 0; offset < original.length();) {
                int code = original.codePointAt(offset);
                offset += Character.charCount(code);
                if (Character.isISOControl(code)
                        || Character.getType(code) == Character.SURROGATE) {
                    throw failure("invalid_input", "聊天内容不能包含控制字符");
                }
            }
            // Trimming walks code points with chatSpace, which also covers Unicode space
            // characters that are not whitespace, such as a no-break space.
            int start = 0;
            int end = original.length();
            while (start < end && chatSpace(original.codePointAt(start))) {
                start += Character.charCount(original.codePointAt(start));
            }
            while (end > start && chatSpace(original.codePointBefore(end))) {
                end -= Character.charCount(original.codePointBefore(end));
            }
            String normalized = original.substring(start, end);
            int count = normalized.codePointCount(0, normalized.length());
            // Length is counted in code points, so a character outside the basic plane counts
            // once; for example "  hi  " trims to "hi" with count 2.
            if (count < 1 || count > 120) {
                throw failure("invalid_input", "聊天内容请保持在 1 至 120 字之间");
            }
            message.put("text", normalized);
        } else if (kind.equals("sticker")) {
            String sticker = string(body, "stickerId");
            // Only this fixed list of sticker ids is accepted.
            if (!sticker.equals("naruto_pat") && !sticker.equals("naruto_laugh")
                    && !sticker.equals("naruto_sign") && !sticker.equals("naruto_surprise")
                    && !sticker.equals("naruto_pat_animated")
                    && !sticker.equals("naruto_rematch_animated")
                    && !sticker.equals("naruto_crack_animated")) {
                throw failure("invalid_input", "不支持此表情");
            }
            message.put("stickerId", sticker);
        } else throw failure("invalid_input", "不支持此聊天类型");

        // The rate check runs after content checks, so a malformed message gets invalid_input; a
        // stored 0 means the seat has never sent.
        long now = System.currentTimeMillis();
        JSONArray lastSentAt = room.getJSONArray("chatLastSentAt");
        long previous = lastSentAt.getLong(seat - 1);
        if (previous > 0L && now - previous < CHAT_INTERVAL_MS) {
            throw new ApiFailure("chat_rate_limited", "消息发得太快，请稍后再发", currentState);
        }

        // createdAt is stored in seconds, while chatLastSentAt keeps milliseconds.
        message.put("createdAt", now / 1000L);
        JSONArray old = room.getJSONArray("messages");
        JSONArray next = new JSONArray();
        // Keeps at most the last 99 old messages so the new one makes 100: with 100 old the loop
        // starts at index 1, with 5 old it starts at 0.
        for (int index = Math.max(0, old.length() - CHAT_HISTORY_LIMIT + 1);
                index < old.length(); index++) next.put(old.getJSONObject(index));
        next.put(message);
        room.put("messages", next).put("chatVersion", nextId);
        // lastSentAt is the array held inside room, so this updates the room in place.
        lastSentAt.put(seat - 1, now);
    }

    /**
     * True for Java whitespace or a Unicode space separator.
     */
    private static boolean chatSpace(int code) {
        return Character.isWhitespace(code) || Character.isSpaceChar(code);
    }

    /**
     * Requires the client's round and expectedVersion to match the room, then runs one action;
     * returns true when the caller should bump the version.
     */
    private boolean applyAction(JSONObject room, int seat, JSONObject body)
            throws JSONException, ApiFailure {
        JSONObject currentState = snapshot(room, seat);
        long round = integer(body, "round");
        long version = integer(body, "expectedVersion");
        // Round is checked before version, so a client still on an earlier round gets
        // round_conflict.
        if (round != room.getLong("round")) {
            throw new ApiFailure("round_conflict", "已经开始新一局，请查看最新棋盘", currentState);
        }
        if (version != room.getLong("version")) {
            throw new ApiFailure("version_conflict", "棋局已更新，请重试", currentState);
        }
        String action = string(body, "action");
        if (!action.equals("move") && !action.equals("restart")
                && !action.equals("resign") && !action.equals("leave")
                && !action.equals("resetScores")) {
            throw failure("invalid_input", "不支持此操作");
        }

        JSONArray players = room.getJSONArray("players");
        if (players.getJSONObject(seat - 1).getBoolean("left")) {
            throw new ApiFailure("player_left", "已经离开此房间", currentState);
        }
        // Colour 1 is black and 2 white; blackSeat swaps each round, so in round 2 seat 2 plays
        // black.
        int color = room.getInt("blackSeat") == seat ? 1 : 2;
        String status = room.getString("status");

        if (action.equals("move") || action.equals("resign")) {
            if (!status.equals("playing")) {
                throw new ApiFailure("game_not_playing", "当前棋局无法落子或认输", currentState);
            }
            if (action.equals("resign")) {
                // 3 - color flips 1 and 2, giving the opponent the win; resigning does not depend
                // on whose turn it is.
                finish(room, 3 - color, "resign");
                return true;
            }
            long xValue = integer(body, "x");
            long yValue = integer(body, "y");
            // Bounds are checked on the long values before casting, so out-of-range numbers cannot
            // wrap into the board.
            if (xValue < 0 || xValue >= 15 || yValue < 0 || yValue >= 15) {
                throw failure("invalid_input", "落点必须是棋盘内的整数坐标");
            }
            // turn holds a colour, not a seat.
            if (room.getInt("turn") != color) throw new ApiFailure("not_your_turn", "还没有轮到你落子", currentState);
            int x = (int) xValue;
            int y = (int) yValue;
            // Row-major 15 by 15 board: x 3, y 2 gives cell 33.
            int cell = y * 15 + x;
            JSONArray board = room.getJSONArray("board");
            if (board.getInt(cell) != 0) throw new ApiFailure("occupied", "这里已经有棋子", currentState);
            board.put(cell, color);
            room.put("lastMove", cell);
            if (won(board, x, y, color)) {
                finish(room, color, "five");
            } else {
                // The full-board check runs only when the stone did not win, so a winning last
                // stone counts as a win, not a draw.
                boolean full = true;
                for (int index = 0; index < 225; index++) if (board.getInt(index) == 0) {
                    full = false;
                    break;
                }
                if (full) finish(room, 0, "draw");
                else room.put("turn", 3 - color);
            }
            return true;
        }

        // A restart needs both seats to vote after a finished game; the first vote also returns
        // true so the version bump lets the other player see it.
        if (action.equals("restart")) {
            if (anyLeft(room)) {
                throw new ApiFailure("player_left", "对方已离开，请创建新房间", currentState);
            }
            if (!status.equals("finished")) {
                throw new ApiFailure("game_not_finished", "请在本局结束后重开", currentState);
            }
            JSONArray votes = room.getJSONArray("restartVotes");
            // A repeated vote from the same seat changes nothing.
            if (votes.getBoolean(seat - 1)) return false;
            votes.put(seat - 1, true);
            if (votes.getBoolean(0) && votes.getBoolean(1)) {
                // The new round swaps colours and sets turn 1, so the new black seat moves first;
                // scores and draws carry over.
                room.put("round", room.getLong("round") + 1L)
                        .put("blackSeat", 3 - room.getInt("blackSeat"))
                        .put("status", "playing")
                        .put("board", emptyBoard())
                        .put("turn", 1)
                        .put("winner", 0)
                        .put("reason", "")
                        .put("lastMove", -1)
                        .put("restartVotes", noVotes());
            }
            return true;
        }

        if (action.equals("resetScores")) {
            // Either seated player may reset the tally in any status.
            room.put("scores", new JSONArray().put(0).put(0)).put("draws", 0);
            return true;
        }
        // The remaining action is leave; votes are cleared so a half-finished restart cannot
        // complete.
        players.getJSONObject(seat - 1).put("left", true);
        room.put("restartVotes", noVotes());
        // Leaving mid-game forfeits to the opponent and leaving a waiting room closes it; in a
        // finished room the left flag alone blocks restarts and joins.
        if (status.equals("playing")) {
            finish(room, 3 - color, "leave");
        } else if (status.equals("waiting")) {
            room.put("status", "closed").put("turn", 0).put("winner", 0).put("reason", "leave");
        }
        return true;
    }

    /**
     * Counts stones of the colour on each of four lines through (x, y), walking both ways; five or
     * more wins, so longer lines win too. Stones at x 2 to 6 with the new one at 4 give 1 + 2 + 2
     * = 5.
     */
    private static boolean won(JSONArray board, int x, int y, int color) throws JSONException {
        int[][] directions = {{1,0},{0,1},{1,1},{1,-1}};
        for (int[] direction : directions) {
            int count = 1;
            for (int side : new int[]{-1, 1}) {
                int cx = x + direction[0] * side;
                int cy = y + direction[1] * side;
                while (cx >= 0 && cx < 15 && cy >= 0 && cy < 15
                        && board.getInt(cy * 15 + cx) == color) {
                    count++;
                    cx += direction[0] * side;
                    cy += direction[1] * side;
                }
            }
            if (count >= 5) return true;
        }
        return false;
    }

    /**
     * roomId must be 32 hex characters; an unknown room and a wrong token give the same
     * unauthorized error.
     */
    private static JSONObject authenticate(JSONObject state, JSONObject body, String tokenHash)
            throws JSONException, ApiFailure {
        String roomId = string(body, "roomId");
        if (!roomId.matches("[0-9a-f]{32}")) throw failure("invalid_input", "房间标识不正确");
        JSONObject room = state.getJSONObject("rooms").optJSONObject(roomId);
        if (room == null || seatFor(room, tokenHash) == 0) {
            throw failure("unauthorized", "房间凭据无效，请使用原设备恢复");
        }
        return room;
    }

    /**
     * Seat is the 1-based position of the hash in tokenHashes, or 0; the empty string marking an
     * open seat never equals a 64-character hash.
     */
    private static int seatFor(JSONObject room, String tokenHash) throws JSONException {
        JSONArray hashes = room.getJSONArray("tokenHashes");
        for (int index = 0; index < 2; index++) {
            if (tokenHash.equals(hashes.getString(index))) return index + 1;
        }
        return 0;
    }

    /**
     * Linear scan over every room, so a token stays bound to any room it has a seat in.
     */
    private static JSONObject findToken(JSONObject rooms, String tokenHash) throws JSONException {
        Iterator<String> keys = rooms.keys();
        while (keys.hasNext()) {
            JSONObject room = rooms.getJSONObject(keys.next());
            if (seatFor(room, tokenHash) != 0) return room;
        }
        return null;
    }

    /**
     * Returns the first room with the code; creation keeps codes unique.
     */
    private static JSONObject findCode(JSONObject rooms, String code) throws JSONException {
        Iterator<String> keys = rooms.keys();
        while (keys.hasNext()) {
            JSONObject room = rooms.getJSONObject(keys.next());
            if (code.equals(room.getString("code"))) return room;
        }
        return null;
    }

    private static boolean anyLeft(JSONObject room) throws JSONException {
        JSONArray players = room.getJSONArray("players");
        return players.getJSONObject(0).getBoolean("left")
                || players.getJSONObject(1).getBoolean("left");
    }

    /**
     * winnerColor 0 records a draw. Otherwise colour becomes seat: black is blackSeat, white the
     * other, so with blackSeat 2 a white win scores for seat 1.
     */
    private static void finish(JSONObject room, int winnerColor, String reason) throws JSONException {
        if (winnerColor != 0) {
            int winnerSeat = winnerColor == 1
                    ? room.getInt("blackSeat") : 3 - room.getInt("blackSeat");
            JSONArray scores = room.getJSONArray("scores");
            scores.put(winnerSeat - 1, scores.getLong(winnerSeat - 1) + 1L);
        } else {
            room.put("draws", room.getLong("draws") + 1L);
        }
        room.put("status", "finished").put("turn", 0).put("winner", winnerColor).put("reason", reason);
    }

    /**
     * The version clients send back as expectedVersion; updatedAt is in seconds.
     */
    private static void changed(JSONObject room) throws JSONException {
        room.put("version", room.getLong("version") + 1L).put("updatedAt", now());
    }

    /**
     * After copying, the output is reparsed so the result shares no nested arrays with the room
     * and later changes to the room cannot alter it; mySeat tells the client which seat it holds.
     */
    private static JSONObject snapshot(JSONObject room, int seat) throws JSONException {
        JSONObject output = new JSONObject();
        for (String field : PUBLIC_FIELDS) output.put(field, room.get(field));
        return new JSONObject(output.toString())
                .put("mySeat", seat).put("chatSupported", true);
    }

    private static JSONObject player(int seat, String nickname, boolean joined) throws JSONException {
        return new JSONObject().put("seat", seat).put("name", nickname)
                .put("joined", joined).put("left", false);
    }

    private static JSONArray emptyBoard() {
        JSONArray board = new JSONArray();
        for (int index = 0; index < 225; index++) board.put(0);
        return board;
    }

    private static JSONArray noVotes() {
        return new JSONArray().put(false).put(false);
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    /**
     * An absent name defaults; a non-string is rejected. After trimming, control, format,
     * private-use, separator, unassigned and surrogate code points are dropped, at most 16 are
     * kept, and an empty result falls back to the default.
     */
    private static String name(JSONObject body) throws ApiFailure {
        Object value = body.opt("name");
        if (value == null) return "棋友";
        if (!(value instanceof String)) throw failure("invalid_input", "昵称格式不正确");
        String source = ((String) value).trim();
        StringBuilder output = new StringBuilder();
        int count = 0;
        for (int index = 0; index < source.length() && count < 16;) {
            int code = source.codePointAt(index);
            index += Character.charCount(code);
            int type = Character.getType(code);
            if (Character.isISOControl(code) || type == Character.FORMAT
                    || type == Character.PRIVATE_USE || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR || type == Character.UNASSIGNED
                    || type == Character.SURROGATE) continue;
            output.appendCodePoint(code);
            count++;
        }
        String result = output.toString();
        return result.isEmpty() ? "棋友" : result;
    }

    /**
     * Requires an actual JSON string; numbers and null are rejected, not converted.
     */
    private static String string(JSONObject body, String key) throws ApiFailure {
        Object value = body.opt(key);
        if (!(value instanceof String)) throw failure("invalid_input", "请求字段格式不正确：" + key);
        return (String) value;
    }

    /**
     * Only integral boxed types pass, so a value like 3.0 or one parsed as a big integer is
     * rejected.
     */
    private static long integer(JSONObject body, String key) throws ApiFailure {
        Object value = body.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)
                && !(value instanceof Short) && !(value instanceof Byte)) {
            throw failure("invalid_input", "整数格式不正确：" + key);
        }
        return ((Number) value).longValue();
    }

    /**
     * Writes a .pending file, syncs it to disk and atomically renames it over the state file, so
     * the file holds either the old or the new document; the finally block removes any leftover
     * pending file after a failed write or move.
     */
    private void persist(JSONObject value) throws IOException {
        File parent = stateFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("State directory unavailable");
        }
        File pending = new File(parent, stateFile.getName() + ".pending");
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            try (FileOutputStream output = new FileOutputStream(pending, false)) {
                output.write(bytes);
                output.getFD().sync();
            }
            Files.move(pending.toPath(), stateFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (pending.exists()) pending.delete();
        }
    }

    /**
     * Fills defaults, then checks each room's shape and each receipt; any problem throws
     * JSONException, which the constructor turns into unavailable.
     */
    private static void validateSavedState(JSONObject state) throws JSONException {
        if (state.getInt("schema") != 1) throw new JSONException("Unsupported save schema");
        JSONObject rooms = state.getJSONObject("rooms");
        JSONObject operations = state.getJSONObject("operations");
        Iterator<String> roomIds = rooms.keys();
        while (roomIds.hasNext()) {
            String roomId = roomIds.next();
            JSONObject room = rooms.getJSONObject(roomId);
            if (!room.has("scores")) room.put("scores", new JSONArray().put(0).put(0));
            if (!room.has("draws")) room.put("draws", 0);
            if (!room.has("chatVersion")) room.put("chatVersion", 0L);
            if (!room.has("messages")) room.put("messages", new JSONArray());
            if (!room.has("chatLastSentAt")) {
                room.put("chatLastSentAt", new JSONArray().put(0L).put(0L));
            }
            if (!roomId.equals(room.getString("roomId")) || !roomId.matches("[0-9a-f]{32}")
                    || !room.getString("code").matches("[0-9]{6}")
                    || room.getLong("version") < 1L || room.getLong("round") < 1L
                    || room.getJSONArray("board").length() != 225
                    || room.getJSONArray("players").length() != 2
                    || room.getJSONArray("tokenHashes").length() != 2
                    || room.getJSONArray("restartVotes").length() != 2) {
                throw new JSONException("Invalid saved room");
            }
            JSONArray scores = room.getJSONArray("scores");
            if (scores.length() != 2 || !savedCount(scores.get(0))
                    || !savedCount(scores.get(1)) || !savedCount(room.get("draws"))) {
                throw new JSONException("Invalid saved scores");
            }
            JSONArray chatLastSentAt = room.getJSONArray("chatLastSentAt");
            if (!savedCount(room.get("chatVersion"))
                    || room.getJSONArray("messages").length() > CHAT_HISTORY_LIMIT
                    || chatLastSentAt.length() != 2
                    || !savedCount(chatLastSentAt.get(0))
                    || !savedCount(chatLastSentAt.get(1))) {
                throw new JSONException("Invalid saved chat");
            }
            // get throws when a public field is missing, so snapshot cannot fail later on a loaded
            // room.
            for (String field : PUBLIC_FIELDS) room.get(field);
            for (int index = 0; index < 225; index++) {
                int cell = room.getJSONArray("board").getInt(index);
                if (cell < 0 || cell > 2) throw new JSONException("Invalid saved board");
            }
        }
        Iterator<String> operationKeys = operations.keys();
        while (operationKeys.hasNext()) {
            JSONObject operation = operations.getJSONObject(operationKeys.next());
            // Receipts must name an existing room, because a replay looks that room up with
            // getJSONObject.
            if (!rooms.has(operation.getString("roomId"))
                    || !operation.getString("digest").matches("[0-9a-f]{64}")) {
                throw new JSONException("Invalid operation receipt");
            }
        }
    }

    /**
     * True for a non-negative value stored as Integer or Long.
     */
    private static boolean savedCount(Object value) {
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= 0L;
    }

    /**
     * Serialises with sorted keys and no whitespace so the digest does not depend on key order.
     */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> stored = object.keys();
            while (stored.hasNext()) keys.add(stored.next());
            Collections.sort(keys);
            StringBuilder output = new StringBuilder("{");
            for (String key : keys) {
                if (output.length() > 1) output.append(',');
                output.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.get(key)));
            }
            return output.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder output = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) output.append(',');
                output.append(canonical(array.get(index)));
            }
            return output.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers and booleans use String.valueOf, so 1 and 1.0 give different text and different
        // digests.
        return String.valueOf(value);
    }

    /**
     * SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, matching the patterns checked for
     * tokens' hashes and receipt digests; SHA-256 is required on every Java platform, hence the
     * AssertionError.
     */
    private static String hash(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Two lowercase digits per byte, high nibble first; byte -1 becomes 255 and so "ff".
     */
    private static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 255;
            output[index * 2] = digits[value >>> 4];
            output[index * 2 + 1] = digits[value & 15];
        }
        return new String(output);
    }

    /**
     * replayed is true only when the answer came from a stored receipt.
     */
    private static JSONObject success(JSONObject state, boolean replayed) throws JSONException {
        return new JSONObject().put("ok", true).put("state", state).put("replayed", replayed);
    }

    /**
     * Adds state only when one is given.
     */
    static JSONObject error(String code, String message, JSONObject state) {
        try {
            JSONObject json = new JSONObject().put("ok", false)
                    .put("error", code).put("message", message);
            if (state != null) json.put("state", state);
            return json;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static ApiFailure failure(String code, String message) {
        return new ApiFailure(code, message, null);
    }

    /**
     * Carries an error code and an optional state snapshot back to handle.
     */
    private static final class ApiFailure extends Exception {
        final String code;
        final JSONObject state;
        ApiFailure(String code, String message, JSONObject state) {
            super(message);
            this.code = code;
            this.state = state;
        }
    }
}
