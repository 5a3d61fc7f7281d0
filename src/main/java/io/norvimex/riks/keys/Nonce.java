/*
 * Holds a 32-bit message counter as a long and converts it to and from a 4-byte big-endian Base64
 * form. A fresh nonce starts at -1. increment advances the shared counter under a lock and returns
 * an independent snapshot, so the first value handed out is 0 and the last is 2^32-1. Values read
 * from Base64 are zero-padded on the left, so they are never negative.
 */
package io.norvimex.riks.keys;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.util.encoders.Base64;

public class Nonce implements Comparable<Nonce>, Serializable {
    /**
     * Mutable counter. It is changed only by increment, which hands out copies so callers never
     * hold this live value.
     */
    private long nonce;
    /**
     * 2^32-1 = 4294967295, the largest value that fits in the 4 bytes produced by toByteArray.
     */
    private final static long nonceMax = (long) Math.pow(2, 32) - 1;

    public Nonce() {
        // -1 means that nothing has been issued yet. The first increment yields 0.
        this.nonce = -1;
    }

    private Nonce(long nonce) {
        this.nonce = nonce;
    }

    public Nonce(String b64nonce) {
        byte[] nonceBytes = Base64.decode(b64nonce);
        // More than 4 bytes cannot fit in 32 bits. Shorter input, including an empty array, is
        // accepted and padded, so an empty array gives 0.
        if (nonceBytes.length > 4)
            throw new IllegalStateException(String.format("Numbers longer than %d bits not allowed.", 32));

        this.nonce = bytesToLong(nonceBytes);
    }

    /**
     * Synchronized so that two callers sharing one key never receive the same value. For example,
     * a counter at 5 becomes 6, and the call returns a new Nonce(6). Once the counter reaches
     * nonceMax, every further call throws.
     */
    public synchronized Nonce increment() throws IllegalStateException {
        if (nonce >= nonceMax)
            throw new IllegalStateException(String.format("Nonces longer than %d bits not allowed. Key has now expired", 32));

        nonce++;
        return new Nonce(nonce);
    }

    public byte[] toByteArray() throws IllegalStateException {
        // Rejects -1 (never incremented) and anything above 32 bits before truncating to 4 bytes.
        if (nonce < 0 || nonce > nonceMax)
            throw new IllegalStateException("Nonce out of bounds.");

        // The long is written big-endian into 8 bytes. Because the value fits in 32 bits, the top
        // 4 bytes are zero and only the low 4 are kept. For example, 258 becomes 00 00 00 00 00 00
        // 01 02, which yields 00 00 01 02.
        byte[] longBuf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(nonce).array();

        byte[] buf = new byte[4];
        System.arraycopy(longBuf, 4, buf, 0, 4);

        return buf;
    }

    public long getLongRepresentation() {
        return nonce;
    }

    @Override
    public String toString() {
        // Throws for a nonce still at -1, since toByteArray rejects it.
        return Base64.toBase64String(this.toByteArray());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Nonce && this.nonce == ((Nonce) other).nonce;
    }

    @Override
    public int compareTo(Nonce o) {
        return Long.compare(this.nonce, o.nonce);
    }

    /**
     * Right-aligns the input in 8 zero bytes and reads a big-endian long. For example, {01, 02}
     * becomes 00 00 00 00 00 00 01 02, which is 258.
     */
    private long bytesToLong(byte[] bytes) {
        byte[] tmp = new byte[8];
        System.arraycopy(bytes, 0, tmp, 8 - bytes.length, bytes.length);
        ByteBuffer conversionBuffer = ByteBuffer.allocate(8);
        conversionBuffer.put(tmp, 0, tmp.length);
        // flip resets the position to 0 so that getLong reads the 8 bytes just written.
        conversionBuffer.flip();
        return conversionBuffer.getLong();
    }
}
