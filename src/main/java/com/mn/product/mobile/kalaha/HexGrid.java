package com.mn.product.mobile.kalaha;

import com.mn.math.geom.IntVector2D;

/**
 * An integer arithmetic class to represent positions in a hexagonal grid pointing upwards.
 */
public class HexGrid {

  protected static final int ONE = 1;
  /**
   * Fixed-point scale of 16 fractional bits, so 65536 stands for 1.0 and 32768 for one half.
   */
  protected static final int FIXED_ONE = 65536;
  protected static final int SQRT3_FIXED = 56756;

  /**
   * The hex directions in counter-clockwise order, as fixed-point vectors: {1,0},{1/2,-&#8730;3/2},{-1/2,-&#8730;3/2},
   * {-1,0},{-1/2,&#8730;3/2},{1/2,&#8730;3/2}
   */
  protected static final IntVector2D[] DIRECTIONS = {
    new IntVector2D(FIXED_ONE, 0),
    new IntVector2D(FIXED_ONE >> 1, -SQRT3_FIXED),
    new IntVector2D(-(FIXED_ONE >> 1), -SQRT3_FIXED),
    new IntVector2D(-FIXED_ONE, 0),
    new IntVector2D(-(FIXED_ONE >> 1), SQRT3_FIXED),
    new IntVector2D(FIXED_ONE >> 1, SQRT3_FIXED)};

  /** The step size in 12-bit fixed-point format. */

  protected int stepSize;

  /** The scale of the last layout. */

  protected int scale;

  /** Calculates the grid position of an index; indices are counted ring by ring around the center, six more per ring. */

  public static IntVector2D positionOf(int index) {
    int ringSize = 6;
    int ring = 1;
    // Ring r holds 6*r cells, so indices 0..5 lie on ring 1, 6..17 on ring 2, and so on; index 0
    // is on ring 1, not at the center.
    while (index >= ringSize) {
      index -= ringSize;
      ring++;
      ringSize += 6;
    }
    // Each ring splits into six sides of ring cells, walked from the corner DIRECTIONS[side]*ring
    // along the direction two steps further counter-clockwise; for index 7, the loop leaves ring 2
    // and index 1, giving side 0 and offset 1.
    int side = index / ring;
    index %= ring;
    return DIRECTIONS[side].multiply(ring).addVector(DIRECTIONS[(side + 2) % 6].multiply(index));
  }

  /** Returns the ring an index lies on. */

  public static int ringOf(int index) {
    int ringSize = 6;
    int ring = 1;

    // Same ring walk as positionOf; both must stay in step.
    while (index >= ringSize) {
      index -= ringSize;
      ring++;
      ringSize += 6;
    }

    return ring;
  }

  /** Returns the ring of the center position, inside ring 1. */

  public static int centerRing() {
    return 0;
  }

  protected static int unit() {
    return ONE;
  }

  protected int getStepSize() {
    return stepSize;
  }

  protected int getScale() {
    return scale;
  }

  /**
   * Lays out the given number of items in a hexagonal grid that fits into the given size and returns their positions
   * in fixed-point format.
   */

  protected IntVector2D[] layOut(int count, int maxSize) {
    if (count <= 0) {
      scale = maxSize;
      stepSize = 1 << 12;
      return new IntVector2D[0];
    } else {
      int dimension = 1 + 2 * unit();
      int stepLength;
      int rowLength;
      while (true) {
        // Row spacing grows by sqrt(3) in fixed point per extra row, so the step length is 1 +
        // sqrt(3)*(dimension-1) in 16-bit fixed point.
        stepLength = FIXED_ONE + SQRT3_FIXED * (dimension - 1);
        // the number of steps in a row that fit into the size
        rowLength = ((maxSize >> 8) * stepLength >> 8) / FIXED_ONE;
        int sideSize = dimension >> 1;
        // Capacity is rowLength*dimension minus sideSize*(sideSize+1), the cells cut off by the
        // slanted rows; dimension grows by 2, so it stays odd.
        if (count <= rowLength * dimension - (sideSize * sideSize + sideSize)) {
          break;
        }
        dimension = dimension + 2;
      }
      IntVector2D[] result = new IntVector2D[count];
      int positionIndex = 0;
      // step size as a 12-bit fixed-point fraction of the step length
      stepSize = 268435456 / stepLength;
      IntVector2D currentStep = DIRECTIONS[0].multiply(stepSize).shiftRightInPlace(12);
      // Shift by 4 moves the 12-bit step size up to the 16-bit fixed-point scale.
      scale = rowLength * stepSize << 4;
      for (int side = 0; side < dimension; side++) {
        // Rows further from the first one are shorter by half their index, rounded up.
        int rowSize = side + 1 >> 1;
        int size = rowLength - rowSize;
        IntVector2D offset = new IntVector2D((FIXED_ONE >> 1) / dimension, FIXED_ONE >> 1);
        if (side > 0) {
          // Odd rows shift up-right, even rows down-right, filling both sides of the first row.
          if ((side & 1) != 0) {
            offset.addVector(DIRECTIONS[1].multiply(rowSize * stepSize).shiftRightInPlace(12));
          } else {
            offset.addVector(DIRECTIONS[5].multiply(rowSize * stepSize).shiftRightInPlace(12));
          }
        }

        for (int j = 0; j < size; j++) {
          result[positionIndex] = offset.copy();
          positionIndex++;
          // Stops as soon as count positions are filled, even in the middle of a row.
          if (positionIndex >= result.length) {
            return result;
          }
          offset.addVector(currentStep);
        }
      }
      return result;
    }
  }
}
