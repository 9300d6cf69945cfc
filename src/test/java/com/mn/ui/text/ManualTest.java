/*
 * Opens the manual from the main form and checks how WrappedTextCanvas broke it into lines. It
 * also checks that the arrow keys and key code -59 move the scroll bar, and that Done returns to
 * the main form.
 */
package com.mn.ui.text;

import static com.mn.product.mobile.kalaha.Phone.act;
import static com.mn.product.mobile.kalaha.Phone.await;
import static com.mn.product.mobile.kalaha.Phone.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.mn.product.mobile.kalaha.Phone;

/** The manual, opened from the main form of the MIDlet running headless in MicroEmulator. */
public class ManualTest {
    @Test
    public void manualIsHyphenatedScrollsByKeysAndReturns() throws Exception {
        Phone.start();
        act(current(), "Manual");
        await(() -> current() instanceof WrappedTextCanvas);
        WrappedTextCanvas manual = (WrappedTextCanvas) current();
        boolean hyphenated = false, blankLine = false;
        for (String line : manual.lines) {
            assertTrue(line, line.indexOf(WrappedTextCanvas.SEPARATOR) < 0);
            // A newline may appear only at the end of a line; a line that is just a newline counts
            // as blank.
            assertTrue(line, line.indexOf('\n') < 0 || line.indexOf('\n') == line.length() - 1);
            blankLine |= line.equals("\n");
            // Once trimmed of spaces, each line fits the canvas text width in the manual's font.
            assertTrue(line, WrappedTextCanvas.measureRange(manual.font, line.trim(), 0, line.trim().length()) <= manual.getTextWidth());
            hyphenated |= line.endsWith("-");
        }
        assertTrue(hyphenated);
        assertTrue(blankLine);

        manual.keyPressed(manual.getKeyCode(Canvas.DOWN));
        manual.keyPressed(manual.getKeyCode(Canvas.DOWN));
        // Two DOWN presses must move the position off 0, and one UP press must move it back part
        // of the way.
        int scrolled = manual.scrollBar.getPosition();
        assertTrue(scrolled > 0);
        manual.keyPressed(manual.getKeyCode(Canvas.UP));
        assertTrue(manual.scrollBar.getPosition() < scrolled);
        // After key code -59, the scroll bar must be back at position 0.
        manual.keyPressed(-59);
        assertEquals(0, manual.scrollBar.getPosition());

        act(manual, "Done");
        await("Kalaha");
    }
}
