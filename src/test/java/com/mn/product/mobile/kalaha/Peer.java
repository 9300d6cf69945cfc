package com.mn.product.mobile.kalaha;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import com.mn.chunked.ChunkedOutputStream;

/** The other phone, played by the test through the lobby protocol. */
class Peer {
    final DataInputStream in;
    final ChunkedOutputStream out;

    Peer(String name) throws IOException {
        Socket socket = new Socket("127.0.0.1", 6995);
        // Same 20 s as Phone.await: a message that never comes fails the read instead of hanging
        // the test.
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new ChunkedOutputStream(socket.getOutputStream());
        // Logs in as name and waits for the type-2 answer before sending anything else.
        send(1, 1, "en", name, "");
        next(2);
        send(32, true);
    }

    /** Sends one message of ints, strings and booleans. */
    void send(Object... fields) throws IOException {
        for (Object f : fields) {
            // Anything that is not an Integer or String is cast to Boolean, so other types throw
            // ClassCastException.
            if (f instanceof Integer)
                out.writeInt((Integer) f);
            else if (f instanceof String)
                out.writeUTF((String) f);
            else
                out.writeBoolean((Boolean) f);
        }
        out.flushTarget();
    }

    /** Skips messages until one of this type arrives and returns the rest of it. */
    DataInputStream next(int type) throws IOException {
        while (true) {
            // Each message is a 4-byte length and then the payload; the returned stream is left
            // just after the int type.
            byte[] chunk = new byte[in.readInt()];
            in.readFully(chunk);
            DataInputStream message = new DataInputStream(new ByteArrayInputStream(chunk));
            if (message.readInt() == type)
                return message;
        }
    }
}
