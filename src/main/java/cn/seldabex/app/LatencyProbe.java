package cn.seldabex.app;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures the round trip of a real state read to the room's server every few seconds, on its
 * own thread and its own connections, so it never waits behind the game's long polls.
 */
public final class LatencyProbe implements AutoCloseable {
    /** What the room screen shows: a short text and a level, 0 for none up to 3 for good. */
    public static final class View {
        public final String text;
        public final int level;

        View(String text, int level) {
            this.text = text;
            this.level = level;
        }
    }

    private static final long PERIOD_MS = 5000;
    private static final int TIMEOUT_MS = 5000;

    private final HttpTransport.ConnectionFactory connections;
    private final LongSupplier clock;
    private ScheduledExecutorService timer;
    private HttpTransport transport;
    private ScheduledFuture<?> task;
    private String address = "", roomId = "", token = "";
    private long generation, roundTrip = -1;
    private boolean failed, closed;

    public LatencyProbe(HttpTransport.ConnectionFactory connections, LongSupplier clock) {
        this.connections = connections;
        this.clock = clock;
    }

    /** The same room keeps its running probe; another room starts over. */
    public synchronized void start(String endpoint, String roomId, String token) {
        String address = endpoint + "/api/state";
        if (closed || task != null && address.equals(this.address) && roomId.equals(this.roomId)
                && token.equals(this.token)) return;
        stop();
        this.address = address;
        this.roomId = roomId;
        this.token = token;
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "seldabex-latency");
                thread.setDaemon(true);
                return thread;
            });
            transport = new HttpTransport(timer, connections);
        }
        task = timer.scheduleWithFixedDelay(this::probe, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /** Stops measuring and forgets the last result; start may resume. */
    public synchronized void stop() {
        generation++;
        roundTrip = -1;
        failed = false;
        if (task != null) task.cancel(false);
        task = null;
        if (transport != null) transport.cancelRead();
    }

    @Override
    public synchronized void close() {
        stop();
        closed = true;
        if (transport != null) transport.close();
        if (timer != null) timer.shutdownNow();
    }

    public synchronized View view(boolean connected, boolean connecting) {
        if (connecting) return new View("正在连接…", 0);
        if (!connected) return new View("网络中断 · 正在重连", 0);
        if (failed) return new View("延迟未知 · 测速失败", 1);
        if (roundTrip < 0) return new View("正在测速…", 0);
        int level = roundTrip < 150 ? 3 : roundTrip < 400 ? 2 : 1;
        return new View("延迟 " + roundTrip + " ms · " + (level == 3 ? "良好" : level == 2 ? "一般" : "较差"), level);
    }

    private void probe() {
        String body;
        long sent, round;
        synchronized (this) {
            if (task == null) return;
            try {
                body = new JSONObject().put("roomId", roomId).put("token", token).toString();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            round = generation;
            sent = clock.getAsLong();
        }
        // A read still in flight is left to finish; this round is skipped.
        transport.submit(false, address, body, TIMEOUT_MS, (text, error) -> {
            synchronized (this) {
                if (round != generation) return;
                // Any reply of the server, even a refusal, completes the round trip.
                failed = error != null;
                if (!failed) roundTrip = Math.max(0, clock.getAsLong() - sent);
            }
        });
    }
}
