/*
 * Sends JSON POST requests on background threads, with at most one read and one mutation in
 * flight. A read and a mutation each have their own single-thread lane. `submit` claims a slot and
 * queues `run`, which calls `post` and then hands the result to the `callbacks` executor; that
 * task frees the slot and invokes the callback. Cancellation sets a flag, interrupts the worker
 * and disconnects the connection on a third lane. All per-call state and the slots are read and
 * written only while holding this object's monitor.
 */
package cn.seldabex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** JSON-over-HTTP POST transport with cancellable callbacks. */
public final class HttpTransport implements AutoCloseable {
    /**
     * Supplies the connection for each request; `post` configures it and always disconnects it
     * afterwards.
     */
    public interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * When invoked, exactly one argument is non-null; a cancelled call receives a
     * CancellationException even if a response arrived. It is never invoked after `close` or when
     * `callbacks` rejects the task.
     */
    public interface Callback {
        void complete(String response, Exception error);
    }

    private final Executor callbacks;
    private final ConnectionFactory connections;
    private final int connectTimeoutMs;
    /**
     * Each lane has one daemon thread, so requests of one kind run strictly one after another and
     * never keep the JVM alive.
     */
    private final ExecutorService reads = lane("seldabex-read");
    private final ExecutorService writes = lane("seldabex-write");
    private final ExecutorService cancellations = lane("seldabex-cancel");
    /**
     * Set by `submit` and cleared only just before the callback runs, so `reading()` and
     * `writing()` stay true until delivery.
     */
    private Call read;
    private Call write;
    private boolean closed;

    public HttpTransport(Executor callbacks, ConnectionFactory connections) {
        this(callbacks, connections, 6000);
    }

    public HttpTransport(Executor callbacks, ConnectionFactory connections, int connectTimeoutMs) {
        this.callbacks = callbacks;
        this.connections = connections;
        if (connectTimeoutMs <= 0) throw new IllegalArgumentException("connect timeout must be positive");
        this.connectTimeoutMs = connectTimeoutMs;
    }

    private static ExecutorService lane(String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized boolean reading() { return read != null; }
    public synchronized boolean writing() { return write != null; }

    /** At most one read and one mutating request are active at a time. */
    public synchronized boolean submit(boolean mutation, String address, String body,
            int readTimeoutMs, Callback callback) {
        // Returns false when closed or when that kind's slot is busy; the request is dropped, not
        // queued.
        if (closed || (mutation ? write != null : read != null)) return false;
        Call call = new Call(mutation, address, body, readTimeoutMs, callback);
        // The slot is claimed before queuing, so a second `submit` made before the task starts is
        // refused.
        if (mutation) write = call; else read = call;
        (mutation ? writes : reads).execute(() -> run(call));
        return true;
    }

    /**
     * Only reads can be cancelled individually; a mutation is cancelled only by `close`.
     */
    public synchronized void cancelRead() { cancel(read); }

    private void cancel(Call call) {
        if (call == null || call.cancelled) return;
        call.cancelled = true;
        // Disconnecting on the cancellation lane keeps a possibly slow network call off the
        // caller's thread and out of this monitor.
        if (call.thread != null) call.thread.interrupt();
        HttpURLConnection connection = call.connection;
        if (connection != null) cancellations.execute(connection::disconnect);
    }

    private void run(Call call) {
        String response = null;
        Exception failure = null;
        try {
            synchronized (this) {
                // A call cancelled before its task starts never opens a connection. Registering
                // the thread under the monitor lets `cancel` interrupt it.
                if (call.cancelled || closed) throw new CancellationException();
                call.thread = Thread.currentThread();
            }
            response = post(call);
        } catch (Exception error) {
            failure = error;
        }
        // Unregistering the thread stops a late `cancel` from interrupting this lane's next task.
        synchronized (this) { call.thread = null; }
        try {
            String finalResponse = response;
            Exception finalFailure = failure;
            callbacks.execute(() -> {
                boolean cancelled;
                synchronized (this) {
                    if (call.mutation) { if (write == call) write = null; }
                    else if (read == call) read = null;
                    // After `close`, the slot is still freed but the callback is skipped.
                    if (closed) return;
                    cancelled = call.cancelled;
                }
                call.callback.complete(cancelled ? null : finalResponse,
                        cancelled ? new CancellationException() : finalFailure);
            });
        } catch (RejectedExecutionException ignored) {
            // If `callbacks` refuses the task, the slot is freed without notifying the caller.
            synchronized (this) {
                if (read == call) read = null;
                if (write == call) write = null;
            }
        }
    }

    private String post(Call call) throws Exception {
        HttpURLConnection connection = connections.open(new URL(call.address));
        try {
            synchronized (this) {
                // The connection is stored and the flag rechecked under one lock, so a concurrent
                // `cancel` either sees the connection or has already set the flag.
                call.connection = connection;
                if (call.cancelled || closed) throw new CancellationException();
            }
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(call.readTimeoutMs);
            connection.setRequestMethod("POST");
            // 3xx responses are not followed; being below 400, their body is returned as a
            // success.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = call.body.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, not from the character count of `body`.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }

            // Server errors and rate limiting fail; other error responses
            // return their body like a success.
            int status = connection.getResponseCode();
            if (status >= 500 || status == 429) throw new IOException("HTTP " + status);
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // `getErrorStream` can return null when there is no error body, for example a 404 with
            // nothing sent.
            if (stream == null) throw new IOException("HTTP " + status);
            try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, count);
                    // Checked after each chunk, so 131072 bytes pass and anything longer fails,
                    // after at most one extra 4096-byte chunk is read.
                    if (out.size() > 131072) throw new IOException("响应过大");
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including cancellation, and clears the field so a later `cancel`
            // finds nothing to disconnect.
            connection.disconnect();
            synchronized (this) { call.connection = null; }
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        cancel(read);
        cancel(write);
        reads.shutdownNow();
        writes.shutdownNow();
        cancellations.shutdown();
    }

    /**
     * The final fields are set once. `thread`, `connection` and `cancelled` change only under the
     * transport's monitor.
     */
    private static final class Call {
        final boolean mutation;
        final String address;
        final String body;
        final int readTimeoutMs;
        final Callback callback;
        Thread thread;
        HttpURLConnection connection;
        boolean cancelled;

        Call(boolean mutation, String address, String body, int readTimeoutMs, Callback callback) {
            this.mutation = mutation;
            this.address = address;
            this.body = body;
            this.readTimeoutMs = readTimeoutMs;
            this.callback = callback;
        }
    }
}
