/*
 * A plain stand-in for Kalaha's lobby server, which can't be had here. It listens on this
 * machine's loopback (port 6995 unless given another) and relays what the phones send, in the
 * protocol that NetworkClient and LobbyScreen speak: every message is one chunk, a 4-byte length
 * and then the payload, which starts with the message type. It logs players in, keeps the user
 * list, opens games between two players, passes on ready flags and moves, and lets others watch.
 * It holds no game rules: the phones play the game. Tickets are refused (unpaid) unless a test
 * sets bookTickets.
 *
 * Run: java stubs/lobby/LobbyServer.java [port]
 */
package lobby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LobbyServer implements Runnable {
    static final int NOT_READY = 0, FREE = 1, PLAYING = 2;

    final ServerSocket server;
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Game> games = new LinkedHashMap<>();
    int nextId;

    /** Set only by a test's own call: then tickets are booked instead of refused. */
    public volatile boolean bookTickets;

    public LobbyServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new LobbyServer(args.length > 0 ? Integer.parseInt(args[0]) : 6995).run();
    }

    public void run() {
        System.out.println("Lobby stand-in listening on " + server.getLocalSocketAddress());
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(new Player(socket)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        server.close();
    }

    class Game {
        final String id;
        final Player[] seats = new Player[2];
        final boolean[] ready = new boolean[2];
        final List<Player> watchers = new ArrayList<>();
        final List<int[]> moves = new ArrayList<>();
        boolean started;

        Game(String id) {
            this.id = id;
        }

        List<Player> everyone() {
            List<Player> all = new ArrayList<>(watchers);
            for (Player p : seats)
                if (p != null)
                    all.add(p);
            return all;
        }

        /** 38: the phase (1 before the first start, 2 after it), then each seat's name and ready flag. */
        void sendUpdate(Player to) throws IOException {
            List<Object> update = new ArrayList<>(Arrays.asList(38, id, started ? 2 : 1, 0));
            for (int seat = 0; seat < 2; seat++) {
                update.add(seats[seat] != null);
                if (seats[seat] != null) {
                    update.add(seats[seat].name);
                    update.add(ready[seat]);
                }
            }
            to.send(update.toArray());
        }
    }

    class Player implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String name;
        boolean subscribed;
        int type = NOT_READY;
        String value;
        Game game;

        Player(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        /** Writes one chunk: ints, strings (UTF), booleans, bytes and longs in order. */
        void send(Object... fields) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (Object f : fields) {
                if (f instanceof Integer)
                    data.writeInt((Integer) f);
                else if (f instanceof String)
                    data.writeUTF((String) f);
                else if (f instanceof Boolean)
                    data.writeBoolean((Boolean) f);
                else if (f instanceof Byte)
                    data.writeByte((Byte) f);
                else
                    data.writeLong((Long) f);
            }
            synchronized (out) {
                out.writeInt(bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] chunk = new byte[in.readInt()];
                    in.readFully(chunk);
                    DataInputStream message = new DataInputStream(new ByteArrayInputStream(chunk));
                    synchronized (LobbyServer.this) {
                        if (!handle(message.readInt(), message))
                            break;
                    }
                }
            } catch (IOException e) {
                // the phone went away
            }
            synchronized (LobbyServer.this) {
                try {
                    leave();
                    if (name != null && players.get(name) == this) {
                        players.remove(name);
                        for (Player p : players.values())
                            if (p.subscribed)
                                p.send(16, name, false);
                    }
                } catch (IOException e) {
                    // nobody left to tell
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** Answers one message; false ends the connection. */
        boolean handle(int type, DataInputStream in) throws IOException {
            switch (type) {
                case 1:
                    in.readInt();
                    in.readUTF();
                    String wanted = in.readUTF();
                    in.readUTF();
                    if (wanted.length() == 0 || players.containsKey(wanted)) {
                        send(3, wanted.length() == 0 ? "A user name is needed." : "The name " + wanted + " is taken.");
                        return false;
                    }
                    name = wanted;
                    players.put(name, this);
                    send(2, name, 0);
                    send(52, "No ticket is booked for this account.", 0L);
                    announce();
                    return true;
                case 4:
                    send(4);
                    return true;
                case 32:
                    in.readBoolean();
                    leave();
                    subscribed = true;
                    setState(FREE, "g" + ++nextId);
                    for (Player p : players.values())
                        if (p != this)
                            sendEntry(p);
                    return true;
                case 34:
                    invite(in.readUTF(), in.readBoolean());
                    return true;
                case 37:
                    Game g = games.get(in.readUTF());
                    boolean flag = in.readBoolean();
                    if (g != null && game == g) {
                        for (int seat = 0; seat < 2; seat++)
                            if (g.seats[seat] == this)
                                g.ready[seat] = flag;
                        g.started |= g.ready[0] && g.ready[1];
                        for (Player p : g.everyone())
                            g.sendUpdate(p);
                    }
                    return true;
                case 39:
                    g = games.get(in.readUTF());
                    int row = in.readInt(), pit = in.readInt();
                    if (g != null && game == g) {
                        g.moves.add(new int[] {row, pit});
                        for (Player p : g.everyone())
                            if (p != this)
                                p.send(39, g.id, row, pit);
                    }
                    return true;
                case 49:
                    in.readInt();
                    in.readInt();
                    String ticket = in.readUTF();
                    if (bookTickets)
                        send(50, "Ticket " + ticket + " is booked.");
                    else
                        send(51, "Ticket " + ticket + " is not paid.");
                    return true;
                default:
                    return false;
            }
        }

        /** Opens a game with the free player listed under this id, or lets this player watch the game with it. */
        void invite(String id, boolean play) throws IOException {
            if (play) {
                Player host = null;
                for (Player p : players.values())
                    if (p.type == FREE && id.equals(p.value))
                        host = p;
                if (host == null || host == this || game != null) {
                    send(36, id);
                    return;
                }
                Game created = new Game(id);
                games.put(id, created);
                created.seats[0] = host;
                created.seats[1] = this;
                host.game = game = created;
                // the list changes first, so that the start form that follows stays on the phones
                host.setState(PLAYING, id);
                setState(PLAYING, id);
                for (int seat = 0; seat < 2; seat++)
                    created.seats[seat].send(35, id, seat, (byte) 1, false);
                for (int seat = 0; seat < 2; seat++)
                    created.sendUpdate(created.seats[seat]);
            } else {
                Game watched = games.get(id);
                if (watched == null || game != null) {
                    send(36, id);
                    return;
                }
                game = watched;
                watched.watchers.add(this);
                send(35, id, -1, (byte) 1, false);
                for (int[] move : watched.moves)
                    send(39, id, move[0], move[1]);
                watched.sendUpdate(this);
            }
        }

        /**
         * Leaves the game this phone plays or watches; a game is closed once both players left, and
         * while one is still in it, a player who leaves is reported to everyone in it as an absent seat.
         */
        void leave() throws IOException {
            if (game == null)
                return;
            Game left = game;
            game = null;
            boolean seated = !left.watchers.remove(this);
            for (int seat = 0; seat < 2; seat++)
                if (left.seats[seat] == this)
                    left.seats[seat] = null;
            if (left.seats[0] == null && left.seats[1] == null) {
                games.remove(left.id);
                for (Player watcher : left.watchers)
                    watcher.game = null;
            } else if (seated) {
                for (Player p : left.everyone())
                    left.sendUpdate(p);
            }
        }

        void setState(int type, String value) throws IOException {
            this.type = type;
            this.value = value;
            announce();
        }

        /** Sends this player's entry to every subscriber. */
        void announce() throws IOException {
            for (Player p : players.values())
                if (p.subscribed)
                    p.sendEntry(this);
        }

        /** 16: name, present, type and, unless not ready, the value and the opponent as the extra. */
        void sendEntry(Player entry) throws IOException {
            if (entry.type == NOT_READY) {
                send(16, entry.name, true, NOT_READY);
                return;
            }
            Player opponent = null;
            if (entry.game != null)
                for (Player p : entry.game.seats)
                    if (p != null && p != entry)
                        opponent = p;
            if (entry.type == PLAYING && opponent != null)
                send(16, entry.name, true, PLAYING, entry.value, true, opponent.name);
            else
                send(16, entry.name, true, entry.type, entry.value, false);
        }
    }
}
