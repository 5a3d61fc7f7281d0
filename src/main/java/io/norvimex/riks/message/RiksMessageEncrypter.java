/*
 * Encrypts the secret part of a message with a local symmetric key or a supplied EncryptFunction.
 * It returns an EncryptedRiksMessage that carries the nonce and Base64 key id the receiver needs.
 * Each message draws its own nonce from the key's counter, so the same key never reuses an IV.
 */
package io.norvimex.riks.message;

import io.norvimex.riks.keys.Nonce;
import io.norvimex.riks.keys.SymKey;
import io.norvimex.riks.keys.SymKeyExpiredException;
import io.norvimex.riks.util.Crypto;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.encoders.Base64;

public class RiksMessageEncrypter {


    private final EncryptFunction encryptFunction;


    public RiksMessageEncrypter(SymKey key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        // The key id is encoded once here rather than on every message.
        byte[] keyId = key.getKeyId();
        String b64KeyId = Base64.toBase64String(keyId);

        encryptFunction = (message) -> {
            // Draws a fresh nonce before encrypting, and the same nonce is stored in the result.
            // This throws IllegalStateException for a received key, which has no counter, or once
            // the counter is exhausted.
            final Nonce nonce = key.nextNonce();
            return new EncryptedRiksMessage(
                    message.uid,
                    encrypt(message.secret, key, nonce, message.uid),
                    message.immutable,
                    message.mutable,
                    nonce,
                    b64KeyId);
        };
    }

    public RiksMessageEncrypter(EncryptFunction encryptFunction) {
        this.encryptFunction = encryptFunction;
    }

    public EncryptedRiksMessage encrypt(RiksMessage message) throws InvalidCipherTextException, SymKeyExpiredException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null.");
        // Also rejects SignedRiksMessage, which extends EncryptedRiksMessage, so ciphertext is
        // never encrypted a second time.
        if (message instanceof EncryptedRiksMessage)
            throw new IllegalArgumentException("Message already encrypted.");

        return encryptFunction.encrypt(message);
    }

    /**
     * Mirrors the decrypter: UTF-8 bytes are encrypted under the IV from the key and nonce and the
     * AAD from the uid, then Base64 encoded for the secret field.
     */
    private String encrypt(String data, SymKey key, Nonce nonce, String uid) throws InvalidCipherTextException {
        try {
            byte[] encrypted = Crypto.encrypt(
                    key.getKeyBytes(),
                    data.getBytes("UTF-8"),
                    Crypto.getIV(key, nonce),
                    Crypto.getAAD(uid));
            return Base64.toBase64String(encrypted);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    public interface EncryptFunction {
        EncryptedRiksMessage encrypt(RiksMessage message) throws InvalidCipherTextException, SymKeyExpiredException;
    }
}
