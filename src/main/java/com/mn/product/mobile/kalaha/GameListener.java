/*
 * Defines the callbacks through which the current game state is read and a chosen move is applied.
 */
package com.mn.product.mobile.kalaha;

public interface GameListener {
    public GameState getBoard ();
    public void makeMove (GameState.Position move);
}
