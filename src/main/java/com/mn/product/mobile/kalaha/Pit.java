package com.mn.product.mobile.kalaha;

public class Pit {
  protected final static int
    FIRST = 0,
    SECOND = 1,
    THIRD = 2;

  protected GameListener
    owner;

  protected int
    stones;

  protected Pit (GameListener owner, int stones) {
    this.owner = owner;
    this.stones = stones;
  }

  protected void onChanged () {}

  protected int getStones () { return stones; }
}
