/*
 * A stand-in for the internet lobby behind GameService.INTERNET (https://lobby.example/seldabex),
 * a game server that can't be had here. It is an HTTPS server on this machine that hands the JSON
 * body of POST /seldabex/api/create|join|state|action|chat to a RoomEngine, the project's own room
 * rules, and returns its reply. Nothing else.
 */
package cn.seldabex.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class LobbyStandIn implements AutoCloseable {
    private final HttpsServer server;

    /** Serves on 127.0.0.1:port with the key in a PKCS12 keystore. */
    public LobbyStandIn(RoomEngine engine, int port, File keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/seldabex/api/", exchange -> {
            try (HttpExchange call = exchange) {
                String path = call.getRequestURI().getPath().substring("/seldabex".length());
                JSONObject reply;
                if (!call.getRequestMethod().equals("POST")) {
                    reply = RoomEngine.error("method_not_allowed", "只接受 POST 请求", null);
                } else {
                    try {
                        reply = engine.handle(path, new JSONObject(
                                new String(call.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    } catch (JSONException error) {
                        reply = RoomEngine.error("invalid_input", "正文必须是 JSON 对象", null);
                    }
                }
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                call.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                call.sendResponseHeaders(200, body.length);
                try (OutputStream out = call.getResponseBody()) { out.write(body); }
            }
        });
        server.start();
    }

    @Override
    public void close() { server.stop(0); }

    /** Arguments: keystore, its password, and optionally the port (443) and the state file. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        File state = new File(args.length > 3 ? args[3] : "lobby-state.json");
        new LobbyStandIn(new RoomEngine(state), port, new File(args[0]), args[1].toCharArray());
        System.out.println("Lobby stand-in on https://127.0.0.1:" + port + "/seldabex/api/");
    }
}
