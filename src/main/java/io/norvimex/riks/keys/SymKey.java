/*
 * Holds a symmetric key with an 8-byte id and, for locally generated keys only, a nonce counter.
 * The no-argument constructor creates a random 8-byte id and a random 32-byte key with a fresh
 * counter. The Base64 constructor rebuilds a received key with no counter, so nextNonce throws for
 * it and the key can only decrypt.
 */
package io.norvimex.riks.keys;

import io.norvimex.security.Crypto;

import java.io.Serializable;

import org.bouncycastle.util.encoders.Base64;

public class SymKey implements Serializable {
    private final byte[] keyId;
    private final byte[] key;
    private final Nonce nonce;

    /**
     * The nonce starts at -1, so the first nextNonce returns 0.
     */
    public SymKey() {
        this.keyId = Crypto.generateRandom(8);
        this.key = Crypto.generateRandom(32);
        this.nonce = new Nonce();
    }

    public SymKey(String b64KeyId, String b64Key) {
        byte[] keyIdBytes = Base64.decode(b64KeyId);
        // Only the id length is checked here. The key bytes are taken as decoded.
        if (keyIdBytes.length != 8)
            throw new IllegalStateException("Key ID must be 8 bytes.");

        this.keyId = keyIdBytes;
        this.key = Base64.decode(b64Key);
        // A null nonce marks the key as received. nextNonce relies on this to refuse encryption
        // with it.
        this.nonce = null;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public byte[] getKeyBytes() {
        return key;
    }

    public String getKeyBase64() {
        return Base64.toBase64String(key);
    }

    /**
     * Delegates to the shared counter. It can also throw once 2^32 nonces have been issued,
     * through Nonce.increment.
     */
    public Nonce nextNonce() throws IllegalStateException {
        if (nonce == null)
            throw new IllegalStateException("Key used for decryption.");


        return nonce.increment();
    }
}
