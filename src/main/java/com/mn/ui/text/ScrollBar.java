/*
 * Vertical scroll bar driven by a WrappedTextCanvas, which sets range and visible amount in pixels
 * of text height. updateLayout turns range, position and visibleAmount into thumb length and top,
 * and paint draws from those fields. The pointer and key handlers change position and notify the
 * canvas through onScroll. setPosition also repaints the strip between the old and new thumb.
 * dragOffset stays -1 while no thumb drag is active.
 */
package com.mn.ui.text;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScrollBar {
  private static final int FLAG_NONE    = 0x00;

  private static final int COLOR_WHITE = 0xffffff;
  private static final int COLOR_BLACK = 0x000000;

  private static final int MIN_THUMB = 6;
  private static final int BORDER = 2;
  private static final int INSET = 2;
  private static final int PADDING = 2;
  private static final int MARGIN = 2;

  protected int x;
  protected int y;
  protected int width;
  protected int height;
  protected int range;
  protected int position;
  protected int visibleAmount;
  protected int trackLength;
  protected int thumbLength;
  protected int thumbTop;
  protected boolean visible;
  protected int dragOffset;
  protected WrappedTextCanvas canvas;

  protected int getRange() {
    return range;
  }

  protected int getPosition() {
    return position;
  }

  protected int getVisibleAmount() {
    return visibleAmount;
  }

  protected void setRange(int range) {
    this.range = range;
    updateLayout();
  }

  protected void setPosition(int position) {
    this.position = position;
    int oldThumbTop = thumbTop;
    updateLayout();

    // repaint the area covered by the old and the new thumb
    int repaintTop = oldThumbTop;
    // The span runs from the smaller thumb top to the larger one plus thumbLength, e.g. old 50,
    // new 80, length 20 gives 50 to 100.
    if (repaintTop > thumbTop) repaintTop = thumbTop;
    int repaintBottom = oldThumbTop;
    if (repaintBottom < thumbTop) repaintBottom = thumbTop;
    repaintBottom += thumbLength;
    canvas.repaint(x + MARGIN, repaintTop, width - 2 * MARGIN, repaintBottom - repaintTop);
    // Processes the pending repaint before returning, so a dragged thumb follows the pointer at
    // once.
    canvas.serviceRepaints();
  }

  protected void setVisibleAmount(int visibleAmount) {
    this.visibleAmount = visibleAmount;
    updateLayout();
  }

  protected void updateLayout() {
    // Height 200 gives a track of 196; the minimum-thumb case below may shorten it further.
    trackLength = height - BORDER - INSET;

    if (range <= 0 || visibleAmount >= range) {
      // no thumb (total size of content fits into the visible area)
      thumbLength = trackLength;
      thumbTop = BORDER;
      visible = false;
    } else {
      // Ceiling division, e.g. visibleAmount 100, trackLength 196, range 1000 gives (19600 + 999)
      // / 1000 = 20.
      thumbLength = (visibleAmount * trackLength + range - 1) / range;

      // enforce minimum thumb length
      if (thumbLength < MIN_THUMB) {
        // The track shrinks by what the thumb grew, so position * trackLength / range still keeps
        // the thumb inside; a raw length of 4 becomes 6 with a track 2 shorter.
        trackLength -= MIN_THUMB - thumbLength;
        thumbLength = MIN_THUMB;
      } else if (thumbLength > trackLength) {
        thumbLength = trackLength;
      }

      // calculate thumb position
      thumbTop = y + INSET + position * trackLength / range;
      visible = true;
    }
  }

  protected void paint(Graphics g) {
    if (visible) {
      int end = thumbTop + thumbLength;
      // fill thumb
      g.setColor(COLOR_BLACK);
      g.fillRect(x + INSET, thumbTop, width - BORDER - INSET, thumbLength);

      g.setColor(COLOR_WHITE);
      // fill above thumb
      g.fillRect(x + BORDER - 1, y + BORDER - 1, width - BORDER, thumbTop - (y + BORDER - 1));
      // fill below thumb
      g.fillRect(x + BORDER - 1, end, width - BORDER, (y + height - 1) - end);
      g.drawLine(x + BORDER - 1, thumbTop, x + BORDER - 1, end - 1);
      g.drawLine(x + width - BORDER, thumbTop, x + width - BORDER, end - 1);

      // frame
      g.setColor(COLOR_BLACK);
      // drawRect covers one pixel more than the given width and height
      g.drawRect(x, y, width - 1, height - 1);
    } else {
      g.setColor(COLOR_WHITE);
      g.fillRect(x, y, width, height);
    }
  }

  /**
   * Handle pointer click. Clicks above or below the thumb scroll by half a page, clicks on the thumb start dragging.
   * @param x the x position of the click
   * @param y the y position of the click
   */
  protected void handlePress(int x, int y) {
    if (x < this.x + INSET || x >= this.x + width - INSET) {
      return;
    }
    int trackPos = y - (this.y + INSET);
    if (trackPos < 0 || trackPos >= trackLength) {
      return;
    }
    int relPos;
    if (y < thumbTop) {
      relPos = -1;
    } else if (y < thumbTop + thumbLength) {
      relPos = 0;
    } else {
      relPos = 1;
    }
    if (relPos != 0) {
      scrollBy(relPos);
    } else {
      // Where in the thumb the press landed, so handleDrag keeps that point under the pointer.
      dragOffset = y - thumbTop;
    }
  }

  protected void scrollBy(int relPos) {
    if (visible) {
      if (relPos < 0) {
        // Steps half a page plus one, e.g. 51 pixels for visibleAmount 100, clamped to 0 and range
        // - visibleAmount.
        position -= visibleAmount / 2 + 1;
        if (position < 0) {
          position = 0;
        }
      } else if (relPos > 0) {
        position += visibleAmount / 2 + 1;
        if (position > range - visibleAmount) {
          position = range - visibleAmount;
        }
      }
      setPosition(position);
      canvas.onScroll(this);
    }
  }

  protected void handleRelease(int x, int y) {
    // handleDrag does not notify the canvas, so the text is repainted once here when a thumb drag
    // ends.
    if (dragOffset != -1) {
      if (visible) {
        canvas.onScroll(this);
      }
      dragOffset = -1;
    }
  }

  protected void handleDrag(int x, int y) {
    if (visible && dragOffset >= 0) {
      // Inverse of the thumbTop formula; the result is clamped to the scrollable range below.
      position = (y - dragOffset - this.y - INSET) * range / trackLength;
      if (position < 0) {
        position = 0;
      } else if (position > range - visibleAmount) {
        position = range - visibleAmount;
      }
      setPosition(position);
    }
  }

  protected void handleKey(int keyCode) {
    // Codes -60 and -59 are matched directly; any other code is mapped to its game action first.
    switch (keyCode == -60 || keyCode == -59 ? keyCode : canvas.getGameAction(keyCode)) {
      case -60:
      case Canvas.DOWN:
        scrollBy(1);
        break;
      case -59:
      case Canvas.UP:
        scrollBy(-1);
        break;
    }
  }

  public ScrollBar(int x, int y, int width, int height, WrappedTextCanvas canvas) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.canvas = canvas;
    this.dragOffset = -1;
  }
}
