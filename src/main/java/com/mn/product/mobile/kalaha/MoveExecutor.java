package com.mn.product.mobile.kalaha;

/**
 * A class that implements board state transitions between
 * {@link GameState game states}, allowing subclasses for
 * animation and visualization.
 */
public class MoveExecutor {

    protected GameState state;

    /**
     * Creates an instance that performs state transitions on a specified state.
     * @param state the state to be subjected to the state transitions.
     */
    protected MoveExecutor(GameState state) {
        this.state = state;
    }

    /**
     * Executes a game move on a state identified by a pit.
     * @param pit the pit to play.
     */
    protected void executeMove(GameState.Position pit) {
        // Take all seeds of the pit, then sow them one at a time.
        GameState.Position storePos = state.storePosition(pit.getRow());
        GameState.Cell cell2 = state.cellAt(storePos);
        // All seeds go to the store first and are then sown back from there one by one; the loop
        // ends when the store is empty again.
        transferSeeds(pit, storePos, state.cellAt(pit).getCount());
        GameState.Position lastPos = pit.copy();
        while (cell2.getCount() > 0) {
            lastPos = state.advance(lastPos);
            // advance decides the sowing order, including which stores are skipped.
            transferSeeds(storePos, lastPos, 1);
        }
        // The last seed in an empty pit of the mover's own row captures the opposite pit.
        if ((state.getCurrentPlayer() == lastPos.getRow()) && (state.cellAt(lastPos).getCount() == 1)
                && (state.getCurrentRow().getLastPitIndex() != lastPos.getIndex())) {
            GameState.Position opposite = state.oppositePosition(lastPos);
            GameState.Position destination = state.endPosition(lastPos.getRow());
            transferSeeds(opposite, destination, state.cellAt(opposite).getCount());
            if (state.getRules().isStealAllowed()) {
                // With steal allowed the capturing seed goes to the store as well; GameConfig
                // never allows it.
                transferSeeds(lastPos, destination, 1);
            }
        }

        // A last seed in the mover's own last pit gives another turn; otherwise the turn passes.
        if (!state.isLastPit(lastPos, state.getCurrentPlayer())) {
            state.nextPlayer();
            onBoardChanged();
            onRepaintRequested();
        }
        // Checked after the player switch, so it is the row of the player now to move.
        if (state.getCurrentRow().totalSeeds() == 0) {
            // Entire row is empty - other player takes all seeds and game is finished.
            int player = state.nextRow(state.getCurrentPlayer());
            GameState.Row row = state.getRow(player);
            final int pits = row.getPitCount();
            GameState.Position destination = state.endPosition(player);
            for (int x = 0; x < pits; x++) {
                int seeds = row.seedsAt(x);
                if (seeds != 0) {
                    transferSeeds(new GameState.Position(player, x), destination, seeds);
                }
            }
            state.setFinished(true);
        }
    }

    /**
     * Transfers a number of seeds.
     * @param from the source position.
     * @param to the destination position.
     * @param seeds the number of seeds to transfer.
     */
    protected void transferSeeds(GameState.Position from, GameState.Position to, int seeds) {
        GameState.Cell cellFrom = state.cellAt(from);
        GameState.Cell cellTo = state.cellAt(to);
        // setStones sets count and backup to the same value; this executor has no intermediate
        // state.
        cellFrom.setStones(cellFrom.getCount() - seeds);
        cellTo.setStones(cellTo.getCount() + seeds);
    }

    protected void onBoardChanged() {
        // no-op when not overridden.
    }

    protected void onRepaintRequested() {
        // no-op when not overridden.
    }

    /**
     * Creates a one-time-use executor instance and runs a specified state transition.
     */
    protected static void playMoveOn(GameState state, GameState.Position pos) {
        // No hooks are overridden, so this changes the state with no repainting, e.g. for searches
        // on copies.
        new MoveExecutor(state).executeMove(pos);
    }

    /**
     * Creates a one-time-use executor instance and runs a specified state transition.
     */
    protected static void playPit(GameState state, int pit) {
        playMoveOn(state, new GameState.Position(state.getCurrentPlayer(), pit));
    }

}
