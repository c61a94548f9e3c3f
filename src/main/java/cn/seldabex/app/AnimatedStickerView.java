/*
 * Plays a GIF sticker from the app assets, looping only while the view is attached, its window
 * visible and part of it on screen. onDraw decodes lazily from a byte cache shared by all
 * instances, draws the current frame scaled to fit, and posts frame 50 ms later, which invalidates
 * and so calls onDraw again; when the view is not visible, onDraw posts nothing and the loop ends.
 * Attach, visibility and scroll callbacks restart or stop it, and detaching or a pending frame
 * finding the view hidden releases the decoded Movie while the bytes stay cached.
 */
package cn.seldabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class AnimatedStickerView extends View {
    private final String id;
    private final Rect visible = new Rect();
    private Movie movie;
    private long started;
    private boolean attached;
    /**
     * Keeps at most one frame callback pending however often onDraw runs.
     */
    private boolean queued;
    /**
     * Set after a load or decode error so this view never retries the asset.
     */
    private boolean failed;

    private final Runnable frame = () -> {
        queued = false;
        if (canAnimate()) invalidate(); else movie = null;
    };

    private final ViewTreeObserver.OnScrollChangedListener scroll = () -> {
        if (canAnimate()) invalidate(); else stop();
    };

    /**
     * Raw GIF bytes per sticker id, so re-decoding after a release does not reread the asset.
     */
    private static final Map<String, byte[]> SOURCE = new HashMap<>();

    AnimatedStickerView(Context context, String id, String label) {
        super(context);
        this.id = id;
        setContentDescription(label + "，动态表情");
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * getGlobalVisibleRect is false when the view is fully clipped, e.g. scrolled out of its
     * parent.
     */
    private boolean canAnimate() {
        return attached && getWindowVisibility() == VISIBLE && isShown()
                && getGlobalVisibleRect(visible);
    }

    private void stop() {
        removeCallbacks(frame);
        queued = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        getViewTreeObserver().addOnScrollChangedListener(scroll);
        // Invalidating restarts the frame loop after reattachment.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stop();
        movie = null;
        if (getViewTreeObserver().isAlive())
            getViewTreeObserver().removeOnScrollChangedListener(scroll);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility == VISIBLE) invalidate();
        else stop();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
        else stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!canAnimate() || failed) return;
        if (movie == null) {
            try {
                byte[] raw = SOURCE.get(id);
                if (raw == null) {
                    try (InputStream input = getContext().getAssets()
                            .open("stickers/" + id + ".gif");
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int count; (count = input.read(buffer)) != -1; )
                            output.write(buffer, 0, count);
                        raw = output.toByteArray();
                        SOURCE.put(id, raw);
                    }
                }
                // A re-decode also resets started, so playback restarts from the first frame.
                movie = Movie.decodeByteArray(raw, 0, raw.length);
                if (movie == null) throw new IOException("GIF decode failed");
                started = SystemClock.uptimeMillis();
            } catch (Exception error) {
                failed = true;
                Log.w("SeldabexChat", "Animated sticker load failed: " + id, error);
                return;
            }
        }
        int duration = movie.duration();
        // A zero duration would make the modulo below divide by zero, so one second is used.
        if (duration <= 0) duration = 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - started) % duration));
        // Uniform fit, centred: a 100x50 GIF in a 200x200 view scales by 2 and is shifted 50 down.
        float scale = Math.min(getWidth() / (float) movie.width(),
                getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f,
                (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!queued) {
            queued = true;
            postDelayed(frame, 50);
        }
    }
}
