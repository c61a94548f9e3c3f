/*
 * Keeps one five-in-a-row game on a 15 by 15 board, between two local players or a human and an AI
 * side, with running black, white and draw tallies. Every stone goes through append: it checks the
 * cell, places the stone for the side to move, records the cell in the move list and asks
 * Rules.won whether that stone completed a line. The board, move list and count are shared state
 * that undo and newGame rewind. restore rebuilds a game by replaying saved cells without scoring,
 * and toJson writes the cells and tallies out.
 */
package cn.seldabex.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalMatch {
    /**
     * Cells are numbered row by row, so cell = y * 15 + x, 225 in all.
     */
    private static final int CELLS = 15 * 15;

    private final boolean ai;
    private final int[] board = new int[CELLS];
    /**
     * Cells in play order; only the first moveCount entries count, and an even index was a black
     * (1) stone, an odd one white (2).
     */
    private final int[] moves = new int[CELLS];
    private int moveCount;
    /**
     * 0 while no line of five exists, otherwise the color that made it.
     */
    private int winner;
    private int humanColor;
    private int difficulty;
    private int blackWins;
    private int whiteWins;
    private int draws;

    public LocalMatch(boolean ai, int humanColor, int difficulty) {
        this.ai = ai;
        newGame(humanColor, difficulty);
    }

    /**
     * Starts from a default game (human black, difficulty 1) and returns early on anything missing
     * or malformed, so a bad save gives a fresh or partly replayed game instead of an error; a
     * non-blank body is used in place of legacyMoves, a bare array of cells.
     */
    public static LocalMatch restore(String body, String legacyMoves, boolean ai) {
        LocalMatch game = new LocalMatch(ai, 1, 1);
        try {
            if (body != null && !body.trim().isEmpty()) {
                JSONObject json = new JSONObject(body);
                // Any version other than 1, or none, yields the default game and legacyMoves is
                // not consulted.
                if (integer(json.opt("version"), -1) != 1) return game;
                game.newGame(integer(json.opt("humanColor"), 1), integer(json.opt("difficulty"), 1));
                game.blackWins = integer(json.opt("blackWins"), 0);
                game.whiteWins = integer(json.opt("whiteWins"), 0);
                game.draws = integer(json.opt("draws"), 0);
                JSONArray saved = json.optJSONArray("moves");
                if (saved == null) return game;
                for (int i = 0; i < saved.length() && i < CELLS; i++) {
                    // score is false so replayed wins are not tallied again; the first illegal or
                    // non-integer entry stops replay, keeping the moves before it.
                    if (!game.append(integer(saved.opt(i), -1), false)) return game;
                }
                return game;
            }
            if (legacyMoves == null || legacyMoves.trim().isEmpty()) return game;
            JSONArray saved = new JSONArray(legacyMoves);
            for (int i = 0; i < saved.length() && i < CELLS; i++) {
                if (!game.append(integer(saved.opt(i), -1), false)) return game;
            }
            return game;
        } catch (JSONException ignored) {
            return game;
        }
    }

    public JSONObject toJson() {
        JSONArray saved = new JSONArray();
        // Only cells are written; restore derives board and winner by replaying them.
        for (int i = 0; i < moveCount; i++) saved.put(moves[i]);
        try {
            return new JSONObject()
                .put("version", 1)
                .put("ai", ai)
                .put("humanColor", humanColor)
                .put("difficulty", difficulty)
                .put("moves", saved)
                .put("blackWins", blackWins)
                .put("whiteWins", whiteWins)
                .put("draws", draws);
        } catch (JSONException impossible) {
            throw new IllegalStateException("Unable to encode local match", impossible);
        }
    }

    public int[] board() { return board.clone(); }
    public int moveCount() { return moveCount; }
    public int lastMove() { return moveCount == 0 ? -1 : moves[moveCount - 1]; }
    public int winner() { return winner; }
    /**
     * After 3 moves, 3 % 2 + 1 = 2, so white is to move.
     */
    public int turn() { return moveCount % 2 + 1; }
    /**
     * A full board with no winner is a draw.
     */
    public boolean finished() { return winner != 0 || moveCount == CELLS; }
    public boolean isAi() { return ai; }
    public boolean canUndo() { return undoCount() != 0; }
    public int humanColor() { return humanColor; }
    public int difficulty() { return difficulty; }
    public int wins(int color) { return color == 1 ? blackWins : color == 2 ? whiteWins : 0; }
    public int draws() { return draws; }

    public boolean play(int cell) {
        return append(cell, true);
    }

    public boolean undo() {
        int count = undoCount();
        if (count == 0) return false;
        for (int i = 0; i < count; i++) {
            board[moves[--moveCount]] = 0;
            moves[moveCount] = 0;
        }
        return true;
    }

    public void newGame(int humanColor, int difficulty) {
        Arrays.fill(board, 0);
        Arrays.fill(moves, 0);
        moveCount = 0;
        winner = 0;
        // Any humanColor other than 2 becomes 1, and any difficulty other than 0 becomes 1.
        this.humanColor = humanColor == 2 ? 2 : 1;
        this.difficulty = difficulty == 0 ? 0 : 1;
    }

    public void clearScores() {
        blackWins = 0;
        whiteWins = 0;
        draws = 0;
    }

    private boolean append(int cell, boolean score) {
        // Rejected moves leave all state untouched.
        if (finished() || cell < 0 || cell >= CELLS || board[cell] != 0) return false;
        int stone = turn();
        board[cell] = stone;
        moves[moveCount++] = cell;
        if (Rules.won(board, cell)) {
            winner = stone;
            // The else pairs with the inner if; with score false the winner is still set but no
            // tally changes.
            if (score) if (stone == 1) blackWins = increment(blackWins); else whiteWins = increment(whiteWins);
        } else if (moveCount == CELLS && score) {
            // A draw is tallied only when the last cell fills without a win.
            draws = increment(draws);
        }
        return true;
    }

    // Against the AI, undoing after its reply also takes back the human's previous move.
    private int undoCount() {
        if (finished() || moveCount == 0) return 0;
        if (!ai) return 1;
        int aiColor = humanColor == 1 ? 2 : 1;
        // On the AI's turn the human just moved, so one move goes; otherwise the AI replied and
        // both moves go. With the human white and only the AI's first stone down (moveCount 1),
        // nothing can be undone.
        return turn() == aiColor ? 1 : moveCount >= 2 ? 2 : 0;
    }

    private static int increment(int value) {
        // Saturates at Integer.MAX_VALUE instead of wrapping negative.
        return value < Integer.MAX_VALUE ? value + 1 : value;
    }

    private static int integer(Object value, int fallback) {
        if (!(value instanceof Number)) return fallback;
        double raw = ((Number) value).doubleValue();
        // 3.0 gives 3, while 2.5, -1, NaN or values past int range give the fallback.
        return raw < 0 || raw > Integer.MAX_VALUE || raw != Math.rint(raw) ? fallback : (int) raw;
    }
}
