/*
 * Finds views by walking the view tree, acts on them, and advances Robolectric's main looper so
 * that posted work gets drawn. await is the core of it: it polls a condition, sleeps 20 ms so the
 * service and HTTP threads can run, then moves the UI clock on by 100 ms, for up to 20 seconds.
 * click and tap idle the looper afterwards, so the next lookup sees their effects.
 */
package cn.seldabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the app's views as a user would: finds them by text, taps, and lets time pass. */
final class Ui {
    private Ui() {}

    /**
     * Depth-first, in tree order, with root itself included when it matches.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    /**
     * Returns the first shown view whose text starts with prefix, so a label followed by a count
     * or suffix still matches.
     */
    static TextView text(View root, String prefix) {
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && view.getText().toString().startsWith(prefix)) return view;
        }
        throw new AssertionError("no view reads " + prefix);
    }

    static View described(View root, String description) {
        for (View view : all(root, View.class)) {
            // String.valueOf turns a missing description into "null", so such views never match a
            // real description.
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("no view is described as " + description);
    }

    /** Clicks the view that reads label once a redraw has enabled it. */
    static void click(View root, String label) {
        await(label + " to be enabled", () -> text(root, label).isEnabled());
        text(root, label).performClick();
        idle();
    }

    /** Taps the intersection at cell on the first board under root. */
    static void tap(View root, int cell) {
        BoardView board = all(root, BoardView.class).get(0);
        // Assumes the board draws 15 lines, with a margin of 6.5% of its width and 14 equal steps
        // between them. At width 1000, pad is 65 and step is about 62.1, so cell 112 lands near
        // (500, 500).
        float pad = board.getWidth() * 0.065f, step = (board.getWidth() - pad * 2f) / 14;
        // Only an ACTION_UP is sent; that is enough to select a point here.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad + cell % 15 * step, pad + cell / 15 * step, 0);
        board.dispatchTouchEvent(up);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets real threads run and the UI clock advance until the condition holds. */
    interface Condition { boolean holds() throws Exception; }

    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            // Adds the service's note, when a service is live, to explain why the wait failed.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + (GameService.live == null ? "" : ", the service notes " + GameService.live.note()));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean holds(Condition condition) {
        // An Exception, for example a missing JSON key in an early snapshot, counts as not yet
        // met; an Error is not caught.
        try { return condition.holds(); } catch (Exception notYet) { return false; }
    }

    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        // Joins shown text with " | " so that contains and matches can search across several views
        // at once.
        for (TextView view : all(root, TextView.class)) if (view.isShown()) out.append(view.getText()).append(" | ");
        return out.toString();
    }
}
