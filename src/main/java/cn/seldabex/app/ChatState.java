/*
 * Validates chat input and merges room JSON. `text` and `phrases` both run input through `clean`,
 * which rejects control characters and unpaired surrogates and then trims whitespace from both
 * ends. Length limits are counted in code points, not UTF-16 units. `merge` builds one room object
 * from a history snapshot and an optional live one, taking each part from whichever copy is newer.
 */
package cn.seldabex.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatState {
    /**
     * Parallel to STICKER_LABELS: both hold seven entries, and the label for an id sits at the
     * same index.
     */
    public static final String[] STICKER_IDS = new String[]{
            "naruto_pat_animated", "naruto_rematch_animated", "naruto_crack_animated",
            "naruto_pat", "naruto_laugh", "naruto_sign", "naruto_surprise"
    };
    public static final String[] STICKER_LABELS = new String[]{
            "摸头·动态", "再战·动态", "破防·动态", "摸头", "大笑", "和解之印", "惊讶"
    };
    /**
     * Six newline-separated phrases, within the eight-line and 40-character limits that `phrases`
     * enforces.
     */
    public static final String DEFAULT_PHRASES = "你好，一起下棋吧！\n好棋！\n让我想一想\n承让了\n再来一局？\n稍等，我马上回来";

    private ChatState() {}

    /**
     * Returns the trimmed text when it is 1 to 120 code points long. A blank or whitespace-only
     * message trims to 0 and throws.
     */
    public static String text(String value) {
        String text = clean(value);
        int count = text.codePointCount(0, text.length());
        if (count == 0 || count > 120) throw new IllegalArgumentException("请输入 1—120 个字");
        return text;
    }

    public static List<String> phrases(String value) {
        List<String> result = new ArrayList<>();
        // Splits on LF or CRLF, so the control characters that `clean` rejects never reach it.
        // Blank lines are skipped rather than counted.
        for (String line : (value == null ? "" : value).split("\\r?\\n")) {
            String item = clean(line);
            if (item.isEmpty()) continue;
            if (item.codePointCount(0, item.length()) > 40) throw new IllegalArgumentException("每条快捷语句最多 40 个字");
            result.add(item);
            // Checked after adding, so eight phrases pass and a ninth non-blank line throws.
            if (result.size() > 8) throw new IllegalArgumentException("最多保存 8 条快捷语句");
        }
        return result;
    }

    private static String clean(String value) {
        String text = value == null ? "" : value;
        for (int index = 0; index < text.length();) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            // Control characters and unpaired surrogates are rejected outright.
            if (Character.isISOControl(code) || Character.getType(code) == Character.SURROGATE) {
                throw new IllegalArgumentException("消息不能包含换行、制表符或其他控制字符");
            }
        }
        int start = 0;
        int end = text.length();
        // Trimming steps by whole code points, so a surrogate pair is never split; each loop stops
        // at the first character that is neither whitespace nor a Unicode space.
        for (int code; start < end; start += Character.charCount(code)) {
            code = text.codePointAt(start);
            if (!Character.isWhitespace(code) && !Character.isSpaceChar(code)) break;
        }
        for (int code; end > start; end -= Character.charCount(code)) {
            code = text.codePointBefore(end);
            if (!Character.isWhitespace(code) && !Character.isSpaceChar(code)) break;
        }
        return text.substring(start, end);
    }

    /**
     * Only `left` is cleaned; `right` must already be in cleaned form to match. An invalid `left`
     * gives false instead of throwing.
     */
    public static boolean sameText(String left, String right) {
        try {
            return text(left).equals(right);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Returns -1 for an unknown or null id.
     */
    public static int stickerIndex(String id) {
        for (int index = 0; index < STICKER_IDS.length; index++) {
            if (STICKER_IDS[index].equals(id)) return index;
        }
        return -1;
    }

    /**
     * `history` must be non-null, but `live` may be null. `live` is used only for the same roomId
     * and a strictly higher counter, checked separately for `version` and `chatVersion`. For
     * example, with live version 5 and chatVersion 2 against history 4 and 3, the snapshot comes
     * from `live` and the messages from `history`.
     */
    public static JSONObject merge(JSONObject live, JSONObject history) throws JSONException {
        boolean sameRoom = live != null && live.optString("roomId").equals(history.optString("roomId"));
        JSONObject snapshot = sameRoom && live.optLong("version") > history.optLong("version") ? live : history;
        JSONObject messages = sameRoom && live.optLong("chatVersion") > history.optLong("chatVersion") ? live : history;
        // Round-trips through a string so the result is a new object and `put` leaves `snapshot`
        // untouched.
        JSONObject room = new JSONObject(snapshot.toString());
        room.put("chatSupported", history.optBoolean("chatSupported", false) || (sameRoom && live.optBoolean("chatSupported", false)));
        room.put("chatVersion", messages.optLong("chatVersion", 0));
        room.put("messages", messages.optJSONArray("messages") == null ? new JSONArray() : messages.getJSONArray("messages"));
        return room;
    }
}
