/*
 * Starts the MIDlet headless, chooses Exit on its main form, and waits until MicroEmulator no
 * longer reports it as the current MIDlet.
 */
package com.mn.product.mobile.kalaha;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Kalaha k = Phone.start();
        Phone.act(k.mainForm, "Exit");
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != k);
        assertNotSame(k, MIDletBridge.getCurrentMIDlet());
    }
}
