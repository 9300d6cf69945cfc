package com.mn.product.mobile.kalaha;

/**
 * A set of parameters describing a board: two rows of six pits.
 */
public class GameConfig {

    protected GameConfig() {
    }

    /**
     * @return the number of *rows* (players) in the game.
     */
    protected int getRowCount() {
        // Two rows, one per player, with six pits each.
        return 2;
    }

    /**
     * @return the number of *columns* in the game.
     */
    protected int getPitsPerRow() {
        return 6;
    }

    /**
     * @return the total number of player rows in the game.
     */
    protected int getPlayerCount() {
        return getRowCount();
    }

    /**
     * @return the number of pits in a row.
     */
    protected int getPitCount() {
        return getPitsPerRow();
    }

    protected int getInitialSeeds() {
        return 6;
    }

    protected boolean isStealAllowed() {
        return false;
    }
}
