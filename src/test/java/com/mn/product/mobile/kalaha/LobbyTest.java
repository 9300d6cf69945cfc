/*
 * Plays anna's phone against a LobbyServer on loopback port 6995, with Peer connections acting for
 * bert, carl and dora. The tests run in name order and share one connection, so each starts on the
 * screen the previous one left: log in, a game with bert, pause, an opponent who leaves, watching
 * carl against dora, tickets, quit, then a refused login. Message numbers follow the server's
 * protocol: 32 makes a player free, 34 invites or asks to watch, 35 opens a game, 37 sets a ready
 * flag and 39 carries a move as a row and a pit.
 */
package com.mn.product.mobile.kalaha;

import static com.mn.product.mobile.kalaha.Phone.act;
import static com.mn.product.mobile.kalaha.Phone.await;
import static com.mn.product.mobile.kalaha.Phone.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mn.ui.text.WrappedTextCanvas;

import lobby.LobbyServer;

/** Network play: the MIDlet headless in MicroEmulator against the lobby stand-in, the other phones played by the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    /**
     * These are shared by the tests in order; lobby is set by the first test after it logs in.
     */
    static LobbyServer server;
    static Kalaha k;
    static LobbyScreen lobby;
    static Peer bert, carl, dora;

    @BeforeClass
    public static void start() throws Exception {
        server = new LobbyServer(6995);
        new Thread(server).start();
        k = Phone.start();
        // A network opponent with the name anna, so Start on the main form connects to the lobby.
        k.opponentType = Kalaha.OPPONENT_NETWORK;
        k.username = "anna";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Returns the list position of this exact label, or -1 while it is not listed.
     */
    static int indexOf(String label) {
        for (int i = 0; i < lobby.userList.size(); i++)
            if (lobby.userList.getString(i).equals(label))
                return i;
        return -1;
    }

    /** Selects the entry with this label on the user list, once it is listed. */
    static void select(String label) {
        await(() -> indexOf(label) >= 0);
        // The index found by await is looked up again inside the lock on lobby.entries, and the
        // selection and SELECT_COMMAND follow within that same lock.
        synchronized (lobby.entries) {
            lobby.userList.setSelectedIndex(indexOf(label), true);
            lobby.commandAction(List.SELECT_COMMAND, lobby.userList);
        }
    }

    static void awaitDropped() throws Exception {
        // A dropped connection ends on a WrappedTextCanvas with an OK command, and by then the
        // MIDlet holds no network client; OK leads back to the main form.
        await(() -> current() instanceof WrappedTextCanvas && Phone.command(current(), "OK") != null);
        assertNull(k.getCurrentNetworkClient());
        act(current(), "OK");
        Phone.awaitMainForm();
    }

    static void awaitMove(BoardCanvas board, int row, int pit) {
        // A move is done once its pit is empty and the animator is no longer busy.
        await(() -> board.getBoard().seedsIn(row, pit) == 0 && !board.animator.isMoveBusy());
    }

    /** Invites the free bert; bert chooses start, then you on the start form he updated, and the board is shown. Returns the game's id. */
    static String startGameWithBert() throws Exception {
        select(". bert");
        // The server answers an invite with message 35 to both seats, and its first field is the
        // game id.
        String id = bert.next(35).readUTF();
        Displayable startForm = await("Game start");
        // bert's ready flag comes first, so anna's start form reports that she has to start before
        // she chooses start.
        bert.send(37, id, true);
        await(() -> "You have to start.".equals(lobby.statusItem.getText()));
        act(startForm, "start");
        await(() -> current() == lobby.gameCanvas);
        return id;
    }

    @Test
    public void a_logInShowsTheListAndYourselfGivesAnAlert() throws Exception {
        act(k.mainForm, "Start");
        lobby = k.getCurrentNetworkClient();
        await(() -> current() == lobby.userList && indexOf(". anna") >= 0);
        select(". anna");
        await(() -> current() instanceof Alert && "self".equals(current().getTitle()));
    }

    @Test
    public void b_invitedPlayerAndYouStartAndMovesGoBothWays() throws Exception {
        bert = new Peer("bert");
        String id = startGameWithBert();
        BoardCanvas board = lobby.gameCanvas;
        assertArrayEquals(new String[] {"bert", "anna"}, lobby.playerNames);

        // Key '4' plays pit 2 ('6' minus the key), which bert receives as a move in row 1, anna's
        // row as the second seat.
        board.keyPressed('4');
        DataInputStream move = bert.next(39);
        assertEquals(id, move.readUTF());
        assertEquals(1, move.readInt());
        assertEquals(2, move.readInt());
        // bert answers from row 0, pit 2; after that the turn is back with player 1, and anna's
        // first pit holds 7 seeds.
        bert.send(39, id, 0, 2);
        awaitMove(board, 0, 2);
        assertEquals(1, board.getBoard().getCurrentPlayer());
        assertEquals(7, board.getBoard().seedsIn(1, 0));
    }

    @Test
    public void c_pauseShowsTheStartFormToContinueOrGoBackToTheList() throws Exception {
        BoardCanvas board = lobby.gameCanvas;
        act(board, "Pause");
        await(() -> "Game start".equals(current().getTitle()) && Phone.command(current(), "continue") != null);
        act(current(), "continue");
        // bert sends his ready flag again, so that both flags are set and the board is shown.
        bert.send(37, lobby.gameId, true);
        await(() -> current() == board);
        board.keyPressed('5');
        DataInputStream move = bert.next(39);
        assertEquals(lobby.gameId, move.readUTF());
        assertEquals(1, move.readInt());
        assertEquals(1, move.readInt());
        bert.send(39, lobby.gameId, 0, 3);
        awaitMove(board, 0, 3);
        assertEquals(board, current());

        act(board, "Pause");
        await(() -> "Game start".equals(current().getTitle()) && Phone.command(current(), "continue") != null);
        act(current(), "back");
        await(() -> current() == lobby.userList);
    }

    @Test
    public void d_anOpponentWhoLeavesIsReportedOnTheStartForm() throws Exception {
        // Type 1 is FREE on the server: anna is back on the list after the previous test left the
        // game.
        await(() -> lobby.getEntry("anna").getType() == 1);
        // Message 32 makes bert leave his old game and become free again, so he can be invited.
        bert.send(32, true);
        startGameWithBert();
        // Sending 32 during the game makes bert leave it; the server reports his seat as absent,
        // and the start form shows this.
        bert.send(32, true);
        await(() -> current() == lobby.gameStartForm);
        assertEquals("The opponent has left the round.", lobby.statusItem.getText());
        act(current(), "back");
        await(() -> current() == lobby.userList);
    }

    @Test
    public void e_watchingReplaysTheMovesOfAGame() throws Exception {
        carl = new Peer("carl");
        dora = new Peer("dora");
        await(() -> lobby.getEntry("dora") != null && lobby.getEntry("dora").getType() == 1);
        // carl invites dora by the value of her entry, the id the server gave her when she became
        // free.
        carl.send(34, lobby.getEntry("dora").getValue(), true);
        String id = carl.next(35).readUTF();
        // dora's 35 is read only to take it off her stream.
        dora.next(35);
        carl.send(37, id, true);
        dora.send(37, id, true);
        carl.send(39, id, 1, 2);
        // Once carl is listed as p (playing), the game exists; selecting p dora asks to watch it.
        await(() -> indexOf("p carl") >= 0);
        select("p dora");
        await(() -> current() == lobby.attendScreen);
        act(lobby.attendScreen, "Yes");
        await(() -> current() instanceof BoardCanvas);
        BoardCanvas board = lobby.gameCanvas;
        // The watcher is first sent carl's earlier move as a replay, and then dora's live move.
        awaitMove(board, 1, 2);
        dora.send(39, id, 0, 3);
        awaitMove(board, 0, 3);
        act(board, "Back");
        act(await("Game start"), "back");
        await(() -> current() == lobby.userList);
    }

    @Test
    public void f_anUnpaidTicketIsRefused() throws Exception {
        act(lobby.userList, "Account");
        await("Account");
        lobby.ticketField.setString("4711");
        act(lobby.accountForm, "Submit");
        assertEquals("Ticket 4711 is not paid.", ((Alert) await("Failure")).getString());
        act(lobby.accountForm, "Back");
        await(() -> current() == lobby.userList);
    }

    @Test
    public void g_aTicketTheServerBooksIsConfirmed() throws Exception {
        // This is set on the shared server, so tickets stay booked for any later test.
        server.bookTickets = true;
        act(lobby.userList, "Account");
        await("Account");
        lobby.ticketField.setString("4712");
        act(lobby.accountForm, "Submit");
        assertEquals("Ticket 4712 is booked.", ((Alert) await("Successful")).getString());
        // After a booked ticket, the lobby no longer holds an account form.
        assertNull(lobby.accountForm);
    }

    @Test
    public void h_quitOnTheListDropsTheConnection() throws Exception {
        act(lobby.userList, "Quit");
        awaitDropped();
    }

    @Test
    public void i_aRefusedLoginDropsTheConnection() throws Exception {
        // This Peer holds the name zoe, so the server refuses anna's login under that name and
        // closes the connection.
        new Peer("zoe");
        k.username = "zoe";
        act(k.mainForm, "Start");
        awaitDropped();
    }
}
