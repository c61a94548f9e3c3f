/*
 * Tests the offline game logic on a 15×15 board held as a flat array of 225 cells, index y*15+x,
 * where 0 is empty, 1 black and 2 white. Rules.won checks for five in a row through a given cell,
 * and LocalMatch plays, undoes, saves to JSON and restores. AiEngine.chooseMove picks a reply for
 * a colour at a difficulty. The board helper places one colour on the listed cells; tests then
 * patch single cells for the other colour.
 */
package cn.seldabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The local rules: five in a row, the saved match, undo, and the computer's tactics. */
public class GameRulesTest {
    /**
     * Listing a cell outside 0..224 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] board(int color, int... cells) {
        int[] board = new int[225];
        for (int cell : cells) board[cell] = color;
        return board;
    }

    @Test public void fiveOrMoreInAnyDirectionWinsButNotAcrossTheEdge() {
        // The steps checked are 1 across, 15 down, 16 along the diagonal and 14 along the
        // anti-diagonal. The cell passed may be any stone of the line, such as the middle 32.
        assertTrue(Rules.won(board(1, 0, 1, 2, 3, 4), 2));
        assertTrue(Rules.won(board(2, 0, 15, 30, 45, 60), 60));
        assertTrue(Rules.won(board(1, 0, 16, 32, 48, 64), 32));
        assertTrue(Rules.won(board(1, 4, 18, 32, 46, 60), 4));
        assertTrue("an overline counts", Rules.won(board(1, 0, 1, 2, 3, 4, 5), 5));
        assertFalse(Rules.won(board(1, 0, 1, 2, 3), 3));
        // The end of one row and the start of the next are not a line.
        assertFalse(Rules.won(board(1, 12, 13, 14, 15, 16), 14));
        // Cells 12, 13 and 14 end row 0 while 15 and 16 start row 1, so the indices run on but
        // wrap the edge. In the broken case, white on cell 2 splits black's four into two pairs.
        int[] broken = board(1, 0, 1, 3, 4);
        broken[2] = 2;
        assertFalse(Rules.won(broken, 1));
        // An out-of-range cell answers false rather than throwing.
        assertFalse(Rules.won(board(1, 0, 1, 2, 3, 4), 225));
    }

    @Test public void aMatchSavesAndRestoresWithoutCountingItsResultTwice() {
        LocalMatch match = new LocalMatch(false, 1, 1);
        // Black plays 0 to 3 and white 15 to 18 in turn; black's 4 then completes row 0.
        for (int x = 0; x < 4; x++) { match.play(x); match.play(15 + x); }
        match.play(4);
        assertEquals(1, match.winner());
        assertEquals(1, match.wins(1));
        // Replaying the saved moves reaches the same win without adding a second one to the count.
        LocalMatch restored = LocalMatch.restore(match.toJson().toString(), null, false);
        assertEquals(1, restored.winner());
        assertEquals(1, restored.wins(1));
        assertArrayEquals(match.board(), restored.board());
        assertFalse("a finished game plays no more", restored.play(100));
    }

    @Test public void restoreFallsBackToAFreshGameAndStopsAtTheFirstIllegalMove() {
        // A malformed body gives a fresh game, and the legacy moves are ignored because a body is
        // present.
        assertEquals(0, LocalMatch.restore("{not json", "[1,2]", false).moveCount());
        // An unknown format version is refused as a whole.
        assertEquals(0, LocalMatch.restore("{\"version\":2,\"moves\":[1,2]}", null, false).moveCount());
        // In the moves 10, 11, 10, 12 the third repeats an occupied point, so replay stops with
        // two moves. humanColor and difficulty still come from the body.
        LocalMatch partial = LocalMatch.restore("{\"version\":1,\"humanColor\":2,\"difficulty\":0,"
                + "\"moves\":[10,11,10,12]}", null, true);
        assertEquals(2, partial.moveCount());
        assertEquals(2, partial.humanColor());
        assertEquals(0, partial.difficulty());
        // The older format kept only the moves, and is read only when there is no body.
        assertEquals(3, LocalMatch.restore("", "[5,6,7]", false).moveCount());
        assertEquals(1, LocalMatch.restore("{\"version\":1,\"blackWins\":2.5,\"moves\":[5]}", "[5,6,7]", false)
                .moveCount());
        // A fractional win count is not accepted, so black's wins stay 0.
        assertEquals(0, LocalMatch.restore("{\"version\":1,\"blackWins\":2.5}", null, false).wins(1));
    }

    @Test public void undoTakesBackTheComputersReplyWithTheHumansMove() {
        LocalMatch ai = new LocalMatch(true, 1, 1);
        assertFalse(ai.canUndo());
        // In a plain unit test no reply is made yet, so undo removes only the human move.
        ai.play(112);
        assertTrue("while the computer thinks only the human's move goes", ai.undo());
        assertEquals(0, ai.moveCount());
        ai.play(112);
        // The test plays the computer's reply itself, and undo then takes both stones, returning
        // to 0.
        ai.play(113);
        assertTrue(ai.undo());
        assertEquals(0, ai.moveCount());

        // The human is white here, so 112 stands for the computer's opening stone.
        LocalMatch white = new LocalMatch(true, 2, 1);
        white.play(112);
        assertFalse("the computer's opening stone alone is not taken back", white.undo());

        LocalMatch two = new LocalMatch(false, 1, 1);
        two.play(112);
        two.play(113);
        assertTrue(two.undo());
        // In two-player mode undo removes one stone, from 2 moves to 1.
        assertEquals(1, two.moveCount());
        assertFalse("an occupied point is refused", two.play(112));
        assertFalse(two.play(-1));
        assertFalse(two.play(225));
    }

    @Test public void theComputerCompletesItsOwnFiveBeforeBlockingAndBlocksOtherwise() {
        // White has 0 to 3, open at 4; black has 100 to 103, open at 99 and 104.
        int[] both = board(2, 0, 1, 2, 3);
        for (int cell : new int[]{100, 101, 102, 103}) both[cell] = 1;
        assertEquals(4, AiEngine.chooseMove(both, 2, 0));
        // 99 is (9, 6), two columns and one row from the centre 112 at (7, 7), while 104 is seven
        // columns away.
        assertEquals("the end nearer the centre", 99, AiEngine.chooseMove(both, 1, 1));

        // White at 104 closes one end of black's four at 105 to 108, leaving 109 as the only open
        // end.
        int[] threat = board(1, 105, 106, 107, 108);
        threat[0] = 2;
        threat[14] = 2;
        threat[104] = 2;
        assertEquals("the open end of black's four", 109, AiEngine.chooseMove(threat, 2, 1));

        // On an empty board the move is the centre, 112.
        assertEquals(112, AiEngine.chooseMove(new int[225], 1, 1));
        // A board of the wrong length, a colour other than 1 or 2, a cell holding 3, or no empty
        // cell each give -1.
        assertEquals(-1, AiEngine.chooseMove(new int[224], 1, 1));
        assertEquals(-1, AiEngine.chooseMove(new int[225], 3, 1));
        assertEquals(-1, AiEngine.chooseMove(board(3, 0), 1, 1));
        int[] full = new int[225];
        for (int i = 0; i < 225; i++) full[i] = i % 2 + 1;
        assertEquals(-1, AiEngine.chooseMove(full, 1, 1));
    }

    @Test public void theFirstCandidateIsScoredOnTheOpponentsStrongestReplyToo() {
        // The first candidate searched, 99, looks best after white's first reply alone; white's
        // lowest reply to it scores below 122's, so 122 is the better move.
        int[] position = board(1, 89, 94, 106, 120, 138);
        for (int cell : new int[]{114, 118, 129, 141}) position[cell] = 2;
        // Difficulty 1 weighs white's replies and chooses 122, while difficulty 0 takes the
        // first-looking best, 99.
        assertEquals(122, AiEngine.chooseMove(position, 1, 1));
        assertEquals(99, AiEngine.chooseMove(position, 1, 0));
    }

    @Test public void anInterruptedSearchStillAnswersALegalMoveAndLeavesTheBoardAlone() {
        int[] position = board(1, 112, 113, 127);
        position[98] = 2;
        position[97] = 2;
        int[] before = position.clone();
        // Setting the interrupt flag before the call makes the search meet it at once.
        Thread.currentThread().interrupt();
        try {
            int move = AiEngine.chooseMove(position, 2, 1);
            assertTrue(move >= 0 && move < 225);
            assertEquals(0, position[move]);
        } finally {
            // Clears the flag so the later call and other tests run uninterrupted.
            Thread.interrupted();
        }
        assertArrayEquals(before, position);
        assertNotEquals(-1, AiEngine.chooseMove(position, 2, 1));
    }
}
