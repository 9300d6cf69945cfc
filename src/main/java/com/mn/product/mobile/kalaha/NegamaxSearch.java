/*
 * Picks a computer move by a depth-limited negamax search with alpha-beta cutoffs, scoring leaf
 * positions by store difference. findBestMove() converts the GameState into a Board and tries each
 * non-empty pit, calling negamax() for the deeper plies. Each ply reuses the preallocated scratch
 * board boards[n], so no boards are allocated during the search.
 */
package com.mn.product.mobile.kalaha;

public class NegamaxSearch extends StoreEvaluator {
	protected int depth;
	protected Board[] boards;
	protected int bestIndex;

	protected NegamaxSearch(GameListener owner, int depth) {
		super(owner);
		this.depth = depth;
	}

	protected void onChanged() {
		GameState.Position pos = new GameState.Position(owner.getBoard().getCurrentPlayer(), chooseMove());
		owner.makeMove(pos);
	}

	protected int chooseMove() {
		return findBestMove(owner.getBoard(), depth);
	}

	/**
	 * depth must be at least 1, since the first ply writes to boards[depth-1]; the method returns
	 * -1 when the mover has no seeds.
	 */
	protected int findBestMove(GameState s, int depth) {
		Board b = new Board(s);

		boards = new Board[depth];
		for (int i=0; i < boards.length; ++i)
		boards[i] = new Board(b);
		bestIndex = 0;
		depth--;
		// -MAX_VALUE is used instead of MIN_VALUE so that negating it cannot overflow.
		int startPlayer = b.getPlayer(), bestChange = -Integer.MAX_VALUE;
		int startIndex = b.rowIndex(startPlayer, 0), bestM = -1;
		int myPitCount = this.pitsPerSide = b.getRules().getPitCount();

		for (int m=myPitCount-1; m >= 0; --m) {
			if (b.pits[m+startIndex] == 0)
				continue;
			Board newB = boards[depth];

			newB.copyFrom(b);
			newB.sow(m);

			int newPlayer = newB.getPlayer(), change;

			// With no ply left the board is scored as it is. When the turn passes, the window is
			// negated and swapped; after an extra turn, the same side moves again with the window
			// unchanged.
			if (depth == 0)
				change = evaluateStores(newB, startPlayer);
			else if (newPlayer != startPlayer)
				change = negamax(newB, depth, startPlayer, newPlayer, -Integer.MAX_VALUE, -bestChange);
			else
				change = negamax(newB, depth, startPlayer, newPlayer, bestChange, Integer.MAX_VALUE);

			// Pits are tried from last to first with a strict comparison, so a tie keeps the
			// higher pit.
			if (change > bestChange) {
				bestChange = change;
				bestM = m;
			}
		}
		return bestM;
	}

	protected int pitsPerSide;

	/**
	 * Returns a score from startPlayer's side, while bestChange holds it from player's side until
	 * the final sign flip. The loop stops once bestChange reaches max.
	 */
	protected int negamax(Board b, int n, int startPlayer, int player, int min, int max) {
		int bestChange = min; --n;
		boolean leaf = true;
		int rowStart=(player == 0 ? 0 : b.stride);

		int m=pitsPerSide-1;
		do {
			if (b.pits[m+rowStart] != 0) {
				leaf = false;
				Board newB = boards[n];
				// Copies only player and pits, since every scratch board came from the same root
				// and so already has matching rules and stride.
				newB.player = b.player;
				int i = b.pits.length-1;
				do {
					newB.pits[i]=b.pits[i];
					--i;
				} while (i >= 0);
				newB.sow(m);
				int newPlayer = newB.getPlayer(), change;

				if (n != 0) {
					if (newPlayer != player)
						change = negamax(newB, n, player, newPlayer, -max, -bestChange);
					else
						change = negamax(newB, n, player, newPlayer, bestChange, max);
				} else
					change = evaluateStores(newB, player);

				if (change > bestChange) {
					bestChange = change;
				}
			}
			--m;
		} while (bestChange < max && m >= 0);

		if (startPlayer != player)
			bestChange = -bestChange;

		// With no legal move, the board is scored as it stands from startPlayer's side.
		if (leaf)
			return evaluateStores(b, startPlayer);

		return bestChange;
	}
}
