package cn.seldabex.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host phone's room server: a small HTTP/1.1 server that answers POST /api/... with
 * RoomEngine's JSON reply, one request per connection.
 */
public final class LanServer implements AutoCloseable {
    private static final int MAX_BODY = 65536;
    private static final int READ_TIMEOUT_MS = 10000;

    private final RoomEngine engine;
    private final int port;
    private final ExecutorService clients = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "seldabex-lan");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket server;
    private Thread acceptor;

    public LanServer(RoomEngine engine, int port) {
        this.engine = engine;
        this.port = port;
    }

    /** Binds every interface, so phones on the same network reach it; throws if the port is taken. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (IOException error) {
            socket.close();
            throw new IOException("局域网端口 " + port + " 已被占用", error);
        }
        server = socket;
        acceptor = new Thread(() -> accept(socket), "seldabex-lan-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.execute(() -> serve(client));
            } catch (Exception closedOrRejected) {
                // close() ends the loop through the closed socket.
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header; !(header = line(in)).isEmpty();) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(header.substring(colon + 1).trim());
            }
            if (length < 0 || length > MAX_BODY) {
                reply(socket, 413, RoomEngine.error("too_large", "请求过大", null));
                return;
            }
            byte[] body = new byte[length];
            for (int read = 0, count; read < length; read += count) {
                if ((count = in.read(body, read, length - read)) < 0) throw new IOException("正文不完整");
            }
            String path = request.length > 1 ? request[1] : "";
            if (!path.startsWith("/api/")) {
                reply(socket, 404, RoomEngine.error("not_found", "接口不存在", null));
            } else if (!request[0].equals("POST")) {
                reply(socket, 405, RoomEngine.error("method_not_allowed", "只接受 POST 请求", null));
            } else {
                JSONObject json;
                try {
                    json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException error) {
                    reply(socket, 400, RoomEngine.error("invalid_input", "正文必须是 JSON 对象", null));
                    return;
                }
                reply(socket, 200, engine.handle(path, json));
            }
        } catch (IOException | RuntimeException dropped) {
            // A broken or malformed connection is simply closed.
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n';) {
            if (b < 0) throw new IOException("连接已关闭");
            if (out.size() > 8192) throw new IOException("请求头过长");
            if (b != '\r') out.write(b);
        }
        return out.toString("ISO-8859-1");
    }

    private static void reply(Socket socket, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        String head = String.format(Locale.US, "HTTP/1.1 %d %s\r\nContent-Type: application/json; "
                + "charset=utf-8\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                status, status == 200 ? "OK" : "Error", body.length);
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    @Override
    public synchronized void close() {
        try {
            if (server != null) server.close();
            // The port is only freed once the thread blocked in accept has left it, so a new
            // server can bind it right after close returns.
            if (acceptor != null) acceptor.join(1000);
        } catch (IOException ignored) {
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        server = null;
        acceptor = null;
        clients.shutdownNow();
    }
}
