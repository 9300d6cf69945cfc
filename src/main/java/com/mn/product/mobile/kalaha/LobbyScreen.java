/*
 * Drives the networked Kalaha lobby on a MIDP display. Callbacks from the NetworkClient base
 * switch screens between connection notices, the user list, the game start form, the board canvas
 * and the account form, and commandAction sends the user's commands from those screens back to the
 * server as numbered binary messages. The user list mirrors the inherited player entries: each row
 * label is a one-character status code and a space, so indexOfPlayer and playerAt strip that
 * prefix to map rows back to entries. A game is set up by onGameJoined before onGameStatus builds
 * or updates the vote form and chooses between that form and the board. Account state lives from
 * showAccountForm until clearAccountState, and every outgoing message is written and flushed under
 * the writer lock, with IO failures passed to onIoError.
 */
package com.mn.product.mobile.kalaha;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.mn.midp.core.util.common.locale.LocaleInfo;
import com.mn.ui.text.WrappedTextCanvas;

public class LobbyScreen extends NetworkClient implements CommandListener {

  protected static final boolean VERBOSE = true;
  /**
   * Minimum display time for alerts shown through showAlert; shorter finite timeouts are raised to
   * this value.
   */
  private static final int ALERT_TIMEOUT_MS = 5000;
  protected List userList;
  protected Displayable attendScreen;
  protected Form gameStartForm;
  protected ChoiceGroup voteGroup;
  protected Command startCommand;
  protected StringItem statusItem;
  protected Form accountForm;
  /**
   * Screen that was current when the account form opened; restored on Back or after a successful
   * booking, and cleared by clearAccountState.
   */
  protected Displayable previousScreen;
  protected TextField ticketField;
  /**
   * Set while a ticket is in flight so repeated Submit presses send it once; reset by onAnnounce
   * and clearAccountState.
   */
  protected boolean submitting;
  /**
   * Message from the last onDisconnect; while non-null, handleDialogResult reopens the account
   * form instead of the start form.
   */
  protected String pendingMessage;
  protected String gameId;
  /**
   * This client's seat in the current game, 0 or 1; a negative value hides the start command and
   * selects neutral status texts that address neither seat.
   */
  protected int myIndex;
  protected GameState gameState;
  protected BoardCanvas gameCanvas;
  /**
   * Whether this client's seat was reported ready at the last status update; the start command
   * sends its negation.
   */
  protected boolean ready;
  /**
   * Names of the two seats, indexed like myIndex; a null entry means the seat is empty.
   */
  protected String[] playerNames;

  /**
   * Builds a fresh implicit list with only a Quit command; refreshUserList calls this on every
   * rebuild, so rows and other commands of the old list are dropped and must be added again.
   */
  protected void createUserList() {
    userList = new List(LocaleInfo.isGerman() ? "Benutzer-Liste - Kalaha" : "User list - Kalaha", List.IMPLICIT);
    userList.setCommandListener(this);
    userList.addCommand(new Command(LocaleInfo.isGerman() ? "Beenden" : "Quit", Command.BACK, 0));
  }

  protected void onConnecting() {
    game.getDisplay().setCurrent(createTextScreen(LocaleInfo.isGerman() ? "Verbindung aufbauen..." : "Connecting..."));
  }

  protected void onConnected() {
    game.getDisplay().setCurrent(createTextScreen(LocaleInfo.isGerman() ? "Anmeldung..." : "Loggin in.."));
  }

  /**
   * The OK command of this notice arrives in commandAction with a displayable that matches none of
   * the known screens, which releases the network fields and finishes the game.
   */
  protected void onClosed(boolean clean) {
    Displayable closed =
      createTextScreen(LocaleInfo.isGerman() ? "Verbindung beendet." : "Connection dropped.");
    closed.addCommand(new Command("OK", Command.OK, 0));
    closed.setCommandListener(this);
    game.getDisplay().setCurrent(closed);
  }

  protected void onSubscribed() {
    game.getDisplay().setCurrent(userList);
  }

  protected Displayable createTextScreen(String text) {
    return new WrappedTextCanvas(text, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                 0xffffff, 0x000000, 0);
  }

  protected void onJoinRejected(String room) {
    Alert info =
      new Alert(LocaleInfo.isGerman() ? "Abgelehnt" : "rejected",
                LocaleInfo.isGerman() ? "Das Mitspielen wurde abgelehnt." : "The request to join the game was rejected.",
                null, AlertType.ERROR);
    showAlert(info);
  }

  /**
   * A created game starts from a new state built from the game configuration and is then set up
   * the same way as a joined one.
   */
  protected void onGameCreated(String gameId, int index) {
    onGameJoined(gameId, index, new GameState(game.getConfig()));
  }

  protected void onGameJoined(String gameId, int index, GameState gameState) {
    this.gameId = gameId;
    myIndex = index;
    this.gameState = gameState;
    ready = false;
    // A new game builds its own start form at its first update; later updates change that form.
    gameStartForm = null;
    startCommand = null;
    statusItem = null;
    // Invites a collection after dropping the previous game's form references and before
    // allocating the new board canvas.
    System.gc();
    gameCanvas = new BoardCanvas(game, gameState.getRules(), gameState);
  }

  /**
   * Names are stored for every phase, but phase 4 changes nothing else. Other phases build the
   * start form on first use or relabel its two vote entries, then set the status text, the start
   * command label and the check marks from the two ready flags; phases up to 1 count as starting,
   * later ones as continuing.
   */
  protected void onGameStatus(int gamePhase, String player1, boolean p1Ready, String player2, boolean p2Ready) {
    playerNames[0] = player1;
    playerNames[1] = player2;
    switch (gamePhase) {
      case 4:
        break;

      default:
        if (gameStartForm == null) {
          gameStartForm = new Form(LocaleInfo.isGerman() ? "Spielstart" : "Game start");
          voteGroup =
            new ChoiceGroup(LocaleInfo.isGerman() ? "Zustimmungen" : "Votes", ChoiceGroup.MULTIPLE,
                            new String[] {player1 != null ? player1 : "", player2 != null ? player2 : ""}, null);
          gameStartForm.append(voteGroup);
          gameStartForm.setCommandListener(this);
          gameStartForm.addCommand(new Command(LocaleInfo.isGerman() ? "Spielbrett" : "board", Command.OK, 1));
          gameStartForm.addCommand(new Command(LocaleInfo.isGerman() ? "Zurück" : "back", Command.BACK, 3));
          statusItem = new StringItem("", "");
          gameStartForm.append(statusItem);
        } else {
          voteGroup.set(0, player1 != null ? player1 : "", null);
          voteGroup.set(1, player2 != null ? player2 : "", null);
        }
        // Example: p1Ready true and p2Ready false give 1; with myIndex 0 this seat is ready, so
        // the text names the opponent in playerNames[1] or, when that is null, says the opponent
        // left.
        int numberReady = 0;
        if (p1Ready) {
          numberReady++;
        }
        if (p2Ready) {
          numberReady++;
        }
        String statusText;
        if (myIndex >= 0) {
          // Seat 0 reads the first flag and any other non-negative seat the second.
          ready = myIndex == 0 ? p1Ready : p2Ready;
          String verb;
          if (LocaleInfo.isGerman()) {
            verb = gamePhase <= 1 ? "starten" : "fortfahren";
          } else {
            verb = gamePhase <= 1 ? "start" : "continue";
          }
          switch (numberReady) {
            case 0:
              statusText =
                LocaleInfo.isGerman() ? new StringBuffer("Beide Spieler müssen ").append(verb).append('.').toString()
                : new StringBuffer("Both players have to ").append(verb).append('.').toString();
              break;
            case 1:
              if (ready) {
                int opponentIndex = 0;
                if (myIndex == 0) {
                  opponentIndex = 1;
                }
                if (playerNames[opponentIndex] != null) {
                  statusText =
                    LocaleInfo.isGerman() ? new StringBuffer("Der Gegner ").append(playerNames[opponentIndex])
                    .append(" muss noch ").append(verb).append('.').toString()
                    : new StringBuffer("The opponent ").append(playerNames[opponentIndex]).append(" has to ")
                    .append(verb).append('.').toString();
                } else {
                  statusText = LocaleInfo.isGerman() ? "Der Gegner hat die Runde verlassen."
                               : "The opponent has left the round.";
                }
              } else {
                statusText =
                  LocaleInfo.isGerman() ? new StringBuffer("Sie müssen noch ").append(verb).append('.').toString()
                  : new StringBuffer("You have to ").append(verb).append('.').toString();
              }
              break;
            case 2:
              statusText = "";
              break;
            default:
              statusText = "";
              break;
          }
        } else {
          // Seats below zero get texts about the players in general, never about "you".
          if (numberReady == 1) {
            statusText = LocaleInfo.isGerman() ? "Ein Spieler muss noch starten" : "One player still has to start";
          } else if (numberReady == 0) {
            statusText = LocaleInfo.isGerman() ? "Beide Spieler müssen noch starten" : "Both players have to start";
          } else {
            statusText = "";
          }
        }
        statusItem.setText(statusText);
        if (myIndex >= 0) {
          String startCommandLabel;
          if (gamePhase <= 1) {
            if (ready) {
              startCommandLabel = LocaleInfo.isGerman() ? "Stoppen" : "stop";
            } else {
              startCommandLabel = LocaleInfo.isGerman() ? "Starten" : "start";
            }
          } else {
            if (ready) {
              startCommandLabel = LocaleInfo.isGerman() ? "Pause" : "pause";
            } else {
              startCommandLabel = LocaleInfo.isGerman() ? "Weiter" : "continue";
            }
          }
          // The command is replaced only when its label changes, so repeated updates in the same
          // state keep a single start command on the form.
          if (startCommand == null || !startCommand.getLabel().equals(startCommandLabel)) {
            if (startCommand != null) {
              gameStartForm.removeCommand(startCommand);
            }
            startCommand = new Command(startCommandLabel, Command.SCREEN, 0);
            gameStartForm.addCommand(startCommand);
          }
        }
        // Check marks follow the server's flags, overriding any toggling the user did on the
        // multiple-choice group.
        voteGroup.setSelectedIndex(0, p1Ready);
        voteGroup.setSelectedIndex(1, p2Ready);
        // The board is shown only once both players are ready; otherwise the start form stays
        // current.
        if (numberReady < 2) {
          game.getDisplay().setCurrent(gameStartForm);
        } else {
          game.getDisplay().setCurrent(gameCanvas.getCanvas());
        }
    }
  }

  protected void onMove(String gameId, int index, int pit) {
    // Moves reported for this client's own seat are ignored; the other seat's moves are started on
    // the board canvas.
    if (index != myIndex) {
      gameCanvas.startMove(new GameState.Position(index, pit));
    }
  }

  /**
   * A failed booking: the alert stays until dismissed, then the account form returns, and
   * submitting is reset so another ticket can be sent.
   */
  protected void onAnnounce(String message) {
    Alert ticketInfo =
      new Alert(LocaleInfo.isGerman() ? "Buchung nicht erfolgreich" : "Failure", message, null, AlertType.ERROR);
    ticketInfo.setTimeout(Alert.FOREVER);
    game.getDisplay().setCurrent(ticketInfo, accountForm);
    submitting = false;
  }

  protected void onNotice(String message) {
    Alert ticketInfo =
      new Alert(LocaleInfo.isGerman() ? "Buchung erfolgreich" : "Successful", message, null, AlertType.CONFIRMATION);
    ticketInfo.setTimeout(Alert.FOREVER);
    // previousScreen is read here before clearAccountState sets it to null below.
    game.getDisplay().setCurrent(ticketInfo, previousScreen);
    pendingMessage = null;
    clearAccountState();
  }

  protected void onDisconnect(String message) {
    // Keeping the message lets a later handleDialogResult with ok false reopen the account form.
    pendingMessage = message;
    showAccountForm(message);
  }

  /**
   * The form is built only when none exists, so a second call keeps the first message, the typed
   * ticket and the remembered previous screen; previousScreen is captured before this form becomes
   * current.
   */
  protected synchronized void showAccountForm(String message) {
    if (accountForm == null) {
      previousScreen = game.getDisplay().getCurrent();
      accountForm = new Form(LocaleInfo.isGerman() ? "Konto" : "Account");
      accountForm.append(message);
      // Numeric field of at most 10 characters, empty at start.
      ticketField = new TextField(LocaleInfo.isGerman() ? "Ticket-Nummer angeben" : "Indicate ticket number", null, 10, TextField.NUMERIC);
      accountForm.append(ticketField);
      accountForm.setCommandListener(this);
      accountForm.addCommand(new Command(LocaleInfo.isGerman() ? "Zurück" : "Back", Command.BACK, 1));
      accountForm.addCommand(new Command(LocaleInfo.isGerman() ? "Absenden" : "Submit", Command.OK, 1));
    }
    game.getDisplay().setCurrent(accountForm);
  }

  protected void clearAccountState() {
    previousScreen = null;
    accountForm = null;
    ticketField = null;
    submitting = false;
  }

  protected void onEntryChanged(PlayerEntry entry, boolean isNew) {
    // While the list is on screen it is rebuilt completely, keeping the selection; otherwise only
    // this entry's row is updated or appended.
    if (game.getDisplay().getCurrent() == userList) {
      refreshUserList();
    } else {
      updatePlayerEntry(entry, isNew);
    }
  }

  protected void updatePlayerEntry(PlayerEntry entry, boolean isNew) {
    // New entries skip the lookup and are appended; a changed entry whose row is not found gets -1
    // and is appended as well.
    int index = isNew ? -1 : indexOfPlayer(entry);
    String label = playerLabel(entry);
    Image image = playerImage(entry);
    if (index != -1) {
      userList.set(index, label, image);
    } else {
      userList.append(label, image);
    }
  }

  /**
   * The selection is read before createUserList replaces the list, then clamped to the new size:
   * selection 4 with 3 rebuilt rows becomes 2, and an empty list selects nothing.
   */
  protected void refreshUserList() {
    int index = userList.getSelectedIndex();
    createUserList();
    // This ITEM command is what commandAction answers by opening the account form with lastState.
    if (lastState != null) {
      userList.addCommand(new Command(LocaleInfo.isGerman() ? "Konto" : "Account", Command.ITEM, -1));
    }
    for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
      PlayerEntry entry = (PlayerEntry) e.nextElement();
      updatePlayerEntry(entry, true);
    }
    userList.addCommand(new Command(LocaleInfo.isGerman() ? "Auswählen" : "Select", Command.OK, 1));
    if (index >= userList.size()) {
      index = userList.size() - 1;
    }
    if (index >= 0) {
      userList.setSelectedIndex(index, true);
    }
    game.getDisplay().setCurrent(userList);
  }

  protected void onEntryRemoved(PlayerEntry entry) {
    int index = indexOfPlayer(entry);
    userList.delete(index);
  }

  /**
   * Compares names after removing the two-character status prefix; returns the first matching row
   * or -1.
   */
  protected int indexOfPlayer(PlayerEntry entry) {
    String playerName = entry.getName();
    int size = userList.size();
    for (int i = 0; i < size; i++) {
      if (playerName.equals(stripPrefix(userList.getString(i)))) {
        return i;
      }
    }
    return -1;
  }

  /** List entries start with a status character and a space. */
  protected String stripPrefix(String userName) {
    // For a label "p name" this yields "name".
    return userName.substring(2);
  }

  protected PlayerEntry playerAt(int i) {
    // Maps a row back to its entry by the name in its label.
    return getEntry(stripPrefix(userList.getString(i)));
  }

  protected PlayerEntry selectedPlayer() {
    return playerAt(userList.getSelectedIndex());
  }

  /**
   * Type 0 gets a blank, type 1 a dot or a 'b' when it carries extra data, type 2 a 'p', and other
   * types keep the blank; the code is followed by a space so every label has the prefix
   * stripPrefix removes.
   */
  protected String playerLabel(PlayerEntry entry) {
    String name = entry.getName();
    StringBuffer userStatus = new StringBuffer(name.length() + 2);
    char statusCode = ' ';
    switch (entry.getType()) {
      case 0:
        statusCode = ' ';
        break;
      case 1:
        if (entry.getExtra() == null) {
          statusCode = '.';
        } else {
          statusCode = 'b';
        }
        break;
      case 2:
        statusCode = 'p';
        break;
    }
    userStatus.append(statusCode);
    userStatus.append(' ');
    userStatus.append(name);
    return userStatus.toString();
  }

  protected Image playerImage(PlayerEntry player) {
    // Rows carry no image; a subclass can override this to supply one.
    return null;
  }

  public synchronized void commandAction(Command command, Displayable displayable) {
    // Dispatches by the screen that raised the command; any screen not matched below, such as the
    // closed-connection notice, releases the network fields and finishes the game.
    if (displayable == userList) {
      // Selecting a row: yourself gets an error alert, type 1 entries an invitation to play, type
      // 2 entries an offer to watch their running game, type 0 entries a not-ready warning.
      if (command == List.SELECT_COMMAND || command.getCommandType() == Command.OK) {
        PlayerEntry entry = selectedPlayer();
        if (isSelf(entry)) {
          showAlert(new Alert(LocaleInfo.isGerman() ? "Selbst" : "self",
                              LocaleInfo.isGerman() ? "Dies sind Sie selbst. Mit sich selbst können Sie nur offline spielen." : "This is yourself. You can play with yourself only offline.",
                              null, AlertType.ERROR));
        } else {
          switch (entry.getType()) {
            case 1:
              sendInvite(entry, true);
              break;
            case 2:
              attendScreen =
                createTextScreen(LocaleInfo.isGerman() ? (new StringBuffer("Der Spieler ").append(entry.getName())
                                                          .append(" ist spielt derzeit mit ").append(entry.getExtra()).
                                                          append(".\n\nWollen Sie zuschauen?").toString())
                                 : (new StringBuffer("The player ").append(entry.getName())
                                    .append(" currently plays against ").append(entry.getExtra()).append(
                                      ".\n\nDo you want to atttend?").toString()));
              attendScreen.setCommandListener(this);
              attendScreen.addCommand(new Command(LocaleInfo.isGerman() ? "Ja" : "Yes", Command.OK, 0));
              attendScreen.addCommand(new Command(LocaleInfo.isGerman() ? "Nein" : "No", Command.BACK, 0));
              game.getDisplay().setCurrent(attendScreen);
              break;
            case 0:
              showAlert(new Alert(LocaleInfo.isGerman() ? "Nicht bereit" : "not ready", LocaleInfo.isGerman() ? new StringBuffer("Der Spieler ").
                                  append(entry.getName()).append(" ist derzeit nicht bereit zu spielen.").toString() :
                                  new StringBuffer("The player ").
                                  append(entry.getName()).append(" currently is not ready to play.").toString(),
                                  null, AlertType.WARNING));
              break;
          }
        }
      } else if (command.getCommandType() == Command.ITEM) {
        showAccountForm(lastState);
      } else {
        // Other command types on the list send a keep-alive.
        sendKeepAlive();
      }
    } else if (displayable == attendScreen) {
      // Yes asks to join the selected player's game as a spectator, with startPlaying false; No
      // returns to the list.
      if (command.getCommandType() == Command.OK) {
        // try attending
        sendInvite(selectedPlayer(), false);
      } else {
        game.getDisplay().setCurrent(userList);
      }
    } else if (displayable == gameStartForm) {
      // The start command sends the opposite of the last reported ready flag; OK shows the board
      // and BACK leaves the game for the list.
      if (command == startCommand) {
        sendReadyState(gameId, !ready);
      } else if (command.getCommandType() == Command.OK){
        game.getDisplay().setCurrent(gameCanvas.getCanvas());
      } else if (command.getCommandType() == Command.BACK){
        returnToUserList();
      }
    } else if (displayable == accountForm) {
      if (command.getCommandType() == Command.OK) {
        // Submit presses are ignored while an earlier ticket is unanswered.
        if (!submitting) {
          submitting = true;
          sendTicket(ticketField.getString());
        }
      } else {
        // Back restores the earlier screen before clearing the state that holds it.
        game.getDisplay().setCurrent(previousScreen);
        clearAccountState();
      }
    } else {
      // Drops the screens and connection fields before announcing the end of the game.
      userList = null;
      gameCanvas = null;
      connection = null;
      reader = null;
      input = null;
      writer = null;
      entries = null;
      System.gc();
      game.gameFinished();
    }
  }

  protected void sendInvite(PlayerEntry entry, boolean startPlaying) {
    try {
      synchronized (getWriteLock()) {
        // While a room is current, invites are dropped; currentRoom is set inside the same locked
        // section as the write.
        if (currentRoom == null) {
          writer.writeInt(34);
          writer.writeUTF(entry.getValue());
          currentRoom = entry.getValue();
          writer.writeBoolean(startPlaying);
          writer.flushTarget();
        }
      }
    }
    catch (IOException e) {
      onIoError(e);
    }
  }

  protected void sendReadyState(String gameId, boolean ready) {
    try {
      synchronized (getWriteLock()) {
        // Message 37 carries the game id and the requested ready flag.
        writer.writeInt(37);
        writer.writeUTF(gameId);
        writer.writeBoolean(ready);
        writer.flushTarget();
      }
    }
    catch (IOException e) {
      onIoError(e);
    }
  }

  protected void sendTicket(String ticket) {
    try {
      synchronized (getWriteLock()) {
        // Message 49 sends the fixed integers -1 and 1 ahead of the ticket text.
        writer.writeInt(49);
        writer.writeInt(-1);
        writer.writeInt(1);
        writer.writeUTF(ticket);
        writer.flushTarget();
      }
    }
    catch (IOException e) {
      onIoError(e);
    }
  }

  protected void showAlert(Alert alert) {
    int type = alert.getTimeout();
    // Finite timeouts below five seconds are raised, so 2000 ms becomes 5000; FOREVER and longer
    // timeouts are kept, and the list follows the alert.
    if (type != Alert.FOREVER && type < ALERT_TIMEOUT_MS) {
      alert.setTimeout(ALERT_TIMEOUT_MS);
    }
    game.getDisplay().setCurrent(alert, userList);
  }

  protected int getMyIndex() {
    return myIndex;
  }

  protected String getPlayerName(int index) {
    // Index 0 or 1; the value is null for an empty seat.
    return playerNames[index];
  }

  protected void sendMove(GameState.Position move) {
    try {
      synchronized (getWriteLock()) {
        // Message 39 carries the game id, the move's row and its pit index.
        writer.writeInt(39);
        writer.writeUTF(gameId);
        writer.writeInt(move.getRow());
        writer.writeInt(move.getIndex());
        writer.flushTarget();
      }
    }
    catch (IOException e) {
      onIoError(e);
    }
  }

  /**
   * ok true leaves the game for the list; otherwise a pending account message reopens the account
   * form, and without one a seated player sends not-ready and the start form is shown again.
   */
  protected void handleDialogResult(boolean ok) {
    if (!ok) {
      if (pendingMessage != null) {
        showAccountForm(pendingMessage);
      } else {
        if (myIndex >= 0) {
          sendReadyState(gameId, false);
        }
        game.getDisplay().setCurrent(gameStartForm);
      }
    } else {
      returnToUserList();
    }
  }

  protected void returnToUserList() {
    // Clears any pending account message and resubscribes to the lobby; the list is shown even
    // when the send fails and onIoError runs.
    pendingMessage = null;
    try {
      sendSubscribe();
    }
    catch (IOException e) {
      onIoError(e);
    }
    game.getDisplay().setCurrent(userList);
  }

  protected LobbyScreen(Kalaha game) {
    super(game.getNetworkGameUsername(), game.getNetworkGamePassword(), game);
    // The seats array and user list exist before the network thread starts, because the callbacks
    // use both.
    playerNames = new String[2];
    createUserList();
    new Thread(this).start();
  }


}
