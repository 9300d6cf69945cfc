/*
 * Binds a game listener owner to one of three pit types; onChanged is an empty hook here.
 */
package com.mn.product.mobile.kalaha;

public class Pit {
  protected final static int
    COMPUTER = 0,
    LOCAL = 1,
    REMOTE = 2;

  protected GameListener
    owner;

  protected int
    type;

  protected Pit (GameListener owner, int type) {
    this.owner = owner;
    this.type = type;
  }

  protected void onChanged () {}

  protected int getType () { return type; }
}
