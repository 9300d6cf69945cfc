/*
 * Checks that what ChunkedOutputStream writes, one message per flushTarget call, is read back
 * whole by ChunkedInputStream however the bytes arrive. messages builds the bytes and read parses
 * them, calling fillChunk before each message. The tests feed it reads split into small pieces,
 * two messages in one buffer, and a chunk of over 2000 bytes.
 */
package com.mn.chunked;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ChunkedStreamsTest {
    /** Each text as one message: its number, then the text. */
    static byte[] messages(String... texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ChunkedOutputStream out = new ChunkedOutputStream(bytes);
        for (int i = 0; i < texts.length; i++) {
            out.writeInt(i);
            out.writeUTF(texts[i]);
            // Each flushTarget ends one message, so the reader must find one chunk per text.
            out.flushTarget();
        }
        return bytes.toByteArray();
    }

    static void read(InputStream in, String... texts) throws IOException {
        ChunkedInputStream chunks = new ChunkedInputStream(in);
        DataInputStream data = chunks.getDataStream();
        for (int i = 0; i < texts.length; i++) {
            // fillChunk is called before every message; the int and the UTF text are then read
            // from the data stream.
            chunks.fillChunk();
            assertEquals(i, data.readInt());
            assertEquals(texts[i], data.readUTF());
        }
    }

    @Test
    public void aMessageSplitOverSeveralReadsIsJoined() throws IOException {
        read(new ByteArrayInputStream(messages("split", "again")) {
            // No bytes are reported as available and each read gives at most 3, so a chunk's
            // length and payload arrive in several pieces.
            public int available() {
                return 0;
            }

            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        }, "split", "again");
    }

    @Test
    public void twoMessagesInOneReadAreReadInTurn() throws IOException {
        read(new ByteArrayInputStream(messages("first", "second")), "first", "second");
    }

    @Test
    public void aChunkLargerThanTheFirstBufferIsReadWhole() throws IOException {
        // Adding 6 characters until there are at least 2000 gives 334 repeats, a 2004-character
        // text.
        StringBuffer large = new StringBuffer();
        while (large.length() < 2000)
            large.append("seeds ");
        read(new ByteArrayInputStream(messages(large.toString(), "after")), large.toString(), "after");
    }
}
