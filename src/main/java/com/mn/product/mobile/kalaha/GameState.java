/*
 * Keeps the game's state as one Row of Cell objects per player, plus the player to move and a
 * finished flag. A Position addresses a cell by row and index: advance() walks positions in sowing
 * order, oppositePosition() finds the facing cell and nextRow() cycles through the players. A
 * state can be built fresh from a GameConfig, read from a DataInputStream, or deep-copied with
 * copy(). Each Row holds pitCount pits followed by two extra cells: the last pit slot at index
 * pitCount and the store slot after it.
 */
package com.mn.product.mobile.kalaha;

import java.io.DataInputStream;
import java.io.IOException;

public class GameState {
	protected GameConfig rules;
	protected Row[] rows;
	protected int currentPlayer;
	protected boolean finished;


	/**
	 * Leaves rows unset so that copy() can fill them with copied rows.
	 */
	private GameState() {}

	protected GameState(GameConfig rules) {
		this.rules = rules;
		rows = new Row[rules.getPlayerCount()];
		for (int i=0; i < rows.length; ++i)
			rows[i] = new Row();
		this.finished = false;
	}

	/**
	 * Reads the player byte and then a flag. Per-row seed counts follow only when the flag is
	 * true: getPitsPerRow() bytes for the pits and one byte for the last pit slot. Otherwise the
	 * initial seeds stay.
	 */
	protected GameState(GameConfig rules,DataInputStream in) throws IOException {
		this(rules);
		currentPlayer = in.readByte();
		if (in.readBoolean()) {
			for (int i=0; i < rows.length; ++i) {
				Row row = rows[i];
				for (int j=0; j < getRules().getPitsPerRow(); ++j)
					row.getCell(j).setStones(in.readByte());
				row.getCell(row.getLastPitIndex()).setStones(in.readByte());
			}
		}
	}

	protected GameConfig getRules() {
		return rules;
	}

	/**
	 * Makes a deep copy in which each Row and Cell is duplicated, while rules are shared by
	 * reference.
	 */
	protected GameState copy() {
		GameState copy = new GameState();
		copy.rules = rules;
		copy.currentPlayer = currentPlayer;
		copy.finished = finished;
		copy.rows = new Row[rows.length];
		for (int i=0; i < rows.length; ++i)
			copy.rows[i] = rows[i].copy();
		return copy;
	}

	protected Cell cellAt(Position pos) {
		return getRow(pos.getRow()).getCell(pos.getIndex());
	}

	protected Cell cellAt(int row, int pitIndex) {
		return getRow(row).getCell(pitIndex);
	}

	protected int seedsAt(Position pos) {
		return seedsIn(pos.getRow(), pos.getIndex());
	}

	protected int seedsIn(int row, int pitIndex) {
		return getRow(row).seedsAt(pitIndex);
	}

	/**
	 * Index getPitCount() equals each Row's lastPitIndex, so this is the cell Board reads as the
	 * store, not the one Row.getStoreCell() returns.
	 */
	protected Cell getStoreCell(int row) {
		return cellAt(row, rules.getPitCount());
	}

	protected int addSeed(Position pos) {
		return getRow(pos.getRow()).addSeed(pos.getIndex());
	}

	// --------------------------------------------------
	// Rows & current player
	// --------------------------------------------------
	protected Row getRow(int i) {
		return rows[i];
	}

	protected Row getCurrentRow() {
		return rows[currentPlayer];
	}

	protected Position storePosition(int row) {
		return new Position(row, getRow(row).getStoreIndex());
	}

	protected Position endPosition(int row) {
		return new Position(row, getRow(row).getLastPitIndex());
	}

	protected int getCurrentPlayer() {
		return currentPlayer;
	}

	protected void setCurrentPlayer(int i) {
		currentPlayer = i;
	}

	// --------------------------------------------------
	// Finished state
	// --------------------------------------------------
	protected void setFinished(boolean b) {
		finished = b;
	}

	protected boolean isFinished() {
		return finished;
	}

	/**
	 * Changes pos in place and returns it. On the current player's row the index may reach the
	 * last pit slot, while on other rows it stops before that slot. With 6 pits, index 5 on an
	 * opponent row moves to index 0 of the next row, but on the home row it moves to 6.
	 */
	protected Position advance(Position pos) {
		// increment the position's index, wrapping to the next row past the end of the current one
		Row row = getRow(pos.getRow());
		boolean home = (pos.getRow() == getCurrentPlayer());
		pos.index++;
		if (home ? pos.getIndex() > row.getLastPitIndex() : pos.getIndex() >= row.getPitCount()) {
			pos.index = 0;
			pos.row = nextRow(pos.row);
		}
		return pos;
	}

	/**
	 * The last pit slot and the store slot face the same slot in the next row, and ordinary pits
	 * are mirrored, so with 6 pits index 0 faces index 5.
	 */
	protected Position oppositePosition(Position pos) {
		int srcRow = pos.getRow();
		int destRow = nextRow(srcRow);
		int srcIndex = pos.getIndex();
		int destIndex;
		if (srcIndex == getRow(srcRow).getLastPitIndex())
			destIndex = getRow(destRow).getLastPitIndex();
		else if (srcIndex == getRow(srcRow).getStoreIndex())
			destIndex = getRow(destRow).getStoreIndex();
		else
			destIndex = rules.getPitCount() - 1 - srcIndex;
		return new Position(destRow, destIndex);
	}

	protected int nextRow(int row) {
		++row;
		return (row < rows.length) ? row: 0;
	}

	protected void nextPlayer() {
		currentPlayer = nextRow(currentPlayer);
	}

	protected boolean isLastPit(Position pos, int row) {
		return pos.getRow() == row && pos.getIndex() == getRow(row).getLastPitIndex();
	}

	/**
	 * Fields are mutable and advance() writes them directly, so call copy() first when the
	 * original position must be kept.
	 */
	protected static class Position {
		protected int row, index;

		protected Position(int aRow, int anIndex) {
			row = aRow;
			index = anIndex;
		}

		protected int getRow() {
			return row;
		}

		protected int getIndex() {
			return index;
		}

		protected Position copy() {
			return new Position(row, index);
		}
	}

	protected static class Cell {
		/**
		 * Both fields start equal; only setCounts() can give them different values, which the copy
		 * constructor and copyFrom() then carry along.
		 */
		protected byte count, backup;

		protected Cell(int seeds) {
			count = (byte)seeds;
			backup = (byte)seeds;
		}

		protected Cell(Cell otherCell) {
			count = otherCell.count;
			backup = otherCell.backup;
		}

		protected boolean sameAs(Cell o) {
			return (o.count == count && o.backup == backup);
		}

		protected int getCount() {
			return count;
		}

		protected int getBackup() {
			return backup;
		}

		protected int incrementBoth() {
			++count;
			++backup;
			return count;
		}

		protected void setCounts(int newCount, int newBackup) {
			count = (byte)newCount;
			backup = (byte)newBackup;
		}

		protected void setStones(int newCount) {
			count = backup = (byte)newCount;
		}

		protected void copyFrom(Cell other) {
			count = other.count;
			backup = other.backup;
		}
	}

	protected class Row {

		private Row(boolean shallow) {
		}

		protected Row() {
		pitCount = rules.getPitCount();
		lastPitIndex = pitCount;
		storeIndex = lastPitIndex+1;
		cells = new Cell[pitCount+2];
		initCells();
		}

		protected void initCells() {
		for (int j=0; j < pitCount; ++j)
			cells[j] = new Cell(rules.getInitialSeeds());
		// Only the pits get the initial seeds; both extra slots start empty.
		cells[storeIndex] = new Cell(0);
		cells[lastPitIndex] = new Cell(0);
		}

		protected Row copy() {
		Row r = new Row(true);
		r.pitCount = pitCount;
		r.lastPitIndex = lastPitIndex;
		r.storeIndex = storeIndex;
		r.cells = new Cell[cells.length];
		for (int i=0; i < cells.length; ++i)
			r.cells[i] = new Cell(cells[i]);
		return r;
		}

		protected Cell getCell(int i) {
		return cells[i];
		}

		protected int seedsAt(int i) {
		return cells[i].getCount();
		}

		protected int addSeed(int i) {
		return cells[i].incrementBoth();
		}

		protected Cell getStoreCell() {
		return cells[storeIndex];
		}

		protected int getPitCount() {
		return pitCount;
		}

		protected int getLastPitIndex() {
		return lastPitIndex;
		}

		protected int getStoreIndex() {
		return storeIndex;
		}

		protected int totalSeeds() {
		int total = 0;
		for (int i=0; i < pitCount; ++i)
			total += seedsAt(i);
		return total;
		}

		/**
		 * Adds the last pit slot, not the store slot, to the pit total.
		 */
		protected int totalWithStore() {
		return totalSeeds() + seedsAt(lastPitIndex);
		}

		protected Cell[] cells;
		protected int pitCount,lastPitIndex,storeIndex;
	}
}
