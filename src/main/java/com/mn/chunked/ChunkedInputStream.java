package com.mn.chunked;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream of chunks, each a 4-byte big-endian length followed by that many bytes. The
 * buffer holds the current header and chunk, and may also hold bytes of the following chunk that
 * were read early.
 */
public class ChunkedInputStream extends InputStream {

    /**
     * Must match the four header bytes ChunkedOutputStream writes and the four-byte decode in
     * parseHeader.
     */
    protected final static int HEADER_SIZE = 4; // NOTE: you can not simply change this!

    protected final static boolean DEBUG = false;
    
    protected InputStream
        in;

    protected byte[]
        buffer;

    /**
     * The number of bytes stored in the buffer.
     */
    protected int
        filled;
    
    /**
     * Equals {@link #HEADER_SIZE} + size of the chunk or {@link #HEADER_SIZE}
     * if the chunk is not "available".
     */
    protected int
        targetBufferSize;

    /**
     * Where the next read().* call should read from, counted from the
     * beginning of the buffer, i.e. always >= {@link #HEADER_SIZE}.
     */
    protected int
        readOffset;

    protected DataInputStream
        dataStream;

    protected boolean
        hasData;

    public DataInputStream getDataStream () { return dataStream; }

    
    // Buffer Management
    
    protected void resetToHeader () {
        // Back to waiting for a header: nothing buffered, and the target covers only the header
        // until its length is parsed.
        filled = 0;
        targetBufferSize = HEADER_SIZE;
        readOffset = HEADER_SIZE;
    }

    /**
     * Fulfills the blocking precondition: chunk will be available when this
     * method exits successfully.
     *
     * Will not read anything if a chunk is already available.
     *
     * @throws EOFException if the data stream ends while reading
     */
    public void fillChunk () throws IOException {
        // Each pass asks fillBuffer for at least one byte, so this blocks until the whole header
        // and chunk are buffered or EOFException is thrown.
        while (filled < targetBufferSize) // repeat until all data has been read
            fillBuffer (true);
    }

    /**
     * NOTE: this may block!
     *
     * @return true when chunk is still available
     */
    public boolean hasChunk () throws IOException {
        // Does not block for the full chunk: fillAvailable takes only what the underlying stream
        // reports as available.
        if (filled < targetBufferSize) { // nope, nothing there, yet
            fillAvailable(); // try to read as much as possible
            return filled >= targetBufferSize; // fully filled now, or not?
        } else // still buffered, no need to modify
            return true;
    }

    /** @see #hasChunk() */
    protected void fillAvailable () throws IOException {
        fillBuffer (false); // try to read as much as possible
    }

    /**
     * Reads up to in.available() bytes, limited by free buffer space. This may read past the chunk
     * end into the next header; nextChunk keeps those bytes.
     */
    public void fillBuffer (boolean mustRead) throws IOException {
        // Cleared on every call, so hasReadData reports only on the most recent fill.
        hasData = false;

        if (filled < targetBufferSize) {
            // Only grows when the buffer is full and the chunk is still incomplete.
            if (filled == buffer.length)
                growBuffer();

            int available = in.available();
            int length = available;
            // With mustRead the read asks for at least one byte, so it blocks instead of returning
            // 0 when nothing is available.
            if (mustRead && length < 1)
                length = 1;

            // Clamped so the read never writes past the end of the buffer.
            if (length > buffer.length - filled)
                length = buffer.length - filled;

            int read = in.read(buffer, filled, length);
            if (read < 0) // ends early?
                throw new EOFException(
                    "Premature end of ChunkedInputStream. I read "
                        + filled + " bytes for this chunk while available="
                        + available + " (read=" + read + ")."
                );

            onBytesRead (read);
        }
    }

    protected void onBytesRead (int bytes) throws IOException {
        if (bytes > 0)
            hasData = true;

        // Checked before filled grows. The header is reparsed on every read that starts before it
        // is complete, and never once it is parsed.
        boolean headerModePre = isInHeaderReadMode();
        filled += bytes;

        if (headerModePre) // parse header, if it has been filled
            parseHeader();
    }

    public boolean hasReadData () { return hasData; }
    
    /**
     * Reads the chunk length from the header. The buffer grows while the
     * chunk data arrives.
     */
    protected void parseHeader () {
        if (isHeaderComplete()) {
            // Big-endian, for example bytes 00 00 01 02 give 258, so targetBufferSize becomes 262.
            int length =
                ( ((int)buffer[0] << 24) & 0xff_00_00_00
                | ((int)buffer[1] << 16) & 0x00_ff_00_00
                | ((int)buffer[2] <<  8) & 0x00_00_ff_00
                   |    (buffer[3]      & 0x00_00_00_ff) );

            // A set top bit makes length negative. The upper bound keeps length + HEADER_SIZE from
            // overflowing int.
            if (length < 0 || length > Integer.MAX_VALUE - HEADER_SIZE)
                throw new IllegalStateException(
                    "Invalid chunk length: " + length);

            targetBufferSize = length + HEADER_SIZE;
        } else {
            targetBufferSize = HEADER_SIZE;
        }
    }

    private void growBuffer () {
        // Jumps straight to the target when doubling would cover it, otherwise doubles. Example:
        // buffer 512 and target 700 gives 700 (512 > 188); target 2000 gives 1024.
        int newSize = buffer.length > targetBufferSize - buffer.length
            ? targetBufferSize
            : buffer.length << 1;
        byte[] newDestinationArray = new byte[newSize];
        System.arraycopy(buffer, 0, newDestinationArray, 0, filled);
        this.buffer = newDestinationArray;
    }

    protected boolean isInHeaderReadMode () {
        return filled < HEADER_SIZE;
    }

    protected boolean isHeaderComplete () {
        return filled >= HEADER_SIZE;
    }

    protected void advanceReadOffset (int advanceBy)
    throws IOException {
        readOffset += advanceBy;
        if (readOffset >= targetBufferSize)
            nextChunk();
    }

    public void nextChunk () {
        // The number of bytes already read that belong to the next chunk.
        int copyBytes = filled - targetBufferSize;

        if (copyBytes > 0) {
            // shift:   read tBS + x >> copy x                  [x=copyBytes]
            System.arraycopy(buffer, targetBufferSize, buffer, 0, copyBytes);
            filled = copyBytes;
            readOffset = HEADER_SIZE; // NOTE: always from the beginning
            // The moved bytes may already include the next header. parseHeader sets the target
            // from it, or falls back to HEADER_SIZE if fewer than four bytes arrived.
            parseHeader();
        } else {
            resetToHeader();
        }
    }

    // InputStream

    /**
     * @return the number of bytes available to read without blocking
     */
    public int available ()
    throws IOException {
	// Counts only the unread bytes of the current chunk, and reports 0 until that chunk is
	// completely buffered.
	return
            hasChunk()
                ? targetBufferSize - readOffset
                : 0
        ;
    }

    /**
     * Closes the input stream. Also closes the underlying stream.
     */
    public void close ()
    throws IOException {
        resetToHeader();
	in.close();
    }

    /**
     * @return the next byte, or -1 when the end of a chunk is reached
     * @throws IOException when the next chunk is not available
     */
    public int read ()
    throws IOException {
        if (hasChunk()) {
            if (readOffset < targetBufferSize) {
                int result = buffer[readOffset] & 0xff;
                // The byte must be taken first, because nextChunk shifts the buffer contents.
                advanceReadOffset(1); // the order is important: 1st return THEN the next chunk be fetched
                return result;
            } else {
                // After the last byte of a nonempty chunk, advanceReadOffset has already moved to
                // the next chunk. So this is reached only for a chunk whose length is 0.
                return -1;
            }
        } else {
            // Throws rather than blocks when the chunk is incomplete. Callers must call fillChunk
            // first.
            throw new IOException("Illegal state: you may not read() while there is no chunk available.");
        }
    }

    /**
     * @return the number of bytes read, or -1 when the end of a chunk is reached
     * @throws IOException when the next chunk is not available
     */
    public int read (byte b[], int off, int len)
    throws IOException {
        if (hasChunk()) {
            int availableInChunk = targetBufferSize - readOffset;
            if (availableInChunk > 0) {
                // there is still data in this chunk
                if (availableInChunk < len)
                    len = availableInChunk;
                // len is clamped to the current chunk. A single call never returns bytes from two
                // chunks.
                System.arraycopy (buffer, readOffset, b, off, len);
                advanceReadOffset (len);
                return len;
            } else { // no data available in this chunk
                return -1;
            }
        } else {
            throw new IOException("Illegal state: you may not read() while there is no chunk available.");
        }
    }

    /**
     * @return the number of bytes read, or 0 when the end of a chunk is
     *         reached
     * @throws IOException when the next chunk is not available
     */
    public long skip (long n)
    throws IOException {
        int nInt;
        // Clamped so the int arithmetic below cannot overflow.
        if (n > Integer.MAX_VALUE)
            nInt = Integer.MAX_VALUE;
        else
            nInt = (int)n;
        
        if (hasChunk()) {
            int availableInChunk = targetBufferSize - readOffset;
            if (availableInChunk > 0) {
                // there is still data in this chunk
                if (availableInChunk < nInt)
                    nInt = availableInChunk;
                advanceReadOffset (nInt);
                return nInt;
            } else { // no data available in this chunk
                return 0;
            }
        } else {
            throw new IOException("Illegal state: you may not read() while there is no chunk available.");
        }
    }

    // empty

    public void mark (int readLimit) {
    }

    /**
     * Not supported.
     */
    public void reset ()
    throws IOException {
        throw new IOException ("reset() not supported.");
    }

    /**
     * @return false
     */
    public boolean markSupported () {
	return false;
    }

    public int getTargetBufferSize () {
        return targetBufferSize;
    }

    public String toString () {
        return "ChunkedInputStream["
            + "targetBufferSize="+targetBufferSize
            + ",bufferSize="+filled
            + ",readOffset="+readOffset
            + ",isInHeaderReadMode()="+isInHeaderReadMode()
            + ",in="+in
            + ']';
    }

    public ChunkedInputStream (InputStream in) {
        this.in = in;
        buffer = new byte[512];

        resetToHeader();

        // Reads through dataStream go through read(). They throw IOException if they reach a chunk
        // that is not yet fully buffered.
        this.dataStream = new DataInputStream (this);
    }

}
