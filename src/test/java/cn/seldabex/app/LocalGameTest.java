/*
 * Drives MainActivity under Robolectric for local play. The tests cover the night theme stored in
 * the appearance preferences, a computer game seeded through the local preferences, and two-player
 * play with undo, new game and score reset. A last test checks that a game survives into a fresh
 * activity. The helpers map (x, y) to a cell, build and set up the activity, read its theme
 * through reflection, and play a point by tapping it and pressing the place button.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {
    /**
     * For example cell(8, 7) is 7 * 15 + 8 = 113.
     */
    private static int cell(int x, int y) { return y * 15 + x; }

    private static View open(ActivityController<MainActivity> controller) {
        return controller.setup().get().getWindow().getDecorView();
    }

    private static int theme(MainActivity activity) {
        // Reads through reflection the theme resource the activity was given.
        return (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
    }

    private static void play(View root, int at) {
        Ui.tap(root, at);
        Ui.click(root, "落子");
    }

    @Test public void startsOnHomeInDayThemeAndSwitchesToNight() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        View root = open(controller);
        assertEquals(R.style.AppTheme, theme(controller.get()));
        Ui.text(root, "人机对战");
        Ui.text(root, "双人对战");

        // The first Switch on the home screen is the night toggle.
        Switch night = Ui.all(root, Switch.class).get(0);
        assertFalse(night.isChecked());
        night.performClick();
        // Lets the click's queued work run before the preference is read.
        Ui.idle();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("night", false));
        // A new activity reads the stored flag, so it starts in the night theme with the switch
        // on.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.AppThemeNight, theme(again));
        assertTrue(Ui.all(again.getWindow().getDecorView(), Switch.class).get(0).isChecked());
    }

    @Test public void winsAgainstTheComputerWhichAnswersOffTheUiThread() {
        // Black, the human, has an open three on row 7; white's three stones are far away.
        Context app = RuntimeEnvironment.getApplication();
        // Black holds 110, 111 and 112, which is (5..7, 7); white holds 0, 14 and 210. commit
        // writes synchronously, so the activity built next reads the seed.
        app.getSharedPreferences("local", Context.MODE_PRIVATE).edit().putString("ai", "{\"version\":1,"
                + "\"humanColor\":1,\"difficulty\":1,\"moves\":[110,0,111,14,112,210]}").commit();
        View root = open(Robolectric.buildActivity(MainActivity.class));
        Ui.click(root, "人机对战");
        Ui.text(root, "轮到黑棋（你）");
        // Black's stone at 113 makes an open four from 110 to 113, with ends at 109 and 114.
        play(root, cell(8, 7));
        Ui.await("the computer's reply", () -> Ui.screen(root).contains("轮到黑棋（你）"));
        // The computer blocks one end of the open four; the other end wins.
        int[] board = LocalMatch.restore(app.getSharedPreferences("local", Context.MODE_PRIVATE)
                .getString("ai", ""), "", true).board();
        // Six seeded stones, the human's and the computer's reply make 8.
        assertEquals(8, countStones(board));
        // The computer took one end. If 109 is still empty it blocked 114, so play 109; otherwise
        // play 114.
        int end = board[cell(4, 7)] == 0 ? cell(4, 7) : cell(9, 7);
        assertEquals(0, board[end]);
        play(root, end);
        Ui.text(root, "黑棋五子连珠获胜 · 你赢了！");
        Ui.text(root, "黑胜 1 · 白胜 0 · 和棋 0");
        // The place button stays disabled once the game is won.
        assertFalse(Ui.text(root, "落子").isEnabled());
    }

    private static int countStones(int[] board) {
        int count = 0;
        for (int stone : board) if (stone != 0) count++;
        return count;
    }

    @Test public void twoPlayersAlternateAndUndoTakesBackOneMove() {
        View root = open(Robolectric.buildActivity(MainActivity.class));
        Ui.click(root, "双人对战");
        play(root, cell(0, 0));
        Ui.text(root, "轮到白棋");
        play(root, cell(0, 1));
        // Undo takes back white's (0, 1), so it is white's turn again.
        Ui.click(root, "悔棋");
        Ui.text(root, "轮到白棋");
        // Each pass plays white at (x, 1) and black at (x, 0), and black completes (0..4, 0) on
        // the last pass.
        for (int x = 1; x < 5; x++) {
            play(root, cell(x, 1));
            play(root, cell(x, 0));
        }
        Ui.text(root, "黑棋五子连珠获胜");
        Ui.text(root, "黑胜 1 · 白胜 0");
        // Undo is disabled once the game has ended.
        assertFalse(Ui.text(root, "悔棋").isEnabled());
        Ui.click(root, "新局");
        Ui.text(root, "轮到黑棋");
        Ui.click(root, "清零");
        Ui.text(root, "黑胜 0 · 白胜 0 · 和棋 0");
    }

    @Test public void localGamesAreSavedAndRestoredInANewActivity() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        View root = open(first);
        Ui.click(root, "双人对战");
        play(root, cell(7, 7));
        // Tearing down the first activity is when the game at 112 must already be saved.
        first.pause().stop().destroy();

        View again = open(Robolectric.buildActivity(MainActivity.class));
        Ui.click(again, "双人对战");
        Ui.text(again, "轮到白棋");
        // The restored stone occupies its point, and undo takes it back.
        Ui.tap(again, cell(7, 7));
        // The restored stone fills its point, so tapping it leaves the place button disabled.
        assertFalse(Ui.text(again, "落子").isEnabled());
        Ui.click(again, "悔棋");
        Ui.text(again, "轮到黑棋");
    }
}
