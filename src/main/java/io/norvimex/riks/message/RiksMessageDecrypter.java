/*
 * Turns an encrypted message back into plaintext with a fixed key and nonce, or with a
 * caller-supplied DecryptFunction. Only the secret part is decrypted. The uid, immutable and
 * mutable parts pass through unchanged.
 */
package io.norvimex.riks.message;

import io.norvimex.riks.keys.Nonce;
import io.norvimex.riks.keys.SymKey;
import io.norvimex.riks.util.Crypto;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.encoders.Base64;

public class RiksMessageDecrypter {


    private final DecryptFunction decryptFunction;

    public RiksMessageDecrypter(SymKey key, Nonce nonce) {
        // Both checks run when the decrypter is built, so the lambda below can use key and nonce
        // without null checks.
        if (key == null) throw new IllegalArgumentException("Key cannot be null.");
        if (nonce == null)
            throw new IllegalArgumentException("nonce cannot be null");
        // The nonce captured here is used for every message this decrypter handles. It is not
        // taken from the message's own nonce field.
        decryptFunction = (message) -> new RiksMessage(
                message.uid,
                decrypt(message.secret, key, nonce, message.uid),
                message.immutable,
                message.mutable);
    }

    /**
     * No null check here, unlike the key-based constructor. A null function would fail only when
     * decrypt is called.
     */
    public RiksMessageDecrypter(DecryptFunction decryptFunction) {
        this.decryptFunction = decryptFunction;
    }

    public RiksMessage decrypt(EncryptedRiksMessage message) throws InvalidCipherTextException {
        if (message == null)
            throw new IllegalArgumentException("Message cannot be null");

        return decryptFunction.decrypt(message);
    }

    /**
     * Decodes the Base64 ciphertext and decrypts it with an IV derived from the key and nonce and
     * with the uid as AAD. The uid must therefore match the one used when encrypting. A mismatch
     * or tampering shows up as InvalidCipherTextException.
     */
    private String decrypt(String b64encrypted, SymKey key, Nonce nonce, String uid) throws InvalidCipherTextException {
        try {
            byte[] decrypted = Crypto.decrypt(
                    key.getKeyBytes(),
                    Base64.decode(b64encrypted),
                    Crypto.getIV(key, nonce),
                    Crypto.getAAD(uid));
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this wrapper only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    interface DecryptFunction {
        RiksMessage decrypt(EncryptedRiksMessage message) throws InvalidCipherTextException;
    }
}
