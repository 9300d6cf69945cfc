/*
 * Scores a board as the player's store minus the store one row ahead, which is the opponent's
 * store when there are two rows.
 */
package com.mn.product.mobile.kalaha;

public abstract class StoreEvaluator extends Pit {
	protected StoreEvaluator(GameListener owner) {
		super(owner,COMPUTER);
	}

	protected int evaluateStores(Board b, int player) {
		int myStorePos = b.storeIndex(player), yourStorePos = b.rowAhead(myStorePos);
		return b.getPit(myStorePos) - b.getPit(yourStorePos);
	}
}
