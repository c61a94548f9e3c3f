/*
 * Tells whether the stone at a cell, numbered y * 15 + x, lies in an unbroken same-color line of
 * five or more.
 */
package cn.seldabex.app;

public final class Rules {
    private Rules() {}

    public static boolean won(int[] board, int cell) {
        if (cell < 0 || cell >= 225 || board[cell] == 0) return false;
        int color = board[cell];
        int x = cell % 15;
        int y = cell / 15;
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] direction : directions) {
            int count = 1;
            // Walks outward both ways until an edge or other value; two stones each side give
            // count 5.
            for (int sign : new int[]{-1, 1}) {
                for (int step = 1; step < 15; step++) {
                    int nx = x + direction[0] * step * sign;
                    int ny = y + direction[1] * step * sign;
                    if (nx < 0 || nx >= 15 || ny < 0 || ny >= 15) break;
                    if (board[ny * 15 + nx] != color) break;
                    count++;
                }
            }
            // Lines longer than five also win.
            if (count >= 5) return true;
        }
        return false;
    }
}
