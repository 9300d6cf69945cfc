/*
 * Plays sowing-game moves on a flat byte array for the search, where row p occupies indices
 * p*stride to p*stride+pitCount and its store is the last slot of the row. sow() applies one move
 * in place, including captures, the extra turn and end-of-game collection. The index helpers map
 * between rows, pits and stores, and they assume exactly two players.
 */
package com.mn.product.mobile.kalaha;

/** Compact byte array board used by the search; each player's row of pits is followed by its store. */
public class Board {
	protected GameConfig rules;
	protected byte[] pits;
	protected int stride, player;

	protected Board(GameConfig r) {
		rules = r;
		stride = rules.getPitCount() + 1;
		pits = new byte[rules.getPlayerCount() * stride];
	}

	protected Board(GameState state) {
		this(state.getRules());

		int i=0;
		for (int p=0; p < rules.getPlayerCount(); ++p) {
			GameState.Row row = state.getRow(p);
			for (int q=0; q < rules.getPitCount(); ++q)
				pits[i++] = (byte) row.seedsAt(q);
			// The slot after the pits is filled from the row's cell at getLastPitIndex(), not from
			// its getStoreIndex() cell.
			pits[i++] = (byte) row.seedsAt(row.getLastPitIndex());
		}
		player = state.getCurrentPlayer();
	}

	protected Board(Board old) {
		rules = old.rules;
		player = old.player;
		stride = old.stride;
		pits = new byte[old.pits.length];
		System.arraycopy(old.pits, 0, pits, 0, pits.length);
	}

	protected boolean sameAs(Board o) {
		for (int i=0; i < pits.length; ++i)
			if (pits[i] != o.pits[i])
				return false;
		return (player == o.player && rules == o.rules);
	}

	/**
	 * Copies in place without reallocating, so other.pits must be at least as long as pits.
	 */
	protected void copyFrom(Board other) {
		player = other.player;
		rules = other.rules;
		stride = other.stride;
		for(int i = pits.length - 1; i >= 0; i--) {
			 pits[i] = other.pits[i];
		}
	}

	protected GameConfig getRules() {
		return rules;
	}

	protected int getPlayer() {
		return player;
	}

	protected void sow(int pos) {
		int p = rowIndex(player,pos), dst=p;
		byte n = pits[p];
		pits[p] = 0;
		int opp, own;

		if (player == 0) {
			own = stride-1;
			opp = own+stride;
		} else {
			opp = stride-1;
			own = opp+stride;
		}

		while (n > 0) {
			if (++dst == opp)
				++dst;
			// Wrapping after the skip also covers opp being the last index: with 6 pits, player 0
			// goes from 12 past 13 to 14 and then to 0.
			if (dst == pits.length)
				dst = 0;
			++pits[dst];
			--n;
		}
		boolean mySide = isOwnSide(player, dst);

		// A last seed landing alone in one of the mover's own pits takes the seeds of the mirrored
		// pit; the landing seed itself moves to the store only when stealing is allowed.
		if (pits[dst] == 1 && mySide) { // capture
			int storeOppositePos = mirror(dst);
			pits[own] += pits[storeOppositePos];
			pits[storeOppositePos] = 0;
			if (rules.isStealAllowed()) {
				++pits[own];
				pits[dst] = 0;
			}
		}

		if (dst != own)
			player = opponent(player);

		int start=(player == 0 ? 0 : stride);
		boolean finished = true;
		int q = start+stride-1;
		do {
			--q;
			if (pits[q] != 0) {
				finished = false;
				break;
			}
		} while (q > start);

		if (finished) { // player to move has no seeds: the opponent collects the seeds left on their side
			q = rowIndex(opponent(player),0);
			int finalQ = q+stride-1;
			int sum=0;
			while (q < finalQ) {
				sum+=pits[q];
				pits[q]=0;
				++q;
			}
			pits[finalQ] += sum;
		}
	}

	protected int rowIndex(int row, int pit) {
		for(int y=row; y > 0; y--) {
			pit += stride;
		}
		return pit;
	}

	protected int storeIndex(int row) {
		int index = rules.getPitCount();
		for(int y = row; y > 0; y--) {
			index += stride;
		}
		return index;
	}

	protected int nextIndex(int index) {
		++index;
		if (index == storeIndex(opponent(player)))
			++index;
		if (index == pits.length)
			index = 0;
		return index;
	}

	protected int opponent(int i) {
		return i^1;
	}

	/**
	 * Splits pos into a row number and an offset by repeated subtraction; a store slot never
	 * counts as own side.
	 */
	protected boolean isOwnSide(int p, int pos) {
		int count=0, w = pos;
		while (w >= stride) {
			w -= stride;
			++count;
		}
		return (count == p && w < rules.getPitCount());
	}

	protected int rowAhead(int pos) {
		int res = pos+stride;
		if (res >= pits.length)
			res -= pits.length;
		return res;
	}

	/**
	 * Maps pit q of one row to pit pitCount-1-q of the other: with 6 pits, index 0 maps to 12 and
	 * index 7 maps to 5.
	 */
	protected int mirror(int n) {
		return (rules.getPitCount()<<1)-n;
	}

	protected byte rowSeeds(int p) {
		int index = rowIndex(p,0);
		byte sum = 0;
		for(int a= index,b= (index + rules.getPitCount()); a < b; a++) {
			sum += pits[a];
		}
		return sum;
	}

	protected byte getPit(int pos) { return pits[pos]; }
}
