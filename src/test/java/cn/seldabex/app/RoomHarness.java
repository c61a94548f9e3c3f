package cn.seldabex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Drives rooms through MainActivity and the real GameService, with a second player over HTTP. */
abstract class RoomHarness {
    /**
     * Port 18766 is the room server's own, the one the taken-port test holds open.
     */
    static final String LAN = "http://127.0.0.1:18766";
    /** Where the second player's requests go: this phone's room server, unless a test says otherwise. */
    String server = LAN;
    /**
     * Every service started here is kept so that stopServices destroys it after each test.
     */
    private final List<ServiceController<GameService>> services = new ArrayList<>();

    @After public void stopServices() {
        for (ServiceController<GameService> service : services) service.destroy();
    }

    /** Hands the recorded start on to the service, as Android would. */
    void startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records the start, so this must follow the click that asked for the
        // service; the flags are 0 and the start id 1.
        services.add(Robolectric.buildService(GameService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1));
    }

    MainActivity activity;

    View home() {
        // Each call builds a fresh activity, and activity always points at the latest one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity.getWindow().getDecorView();
    }

    /** Creates a room from the home screen, as this phone's host. */
    View hostRoom() throws Exception {
        View root = home();
        type(root, "昵称", "阿明");
        Ui.click(root, "建房");
        startService();
        Ui.await("the room code", () -> Ui.screen(root).contains("房间码"));
        return root;
    }

    void guestJoins(View root) throws Exception {
        // The opId is fixed, so each test joins once; the code comes from the host's own snapshot.
        JSONObject joined = LanServerTest.post(server + "/api/join", new JSONObject().put("token", LanServerTest.GUEST)
                .put("opId", "j1").put("name", "小红").put("code", state().getString("code")).toString());
        assertTrue(joined.getBoolean("ok"));
        Ui.await("the guest", () -> Ui.screen(root).contains("白 小红"));
    }

    JSONObject guestState() throws Exception {
        return LanServerTest.post(server + "/api/state", new JSONObject().put("token", LanServerTest.GUEST)
                .put("roomId", state().getString("roomId")).toString()).getJSONObject("state");
    }

    static void type(View root, String hint, String value) {
        for (EditText field : Ui.all(root, EditText.class)) {
            // Hints are matched by prefix, and the first field in view order wins.
            if (field.getHint() != null && field.getHint().toString().startsWith(hint)) { field.setText(value); return; }
        }
        throw new AssertionError("no field " + hint);
    }

    static JSONObject state() throws Exception {
        // This reads the host service directly, not over HTTP, so GameService.live must already be
        // set by startService.
        return new JSONObject(GameService.live.snapshot());
    }

    /** The guest's own request: a move, resign or restart against the state it last saw. */
    JSONObject guestAction(String action, int cell) throws Exception {
        JSONObject seen = guestState();
        // A nanoTime opId makes each action distinct, and version and round come from the state
        // just fetched.
        JSONObject body = new JSONObject().put("token", LanServerTest.GUEST).put("roomId", seen.getString("roomId"))
                .put("opId", "g" + System.nanoTime()).put("expectedVersion", seen.getLong("version"))
                .put("round", seen.getInt("round")).put("action", action);
        // Cells are row-major on a 15-wide board: 112 gives x 7, y 7. A negative cell sends no
        // coordinates.
        if (cell >= 0) body.put("x", cell % 15).put("y", cell / 15);
        JSONObject reply = LanServerTest.post(server + "/api/action", body.toString());
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("state");
    }

    void move(View root, int cell) {
        // 认输 is enabled by the same redraw that opens the board to a selection.
        Ui.await("my turn", () -> Ui.screen(root).contains("轮到你落子") && Ui.text(root, "认输").isEnabled());
        Ui.tap(root, cell);
        Ui.click(root, "落子");
    }
}
