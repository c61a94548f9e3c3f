/*
 * Runs a foreground service that keeps one networked game session alive across app restarts and
 * backgrounding. start() writes identity and a first create or join request to the "session"
 * preferences, and onStartCommand reloads them on a single worker thread. Each tick() on that
 * worker either sends the one persisted pending request or polls /api/state, long-polling when the
 * server reports support. Replies go through completeRequest into accept, which merges and
 * persists the snapshot, while failures back off. UI calls to action, chat and requestLeave
 * reserve a slot with atomic flags, then hand the work to the worker; clearSession and onDestroy
 * tear the session down.
 */
package cn.seldabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GameService extends Service {
    public static final String INTERNET = "https://lobby.example/seldabex";
    /**
     * Sent as waitMs on long polls; the request timeout for those polls is 27000 ms, so the server
     * can hold a request for the full wait without the client timing out first.
     */
    private static final int WAIT_MS = 20000;
    private static final int REQUEST_TIMEOUT_MS = 7000;
    /**
     * Delay before the next state read after the server rejects an operation, unless the player is
     * leaving.
     */
    private static final int SHORT_POLL_MS = 800;
    /**
     * Single thread that owns every non-volatile field below, including endpoint, pending,
     * nextTick and readGeneration; schedule, tick and the queued UI work all run on it, so those
     * fields need no locking.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * The probe opens connections through openConnection, so it follows the same HTTPS and Wi-Fi
     * rules as the game requests.
     */
    private final LatencyProbe latency = new LatencyProbe(this::openConnection, GameService::now);
    /**
     * wakeQueued keeps wake requests down to one queued task; actionReserved lets only one action
     * or chat handoff travel from a UI call to the worker at a time.
     */
    private final AtomicBoolean wakeQueued = new AtomicBoolean(), actionReserved = new AtomicBoolean();
    private final AtomicBoolean leaveRequested = new AtomicBoolean();
    /**
     * Built on the worker during start-up; while it is null, tick does nothing.
     */
    private volatile HttpTransport transport;
    private volatile boolean waitSupported;
    /**
     * snapshot is the JSON text of the last accepted room state and is read from UI threads; it is
     * empty until the first state arrives.
     */
    private volatile String snapshot = "", note = "正在连接…";
    private volatile boolean busy = true, connected = false;
    private SharedPreferences prefs;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback networkCallback, wifiCallback;
    private LanServer lan;
    private String endpoint = "", token = "", roomId = "", mode = "";
    /**
     * Volatile because chatNote reads pendingPath from UI threads, while only the worker writes
     * it.
     */
    private volatile String pendingPath = "", chatFeedback = "";
    private volatile String lastChatAckId = "", lastChatAckText = "";
    private String notificationText = "";
    private JSONObject pending;
    private boolean initialized = false;
    private volatile boolean closing = false, departing = false;
    private volatile int failures = 0;
    /**
     * nextAttempt is the earliest time a request may go out after a failure; readGeneration is
     * bumped to disown an in-flight state read; scheduledAt is when nextTick fires.
     */
    private long nextAttempt = 0, readGeneration, scheduledAt;
    private volatile long lastSync = 0;
    private ScheduledFuture<?> nextTick;
    /**
     * Static handle for callers outside the service; set in onCreate and cleared in onDestroy only
     * if it still points at this instance.
     */
    public static volatile GameService live;

    public static SharedPreferences preferences(Context c) { return c.getSharedPreferences("session", MODE_PRIVATE); }
    public static boolean hasSession(Context c) { return !preferences(c).getString("endpoint", "").isEmpty(); }
    public static String mode(Context c) { return preferences(c).getString("mode", ""); }
    public String snapshot() { return snapshot; }
    public String note() { return note; }
    /**
     * Reports busy while an operation is pending, reserved, or a leave is queued or in progress,
     * so the UI can block new input in each of those cases.
     */
    public boolean busy() { return busy || departing || actionReserved.get() || leaveRequested.get(); }
    /**
     * A sync counts as fresh for 40 s with long polling, because one poll can wait 20 s, and for
     * 12 s without it. For example, a last sync 15 s ago with short polling reports not connected.
     */
    public boolean connected() { return connected && now() - lastSync < (waitSupported ? 40000 : 12000); }
    public String chatNote() {
        // While a chat message is the pending request, the note depends on whether the link is
        // fresh; otherwise the result of the last send is shown.
        if (pendingPath.equals("/api/chat")) return connected() ? "正在发送，请稍候…"
                : "消息已保存，网络恢复后自动重发";
        return chatFeedback;
    }
    public String lastChatAckId() { return lastChatAckId; }
    public String lastChatAckText() { return lastChatAckText; }
    public LatencyProbe.View networkView() {
        // The second argument is true only before any state has arrived and before any failure,
        // meaning the first attempt is still running.
        return latency.view(connected(), snapshot.isEmpty() && failures == 0);
    }
    /**
     * elapsedRealtime is monotonic, so backoff and freshness checks are not thrown off by
     * wall-clock changes.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Seeds a new session and launches the service: a fresh token plus a create or join request is
     * stored as the pending operation, so the first tick sends it. Throws IllegalStateException if
     * the preferences cannot be saved.
     */
    public static void start(Context ctx, String mode, String endpoint, String code,
                             String player, boolean create) {
        SharedPreferences p = preferences(ctx);
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        StringBuilder roomToken = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 becomes "ff"; 32
        // bytes give a 64-character token.
        for (byte b : raw) roomToken.append(String.format(Locale.US, "%02x", b & 0xff));
        String token = roomToken.toString();
        try {
            JSONObject pending = new JSONObject()
                    .put("token", token).put("opId", UUID.randomUUID().toString())
                    .put("name", player.trim().isEmpty() ? "棋友" : player.trim());
            if (!create) pending.put("code", code);
            // commit is synchronous, so the values are on disk before the service starts and reads
            // them; roomId and snapshot are reset so that state from an older room is never
            // restored.
            boolean saved = p.edit().remove("lastError").putString("endpoint", endpoint)
                    .putString("mode", mode).putString("token", token).putString("roomId", "")
                    .putString("snapshot", "")
                    .putString("pending", pending.toString()).putString("pendingPath", create ? "/api/create" : "/api/join")
                    .commit();
            if (!saved) throw new IllegalStateException("无法保存对局身份，请检查存储空间");
            // A service started this way must enter the foreground promptly, which onCreate does
            // through notifyStatus.
            ctx.startForegroundService(new Intent(ctx, GameService.class));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Posts the foreground notification right away; loading the session is left to onStartCommand.
     */
    @Override public void onCreate() {
        super.onCreate();
        prefs = preferences(this);
        live = this;
        NotificationChannel channel = new NotificationChannel("game", "联机对局",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("联机时保持对局服务运行，退出房间后停止");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        notifyStatus("正在恢复对局，切到后台仍会保留房间");
    }

    /**
     * Skips identical text so the notification is not rebuilt on every sync; each call reuses id
     * 7, which replaces the same notification.
     */
    private void notifyStatus(String text) {
        if (notificationText.equals(text)) return;
        notificationText = text;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "game")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("连五 · 联机对局").setContentText(text).setContentIntent(open)
                .setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).build();
        startForeground(7, n);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // The first start loads the session on the worker. Any later start only triggers an
        // immediate sync, and START_STICKY asks the system to recreate the service, which then
        // reloads everything from preferences.
        if (!initialized) {
            initialized = true;
            worker.execute(() -> {
                try {
                    if (closing) return;
                    endpoint = prefs.getString("endpoint", "");
                    token = prefs.getString("token", "");
                    roomId = prefs.getString("roomId", "");
                    mode = prefs.getString("mode", "");
                    snapshot = prefs.getString("snapshot", "");
                    departing = prefs.getBoolean("departing", false);
                    String json = prefs.getString("pending", "");
                    // A persisted pending request, such as a join or an unsent move, is restored
                    // so it is resent with its original opId.
                    if (!json.isEmpty()) { pending = new JSONObject(json);
                        pendingPath = prefs.getString("pendingPath", ""); }
                    // With no stored endpoint there is no session to resume.
                    if (endpoint.isEmpty()) { stopSelf(); return; }
                    cpu = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seldabex:session");
                    cpu.acquire();
                    wifi = ((WifiManager) getApplicationContext().getSystemService(Service.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                    "seldabex:session");
                    wifi.acquire();
                    // In host mode this device also runs the room itself: a LanServer on port
                    // 18766 whose state is kept in lan-state.json.
                    if (mode.equals("host")) {
                        lan = new LanServer(new RoomEngine(new File(getFilesDir(), "lan-state.json")),
                                18766);
                        lan.start();
                    }
                    cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    transport = new HttpTransport(worker, this::openConnection);
                    // The probe only runs once a room is known and no leave is under way.
                    if (!roomId.isEmpty() && !departing) latency.start(endpoint, roomId, token);
                    // Network changes call wake, which clears any backoff so reconnecting does not
                    // have to wait out the retry delay.
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network network) { wake(); }
                    };
                    cm.registerDefaultNetworkCallback(networkCallback);
                    wifiCallback = new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network network) { wake(); }
                        @Override public void onLost(Network network) { wake(); }
                    };
                    cm.registerNetworkCallback(new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), wifiCallback);
                    schedule(0);
                } catch (Exception e) {
                    latency.close();
                    note = "连接服务启动失败：" + friendly(e);
                    // The session ends with the service, so the screen goes home and shows why.
                    prefs.edit().remove("endpoint").remove("mode").remove("departing")
                            .putString("lastError", note).commit();
                    busy = false;
                    connected = false;
                    stopSelf();
                }
            });
        } else {
            wake();
        }
        return START_STICKY;
    }

    public void wake() {
        // The compare-and-set stops a burst of callbacks from queuing many tasks. The flag is
        // cleared when the task starts, so a wake that arrives during a tick still queues one
        // more.
        if (closing) return;
        if (wakeQueued.compareAndSet(false, true)) {
            try {
                worker.execute(() -> {
                    wakeQueued.set(false);
                    nextAttempt = 0;
                    schedule(0);
                });
            } catch (RejectedExecutionException ignored) {
                wakeQueued.set(false);
            }
        }
    }

    /**
     * Keeps only the earliest requested tick. If a tick due in 800 ms exists, schedule(0) cancels
     * it and runs now, while schedule(5000) leaves it in place. Must run on the worker, because
     * nextTick is not synchronized.
     */
    private void schedule(long delay) {
        if (closing || endpoint.isEmpty()) return;
        long at = now() + Math.max(0, delay);
        if (nextTick != null && !nextTick.isDone()) {
            if (scheduledAt <= at) return;
            nextTick.cancel(false);
        }
        scheduledAt = at;
        nextTick = worker.schedule(() -> { nextTick = null; tick(); },
                Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    private void cancelRead() {
        // Bumping the generation makes completeRequest ignore the result of whatever read was in
        // flight.
        readGeneration++;
        if (transport != null) transport.cancelRead();
    }

    /**
     * Sends at most one request per call: the pending operation if there is one, otherwise a state
     * read. Exceptions thrown while preparing the request go through failed.
     */
    private void tick() {
        if (closing || endpoint.isEmpty() || transport == null) return;
        long wait = now() - nextAttempt;
        // While backoff is still running, the tick moves itself to the end of it; for example,
        // nextAttempt 3000 ms ahead reschedules in 3000 ms.
        if (wait < 0) { schedule(-wait); return; }
        try {
            // A persisted departing flag with nothing pending turns into a leave action. That
            // action needs a snapshot for its roomId and version.
            if (departing && pending == null && !snapshot.isEmpty())
                prepareAction("leave", -1);
            boolean usingPending = pending != null;
            String path;
            JSONObject body;
            boolean longPoll;
            if (usingPending) {
                // Writes never overlap. A pending write cancels any running read so it goes out at
                // once instead of waiting behind a long poll.
                if (transport.writing()) return;
                cancelRead();
                body = pending;
                path = pendingPath;
                longPoll = false;
            } else {
                // Reads wait for a known room and an idle transport, and are held back while an
                // action or leave is about to be queued, so a read cannot race it.
                if (roomId.isEmpty() || transport.reading() || transport.writing()
                        || actionReserved.get() || leaveRequested.get()) return;
                path = "/api/state";
                body = new JSONObject().put("roomId", roomId).put("token", token);
                // Long polling needs server support, a fresh link and a known version;
                // afterVersion lets the server hold the request until the room changes.
                longPoll = waitSupported && connected() && !snapshot.isEmpty();
                if (longPoll) {
                    JSONObject current = new JSONObject(snapshot);
                    body.put("afterVersion", current.getLong("version"))
                            .put("waitMs", WAIT_MS);
                    // afterChatVersion makes new chat messages end the wait too, not only board
                    // changes.
                    if (current.optBoolean("chatSupported"))
                        body.put("afterChatVersion", current.optLong("chatVersion", 0));
                }
            }
            long generation = readGeneration;
            long sentAt = now();
            // The version before the request is kept so readDelay can tell whether the reply moved
            // the room forward.
            long beforeVersion = snapshot.isEmpty() ? -1 :
                    new JSONObject(snapshot).optLong("version");
            transport.submit(usingPending, endpoint + path, body.toString(),
                    longPoll ? 27000 : REQUEST_TIMEOUT_MS, (text, exception) ->
                            completeRequest(usingPending, body, generation, beforeVersion, longPoll,
                                    sentAt, text, exception));
        } catch (Exception e) { failed(e); }
    }

    /**
     * Handles a finished request. Error responses with a code other than rate_limited or
     * server_error are final: the pending operation is dropped and the note shows the server
     * message. Transport errors and transient codes go through failed with the pending operation
     * kept.
     */
    private void completeRequest(boolean usingPending, JSONObject body, long generation,
                                 long beforeVersion, boolean longPoll, long sentAt, String text,
                                 Exception exception) {
        if (closing) return;
        // A read overtaken by cancelRead is discarded and a new tick runs immediately.
        if (!usingPending && generation != readGeneration) { schedule(0); return; }
        try {
            // Rethrowing sends transport errors down the same backoff path as parse errors.
            if (exception != null) throw exception;
            JSONObject r = new JSONObject(text);
            if (closing) return;
            if (r.optBoolean("ok")) waitSupported = r.optBoolean("waitSupported", false);
            JSONObject state = r.optJSONObject("state");
            // State is applied even from an error response, so a rejected move still brings the
            // board up to date.
            if (state != null) accept(state);
            if (closing) return;
            if (!r.optBoolean("ok")) {
                String code = r.optString("error");
                // Busy or failing servers count as transient: the pending operation is kept and
                // retried with backoff.
                if (code.equals("rate_limited") || code.equals("server_error"))
                    throw new IOException(r.optString("message", "服务暂忙"));
                note = r.optString("message", "操作未完成");
                if (usingPending && pendingPath.equals("/api/chat"))
                    chatFeedback = "未发送：" + note;
                if (usingPending) clearPending();
                busy = pending != null;
                connected = !roomId.isEmpty();
                lastSync = now();
                failures = 0;
                nextAttempt = 0;
                // A rejection without a room, such as a failed create or join, ends the session
                // and records the message for the home screen.
                if (roomId.isEmpty()) {
                    prefs.edit()
                            .remove("endpoint").remove("mode").remove("departing")
                            .putString("lastError", note).commit();
                    endpoint = "";
                    stopSelf();
                }
                schedule(departing ? 0 : SHORT_POLL_MS);
                return;
            }
            if (usingPending) {
                // A confirmed leave ends the session at once.
                if (body.optString("action").equals("leave")) { clearSession(); return; }
                boolean chatRequest = pendingPath.equals("/api/chat");
                clearPending();
                if (chatRequest) {
                    lastChatAckText = body.optString("text", "");
                    lastChatAckId = body.optString("opId");
                    chatFeedback = "已发送";
                    SharedPreferences chat = getSharedPreferences("chat", MODE_PRIVATE);
                    String chatKey = "draft_" + roomId;
                    // The saved draft is removed only if it still equals the acknowledged text, so
                    // anything typed since the send is kept.
                    if (ChatState.sameText(chat.getString(chatKey, ""), lastChatAckText)) {
                        chat.edit().remove(chatKey).apply();
                    }
                }
            }
            connected = true;
            busy = pending != null;
            lastSync = now();
            failures = 0;
            nextAttempt = 0;
            note = departing || leaveRequested.get() ? "正在确认退出…"
                    : busy || actionReserved.get() ? "正在提交操作…"
                    : "已同步 · 对局自动保存";
            if (state != null)
                notifyStatus("房间 " + state.optString("code") + " · 对局已保存，点击返回");
            // After a write, or while departing, the next tick runs at once; otherwise readDelay
            // picks the wait from long-poll support, the version change and the round-trip time.
            long next = usingPending || departing ? 0 : SyncPolicy.readDelay(waitSupported, longPoll,
                    beforeVersion, state == null ? beforeVersion : state.optLong("version"),
                    now() - sentAt);
            schedule(next);
        } catch (Exception e) { failed(e); }
    }

    /**
     * Backoff doubles per consecutive failure and stops growing after the fourth: failures 1, 2, 3
     * and 4 or more give 1000, 2000, 4000 and 8000 ms. The pending request is kept for the retry.
     */
    private void failed(Exception e) {
        connected = false;
        busy = pending != null;
        failures++;
        note = "正在重连 · 棋局和席位保留";
        nextAttempt = now() + Math.min(10000, (1L << Math.min(failures - 1, 3)) * 1000L);
        // Only the first failure in a row changes the notification, so it is not rewritten on
        // every retry.
        if (failures == 1) notifyStatus("网络暂不可用，正在自动重连");
        schedule(Math.min(10000, (1L << Math.min(failures - 1, 3)) * 1000L));
    }

    /**
     * Ignores state for a different room once a room is known. The merged snapshot is committed
     * before the in-memory copy changes, so memory never gets ahead of disk. Seats are 1-based, so
     * mySeat 2 reads players[1].
     */
    private void accept(JSONObject state) throws JSONException, IOException {
        String nextRoom = state.getString("roomId");
        if (!roomId.isEmpty() && !roomId.equals(nextRoom)) return;
        JSONObject current = snapshot.isEmpty() ? null : new JSONObject(snapshot);
        JSONObject accepted = ChatState.merge(current, state);
        String acceptedText = accepted.toString();
        if (!acceptedText.equals(snapshot) && !prefs.edit()
                .putString("roomId", nextRoom).putString("snapshot", acceptedText).commit())
            throw new IOException("保存失败");
        roomId = nextRoom;
        snapshot = acceptedText;
        JSONObject me = accepted.getJSONArray("players")
                .getJSONObject(accepted.getInt("mySeat") - 1);
        // Once the server marks this player as having left, nothing remains to keep, so the
        // session is cleared.
        if (me.optBoolean("left")) { clearSession(); return; }
        if (!departing && !leaveRequested.get())
            latency.start(endpoint, roomId, token);
    }

    /**
     * If the commit fails, pending stays in memory and on disk, so the same request, with the same
     * opId, is resent after backoff.
     */
    private void clearPending() throws IOException {
        if (!prefs.edit().remove("pending").remove("pendingPath").commit())
            throw new IOException("保存失败");
        pending = null;
        pendingPath = "";
    }

    /**
     * Ignored unless the link is fresh, idle and synced. The reservation lasts until the worker
     * task ends, which keeps busy() true in between so a second click is dropped.
     */
    public void action(String type, int point) {
        if (closing || busy() || !connected() || snapshot.isEmpty() ||
                !actionReserved.compareAndSet(false, true)) return;
        // Bind the click to the snapshot the UI rendered when it was made.
        String clicked = snapshot;
        note = "正在提交操作…";
        try {
            worker.execute(() -> {
                try {
                    // Checked again on the worker, because another operation or a leave may have
                    // started since the click.
                    if (pending != null || closing || departing || leaveRequested.get()) return;
                    prepareAction(type, point, clicked);
                    cancelRead();
                    nextAttempt = 0;
                    schedule(0);
                } catch (Exception e) { note = "暂时无法操作：" + friendly(e); }
                finally { actionReserved.set(false); }
            });
        } catch (RejectedExecutionException ignored) { actionReserved.set(false); }
    }

    /**
     * Returns the opId of the queued message, or "" if nothing was queued. Throws
     * IllegalArgumentException for an unknown sticker, a room without chat support, or a snapshot
     * that cannot be read.
     */
    public String chat(String kind, String value) {
        if (kind.equals("text")) value = ChatState.text(value);
        else if (!kind.equals("sticker") || ChatState.stickerIndex(value) < 0)
            throw new IllegalArgumentException("请选择支持的表情");
        if (closing || busy() || !connected() || snapshot.isEmpty()) return "";
        JSONObject body;
        try {
            JSONObject state = new JSONObject(snapshot);
            if (!state.optBoolean("chatSupported"))
                throw new IllegalArgumentException("当前服务器或房主版本不支持聊天，请升级后重试");
            // The reservation is taken after the support check, so the throw above never holds it;
            // the JSON failure path below releases it.
            if (!actionReserved.compareAndSet(false, true)) return "";
            body = new JSONObject().put("roomId", state.getString("roomId"))
                    .put("token", token).put("opId", UUID.randomUUID().toString())
                    .put("kind", kind).put(kind.equals("text") ? "text" : "stickerId", value);
        } catch (JSONException e) {
            actionReserved.set(false);
            throw new IllegalArgumentException("房间尚未同步完成");
        }
        chatFeedback = "正在发送，请稍候…";
        try {
            worker.execute(() -> {
                try {
                    if (pending != null || closing || departing || leaveRequested.get()) {
                        chatFeedback = "未发送：正在处理其他操作"; return;
                    }
                    // The room may have changed between the UI call and this task.
                    if (!roomId.equals(body.optString("roomId")))
                        throw new IOException("房间已变化");
                    if (!prefs.edit().putString("pending", body.toString())
                            .putString("pendingPath", "/api/chat").commit())
                        throw new IOException("消息保存失败");
                    pending = body;
                    pendingPath = "/api/chat";
                    busy = true;
                    cancelRead();
                    nextAttempt = 0;
                    schedule(0);
                } catch (Exception e) {
                    chatFeedback = "未发送：" + friendly(e);
                } finally { actionReserved.set(false); }
            });
        } catch (RejectedExecutionException ignored) {
            actionReserved.set(false);
            chatFeedback = "未发送：连接服务正在停止";
            return "";
        }
        // The UI can compare this opId with lastChatAckId to know when its message is confirmed.
        return body.optString("opId");
    }

    private void prepareAction(String type, int point) throws Exception {
        // Direct calls are reserved for non-board actions like leave; board clicks
        // always pass the snapshot the human actually touched.
        prepareAction(type, point, snapshot);
    }

    /**
     * expectedVersion and round come from the snapshot the player saw, so the server can refuse a
     * move made on an outdated board. Points are row-major on a 15-wide board: point 37 becomes x
     * 7, y 2.
     */
    private void prepareAction(String type, int point, String clicked) throws Exception {
        JSONObject s = new JSONObject(clicked);
        if (!roomId.equals(s.getString("roomId")))
            throw new IOException("房间已变化，请重新操作");
        JSONObject action = new JSONObject().put("roomId", roomId).put("token", token)
                .put("opId", UUID.randomUUID().toString())
                .put("expectedVersion", s.getLong("version")).put("round", s.getInt("round"))
                .put("action", type);
        if (type.equals("move")) action.put("x", point % 15).put("y", point / 15);
        if (!prefs.edit().putString("pending", action.toString())
                .putString("pendingPath", "/api/action").commit())
            throw new IOException("保存失败");
        pending = action;
        pendingPath = "/api/action";
        busy = true;
    }

    /**
     * Saves departing first, so a restarted service keeps leaving; the next tick then turns it
     * into a leave action.
     */
    public void requestLeave() {
        if (closing || !leaveRequested.compareAndSet(false, true)) return;
        note = "正在确认退出…";
        try {
            worker.execute(() -> {
                try {
                    if (closing) return;
                    if (!prefs.edit().putBoolean("departing", true).commit()) {
                        note = "保存失败，请重试退出"; return;
                    }
                    departing = true;
                    busy = true;
                    latency.stop();
                    cancelRead();
                    nextAttempt = 0;
                    schedule(0);
                } finally { leaveRequested.set(false); }
            });
        } catch (RejectedExecutionException ignored) { leaveRequested.set(false); }
    }

    /**
     * Ends the session locally, sending nothing to the server.
     */
    public void abandon() { worker.execute(this::clearSession); }

    /**
     * Setting closing first stops any later ticks and completions from acting. Every session key
     * except lastError is removed, so hasSession reports false afterwards.
     */
    private void clearSession() {
        closing = true;
        connected = false;
        busy = false;
        chatFeedback = "";
        lastChatAckId = "";
        lastChatAckText = "";
        latency.close();
        if (transport != null) transport.close();
        prefs.edit().remove("endpoint").remove("mode").remove("token").remove("roomId")
                .remove("snapshot")
                .remove("pending").remove("pendingPath").remove("departing").commit();
        snapshot = "";
        stopSelf();
    }

    /**
     * Falls back to a generic network hint when the exception has no message.
     */
    private static String friendly(Exception e) {
        return e.getMessage() == null ? "请检查网络后重试" : e.getMessage();
    }

    /**
     * Plain HTTP is allowed only to private IPv4 hosts. In join mode the connection is bound to
     * the first Wi-Fi network found, and fails if there is none, even when the default network is
     * cellular.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        if (!url.getProtocol().equals("https") && !isPrivateHost(url.getHost()))
            throw new IOException("公网连接需要 HTTPS");
        if (mode.equals("join") && cm != null) {
            HttpURLConnection candidate = null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    candidate = (HttpURLConnection) n.openConnection(url);
                    break;
                }
            }
            if (candidate != null) return candidate;
            throw new IOException("请连接房主所在的 Wi-Fi 或热点");
        }
        return (HttpURLConnection) url.openConnection();
    }

    public static boolean isPrivateHost(String host) {
        if (host.equals("127.0.0.1")) return true;
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = host.split("\\.");
        int[] addr = new int[4];
        for (int i = 0; i < 4; i++) {
            addr[i] = Integer.parseInt(parts[i]);
            if (addr[i] > 255) return false;
        }
        return addr[0] == 10 || (addr[0] == 192 && addr[1] == 168) ||
                (addr[0] == 172 && addr[1] >= 16 && addr[1] <= 31) ||
                (addr[0] == 169 && addr[1] == 254);
    }

    /**
     * Sets closing before stopping the probe, transport and worker, so nothing reschedules during
     * teardown. Callback removal may throw, so each is guarded, and locks are released only if
     * held.
     */
    @Override public void onDestroy() {
        closing = true;
        latency.close();
        if (transport != null) transport.close();
        worker.shutdownNow();
        if (lan != null) lan.close();
        if (cm != null && networkCallback != null) {
            try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
        if (cm != null && wifiCallback != null) {
            try { cm.unregisterNetworkCallback(wifiCallback); } catch (Exception ignored) {}
        }
        if (wifi != null && wifi.isHeld()) wifi.release();
        if (cpu != null && cpu.isHeld()) cpu.release();
        if (live == this) live = null;
        super.onDestroy();
    }
}
