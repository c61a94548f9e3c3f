/*
 * Runs a real LanServer on port 18799 over a RoomEngine saved in a temporary file, and talks to it
 * through HttpURLConnection. The tests cover create and join over HTTP, JSON error replies for bad
 * input, unknown paths and the wrong method, and the error raised for a port already bound.
 * request, post, HOST and GUEST are package-level so other tests reuse them to drive servers
 * directly.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanServerTest {
    /**
     * Fixed 64-character tokens for the two seats, shared with the other room tests.
     */
    static final String HOST = "0000000000000000000000000000000000000000000000000000000000000001";
    static final String GUEST = "0000000000000000000000000000000000000000000000000000000000000002";
    private static final int PORT = 18799;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LanServer server;

    @Before public void start() throws IOException {
        // Each test gets a new server, and close() after it frees the port for the next.
        server = new LanServer(new RoomEngine(new File(folder.getRoot(), "lan-state.json")), PORT);
        server.start();
    }

    @After public void close() { server.close(); }

    /** Returns the HTTP status and the reply body as {status, body}. */
    static Object[] request(String method, String address, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        // A body is written only when given, so the GET below sends none.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection.getInputStream throws for error statuses, so a status of 400 or more
        // is read from the error stream instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The status is boxed as an Integer, which is why assertEquals(200, reply[0]) compares
            // equal.
            return new Object[]{status, out.toString(StandardCharsets.UTF_8)};
        }
    }

    /**
     * post requires status 200, so this helper only suits paths where even a refusal comes back as
     * 200 with an error field.
     */
    static JSONObject post(String address, String body) throws Exception {
        Object[] reply = request("POST", address, body);
        assertEquals(200, reply[0]);
        return new JSONObject((String) reply[1]);
    }

    @Test public void roomIsCreatedAndJoinedOverHttp() throws Exception {
        String base = "http://127.0.0.1:" + PORT;
        JSONObject created = post(base + "/api/create",
                "{\"token\":\"" + HOST + "\",\"opId\":\"c1\",\"name\":\"房主\"}");
        assertTrue(created.getBoolean("ok"));
        String code = created.getJSONObject("state").getString("code");
        // A room starts in waiting status with one seat filled.
        assertEquals("waiting", created.getJSONObject("state").getString("status"));

        JSONObject joined = post(base + "/api/join",
                "{\"token\":\"" + GUEST + "\",\"opId\":\"j1\",\"name\":\"客人\",\"code\":\"" + code + "\"}");
        JSONObject state = joined.getJSONObject("state");
        assertEquals("playing", state.getString("status"));
        // The guest takes seat 2 and play begins at once.
        assertEquals(2, state.getInt("mySeat"));
        assertEquals("房主", state.getJSONArray("players").getJSONObject(0).getString("name"));

        JSONObject read = post(base + "/api/state",
                "{\"token\":\"" + HOST + "\",\"roomId\":\"" + state.getString("roomId") + "\"}");
        assertEquals("客人", read.getJSONObject("state").getJSONArray("players").getJSONObject(1).getString("name"));
    }

    @Test public void answersItsOwnErrorsAsJson() throws Exception {
        String base = "http://127.0.0.1:" + PORT;
        // Bad JSON is refused with 400 and invalid_input.
        Object[] notJson = request("POST", base + "/api/create", "not json");
        assertEquals(400, notJson[0]);
        assertEquals("invalid_input", new JSONObject((String) notJson[1]).getString("error"));

        // Paths outside /api/ get 404, GET gets 405, and each reply body is still JSON.
        Object[] unknown = request("POST", base + "/index.html", "{}");
        assertEquals(404, unknown[0]);
        assertEquals("not_found", new JSONObject((String) unknown[1]).getString("error"));

        Object[] get = request("GET", base + "/api/state", null);
        assertEquals(405, get[0]);
        assertFalse(new JSONObject((String) get[1]).getBoolean("ok"));

        // An unknown path under /api/ is the engine's own refusal.
        assertEquals("not_found", post(base + "/api/nothing", "{}").getString("error"));
    }

    @Test public void aTakenPortIsReported() {
        LanServer second = new LanServer(new RoomEngine(new File(folder.getRoot(), "other.json")), PORT);
        try {
            // The second server binds the same port, so start must throw. The message naming the
            // port is what the app can show.
            second.start();
            throw new AssertionError("the port was bound twice");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains(String.valueOf(PORT)));
        } finally {
            // close is called on a server whose start failed and must not throw.
            second.close();
        }
    }
}
