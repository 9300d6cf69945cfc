/*
 * Runs one client session on its own thread. It opens a stream connection, using the
 * "Kalaha-Server" application property if set and otherwise the built-in address, and wraps the
 * connection in chunked streams. It then sends a login and loops, reading one chunk per message
 * and dispatching on the integer message type to overridable on* hooks, which are all empty here.
 * A player table keyed by name is guarded by its own lock, while every write and currentRoom are
 * guarded by the writer object. The loop stops on message types 3 and 5, on an unrecognised type
 * or on an I/O error, after which the game is told, onClosed fires and the streams are closed.
 */
package com.mn.product.mobile.kalaha;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.mn.midp.core.util.common.locale.LocaleInfo;
import com.mn.chunked.ChunkedInputStream;
import com.mn.chunked.ChunkedOutputStream;

public class NetworkClient
  implements Runnable
{
  protected static final String SERVER_URL = "socket://203.0.113.10:6995";
  protected Kalaha game;
  protected String userName;
  protected String password;
  protected Connection connection;
  protected ChunkedInputStream reader;
  protected DataInputStream input;
  protected ChunkedOutputStream writer;
  protected boolean loggedIn = false;
  /**
   * Player entries keyed by name; every access shown synchronizes on the table itself, so the
   * reader thread and callers of getEntry never see a half-applied change.
   */
  protected Hashtable entries;
  protected boolean closed;
  protected boolean running;
  protected String currentRoom;
  protected String lastState;

  public NetworkClient(String userName, String password, Kalaha game)
  {
    this.userName = userName;
    this.password = password;
    this.game = game;
    this.entries = new Hashtable();
  }

  public void run()
  {
    this.closed = false;
    try
    {
      onConnecting();
      String serverUrl = this.game.getAppProperty("Kalaha-Server");
      this.connection = Connector.open(serverUrl != null ? serverUrl : SERVER_URL, Connector.READ_WRITE, false);
      this.reader = new ChunkedInputStream(((StreamConnection)this.connection).openInputStream());
      this.input = this.reader.getDataStream();
      this.writer = new ChunkedOutputStream(((StreamConnection)this.connection).openOutputStream());
      this.running = true;
      onConnected();
      // Login message: two ints, the language code, the user name and the password, then
      // flushTarget sends the chunk. Holding the writer lock keeps sends from other threads from
      // interleaving with it.
      synchronized (getWriteLock())
      {
        this.writer.writeInt(1);
        this.writer.writeInt(1);
        this.writer.writeUTF(LocaleInfo.getLanguageCode());
        this.writer.writeUTF(this.userName);
        this.writer.writeUTF(this.password);
        this.writer.flushTarget();
      }
      while (this.running)
      {
        // fillChunk loads the next incoming chunk; every field of the message is then read from
        // that chunk through input.
        this.reader.fillChunk();
        int messageType = this.input.readInt();
        switch (messageType)
        {
        case 2:
          // Login accepted. The server's name replaces the local user name, which isSelf later
          // compares against, and the following int is read and dropped. Only after this does the
          // client subscribe.
          this.loggedIn = true;
          String assignedName = this.input.readUTF();
          this.input.readInt();
          this.userName = assignedName;
          sendSubscribe();
          break;
        // Types 3 and 5 consume their text and end the loop.
        case 3:
          this.running = false;
          this.input.readUTF();
          break;
        case 5:
          this.running = false;
          this.input.readUTF();
          break;
        case 16:
          String entryName = this.input.readUTF();
          // A true flag means the entry was added or changed and false means it was removed. Type
          // 0 carries no value or extra, so for example type 0 yields update(0, null, null).
          if (this.input.readBoolean())
          {
            int type = this.input.readInt();
            String value = null;
            String extra = null;
            if (type != 0)
            {
              value = this.input.readUTF();
              if (this.input.readBoolean())
                extra = this.input.readUTF();
            }
            synchronized (this.entries)
            {
              PlayerEntry changedEntry = (PlayerEntry)this.entries.get(entryName);
              boolean isNew = changedEntry == null;
              if (isNew)
              {
                // A name not yet in the table gets a fresh entry, and isNew tells the hook whether
                // it was just added.
                this.entries.put(entryName, changedEntry = new PlayerEntry(entryName));
              }
              changedEntry.update(type, value, extra);
              // The hook runs while the table lock is held, so a slow override blocks getEntry on
              // other threads until it returns.
              onEntryChanged(changedEntry, isNew);
            }
          }
          else
          {
            synchronized (this.entries)
            {
              // remove returns null for an unknown name, and that null is passed on to
              // onEntryRemoved.
              PlayerEntry removedEntry = (PlayerEntry)this.entries.remove(entryName);
              onEntryRemoved(removedEntry);
            }
          }
          break;
        case 33:
          String createdGameId = this.input.readUTF();
          int createdIndex = this.input.readInt();
          onGameCreated(createdGameId, createdIndex);
          break;
        case 35:
          String joinedRoom = this.input.readUTF();
          int joinedIndex = this.input.readInt();
          synchronized (getWriteLock())
          {
            // currentRoom is cleared only when this message concerns the room it names; it is read
            // and written under the writer lock.
            if (joinedRoom.equals(this.currentRoom))
              this.currentRoom = null;
          }
          // GameState reads the rest of this message directly from input.
          onGameJoined(joinedRoom, joinedIndex, new GameState(this.game.getConfig(), this.input));
          break;
        case 36:
          String rejectedRoom = this.input.readUTF();
          synchronized (getWriteLock())
          {
            if (rejectedRoom.equals(this.currentRoom))
              this.currentRoom = null;
          }
          onJoinRejected(rejectedRoom);
          break;
        case 38:
          // The game id and one int are discarded. Each of the two player slots is preceded by a
          // presence flag, and an absent slot leaves a null name and false for ready.
          this.input.readUTF();
          int phase = this.input.readInt();
          this.input.readInt();
          boolean present = this.input.readBoolean();
          String firstName = null;
          boolean firstReady = false;
          String secondName = null;
          boolean secondReady = false;
          if (present)
          {
            firstName = this.input.readUTF();
            firstReady = this.input.readBoolean();
          }
          present = this.input.readBoolean();
          if (present)
          {
            secondName = this.input.readUTF();
            secondReady = this.input.readBoolean();
          }
          onGameStatus(phase, firstName, firstReady, secondName, secondReady);
          break;
        case 39:
          String moveGameId = this.input.readUTF();
          int moveRow = this.input.readInt();
          int movePit = this.input.readInt();
          onMove(moveGameId, moveRow, movePit);
          break;
        // Both types carry text followed by a long that is discarded. Type 48 reports a
        // disconnect, while type 52 only keeps the text in lastState.
        case 48:
        case 52:
          String stateText = this.input.readUTF();
          this.input.readLong();
          if (messageType == 48)
            onDisconnect(stateText);
          else
            this.lastState = stateText;
          break;
        case 50:
          String notice = this.input.readUTF();
          onNotice(notice);
          break;
        case 51:
          String announcement = this.input.readUTF();
          onAnnounce(announcement);
          break;
        default:
          // An unrecognised type ends the session, since its remaining fields cannot be read.
          this.running = false;
        }
      }
    }
    catch (IOException ioException)
    {
      // connection ended; cleanup happens below
    }
    finally
    {
      // Order on exit: unregister from the game, notify the hook, then release the streams.
      this.game.unsetCurrentNetworkClient(this);
      onClosed(this.closed);
      closeStreams();
    }
  }

  // closes each resource even if closing an earlier one fails
  protected void closeStreams()
  {
    try
    {
      try
      {
        if (this.writer != null)
          this.writer.close();
      }
      catch (IOException ioException)
      {
      }
    }
    finally
    {
      try
      {
        try
        {
          if (this.input != null)
            this.input.close();
        }
        catch (IOException ioException)
        {
        }
      }
      finally
      {
        try
        {
          if (this.connection != null)
            this.connection.close();
        }
        catch (IOException ioException)
        {
        }
        finally
        {
          // Once cleared, getWriteLock returns null, and synchronizing on null throws
          // NullPointerException, so no sends may follow.
          this.writer = null;
          this.input = null;
          this.connection = null;
        }
      }
    }
  }

  /**
   * Sends a type 4 message with no fields under the writer lock.
   */
  protected void sendKeepAlive()
  {
    try
    {
      synchronized (getWriteLock())
      {
        this.writer.writeInt(4);
        this.writer.flushTarget();
      }
    }
    catch (IOException ioException)
    {
      this.running = false;
    }
    finally
    {
      this.running = false;
    }
  }

  protected void onIoError(IOException ioException)
  {
    this.running = false;
  }

  /**
   * Called on the reader thread right after login. It writes type 32 with the flag true and then
   * fires onSubscribed.
   */
  protected void sendSubscribe()
    throws IOException
  {
    synchronized (getWriteLock())
    {
      this.writer.writeInt(32);
      this.writer.writeBoolean(true);
      this.writer.flushTarget();
    }
    onSubscribed();
  }

  protected PlayerEntry getEntry(String name)
  {
    synchronized (this.entries)
    {
      return (PlayerEntry)this.entries.get(name);
    }
  }

  /**
   * Compares against the server-assigned name once logged in; entry must be non-null.
   */
  protected boolean isSelf(PlayerEntry entry)
  {
    return this.userName.equals(entry.getName());
  }

  /**
   * The writer doubles as the send lock and is null before run opens the connection.
   */
  protected Object getWriteLock()
  {
    return this.writer;
  }

  /**
   * onConnecting runs before the connection is opened, and onConnected runs once the streams exist
   * but before the login is sent.
   */
  protected void onConnecting()
  {
  }
  protected void onConnected() {
  }
  protected void onSubscribed() {
  }
  protected void onClosed(boolean closed) {
  }
  protected void onEntryChanged(PlayerEntry entry, boolean isNew) {
  }

  protected void onEntryRemoved(PlayerEntry entry) {
  }
  protected void onJoinRejected(String room) {
  }
  protected void onGameCreated(String gameId, int index) {
  }
  protected void onGameJoined(String room, int index, GameState state) {
  }

  protected void onGameStatus(int phase, String firstName, boolean firstReady, String secondName, boolean secondReady) {
  }

  protected void onMove(String gameId, int row, int pit) {
  }

  protected void onAnnounce(String text) {
  }

  protected void onNotice(String text) {
  }

  protected void onDisconnect(String text)
  {
  }

  /**
   * Latest type, value and extra the server reported for one name; update overwrites all three at
   * once.
   */
  protected static class PlayerEntry
  {
    protected String name;
    protected int type;
    protected String value;
    protected String extra;

    protected PlayerEntry(String name)
    {
      this.name = name;
    }

    protected void update(int type, String value, String extra) {
      this.type = type;
      this.value = value;
      this.extra = extra;
    }

    protected String getName()
    {
      return this.name;
    }

    protected String getExtra() {
      return this.extra;
    }

    protected int getType() {
      return this.type;
    }

    protected String getValue() {
      return this.value;
    }
  }
}
