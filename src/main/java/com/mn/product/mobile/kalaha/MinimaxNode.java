/*
 * Forms a game-tree node over a Board, with one child slot per pit and an integer evaluation.
 * Scores move upward through propagateMax() and propagateMin(), which fold the evaluations of the
 * non-null children into the parent. A move is then picked by one of the three max-child methods,
 * which differ only in how they break ties. Null slots are skipped throughout.
 */
package com.mn.product.mobile.kalaha;

import java.util.Random;

public class MinimaxNode {
	protected Board board;
	protected MinimaxNode[] children;
	protected int evaluation;

	protected MinimaxNode(Board b) {
		board = b;
		children = new MinimaxNode[b.getRules().getPitCount()];
	}

	protected Board getBoard() {
		return board;
	}

	protected void setChild(int index, MinimaxNode child) {
		children[index] = child;
	}

	protected void setEvaluation(int eval) {
		evaluation = eval;
	}

	protected int getEvaluation() {
		return evaluation;
	}

	/**
	 * Returns the lowest index that holds the highest evaluation, or -1 when every slot is null.
	 */
	protected int maxChildIndex() {
		int maxEval = Integer.MIN_VALUE;
		int maxI = -1;
		for (int i=0; i < children.length; ++i) {
			MinimaxNode node = children[i];

			if (node != null && maxEval < node.getEvaluation()) {
				maxEval = node.getEvaluation();
				maxI = i;
			}
		}
		return maxI;
	}

	/**
	 * Works like maxChildIndex() but scans backwards, so ties go to the highest index.
	 */
	protected int lastMaxChildIndex() {
		int maxEval = Integer.MIN_VALUE;
		int maxI = -1;
		for (int i=children.length-1; i >= 0; --i) {
			MinimaxNode node = children[i];
			if (node != null && maxEval < node.getEvaluation()) {
				maxEval = node.getEvaluation();
				maxI = i;
			}
		}
		return maxI;
	}

	protected static Random random = new Random();

	/**
	 * Counts the children tied at the maximum and then returns the n-th of them for a random n.
	 * With evaluations {3,5,5}, n is 0 or 1, which picks index 1 or index 2.
	 */
	protected int randomMaxChildIndex() {
		int maxEval = Integer.MIN_VALUE;
		int maxI = -1;
		int count = 0;
		for (int i=0; i < children.length; ++i) {
			MinimaxNode node = children[i];

			if (node != null) {
				int eval = node.getEvaluation();
				if (maxEval <= eval) {
					if (maxEval < eval) {
						maxEval = eval;
						maxI = i;
						count = 1;
					} else {
						++count;
					}
				}
			}
		}

		if (count > 1) {
			// Masking the sign bit keeps the remainder non-negative.
			int n = (random.nextInt()&0x7FFFFFFF)%count;
			for (int i=0; i < children.length; ++i) {
				MinimaxNode node = children[i];
				if (node != null && node.getEvaluation() == maxEval && --n < 0)
					return i;
			}
		}
		return maxI;
	}

	protected boolean propagateMax() {
		int max = Integer.MIN_VALUE;
		boolean found = false;

		for (int i=0; i < children.length; ++i) {
			MinimaxNode node = children[i];
			if (node != null) {
				found = true;
				if (max < node.getEvaluation())
					max = node.getEvaluation();
			}
		}
		// With no children the evaluation keeps its old value and false is returned.
		if (found)
			setEvaluation(max);
		return found;
	}

	protected boolean propagateMin() {
		int min = Integer.MAX_VALUE;
		boolean found = false;

		for (int i=0; i < children.length; ++i) {
			MinimaxNode node = children[i];
			if (node != null) {
				found = true;
				if (min > node.getEvaluation())
					min = node.getEvaluation();
			}
		}
		if (found)
			setEvaluation(min);
		return found;
	}

	protected void clearChildren() {
		for (int i=0; i < children.length; ++i)
			children[i] = null;
	}

	/**
	 * Keeps the direct children but drops the children below them.
	 */
	protected void clearSubtrees() {
		for (int i=0; i < children.length; ++i) {
			MinimaxNode node = children[i];
			if (node != null)
				node.clearChildren();
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append("MinimaxTreeNode[subNodes={");
		for (int i=0; i < children.length; ++i) {
			if (i != 0)
				buf.append(',');
			if (children[i] != null)
				buf.append(children[i].evaluation);
		}
		buf.append("},evaluation=");
		buf.append(evaluation);
		buf.append(']');
		return buf.toString();
	}
}
