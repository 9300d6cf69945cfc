/*
 * Checks sowing, captures, extra turns and the end of the game by playing each position with both
 * MoveExecutor and Board, then comparing all 14 cells and the player to move. The test class is
 * also the GameListener that the searches read their position from, through the state field.
 */
package com.mn.product.mobile.kalaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sowing rules, played alike by MoveExecutor on the shown board and by Board in the searches, and the searches. */
public class RulesTest implements GameListener {
    GameState state;

    public GameState getBoard() {
        return state;
    }

    public void makeMove(GameState.Position move) {
    }

    /** A board from 14 counts: row 0's six pits and store, then row 1's. */
    static GameState state(int player, int... counts) {
        // Index i maps to row i / 7 and cell i % 7, so indexes 6 and 13 are the two stores.
        GameState s = new GameState(new GameConfig());
        for (int i = 0; i < counts.length; i++)
            s.cellAt(i / 7, i % 7).setStones(counts[i]);
        s.setCurrentPlayer(player);
        return s;
    }

    /** Plays a pit with MoveExecutor and with Board.sow; both must give these counts and this player to move. */
    static GameState play(GameState s, int pit, int player, int... expected) {
        // The Board is made and sown before playPit changes s; both results are then compared with
        // expected.
        Board board = new Board(s);
        board.sow(pit);
        MoveExecutor.playPit(s, pit);
        int[] executed = new int[14], sown = new int[14];
        for (int i = 0; i < 14; i++) {
            executed[i] = s.seedsIn(i / 7, i % 7);
            sown[i] = board.getPit(i);
        }
        assertArrayEquals(expected, executed);
        assertEquals(player, s.getCurrentPlayer());
        assertArrayEquals(expected, sown);
        assertEquals(player, board.getPlayer());
        return s;
    }

    @Test
    public void sowingSkipsTheOpponentsStoreAndPassesTheTurn() {
        // Player 1 sows 10 seeds from pit 5: one to its own store, six to row 0's pits, none to
        // row 0's store, and three to its own pits 0 to 2.
        play(state(1, 6, 6, 6, 6, 6, 6, 0, 6, 6, 6, 6, 6, 10, 0), 5, 0,
             7, 7, 7, 7, 7, 7, 0, 7, 7, 7, 6, 6, 0, 1);
        play(state(0, 6, 6, 6, 6, 6, 9, 0, 6, 6, 6, 6, 6, 6, 0), 5, 1,
             7, 7, 6, 6, 6, 0, 1, 7, 7, 7, 7, 7, 7, 0);
    }

    @Test
    public void lastSeedInTheOwnStoreGivesAnotherTurn() {
        // Six seeds from pit 0 fill pits 1 to 5 and end in player 1's store, so player 1 moves
        // again.
        assertFalse(play(state(1, 6, 6, 6, 6, 6, 6, 0, 6, 6, 6, 6, 6, 6, 0), 0, 1,
                         6, 6, 6, 6, 6, 6, 0, 0, 7, 7, 7, 7, 7, 1).isFinished());
    }

    @Test
    public void lastSeedInAnOwnEmptyPitTakesTheOppositePitOnly() {
        // The single seed lands in empty pit 1; the 6 seeds in the opposite pit, row 0 pit 4, go
        // to the store and the seed stays where it landed.
        play(state(1, 6, 6, 6, 6, 6, 6, 0, 1, 0, 6, 6, 6, 6, 0), 0, 0,
             6, 6, 6, 6, 0, 6, 0, 0, 1, 6, 6, 6, 6, 6);
        // The last of the two seeds lands in row 0's empty pit 0, which belongs to the opponent,
        // so nothing is captured.
        play(state(1, 0, 6, 6, 6, 6, 6, 0, 6, 6, 6, 6, 6, 2, 0), 5, 0,
             1, 6, 6, 6, 6, 6, 0, 6, 6, 6, 6, 6, 0, 1);
    }

    @Test
    public void whenThePlayerToMoveHasNoSeedsTheOtherCollectsAndTheGameEnds() {
        assertTrue(play(state(1, 1, 2, 3, 0, 0, 0, 10, 0, 0, 0, 0, 0, 1, 20), 5, 1,
                        0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 21).isFinished());
        // Pit 4 captures row 1's 5 seeds, bringing the store to 15; row 1 is then empty, so player
        // 0 adds its last 3 seeds and ends with 18.
        assertTrue(play(state(0, 0, 0, 0, 1, 0, 2, 10, 0, 5, 0, 0, 0, 0, 20), 3, 1,
                        0, 0, 0, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 20).isFinished());
    }

    @Test
    public void everySearchTakesTheCapture() {
        // Pit 4's one seed lands in empty pit 5, opposite 10 seeds, so every depth must choose pit
        // 4.
        state = state(0, 3, 0, 0, 0, 1, 0, 0, 10, 1, 1, 1, 1, 1, 20);
        for (int depth = 1; depth <= 4; depth++)
            assertEquals(4, new TreeSearch(this, depth, true).chooseMove());
        for (int depth = 1; depth <= 6; depth++)
            assertEquals(4, new NegamaxSearch(this, depth).chooseMove());
    }
}
