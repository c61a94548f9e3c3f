/*
 * Builds a compact chat panel for a game room and keeps it in step with the shared GameService.
 * The panel holds an input field, tab buttons for quick phrases, stickers, history and a phrase
 * editor, and a strip showing each seat's latest message. refresh() is the sync point: it parses
 * the service snapshot, switches per-room state when the room id changes, updates enabled state
 * and the status note, and re-renders bubbles and history only when their inputs change. send()
 * passes text or stickers to the service and records the returned op id, so a later
 * acknowledgement with that id can clear the input. Drafts, custom phrases and read markers are
 * stored per device in the "chat" preferences.
 */
package cn.seldabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Compact chat strip with quick phrases, stickers, history and a locally saved draft. */
final class InlineChatView extends LinearLayout {
    /**
     * Holds the "draft_<room>", "read_<room>" and "phrases" keys for this panel.
     */
    private final SharedPreferences prefs;
    private final EditText input;
    private final Button send;
    private final Button historyButton;
    private final TextView counter, status;
    private final ScrollView extrasScroll, historyScroll;
    private final LinearLayout extras, history, editorPanel, bubbles;
    private final EditText phraseEditor;
    private final int ink, muted, green, card, panel, primary;
    /**
     * Phrase and sticker buttons currently in the extras panel; refresh() and toggleExtras()
     * enable or dim them together with the send button.
     */
    private final List<View> sendControls = new ArrayList<>();
    /**
     * Index 0 is the black seat's column and index 1 the other seat's; both are created lazily by
     * renderBubbles() and then reused.
     */
    private final LinearLayout[] bubbleColumns = new LinearLayout[2];
    /**
     * The last rendered stamp per column; an equal stamp lets renderBubbles() skip rebuilding that
     * column.
     */
    private final String[] bubbleStamps = {"", ""};

    /**
     * Render cache keys; an empty string forces the next refresh() to rebuild.
     */
    private String roomId = "", renderedMessages = "", renderedBubbles = "";
    /**
     * Op id and text of the last chat sent, compared with the service's acknowledgement id to
     * decide whether to clear the input.
     */
    private String submittedId = "", submittedText = "", lastAck = "";
    private final Activity activity;
    /**
     * switchingRoom stops the draft watcher from writing while loadRoom() restores a draft.
     */
    private boolean enabled, switchingRoom, submittedFromInput;
    /**
     * -1 means no extras panel is open, 0 shows phrases and 1 shows stickers.
     */
    private int tab = -1;
    private JSONArray messages = new JSONArray(), players;
    /**
     * blackSeat defaults to 1 until a snapshot supplies it.
     */
    private int mySeat, blackSeat = 1;

    /**
     * The dark flag selects one of two colour sets for every colour field set below.
     */
    InlineChatView(Activity activity, boolean dark) {
        super(activity);
        this.activity = activity;
        prefs = activity.getSharedPreferences("chat", Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        ink = dark ? 0xffe8ede6 : 0xff233d33; muted = dark ? 0xffadb8ae : 0xff777e73;
        green = dark ? 0xffa0d0b2 : 0xff244d42; card = dark ? 0xff212d27 : 0xfffffef9;
        panel = dark ? 0xff293a31 : 0xffe7ebe1; primary = dark ? 0xff2d6654 : 0xff244d42;

        bubbles = row();
        bubbles.setGravity(Gravity.TOP);
        bubbles.setPadding(0, dp(5), 0, dp(5));
        bubbles.setVisibility(GONE);

        LinearLayout composer = row();
        input = new EditText(activity);
        input.setTextColor(ink); input.setHintTextColor(muted); input.setTextSize(14);
        input.setHint("和棋友说点什么…"); input.setContentDescription("聊天消息，最多 120 个字");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(); input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setPadding(dp(9), dp(7), dp(9), dp(7));
        input.setBackground(shape(card, 10));
        // Caps the message at 120 code points, trimming pasted text to what still fits.
        input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            int remaining = 120 - Character.codePointCount(dest, 0, dstart) - Character.codePointCount(dest, dend, dest.length());
            if (remaining <= 0) return "";
            String add = source.subSequence(start, end).toString();
            int count = add.codePointCount(0, add.length());
            return count <= remaining ? null : add.substring(0, add.offsetByCodePoints(0, remaining));
        }});
        composer.addView(input, new LayoutParams(0, dp(40), 1f));
        // Typed text passes fromInput=true, so an acknowledgement may clear the field.
        send = button("发送", true, () -> send("text", input.getText().toString(), true));
        LayoutParams sendLp = new LayoutParams(dp(58), dp(40)); sendLp.leftMargin = dp(6);
        composer.addView(send, sendLp);
        addView(composer);

        LinearLayout tabs = row(); tabs.setPadding(0, dp(5), 0, 0);
        addTab(tabs, "快捷语句", () -> toggleExtras(0));
        addTab(tabs, "火影表情", () -> toggleExtras(1));
        // The history tab button is kept so its label can show the message count.
        historyButton = addTab(tabs, "记录", this::toggleHistory);
        addTab(tabs, "设置", this::toggleEditor);
        counter = text("0/120", 10, muted); counter.setGravity(Gravity.RIGHT);
        tabs.addView(counter, new LayoutParams(dp(37), dp(30)));
        addView(tabs);

        status = text("", 11, muted); status.setPadding(0, dp(3), 0, 0); status.setVisibility(GONE); addView(status);

        extrasScroll = new ScrollView(activity); extrasScroll.setFillViewport(false);
        extras = column(); extras.setPadding(0, dp(6), 0, dp(4)); extrasScroll.addView(extras);
        extrasScroll.setVisibility(GONE); addView(extrasScroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(140)));
        // Lets these fixed-height lists scroll inside an outer scrolling parent.
        nestedScrolling(extrasScroll);

        historyScroll = new ScrollView(activity); historyScroll.setFillViewport(false);
        history = column(); history.setPadding(0, dp(4), 0, dp(4)); historyScroll.addView(history);
        historyScroll.setVisibility(GONE); addView(historyScroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(160)));
        nestedScrolling(historyScroll);

        editorPanel = column(); editorPanel.setPadding(0, dp(8), 0, 0);
        editorPanel.addView(text("每行一条 · 最多 8 条，每条 40 字 · 本机保存", 11, muted));
        phraseEditor = new EditText(activity); phraseEditor.setTextColor(ink); phraseEditor.setTextSize(13);
        phraseEditor.setGravity(Gravity.TOP); phraseEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        phraseEditor.setMinLines(3); phraseEditor.setMaxLines(4); editorPanel.addView(phraseEditor, new LayoutParams(LayoutParams.MATCH_PARENT, dp(92)));
        LinearLayout editorButtons = row();
        addTab(editorButtons, "保存短语", this::savePhrases);
        // Only refills the editor; nothing is stored until the save button is pressed.
        addTab(editorButtons, "恢复默认", () -> phraseEditor.setText(ChatState.DEFAULT_PHRASES));
        addTab(editorButtons, "取消", this::collapse);
        editorPanel.addView(editorButtons); editorPanel.setVisibility(GONE); addView(editorPanel);

        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each keystroke saves the draft under the current room's key. The write is
                // skipped while loadRoom() sets the restored draft, so the restore does not write
                // itself back.
                if (!switchingRoom) prefs.edit().putString("draft_" + roomId, s.toString()).apply();
                counter.setText(s.toString().codePointCount(0, s.length()) + "/120");
            }
            public void afterTextChanged(Editable s) {}
        });
        input.setOnEditorActionListener((v, action, e) -> { if (action == EditorInfo.IME_ACTION_SEND) { send("text", input.getText().toString(), true); return true; } return false; });
        // Focusing the input closes any open panel.
        input.setOnFocusChangeListener((v, focus) -> { if (focus) hidePanels(); });
        // Runs once so the panel shows a status before the first external refresh.
        refresh();
    }

    LinearLayout bubbleStrip() { return bubbles; }
    /**
     * True while any of the three panels is open.
     */
    boolean expanded() { return tab >= 0 || historyScroll.getVisibility() == VISIBLE || editorPanel.getVisibility() == VISIBLE; }

    /**
     * Returns whether a panel was open before, so the caller can tell if anything was collapsed.
     */
    boolean collapse() {
        boolean was = expanded();
        hidePanels();
        input.clearFocus(); phraseEditor.clearFocus(); hideKeyboard();
        return was;
    }

    private void hidePanels() {
        tab = -1;
        extrasScroll.setVisibility(GONE); historyScroll.setVisibility(GONE); editorPanel.setVisibility(GONE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Shared step for opening any panel: drop focus and the keyboard, then close all panels before
     * one is reopened.
     */
    private void preparePanel() { input.clearFocus(); phraseEditor.clearFocus(); hideKeyboard(); hidePanels(); }

    /**
     * While a finger is down or moving, the parent is asked not to steal the gesture, and the
     * request is released on up or cancel. Returning false still lets the ScrollView handle the
     * touch itself.
     */
    private void nestedScrolling(ScrollView scroll) {
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE)
                view.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                view.getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        });
    }

    /**
     * Resets every per-room cache so the next render rebuilds. lastAck starts at the service's
     * current ack, so an older acknowledgement cannot clear the restored draft.
     */
    private void loadRoom(String id, GameService s) {
        roomId = id; renderedMessages = ""; renderedBubbles = ""; submittedId = ""; submittedText = ""; submittedFromInput = false;
        lastAck = s == null ? "" : s.lastChatAckId();
        // The flag is cleared right after setText; the cursor goes to the end of the restored
        // draft.
        switchingRoom = true; input.setText(prefs.getString("draft_" + roomId, "")); input.setSelection(input.length()); switchingRoom = false;
        try {
            SharedPreferences session = GameService.preferences(activity);
            // If a chat op for this room was pending in the service's saved session, it becomes
            // the submitted op again. The input is treated as its source only if it was text and
            // the draft still matches it. Malformed JSON is ignored and leaves nothing pending.
            if (session.getString("pendingPath", "").equals("/api/chat")) {
                JSONObject pending = new JSONObject(session.getString("pending", "{}"));
                if (pending.optString("roomId").equals(roomId)) {
                    submittedId = pending.optString("opId"); submittedText = pending.optString("text");
                    submittedFromInput = pending.optString("kind").equals("text") && ChatState.sameText(input.getText().toString(), submittedText);
                }
            }
        } catch (Exception ignored) {}
    }

    void refresh() {
        // state stays null when there is no live service, the snapshot is empty or it fails to
        // parse.
        GameService s = GameService.live; JSONObject state = null;
        try { if (s != null && !s.snapshot().isEmpty()) state = new JSONObject(s.snapshot()); } catch (Exception ignored) {}
        boolean supported = state != null && state.optBoolean("chatSupported");
        // Sending needs chat support, a connection, an idle service and a room whose status is not
        // closed.
        enabled = supported && s.connected() && !s.busy() && !state.optString("status").equals("closed");
        // The input stays editable while disconnected so drafts can still be typed; only a busy
        // service locks it.
        input.setEnabled(state != null && !s.busy()); send.setEnabled(enabled); send.setAlpha(enabled ? 1f : .45f);
        for (View control : sendControls) { control.setEnabled(enabled); control.setAlpha(enabled ? 1f : .45f); }
        if (state == null) { status.setText("连接中 · 草稿已保存在本机"); status.setVisibility(VISIBLE); return; }
        // The room check comes before the ack comparison, so a room switch resets lastAck first.
        if (!roomId.equals(state.optString("roomId"))) loadRoom(state.optString("roomId"), s);
        String note = s.chatNote();
        if (!supported) note = "当前版本不支持聊天，请升级后使用";
        else if (!s.connected()) note = note.contains("重发") ? note : "连接断开 · 草稿保留，重连后可发送";
        else if (note.isEmpty()) note = s.busy() ? "正在同步，请稍候" : "";
        status.setText(note); status.setVisibility(note.isEmpty() ? GONE : VISIBLE);

        String ack = s.lastChatAckId();
        // Clears the input only when the new ack matches the op sent from the input and the field
        // still holds that text, so text typed after sending is kept.
        if (!ack.equals(lastAck)) {
            lastAck = ack;
            if (ack.equals(submittedId) && submittedFromInput && ChatState.sameText(input.getText().toString(), submittedText)) input.setText("");
        }
        messages = state.optJSONArray("messages"); if (messages == null) messages = new JSONArray();
        players = state.optJSONArray("players"); mySeat = state.optInt("mySeat"); blackSeat = state.optInt("blackSeat", 1);
        // The key covers everything the bubbles and history depend on, including seats and player
        // names.
        String bubbleKey = messages.toString() + mySeat + blackSeat + players;
        if (!renderedBubbles.equals(bubbleKey)) {
            renderedBubbles = bubbleKey;
            renderBubbles();
            historyButton.setText("记录 " + messages.length());
        }
        // History is rebuilt only while visible; the opening actions reset renderedMessages so it
        // rebuilds on open.
        if (historyScroll.getVisibility() == VISIBLE && !renderedMessages.equals(bubbleKey)) {
            renderedMessages = bubbleKey; renderHistory(); historyScroll.post(() -> historyScroll.fullScroll(View.FOCUS_DOWN));
        }
        long version = state.optLong("chatVersion", 0);
        // Stores the highest chatVersion seen for the room, so the read marker never moves back.
        if (version > prefs.getLong("read_" + roomId, 0)) prefs.edit().putLong("read_" + roomId, version).apply();
    }

    private String playerName(int seat) {
        // Seat numbers start at 1, so seat 1 reads players[0]. Missing entries or names fall back
        // to a default label.
        if (seat == mySeat) return "你"; JSONObject p = players == null ? null : players.optJSONObject(seat - 1);
        return p != null ? p.optString("name", "棋友") : "棋友";
    }

    private void renderBubbles() {
        // Indexed directly by seat, so slot 0 stays unused. Later array entries overwrite earlier
        // ones, so the last message per seat wins; seats outside 1..2 are skipped.
        JSONObject[] latest = new JSONObject[3];
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && message.optInt("seat") >= 1 && message.optInt("seat") <= 2)
                latest[message.optInt("seat")] = message;
        }
        bubbles.setVisibility(latest[1] == null && latest[2] == null ? GONE : VISIBLE);
        for (int column = 0; column < 2; column++) {
            // Column 0 always shows the black seat. With blackSeat 2 the columns show seats 2 and
            // 1; with blackSeat 1 they show 1 and 2.
            int seat = column == 0 ? blackSeat : 3 - blackSeat;
            LinearLayout target = bubbleColumns[column];
            if (target == null) {
                target = column();
                target.setGravity(column == 0 ? Gravity.LEFT : Gravity.RIGHT);
                LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                int gap = dp(4); if (column == 0) lp.rightMargin = gap; else lp.leftMargin = gap;
                bubbles.addView(target, lp); bubbleColumns[column] = target;
            }
            JSONObject message = latest[seat];
            // mySeat is in the stamp because it decides the "mine" background.
            String stamp = seat + ":" + mySeat + ":" + message;
            if (stamp.equals(bubbleStamps[column])) continue;
            bubbleStamps[column] = stamp; target.removeAllViews();
            // A null message leaves the column empty but keeps its width.
            if (message != null) target.addView(messageBubble(message, true), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Preview bubbles are smaller and capped at three lines. Tapping one opens the history, while
     * full bubbles allow text selection.
     */
    private View messageBubble(JSONObject message, boolean preview) {
        boolean mine = message.optInt("seat") == mySeat;
        LinearLayout wrap = column(); wrap.setBackground(shape(mine ? panel : card, 12));
        wrap.setPadding(dp(9), dp(5), dp(9), dp(5));
        wrap.setContentDescription(playerName(message.optInt("seat")) + "的聊天气泡");
        if (message.optString("kind").equals("sticker")) {
            String id = message.optString("stickerId"); int sticker = ChatState.stickerIndex(id);
            // An unknown sticker id gets a generic label; sticker() shows its fallback view.
            wrap.addView(sticker(id, sticker >= 0 ? ChatState.STICKER_LABELS[sticker] : "表情"), new LayoutParams(dp(preview ? 62 : 76), dp(preview ? 62 : 76)));
        } else {
            TextView body = text(message.optString("text"), preview ? 12 : 14, ink); body.setMaxWidth(dp(preview ? 137 : 266));
            if (preview) {
                body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END);
                body.setOnClickListener(v -> { preparePanel(); historyScroll.setVisibility(VISIBLE); renderedMessages = ""; refresh(); });
            } else body.setTextIsSelectable(true);
            wrap.addView(body);
        }
        return wrap;
    }

    private void renderHistory() {
        history.removeAllViews();
        if (messages.length() == 0) { history.addView(text("还没有消息，和棋友打个招呼吧。", 12, muted)); return; }
        // createdAt is in seconds, so it is multiplied by 1000 for Date.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i); if (message == null) continue;
            int seat = message.optInt("seat"); LinearLayout item = column();
            item.setGravity(seat == mySeat ? Gravity.RIGHT : Gravity.LEFT);
            item.setPadding(0, dp(4), 0, dp(4));
            item.addView(text(playerName(seat) + "  " + time.format(new Date(message.optLong("createdAt") * 1000)), 10, muted));
            item.addView(messageBubble(message, false), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            history.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void toggleHistory() {
        boolean open = historyScroll.getVisibility() == VISIBLE; preparePanel();
        if (!open) { historyScroll.setVisibility(VISIBLE); renderedMessages = ""; refresh(); }
    }

    private void toggleExtras(int selected) {
        // Tapping the open tab again only closes it. Otherwise the panel and sendControls are
        // rebuilt from scratch.
        boolean open = tab == selected; preparePanel();
        if (open) return; tab = selected; extrasScroll.setVisibility(VISIBLE); extras.removeAllViews(); sendControls.clear();
        if (tab == 0) {
            // Stored phrases that fail parsing fall back to the defaults.
            List<String> phrases; try { phrases = ChatState.phrases(prefs.getString("phrases", ChatState.DEFAULT_PHRASES)); }
            catch (IllegalArgumentException e) { phrases = ChatState.phrases(ChatState.DEFAULT_PHRASES); }
            if (phrases.isEmpty()) extras.addView(text("点击设置，保存常用话语", 12, muted));
            LinearLayout current = null;
            for (int i = 0; i < phrases.size(); i++) {
                // Phrases go two per row; a new row starts at each even index.
                if (i % 2 == 0) { current = row(); extras.addView(current, new LayoutParams(LayoutParams.MATCH_PARENT, dp(39))); }
                String phrase = phrases.get(i); Button quick = button(phrase, false, () -> send("text", phrase, false));
                quick.setTextSize(11); quick.setMaxLines(1); quick.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams lp = new LayoutParams(0, dp(34), 1f); lp.rightMargin = dp(5); current.addView(quick, lp); sendControls.add(quick);
            }
        } else {
            LinearLayout current = null;
            for (int i = 0; i < ChatState.STICKER_IDS.length; i++) {
                if (i % 4 == 0) { current = row(); extras.addView(current, new LayoutParams(LayoutParams.MATCH_PARENT, dp(91))); }
                String id = ChatState.STICKER_IDS[i], label = ChatState.STICKER_LABELS[i];
                LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setBackground(shape(panel, 10));
                cell.addView(sticker(id, label), new LayoutParams(dp(58), dp(57)));
                TextView name = text(label, 10, green); name.setGravity(Gravity.CENTER); cell.addView(name);
                cell.setContentDescription("发送火影表情：" + label);
                cell.setOnClickListener(v -> send("sticker", id, false));
                LayoutParams lp = new LayoutParams(0, dp(85), 1f); lp.rightMargin = dp(5); current.addView(cell, lp); sendControls.add(cell);
            }
            // Pads the last sticker row with empty weighted views so its cells keep the same
            // width. Example: 10 stickers leave 2 in the last row, so 2 fillers are added.
            int last = ChatState.STICKER_IDS.length % 4, fill = (4 - last) % 4;
            for (int i = 0; i < fill; i++) current.addView(new View(activity), new LayoutParams(0, dp(85), 1f));
        }
        // The new controls take the current enabled state, because refresh() only updates controls
        // that already exist.
        for (View control : sendControls) { control.setEnabled(enabled); control.setAlpha(enabled ? 1f : .45f); }
    }

    private View sticker(String id, String label) {
        // Ids unknown to ChatState show a text fallback instead of an image.
        if (ChatState.stickerIndex(id) < 0) {
            TextView fallback = text("[表情]\n请更新版本", 11, muted);
            fallback.setGravity(Gravity.CENTER); return fallback;
        }
        if (id.endsWith("_animated"))
            return new AnimatedStickerView(activity, id, label);
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(label);
        // Static stickers load from assets as PNG. A failed load is logged and leaves an empty
        // ImageView.
        try (InputStream in = activity.getAssets().open("stickers/" + id + ".png")) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception error) { Log.w("SeldabexChat", "Sticker load failed: " + id, error); }
        return image;
    }

    private void send(String kind, String content, boolean fromInput) {
        GameService s = GameService.live;
        // Blocks while disabled and only shows a toast, so the draft stays as typed.
        if (s == null || !enabled) { Toast.makeText(activity, "请等待连接恢复或当前操作完成", Toast.LENGTH_SHORT).show(); return; }
        try {
            // An empty op id means the service did not take the message, so nothing is recorded.
            String id = s.chat(kind, content); if (id.isEmpty()) { Toast.makeText(activity, "正在同步操作，请稍候再发", Toast.LENGTH_SHORT).show(); return; }
            // Only text is kept for later matching, in the form ChatState.text() returns.
            submittedId = id; submittedText = kind.equals("text") ? ChatState.text(content) : ""; submittedFromInput = fromInput;
            refresh();
        } catch (IllegalArgumentException e) {
            // Validation errors attach to the input for typed text and show as a toast for phrase
            // and sticker taps.
            if (fromInput) input.setError(e.getMessage()); else Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void toggleEditor() {
        boolean open = editorPanel.getVisibility() == VISIBLE; preparePanel();
        // The editor shows the stored phrase text as saved, one phrase per line.
        if (!open) { phraseEditor.setText(prefs.getString("phrases", ChatState.DEFAULT_PHRASES)); editorPanel.setVisibility(VISIBLE); }
    }

    private void savePhrases() {
        try { List<String> phrases = ChatState.phrases(phraseEditor.getText().toString());
            // Saves the parsed list, not the raw text. commit() is synchronous, so a failed write
            // can be reported at once.
            if (!prefs.edit().putString("phrases", TextUtils.join("\n", phrases)).commit()) { phraseEditor.setError("保存失败，请重试"); return; }
            // Opens the phrase tab so the saved phrases are shown right away.
            toggleExtras(0); Toast.makeText(activity, "快捷语句已保存", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) { phraseEditor.setError(e.getMessage()); }
    }

    private Button addTab(LinearLayout parent, String label, Runnable action) {
        // Buttons in a row share width equally through weight 1.
        Button b = button(label, false, action); b.setTextSize(11); LayoutParams lp = new LayoutParams(0, dp(30), 1f); lp.rightMargin = dp(4); parent.addView(b, lp); return b;
    }
    /**
     * Example: at density 2.75, dp(40) rounds 110.0 to 110 pixels.
     */
    private int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout v = new LinearLayout(activity); v.setOrientation(VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(activity); v.setOrientation(HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private TextView text(String value, int sp, int color) { TextView v = new TextView(activity); v.setText(value); v.setTextSize(sp); v.setTextColor(color); return v; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private Button button(String value, boolean selected, Runnable action) {
        Button b = new Button(activity); b.setText(value); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(selected ? 0xfff5f8f2 : green);
        // The tint list is cleared so the rounded background colour shows.
        b.setBackgroundTintList(null); b.setBackground(shape(selected ? primary : panel, 9)); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(5), 0, dp(5), 0); b.setOnClickListener(v -> action.run()); return b;
    }
}
