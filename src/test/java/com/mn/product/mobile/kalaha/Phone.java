package com.mn.product.mobile.kalaha;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet headless in MicroEmulator and drives it as a user does, through its own listeners. */
public class Phone {
    public static Kalaha midlet;

    public static Kalaha start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "Kalaha.jad",
                "com.mn.product.mobile.kalaha.Kalaha"});
        // Read right after Headless.main returns, so main must have started the MIDlet by then.
        midlet = (Kalaha) MIDletBridge.getCurrentMIDlet();
        awaitMainForm();
        return midlet;
    }

    public static Displayable current() {
        return midlet.getDisplay().getCurrent();
    }

    public static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 s; fail throws, which ends the loop.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end)
                fail("timed out; the phone shows " + current());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until a displayable with this title is shown and returns it. */
    public static Displayable await(String title) {
        await(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    public static Vector<?> commands(Displayable d) {
        try {
            // MIDP's Displayable has no public getter for its commands or its listener;
            // MicroEmulator's declared methods are opened by reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The command with this label on the displayable, or null. */
    public static Command command(Displayable d, String label) {
        for (Object c : commands(d))
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        return null;
    }

    /** Chooses the command with this label on the displayable, as its soft key does. */
    public static void act(Displayable d, String label) throws Exception {
        Command c = command(d, label);
        if (c == null)
            fail("no command " + label + " on " + d.getTitle());
        // The listener is called on the test thread, so screen changes it causes must still be
        // awaited.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** Waits until the main form, built anew each time it is shown, is on the screen. */
    public static void awaitMainForm() {
        await(() -> current() != null && current() == midlet.mainForm);
    }

    /** Picks an opponent in the settings and waits for the main form. */
    public static void chooseOpponent(int index) throws Exception {
        act(midlet.mainForm, "Settings");
        // The choice is set directly; Done then reads it as if the user had picked it.
        midlet.opponentChoice.setSelectedIndex(index, true);
        act(midlet.settingsForm, "Done");
        awaitMainForm();
    }

    /** Plays the first pit that has seeds whenever a person on this phone is to move; a key skips each animation. */
    public static Form playToEnd(BoardCanvas board) throws InterruptedException {
        GameState state = board.getBoard();
        while (!state.isFinished()) {
            int player = state.getCurrentPlayer();
            if (board.animator.isMoveBusy()) {
                // '0' lies outside the pit keys '1'–'6' used below.
                board.keyPressed('0');
            } else if (board.isHumanPlayer(player)) {
                int pit = 0;
                // Stays within the six pits, since a game where the player to move has no seeds is
                // already finished.
                while (state.seedsIn(player, pit) == 0)
                    ++pit;
                // Pit 0 is key '6', pit 5 is key '1'.
                board.keyPressed('6' - pit);
            }
            Thread.sleep(5);
        }
        return (Form) await("Game finished");
    }
}
