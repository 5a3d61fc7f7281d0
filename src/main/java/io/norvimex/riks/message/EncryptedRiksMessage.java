/*
 * Extends a user message with the nonce and Base64 key id used to encrypt it. It builds the exact
 * string that signing and verification both hash over.
 */
package io.norvimex.riks.message;

import io.norvimex.riks.keys.Nonce;

public class EncryptedRiksMessage extends RiksMessage {
    public final Nonce nonce;
    public final String keyId;

    EncryptedRiksMessage(String uid, String secret, String immutable, String mutable, Nonce nonce, String keyId) {
        super(uid, secret, immutable, mutable);
        this.nonce = nonce;
        this.keyId = keyId;
    }

    /**
     * Concatenates the constant tags, key id, sender uid, nonce (through Nonce.toString, which
     * gives Base64), ciphertext and immutable data. The mutable field is left out, so changing it
     * does not affect the signature. The signer and verifier must both use this same order.
     */
    String getDataString() {
        return  "SYM_MSG" + "0.4.0-draft1" +
                keyId +
                uid +
                nonce +
                secret +
                immutable;
    }
}
