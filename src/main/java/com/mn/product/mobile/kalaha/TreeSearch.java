/*
 * Chooses a robot move by building a minimax tree from the current board down to depthLimit plies
 * and taking the best child index of the root; onChanged pairs that pit with the player to move
 * and plays it. Leaves score the searching player's store minus the store across from it.
 * startSearch puts the searching player and remaining depth into fields that expandNode reads and
 * restores on each level, so these fields hold the state of the search in progress. Grandchildren
 * no longer needed after a node is valued go into nodePool and are reused by later expansions.
 */
package com.mn.product.mobile.kalaha;

/** A robot player that searches the game tree to a fixed depth with minimax. */

public class TreeSearch extends StoreEvaluator {

  /** The depth limit. */

  protected int depthLimit;

  /** If considered alternatives should be selected randomly. */

  protected boolean chooseRandomly;

  /** Nodes kept for reuse to avoid allocations. */
  protected MinimaxNode[] nodePool = new MinimaxNode[128];
  /**
   * Count of valid nodes at the front of nodePool; nodes are taken from and pushed onto its end.
   */
  protected int poolSize = 0;
  /**
   * Player the current search maximizes for.
   */
  protected int player;
  /**
   * Plies left below the node being expanded; decremented on the way down and restored on return.
   */
  protected int remainingDepth;

  protected TreeSearch(GameListener listener, int depthLimit, boolean chooseRandomly) {
    super(listener);
    // chooseRandomly is never stored here, so chooseMove takes maxChildIndex unless a subclass
    // sets it.
    this.depthLimit = depthLimit;
  }

  protected void onChanged() {
    GameState.Position move = new GameState.Position(owner.getBoard().getCurrentPlayer(), chooseMove());
    owner.makeMove(move);
  }

  protected int chooseMove() {
    MinimaxNode root = createRoot(owner.getBoard(), depthLimit);
    int move;
    if (chooseRandomly) {
      move = root.randomMaxChildIndex();
    } else {
      move = root.maxChildIndex();
    }
    return move;
  }

  protected MinimaxNode createRoot(GameState board, int depth) {
    // The root is expanded through startSearch, maximizing for the player to move on the root
    // board.
    Board b = new Board(board);
    MinimaxNode root = new MinimaxNode(b);
    startSearch(root, depth, b.getPlayer());
    return root;
  }

  /** Expands a node to a tree of a given depth. */

  protected void search(MinimaxNode node, int depth, int originalPlayer) {
    Board board = node.getBoard();
    boolean terminal = true;
    if (depth > 0) {
      depth--;
      int ownRow = board.rowIndex(board.getPlayer(), 0);
      int n = board.getRules().getPitCount();
      for (int i = 0; i < n; i++) {
        if (board.getPit(i + ownRow) > 0) {
          Board newBoard = new Board(board);
          newBoard.sow(i);
          MinimaxNode child = new MinimaxNode(newBoard);
          search(child, depth, originalPlayer);
          node.setChild(i, child);
        }
      }
      if (board.getPlayer() == originalPlayer) {
        terminal = !node.propagateMax();
      } else {
        terminal = !node.propagateMin();
      }
    }
    if (terminal) {
      node.setEvaluation(evaluateStores(board, originalPlayer));
    } else {
      node.clearSubtrees();
    }
  }

  protected MinimaxNode obtainNode(Board board) {
    // Takes the most recently pooled node and overwrites its board, or allocates a new node when
    // the pool is empty.
    if (poolSize > 0) {
      poolSize--;
      MinimaxNode node = nodePool[poolSize];
      node.getBoard().copyFrom(board);
      return node;
    } else {
      return new MinimaxNode(new Board(board));
    }
  }

  protected void recycleNode(MinimaxNode node) {
    // Nodes beyond the 128 pool slots are not kept.
    if (poolSize < nodePool.length) {
      nodePool[poolSize++] = node;
    }
  }

  protected void startSearch(MinimaxNode node, int depth, int player) {
    this.player = player;
    this.remainingDepth = depth;
    expandNode(node);
  }

  /** Expands a node using pooled nodes; grandchildren are returned to the pool once the node is evaluated. */

  protected void expandNode(MinimaxNode node) {
    Board board = node.board;
    boolean terminal = true;
    if (remainingDepth > 0) {
      remainingDepth--;
      int n = board.rules.getPitCount();
      int ownRow = board.rowIndex(board.player, 0);
      // Pits are visited from last to first while j tracks the absolute index i + ownRow; with 6
      // pits and ownRow 7, j runs from 12 down to 7.
      int i = n - 1;
      int j = i + ownRow;
      do {
        if (board.pits[j] > 0) {
          MinimaxNode child;
          // A pooled node is reused by copying the parent board into it before sowing.
          if (poolSize > 0) {
            poolSize--;
            child = nodePool[poolSize];
            Board newBoard = child.getBoard();
            newBoard.copyFrom(board);
            newBoard.sow(i);
          } else {
            Board newBoard = new Board(board);
            newBoard.sow(i);
            child = new MinimaxNode(newBoard);
          }
          expandNode(child);
          node.children[i] = child;
        }
        j--;
      } while (--i >= 0);
      if (board.getPlayer() == player) {
        terminal = !node.propagateMax();
      } else {
        terminal = !node.propagateMin();
      }
      // Restoring the depth lets the next sibling of this node expand to the same depth.
      remainingDepth++;
    }
    if (terminal) {
      int storeIndex = board.storeIndex(player);
      // Leaf score from the searching player's view: a store of 10 against 7 across gives 3.
      node.evaluation = board.pits[storeIndex] - board.pits[board.rowAhead(storeIndex)];
    } else {
      // Once this node has its value, each grandchild is unlinked and pooled while slots remain;
      // the children themselves stay attached to this node.
      MinimaxNode[] children = node.children;
      int i = children.length - 1;
      do {
        MinimaxNode child = children[i];
        if (child != null) {
          MinimaxNode[] subChildren = child.children;
          int j = subChildren.length - 1;
          do {
            MinimaxNode grandChild = subChildren[j];
            if (grandChild != null) {
              subChildren[j] = null;
              if (poolSize < nodePool.length) {
                nodePool[poolSize++] = grandChild;
              }
            }
          } while (--j >= 0);
        }
      } while (--i >= 0);
    }
  }
}
