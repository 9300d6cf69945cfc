package com.mn.chunked;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers all written data until writeChunk() sends it to the underlying
 * stream as one length-prefixed chunk.
 */
public class ChunkedOutputStream
extends DataOutputStream {

    /** the underlying stream */
    protected OutputStream target;

    /** the buffer behind out (the stream of our super class) */
    protected ByteArrayOutputStream buffer;

    protected byte[] header;

    /**
     * Writes the buffered data as one chunk, prefixed by its length.
     */
    public void writeChunk ()
    throws IOException {
	// An empty buffer writes nothing, so this class never emits a zero-length chunk.
	int length = buffer.size();
        if (length == 0) // nothing to write
            return;
	
	// write length to the first four bytes
	header[0] = (byte)(length >>> 24);
	header[1] = (byte)(length >>> 16);
	header[2] = (byte)(length >>>  8);
	header[3] = (byte)(length);        // WARNING: keep in sync with HEADER_SIZE!!!

	// write to the underlying stream
	target.write(header);
	target.write(buffer.toByteArray());
	
	// reset internal buffer
        buffer.reset();
    }
    
    public void flushTarget ()
    throws IOException {
        writeChunk();
        target.flush();
    }

    /**
     * This calls {@link #flushTarget()}.
     */
    public void close ()
    throws IOException {
        // The target is closed even if writing the last chunk fails.
        try {
            flushTarget(); // write last chunk
        } finally {
            target.close();
        }
    }

    {
        this.header = new byte[ChunkedInputStream.HEADER_SIZE];
    }

    public ChunkedOutputStream (OutputStream target) {
        super (new ByteArrayOutputStream ());
        // out is the ByteArrayOutputStream passed to super, so every DataOutputStream write lands
        // in this buffer until writeChunk.
        this.buffer = (ByteArrayOutputStream) this.out;
        this.target = target;
    }
}
