/*
 * Drives one headless MIDlet through its main form, settings, local games, board painting and
 * record store helper. All tests share a MIDlet started once and their order is not fixed, so each
 * test ends by waiting for the main form again. Games start through chooseOpponent and Start, and
 * playToEnd plays pits until the result form is shown.
 */
package com.mn.product.mobile.kalaha;

import static com.mn.product.mobile.kalaha.Phone.act;
import static com.mn.product.mobile.kalaha.Phone.await;
import static com.mn.product.mobile.kalaha.Phone.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mn.midp.core.util.common.rms.RecordStoreUtil;

/** The jobs on one phone, with the MIDlet running headless in MicroEmulator. */
public class PhoneTest {
    /**
     * Started once for the class and reused by every test.
     */
    static Kalaha k;

    @BeforeClass
    public static void startMidlet() {
        k = Phone.start();
    }

    @Test
    public void startShowsTheMainFormWithLogoAndCommands() throws Exception {
        assertEquals("Kalaha", current().getTitle());
        assertTrue(k.mainForm.get(1) instanceof ImageItem);
        for (String label : new String[] {"Manual", "Settings", "Exit", "Start"})
            assertNotNull(label, Phone.command(k.mainForm, label));
        // There must be exactly these four commands on the main form, with no others.
        assertEquals(4, Phone.commands(k.mainForm).size());
    }

    @Test
    public void settingsAreStoredAndLoadedAtTheNextStart() throws Exception {
        Phone.chooseOpponent(5);
        // The value is cleared in memory so that startApp must load opponent 5 back from the
        // record store.
        k.opponentType = 0;
        k.startApp();
        assertEquals(5, k.opponentType);
        assertEquals("Destiny", k.getOpponentName());
        Phone.awaitMainForm();
    }

    @Test
    public void networkSettingsStoreNameAndPin() throws Exception {
        act(k.mainForm, "Settings");
        k.opponentChoice.setSelectedIndex(Kalaha.OPPONENT_NETWORK, true);
        act(k.settingsForm, "Done");
        await("Network settings");
        k.usernameField.setString("anna");
        k.pinField.setString("1234");
        act(k.networkForm, "Done");
        Phone.awaitMainForm();
        // Both fields are cleared before startApp, so the checked values must come from what was
        // stored.
        k.username = k.password = "";
        k.startApp();
        assertEquals("anna", k.getNetworkGameUsername());
        assertEquals("1234", k.getNetworkGamePassword());
        Phone.awaitMainForm();
    }

    static BoardCanvas startGame(int opponent) throws Exception {
        Phone.chooseOpponent(opponent);
        act(k.mainForm, "Start");
        await(() -> current() instanceof BoardCanvas);
        // The board of the game just started, which the MIDlet keeps in its game field.
        return k.game;
    }

    static Form startAndPlay(int opponent) throws Exception {
        return Phone.playToEnd(startGame(opponent));
    }

    static String text(Form result) {
        // The result text is the form's last item.
        return ((StringItem) result.get(result.size() - 1)).getText();
    }

    @Test
    public void twoPeoplePlayToTheResultAndBack() throws Exception {
        Form result = startAndPlay(Kalaha.OPPONENT_HUMAN);
        assertTrue(result.get(0) instanceof ImageItem);
        // Matches text such as "Player 2 wins against Player 1 with 40 to 32."
        assertTrue(text(result), text(result).matches("Player \\d wins against Player \\d with \\d+ to \\d+\\."));
        act(result, "OK");
        Phone.awaitMainForm();
    }

    @Test
    public void treeSearchPlayerMovesByItselfToTheEnd() throws Exception {
        Form result = startAndPlay(5);
        // Opponent 5 puts a TreeSearch with depth limit 4 in seat 0, and the result names Destiny.
        assertTrue(k.game.players[0] instanceof TreeSearch);
        assertEquals(4, ((TreeSearch) k.game.players[0]).depthLimit);
        assertTrue(text(result), text(result).contains("Destiny"));
        act(result, "OK");
        Phone.awaitMainForm();
    }

    @Test
    public void negamaxPlayerMovesByItselfToTheEnd() throws Exception {
        Form result = startAndPlay(10);
        // Opponent 10 puts a NegamaxSearch of depth 6 in seat 0, and the result names Isaiah.
        assertEquals(6, ((NegamaxSearch) k.game.players[0]).depth);
        assertTrue(text(result), text(result).contains("Isaiah"));
        act(result, "OK");
        Phone.awaitMainForm();
    }

    @Test
    public void aStoreRowRepaintedFromALaterSlotStillDrawsTheSeedsThere() throws Exception {
        BoardCanvas board = startGame(Kalaha.OPPONENT_HUMAN);
        // Six seeds go into row 1's store so that slots beyond the first ones hold seeds.
        board.getBoard().getRow(1).getStoreCell().setStones(6);
        // x is the store's fourth seed slot, three spacings in, and y is its top.
        int step = board.getSeedSpacing(), x = board.getStoreX(1) + 3 * step, y = board.getStoreTop(1);
        Image screen = Image.createImage(board.getWidth(), board.getHeight());
        Graphics g = screen.getGraphics();
        // Clipping to that one slot makes paint redraw only there, as a partial repaint does.
        g.setClip(x, y, step, step);
        board.paint(g);
        int[] slot = new int[step * step];
        screen.getRGB(slot, 0, step, x, y, step, step);
        // Some pixel in the slot must be black; the mask drops the alpha byte that getRGB returns.
        assertTrue(IntStream.of(slot).anyMatch(rgb -> (rgb & 0xffffff) == BoardCanvas.blackColor));
        act(board, "Quit");
        Phone.awaitMainForm();
    }

    @Test
    public void quitDuringAGameReturnsToTheMainForm() throws Exception {
        BoardCanvas board = startGame(Kalaha.OPPONENT_HUMAN);
        board.keyPressed('3');
        act(board, "Quit");
        Phone.awaitMainForm();
    }

    @Test
    public void writeRecordAddsFillersUpToTheIdInANewStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("fresh", true);
        RecordStoreUtil.writeRecord(store, 3, new byte[] {7});
        RecordStoreUtil.writeRecord(store, 3, new byte[] {8});
        store.closeRecordStore();
        assertEquals(8, RecordStoreUtil.readRecord("fresh", 3).read());
        // The filler at id 2 reads as null, and so does a store that doesn't exist.
        assertNull(RecordStoreUtil.readRecord("fresh", 2));
        assertNull(RecordStoreUtil.readRecord("missing", 1));
    }
}
