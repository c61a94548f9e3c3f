/*
 * Draws a 15x15 five-in-a-row board with stones, a last-move marker and a selection ring, and
 * turns taps into a selected intersection. show replaces the displayed position and says whether
 * taps count; a tap on an empty point records it, redraws and reports its index through Selection,
 * and clearSelection removes the ring. Value 1 draws a dark stone and any other positive value a
 * light one. The night colour scheme is read from preferences once, when the view is built.
 */
package cn.seldabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class BoardView extends View {
    public interface Selection { void selected(int index); }

    private static final int BOARD_SIZE = 15;
    private static final int BOARD_CELLS = BOARD_SIZE * BOARD_SIZE;

    private final Selection callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean night;
    private int[] board = new int[BOARD_CELLS];
    private int last = -1;
    private int selected = -1;
    private boolean enabled;

    public BoardView(Context context, Selection callback) {
        super(context);
        this.callback = callback;
        night = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("night", false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("十五路五子棋棋盘，轻点选位，再按落子");
    }

    public void show(int[] receivedBoard, int receivedLast, boolean allowSelection) {
        // copyOf trims or zero-pads to 225 cells, so drawing and taps index a full-size array.
        board = Arrays.copyOf(receivedBoard, BOARD_CELLS);
        last = receivedLast;
        enabled = allowSelection;
        // A selection the new position has filled is dropped.
        if (selected >= 0 && board[selected] != 0) selected = -1;
        invalidate();
    }

    public void clearSelection() {
        selected = -1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width, keeping the board square.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = getWidth();
        float pad = side * 0.065f;
        // Fifteen lines span 14 gaps inside a 6.5% margin, e.g. width 1000 gives pad 65 and step
        // 870 / 14, about 62.1.
        float step = (side - pad * 2f) / (BOARD_SIZE - 1);
        paint.setShader(new LinearGradient(0, 0, side, side,
                night ? 0xff626552 : 0xffe8d5ae,
                night ? 0xff515646 : 0xffdccaa4, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, side, side, 18, 18, paint);
        paint.setShader(null);
        paint.setColor(night ? 0xff879079 : 0x667f6948);
        paint.setStrokeWidth(Math.max(1f, side / 450f));
        for (int line = 0; line < BOARD_SIZE; line++) {
            float offset = pad + line * step;
            canvas.drawLine(pad, offset, side - pad, offset, paint);
            canvas.drawLine(offset, pad, offset, side - pad, paint);
        }
        paint.setColor(night ? 0xffa3af92 : 0xff867250);
        // Star points: the four corner points and the centre.
        int[] stars = {3, 7, 11};
        for (int row : stars) {
            for (int col : stars) {
                if ((col == 7) != (row == 7)) continue;
                canvas.drawCircle(pad + col * step, pad + row * step, step * 0.09f, paint);
            }
        }
        for (int at = 0; at < board.length; at++) {
            // Empty and negative values draw nothing.
            if (board[at] <= 0) continue;
            float x = pad + (at % BOARD_SIZE) * step;
            float y = pad + (at / BOARD_SIZE) * step;
            float radius = step * 0.44f;
            paint.setShadowLayer(step * 0.08f, 0, step * 0.07f, 0x55715c40);
            paint.setShader(new RadialGradient(x - radius * 0.35f, y - radius * 0.4f,
                    radius * 2f, board[at] == 1 ? 0xff565a55
                    : night ? 0xffe2e8d9 : 0xffffffff,
                    board[at] == 1 ? 0xff171d19
                    : night ? 0xffb7c2ac : 0xffe1e1d7,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, radius, paint);
            // Shadow and shader are cleared before the flat last-move dot and later drawing reuse
            // paint.
            paint.clearShadowLayer();
            paint.setShader(null);
            if (at == last) {
                paint.setColor(board[at] == 1 ? 0xffd3b878 : 0xff517463);
                canvas.drawCircle(x, y, step * 0.09f, paint);
            }
        }
        // selected is kept while disabled, but the ring shows only when selection is allowed.
        if (selected >= 0 && enabled) {
            float x = pad + (selected % BOARD_SIZE) * step;
            float y = pad + (selected / BOARD_SIZE) * step;
            paint.setColor(night ? 0xffc2ebd0 : 0xaa244d42);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(step * 0.08f);
            canvas.drawCircle(x, y, step * 0.4f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, step * 0.08f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the gesture's ACTION_UP arrives; only that one selects.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        performClick();
        if (!enabled) return true;
        float pad = getWidth() * 0.065f;
        float step = (getWidth() - pad * 2f) / (BOARD_SIZE - 1);
        // Rounding snaps to the nearest intersection: width 1000 gives pad 65 and step about 62.1,
        // so x = 200 maps to round(2.17) = column 2.
        int col = Math.round((event.getX() - pad) / step);
        int row = Math.round((event.getY() - pad) / step);
        if (col < 0 || col >= BOARD_SIZE
                || row < 0 || row >= BOARD_SIZE) return true;
        int index = row * BOARD_SIZE + col;
        // Taps on occupied points keep any existing selection.
        if (board[index] != 0) return true;
        selected = index;
        invalidate();
        callback.selected(index);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
