package com.mn.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedTextCanvas extends Canvas {

  // Marks a possible hyphenation point between syllables; it is not displayed.
  public static final char SEPARATOR = '·';

  protected int width;
  protected Font font;
  protected int backgroundColor;
  protected int foregroundColor;
  protected String text;
  protected String[] lines;

  protected int spacing;

  protected ScrollBar scrollBar;

  /**
   * Helper. Layout the whole content into lines.
   */
  protected void layoutLines() {
    int height = getViewHeight();
    int width = getTextWidth();
    int i = 0;
    final Font f = font;
    final int length = text.length();
    // initial capacity: text length div half the number of characters per line (approx.)
    Vector lines = new Vector(length / ((width / f.charWidth('W')) >> 1));
    while (i < length) {
      // try to fit segments into the line
      int wordStart = 0;
      int wordEnd = i;
      int fittingWordCount = 0;
      String prevFittingLine = null;
      String fittingLine = null;
      // flag to indicate if we have hit a natural line break (with a linefeed character) or the end of the text
      boolean isFinalLine = false;
      while (true) {
        prevFittingLine = fittingLine;
        wordStart = wordEnd;
        // A segment ends at a space, linefeed or SEPARATOR, so lines may break inside a word at a
        // hyphenation point.
        wordEnd = nextSegmentEnd(text, wordStart);

        // create test string including this segment; this is inefficient but simple
        StringBuffer tmp = stripSeparators(text, i, wordEnd);
        // When the segment ends at a SEPARATOR, the candidate gets a visible hyphen and the
        // separator is consumed, so the measured width includes the hyphen.
        if (wordEnd < length && isSeparator(text.charAt(wordEnd))) {
          tmp.append('-');
          wordEnd++;
        }
        fittingLine = tmp.toString();

        int candidateWidth = measureRange(f, fittingLine, 0, fittingLine.length());

        // break if the line would become too wide
        if (candidateWidth > width) {
          // if it has become too wide exclude the segment we just added
          fittingLine = prevFittingLine;
          break;
        }

        // this is a fitting segment
        fittingWordCount++;

        // if we hit the end, return the line as it is
        if (wordEnd == length) {
          wordStart = wordEnd;
          isFinalLine = true;
          break;
        }

        // if we hit a linefeed character break the line, but remember that we hit it, will have to output it later
        if (text.charAt(wordEnd) == '\n') {
          wordStart = wordEnd;
          isFinalLine = true;
          break;
        }
      }
      // fittingWordCount stays 0 only when the first segment alone is too wide; it is then split
      // by characters instead.
      if (fittingWordCount > 0) {
        // continue behind the fitting segments, skipping spaces and a single linefeed
        i = skipSpaces(text, wordStart);
        if (i < length && text.charAt(i) == '\n') {
          i++;
        }
      } else {
        // line ended because we did not even fit the first segment
        // break it halfways
        int j = wordEnd;
        // Walks back one character at a time until the prefix fits; substringWidth is measured on
        // the raw text, so SEPARATOR characters count here.
        do {
          j--;
          int pixelWidth = f.substringWidth(text, i, j - i);
          if (pixelWidth <= width) {
            break;
          }
        } while (true);
        if (j == i) {
          // At least one character is always taken so the outer loop makes progress even if a
          // single character is wider than the line.
          j++;
        }
        fittingLine = text.substring(i, j);
        i = j;
      }
      if (isFinalLine) {
        // The trailing '\n' marks a paragraph or text end, which paintText uses to skip
        // justification for that line.
        fittingLine = fittingLine + '\n';
      }
      // finally add the current line string
      lines.addElement(fittingLine);
    }
    this.lines = new String[lines.size()];
    lines.copyInto(this.lines);
    // Scroll range and visible amount are in pixels: number of lines times font height, against
    // the view height.
    scrollBar.setRange(this.lines.length * f.getHeight());
    scrollBar.setVisibleAmount(height);
  }

  /**
   * Draw the text with left and right justification by distributing extra space evenly between blanks.
   * @param g the graphics to draw to
   */
  protected void paintText(Graphics g) {
    // get sizes
    int width = getTextWidth();
    int height = getViewHeight();
    // A clip that lies entirely in the scroll bar area needs no text repaint.
    if (g.getClipX() >= width) {
      return;
    }

    final Font font = this.font;
    int lineHeight = font.getHeight();
    int vpos = 0;
    int linePosY = -scrollBar.getPosition();
    // skip the lines lying completely above the visible area
    while (linePosY < -lineHeight) {
      linePosY += lineHeight;
      vpos++;
    }
    g.setColor(backgroundColor);
    g.fillRect(0, 0, width, height);
    g.setColor(foregroundColor);
    g.setFont(font);
    for (; linePosY < height && vpos < lines.length; linePosY += lineHeight, vpos++) {
      String line = lines[vpos];
      int length = line.length();
      // discard final newline character - it indicates that we have hit a newline character
      boolean didHitEnd = false;
      if (length > 0 && line.charAt(length - 1) == '\n') {
        // got a line break
        // do justification only for lines that did not end due to a natural line break
        didHitEnd = true;
        length--;
        line = line.substring(0, length);
      }
      // The blanks within the line must be stretched out in a way that the margin becomes exactly even. In other
      // words: better a little jiggling than some larger gaps in the text :-)
      int spaceCount = countSpaces(line);
      if (spaceCount <= 0 || didHitEnd) {
        // don't do fancy left+right justification for lines not requiring it
        g.drawString(line, 0, linePosY, Graphics.TOP | Graphics.LEFT);
        continue;
      }
      int lineWidth = measureWidth(font, line, 0, length);
      // Spare width in 16.16 fixed point, so fractional gaps accumulate without drift: 10 spare
      // pixels over 4 spaces give 2.5 pixels each.
      int excessWidth = (width - lineWidth) << 16;
      int increment = excessWidth / spaceCount;
      int accumulator = 0;
      // draw this line justified on left and right side by splitting the string into words. These can be drawn without
      // blanks and slightly more space between one another, thereby fulfilling the required more exact layout.
      int i = 0;
      while (i < length) {
        // skip blanks like above
        int blanksPos = i;
        i = skipBlanks(line, i);

        // accumulate whitespace distance from start position
        int spaces = i - blanksPos;
        // Each space in a run adds one share of the spare width; measureWidth left the spaces
        // themselves out of lineWidth.
        while (spaces > 0) {
          accumulator += increment;
          spaces--;
        }

        // get next word by strpbrk(2)ing
        int wordStart = i;
        int wordEnd = findBlankEnd(line, wordStart);
        
        // draw string
        int wordLength = wordEnd - wordStart;
        if (wordLength > 0) {
          // get word length
          int wordWidth = measureRange(font, line, wordStart, wordEnd);
          // The integer part of the fixed-point accumulator is the x position of the word.
          g.drawSubstring(line, wordStart, wordLength, accumulator >> 16, linePosY, Graphics.TOP | Graphics.LEFT);
          accumulator += wordWidth << 16;
        }

        // this is where the next gap starts. Continue from here!
        i = wordEnd;
      }
    }
  }

  // To the public...
  protected void paint(Graphics g) {
    paintText(g);
    scrollBar.paint(g);
  }

  protected synchronized void pointerPressed(int x, int y) {
    scrollBar.handlePress(x, y);
  }

  protected void pointerReleased(int x, int y) {
    scrollBar.handleRelease(x, y);
  }

  protected void pointerDragged(int x, int y) {
    scrollBar.handleDrag(x, y);
  }

  protected void keyPressed(int keyCode) {
    scrollBar.handleKey(keyCode);
  }

  // MIDP overridable methods

  protected void showNotify() {
  }

  protected void hideNotify() {
  }

  /**
   * Override this method to control how much the text must be wrapped. Otherwise, it is the screen width minus the
   * scroll bar width.
   * @return the text width
   */
  protected int getTextWidth() {
    return width;
  }

  /**
   * Override this method to control the pixel height to be viewed. Otherwise, it is the whole screen height.
   * @return the view height
   */
  protected int getViewHeight() {
    return getHeight();
  }

  /**
   * Override this to perform specific actions when the user scrolls.
   * @param scrollBar the sliding bar used for scrolling
   */
  protected void onScroll(ScrollBar scrollBar) {
    // Repaint the whole text area.
    repaint(0, 0, getTextWidth(), getViewHeight());
  }

  // helpers

  protected static int measureWidth(Font font, String s, int start, int end) {
    int width = 0;

    // iterate over words and sum up the total real pixel width of the line
    int i = start;
    while (i < end) {
      // skip leading spaces
      i = skipBlanks(s, i);

      // get next word by strpbrk(2)ing
      int j = i;
      i = findBlankEnd(s, i);
      
      // get word length
      int wordWidth = font.substringWidth(s, j, i - j);
      width += wordWidth;
    }
    return width;
  }

  protected static int measureWithoutSeparators(Font font, String s, int start, int end) {
    StringBuffer sb = stripSeparators(s, start, end);
    String t = sb.toString();
    return measureRange(font, t, 0, t.length());
  }

  protected static int measureRange(Font font, String s, int start, int end) {
    return font.substringWidth(s, start, end - start);
  }

  protected static int countWords(String s, int i, int end) {
    int wordCount = 0;

    while (i < end) {
      i = nextWordEnd(s, i);
      wordCount++;
    }
    return wordCount;
  }

  /**
   * Counts the space characters in a string.
   * @param s the string to count spaces in
   * @return the number of spaces found
   */
  protected static int countSpaces(String s) {
    int length = s.length();
    int count = 0;
    for (int i = 0; i < length; i++) {
      if (s.charAt(i) == ' ') {
        count++;
      }
    }
    return count;
  }

  protected static StringBuffer stripSeparators(String text, int start, int end) {
    StringBuffer sb = new StringBuffer(end - start);
    while (start < end) {
      char c = text.charAt(start);
      if (!isSeparator(c)) {
        sb.append(c);
      }
      start++;
    }
    return sb;
  }

  /**
   * Skips leading blanks and returns the end of the following word.
   * @param text the text to scan
   * @param i the start position
   * @return the position behind the word
   */
  protected static int nextWordEnd(String text, int i) {
    // get next word by strpbrk(2)ing
    return findBlankEnd(text, skipBlanks(text, i));
  }

  protected static int nextSegmentEnd(String text, int i) {
    // get next segment by strpbrk(2)ing
    return findSeparator(text, skipSpaces(text, i));
  }
  
  protected static int skipBlanks(String text, int i) {
    int length = text.length();
    while (i < length && isBlank(text.charAt(i))) {
      i++;
    }
    return i;
  }

  protected static int skipSpaces(String text, int i) {
    int length = text.length();
    while (i < length && isSpace(text.charAt(i))) {
      i++;
    }
    return i;
  }

  protected static int findBlankEnd(String text, int i) {
    int length = text.length();
    while (i < length && !isBlank(text.charAt(i))) {
      i++;
    }
    return i;
  }

  protected static int findSeparator(String text, int i) {
    int length = text.length();
    while (i < length && !isBreakChar(text.charAt(i))) {
      i++;
    }
    return i;
  }

  protected static boolean isBlank(char c) {
    // Blank covers space and linefeed; isSpace below is space only, so skipSpaces stops at a
    // linefeed for the caller to consume.
    return c == ' ' || c == '\n';
  }

  protected static boolean isSpace(char c) {
    return c == ' ';
  }

  protected static boolean isBreakChar(char c) {
    return c == SEPARATOR || c == ' ' || c == '\n';
  }

  protected static boolean isSeparator(char c) {
    return c == SEPARATOR;
  }

  public WrappedTextCanvas(String text, Font font, int backgroundColor, int foregroundColor, int barWidth) {
    this.font = font;
    this.text = text;
    this.backgroundColor = backgroundColor;
    this.foregroundColor = foregroundColor;
    if (barWidth < 0) {
      // default: a sixteenth of the screen width, but at least 6 pixels
      barWidth = getWidth() >> 4;
      if (barWidth < 6) {
        barWidth = 6;
      }
    }
    this.width = getWidth() - barWidth;
    this.scrollBar = new ScrollBar(width, 0, barWidth, getHeight(), this);
    // Runs during construction, so getTextWidth and getViewHeight overrides are called before
    // subclass fields are set.
    layoutLines();
  }

  public WrappedTextCanvas(String text, Font font, int backgroundColor, int foregroundColor) {
    this(text, font, backgroundColor, foregroundColor, -1);
  }
}
