/*
 * Mutable integer 2D vector: most operations change x and y in place and return this for chaining,
 * while copy and multiply build new instances.
 */
package com.mn.math.geom;

public class IntVector2D {
  public int x;
  public int y;

  public IntVector2D(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public IntVector2D copy() {
    return new IntVector2D(x, y);
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void translate(int dx, int dy) {
    x += dx;
    y += dy;
  }

  public IntVector2D addVector(IntVector2D vector) {
    x += vector.getX();
    y += vector.getY();
    return this;
  }

  public IntVector2D multiplyInPlace(int factor) {
    x *= factor;
    y *= factor;
    return this;
  }

  /**
   * Integer division truncates toward zero, so (-7,5) divided by 2 gives (-3,2); a zero divisor
   * throws ArithmeticException.
   */
  public void divideInPlace(int fraction) {
    x /= fraction;
    y /= fraction;
  }

  public IntVector2D multiply(int factor) {
    return new IntVector2D(x * factor, y * factor);
  }

  public int lengthSquared() {
    return x * x + y * y;
  }

  /**
   * Arithmetic shift rounds toward negative infinity, so (-7,5) shifted by 1 gives (-4,2), unlike
   * divideInPlace.
   */
  public IntVector2D shiftRightInPlace(int count) {
    x >>= count;
    y >>= count;
    return this;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("IntVector2D[");
    buf.append("x=");
    buf.append(x);
    buf.append(",y=");
    buf.append(y);
    buf.append(']');
    return buf.toString();
  }
}
