/*
 * Picks a move for a 15x15 five-in-a-row board of 225 cells, where 0 is empty and 1 or 2 is a
 * stone. chooseMove takes an immediate five, else blocks the opponent's, else ranks nearby empty
 * cells with shape and, unless strength is 0, tests the top ten against the opponent's eight best
 * replies through worstReply and evaluate. Each trial stone is placed on a private copy and
 * cleared again, so every helper sees the same array. A thread interrupt ends the search with the
 * best move found so far.
 */
package cn.seldabex.app;

public final class AiEngine {
    private static final int SIZE = 15;
    private static final int CELLS = SIZE * SIZE;
    /**
     * shape returns this as soon as a point completes five or more in a row, and evaluate treats
     * it as a won line.
     */
    private static final int FIVE = 1_000_000;
    /**
     * Value of having two separate winning points, which one blocking stone cannot cover; evaluate
     * returns half of it when the side to move can complete five.
     */
    private static final int FORCED_WIN = 4_000_000;
    private static final int REPLY_WIDTH = 8;

    /**
     * Each direction is walked with both signs, so these four cover all eight neighbours.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {0, 1}, {1, 1}, {1, -1}
    };

    private AiEngine() {
    }

    /**
     * Returns a cell index 0..224, or -1 when the board array is malformed, a cell is outside
     * 0..2, color is not 1 or 2, or no cell is empty. Strength 0 takes the top-ranked move without
     * lookahead.
     */
    public static int chooseMove(int[] source, int color, int strength) {
        if (source == null || source.length != CELLS
                || (color != 1 && color != 2)) return -1;
        int[] board = source.clone();
        int count = 0;
        for (int value : board) {
            if (value < 0 || value > 2) return -1;
            if (value != 0) count++;
        }
        if (count == CELLS) return -1;
        // On an empty board the answer is the centre, 7 * 15 + 7 = 112.
        if (count == 0) return 7 * SIZE + 7;
        int own = immediateMove(board, color);
        if (own >= 0) return own;
        int urgent = immediateMove(board, opponent(color));
        if (urgent >= 0) return urgent;

        // A board with a stone and an empty cell always has an empty cell touching a stone, so
        // roots[0] is set; strength 0 ranks only that one.
        Move[] roots = rankedMoves(board, color, strength != 0 ? 10 : 1);
        int best = roots[0].at;
        if (strength == 0) return best;
        int bestScore = Integer.MIN_VALUE;
        for (Move move : roots) {
            // Unfilled slots are null and end the loop; on interrupt the best root so far is
            // returned.
            if (move == null || Thread.currentThread().isInterrupted()) break;
            board[move.at] = color;
            // Two winning points after our stone cannot both be blocked, so no reply search is
            // needed.
            int score = winningPointCount(board, color, 2) >= 2
                    ? FORCED_WIN : worstReply(board, color, bestScore);
            board[move.at] = 0;
            // A thirty-second of the static rank breaks near ties, e.g. a rank of 3,800 adds 118.
            score += move.score / 32;
            if (score > bestScore) {
                bestScore = score;
                best = move.at;
            }
        }
        return best;
    }

    // Lowest evaluation the opponent can force with one reply; a pending win of ours must be blocked.
    private static int worstReply(int[] board, int own, int alpha) {
        int reply = opponent(own);
        Move[] children;
        // If our stone left a five open, the reply is fixed to that point; its rank 0 is never
        // read.
        int tactical = immediateMove(board, own);
        if (tactical >= 0) {
            children = new Move[]{new Move(tactical, 0)};
        } else {
            children = rankedMoves(board, reply, REPLY_WIDTH);
        }
        int worst = Integer.MAX_VALUE;
        for (Move child : children) {
            if (child == null) break;
            board[child.at] = reply;
            // A reply leaving the opponent two winning points counts as a forced loss; otherwise
            // we judge the board with us to move.
            int value = winningPointCount(board, reply, 2) >= 2
                    ? -FORCED_WIN : evaluate(board, own);
            board[child.at] = 0;
            worst = Math.min(worst, value);
            // Replies stop once the minimum is more than FIVE below the best root score so far;
            // the long cast keeps the subtraction from overflowing while alpha is still
            // Integer.MIN_VALUE.
            if (worst < (long) alpha - FIVE || Thread.currentThread().isInterrupted()) break;
        }
        // No candidate reply scores as neutral.
        return worst == Integer.MAX_VALUE ? 0 : worst;
    }

    /**
     * Scores the board for own with own to move: a point where own completes five returns
     * FORCED_WIN / 2, otherwise best threats and capped sums are compared, enemy weighted 1.1.
     * E.g. ownBest 3,500 and enemyBest 300 give 3,170 before the totals term.
     */
    private static int evaluate(int[] board, int own) {
        int enemy = opponent(own);
        boolean[] nearby = candidates(board);
        int ownBest = 0;
        int enemyBest = 0;
        int ownTotal = 0;
        int enemyTotal = 0;
        for (int at = 0; at < CELLS; at++) {
            if (!nearby[at]) continue;
            int ownScore = shape(board, at, own);
            int enemyScore = shape(board, at, enemy);
            if (ownScore >= FIVE) return FORCED_WIN / 2;
            ownBest = Math.max(ownBest, ownScore);
            enemyBest = Math.max(enemyBest, enemyScore);
            // The 5,000 cap keeps one four from swamping the sum of smaller shapes.
            ownTotal += Math.min(ownScore, 5_000);
            enemyTotal += Math.min(enemyScore, 5_000);
        }
        return ownBest - enemyBest * 11 / 10 + (ownTotal - enemyTotal) / 16;
    }

    /**
     * Ranks candidate cells by attack plus 1.1 times defence, best first, leaving unused slots
     * null; e.g. own 220 and enemy 3,500 give 4,070.
     */
    private static Move[] rankedMoves(int[] board, int own, int width) {
        Move[] top = new Move[width];
        boolean[] nearby = candidates(board);
        for (int at = 0; at < CELLS; at++) {
            if (!nearby[at]) continue;
            int ownScore = shape(board, at, own);
            int enemyScore = shape(board, at, opponent(own));
            insert(top, new Move(at, ownScore + enemyScore * 11 / 10));
        }
        return top;
    }

    // Empty cells within two steps of any stone.
    private static boolean[] candidates(int[] board) {
        boolean[] result = new boolean[CELLS];
        for (int at = 0; at < CELLS; at++) {
            if (board[at] == 0) continue;
            int x = at % SIZE;
            int y = at / SIZE;
            for (int yy = Math.max(0, y - 2); yy <= Math.min(SIZE - 1, y + 2); yy++) {
                for (int xx = Math.max(0, x - 2); xx <= Math.min(SIZE - 1, x + 2); xx++) {
                    int target = yy * SIZE + xx;
                    if (board[target] == 0) result[target] = true;
                }
            }
        }
        return result;
    }

    /**
     * An empty cell where color would make five, the one nearest the centre, or -1.
     */
    private static int immediateMove(int[] board, int color) {
        int best = -1;
        for (int at = 0; at < CELLS; at++) {
            if (board[at] != 0 || !winsAt(board, at, color)) continue;
            if (best < 0 || closerToCenter(at, best)) best = at;
        }
        return best;
    }

    /**
     * Stops counting once needed is reached, since callers only ask whether there are at least
     * two.
     */
    private static int winningPointCount(int[] board, int color, int needed) {
        int count = 0;
        for (int at = 0; at < CELLS; at++) {
            if (board[at] == 0 && winsAt(board, at, color) && ++count >= needed) return count;
        }
        return count;
    }

    /**
     * Counts the run through at as if it held color; four steps each way suffice, and runs longer
     * than five also win.
     */
    private static boolean winsAt(int[] board, int at, int color) {
        int x = at % SIZE;
        int y = at / SIZE;
        for (int[] direction : DIRECTIONS) {
            int length = 1;
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int step = 1; step < 5; step++) {
                    int xx = x + sign * step * direction[0];
                    int yy = y + sign * step * direction[1];
                    if (!inside(xx, yy) || board[yy * SIZE + xx] != color) break;
                    length++;
                }
            }
            if (length >= 5) return true;
        }
        return false;
    }

    private static int shape(int[] board, int at, int color) {
        int opponent = opponent(color);
        int x = at % SIZE;
        int y = at / SIZE;
        int score = 0;
        int openFours = 0;
        int openThrees = 0;
        for (int[] direction : DIRECTIONS) {
            // count is the contiguous run including at; openEnds counts sides where that run stops
            // at an empty cell rather than an opposing stone or the edge.
            int count = 1;
            int openEnds = 0;
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int step = 1; step < 5; step++) {
                    int xx = x + sign * step * direction[0];
                    int yy = y + sign * step * direction[1];
                    if (!inside(xx, yy)) break;
                    int value = board[yy * SIZE + xx];
                    if (value == color) {
                        count++;
                    } else {
                        if (value == 0) openEnds++;
                        break;
                    }
                }
            }

            // Fives return at once; other runs get fixed weights, and open threes are tallied for
            // the combination bonus.
            int lineScore;
            if (count >= 5) {
                return FIVE;
            } else if (count == 3 && openEnds == 2) {
                openThrees++;
                lineScore = 3_500;
            } else if (count == 3 && openEnds == 1) lineScore = 300;
            else if (count == 2 && openEnds == 2) lineScore = 220;
            else if (count == 2 && openEnds == 1) lineScore = 30;
            else if (openEnds == 2) lineScore = 8;
            else lineScore = 0;

            // Every five-cell window through the point that holds no opposing stone.
            int windows = 0;
            int patterns = 0;
            // The five windows containing at, with at itself counted as color.
            for (int origin = -4; origin <= 0; origin++) {
                int own = 0;
                int lastEmpty = 0;
                boolean open = true;
                for (int offset = origin; offset < origin + 5; offset++) {
                    int xx = x + offset * direction[0];
                    int yy = y + offset * direction[1];
                    if (!inside(xx, yy)) {
                        open = false;
                        break;
                    }
                    int value = offset == 0 ? color : board[yy * SIZE + xx];
                    if (value == opponent) {
                        open = false;
                        break;
                    }
                    if (value == color) own++;
                    else lastEmpty = offset;
                }
                if (!open) continue;
                if (own == 4) {
                    // A window of four own stones has one empty cell, whose offset shifted into
                    // bits 0..8 marks a completion point. E.g. stones at 1..3 with -1 and 4 empty
                    // set bits 3 and 8, an open four worth 100,000.
                    windows |= 1 << (lastEmpty + 4);
                } else if (own == 3) patterns += 180;
                else if (own == 2) patterns += 20;
            }
            if (windows != 0) {
                openFours++;
                // Distinct completion cells decide, so several windows sharing one empty cell
                // still give 18,000.
                lineScore = Integer.bitCount(windows) >= 2 ? 100_000 : 18_000;
            }
            score += lineScore + patterns;
        }
        // Bonuses for threats across directions: two fours, a four with an open three, or two open
        // threes.
        if (openFours >= 2) score += 100_000;
        else if (openFours == 1 && openThrees > 0) score += 12_000;
        else if (openThrees >= 2) score += 7_000;
        return score;
    }

    /**
     * Takes the first slot that is empty or holds a worse move, shifting later ones down and
     * dropping the last; a candidate worse than a full list is discarded.
     */
    private static void insert(Move[] top, Move candidate) {
        for (int i = 0; i < top.length; i++) {
            if (top[i] != null && !better(candidate, top[i])) continue;
            for (int j = top.length - 1; j > i; j--) top[j] = top[j - 1];
            top[i] = candidate;
            return;
        }
    }

    private static boolean better(Move first, Move second) {
        return first.score > second.score
                || first.score == second.score && closerToCenter(first.at, second.at);
    }

    /**
     * Manhattan distance to (7,7) with ties broken by lower index, a total order that keeps
     * rankings deterministic.
     */
    private static boolean closerToCenter(int firstAt, int secondAt) {
        int first = Math.abs(firstAt % SIZE - 7) + Math.abs(firstAt / SIZE - 7);
        int second = Math.abs(secondAt % SIZE - 7) + Math.abs(secondAt / SIZE - 7);
        return first < second || first == second && firstAt < secondAt;
    }

    private static int opponent(int color) {
        return 3 - color;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && x < SIZE && y >= 0 && y < SIZE;
    }

    private static final class Move {
        final int at;
        final int score;

        Move(int at, int score) {
            this.at = at;
            this.score = score;
        }
    }
}
