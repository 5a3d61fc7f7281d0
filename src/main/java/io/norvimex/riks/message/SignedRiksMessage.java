/*
 * Adds a Base64 signature to an encrypted message and converts it to and from JSON. getEncoded
 * builds a Values map with nine keys and stringifies it. decode parses JSON, checks the action,
 * version and required keys, and rebuilds the object, with the nonce decoded from Base64.
 * getEncoded followed by decode gives back the same field values.
 */
package io.norvimex.riks.message;

import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;
import io.norvimex.riks.keys.Nonce;

public class SignedRiksMessage extends EncryptedRiksMessage {
    /**
     * Signature over the Base64 data string of the encrypted message, written under SIGNATURE.
     */
    final String b64Signature;

    SignedRiksMessage(EncryptedRiksMessage message, String b64Signature) {
        this(message.uid, message.secret, message.immutable, message.mutable, message.nonce, message.keyId, b64Signature);
    }

    SignedRiksMessage(String uid, String secret, String immutable, String mutable, Nonce nonce, String keyId, String b64Signature) {
        super(uid, secret, immutable, mutable, nonce, keyId);
        this.b64Signature = b64Signature;
    }

    /**
     * NONCE is written through Nonce.toString, so it requires a nonce between 0 and 2^32-1, or
     * building the map throws.
     */
    Values getMessageStructure() {
        return Values.init()
                .set("ACTION", "SYM_MSG")
                .set("VERSION", "0.4.0-draft1")
                .set("KEY_ID", keyId)
                .set("SENDER", uid)
                .set("CIPHER_TEXT", secret)
                .set("INTEGRITY_PROTECTED", immutable)
                .set("MUTABLE", mutable)
                .set("NONCE", nonce.toString())
                .set("SIGNATURE", b64Signature);
    }

    public String getEncoded() {
        return Util.JSONStringify(getMessageStructure());
    }

    /**
     * Reads ACTION and VERSION only after checking that each is present. Any of the seven payload
     * keys being absent makes the structure invalid.
     */
    private static boolean verifyMessageStructure(Values messageStructure) {
        if (!messageStructure.containsKey("ACTION"))
            return false;
        if (!messageStructure.getString("ACTION").equals("SYM_MSG"))
            return false;
        if (!messageStructure.containsKey("VERSION"))
            return false;
        if (!messageStructure.getString("VERSION").equals("0.4.0-draft1"))
            return false;
        if (!messageStructure.containsKey("KEY_ID") ||
                !messageStructure.containsKey("SENDER") ||
                !messageStructure.containsKey("CIPHER_TEXT") ||
                !messageStructure.containsKey("INTEGRITY_PROTECTED") ||
                !messageStructure.containsKey("MUTABLE") ||
                !messageStructure.containsKey("NONCE") ||
                !messageStructure.containsKey("SIGNATURE"))
            return false;

        //everything OK with the message structure
        return true;
    }

    /**
     * Throws IllegalArgumentException for an invalid structure. Base64 over 4 bytes in NONCE
     * throws IllegalStateException from the Nonce constructor.
     */
    static SignedRiksMessage fromMessageStructure(Values message) {
        if (!verifyMessageStructure(message))
            throw new IllegalArgumentException("Message structure is not a valid message structure.");

        String uid = message.getString("SENDER");
        String secret = message.getString("CIPHER_TEXT");
        String immutable = message.getString("INTEGRITY_PROTECTED");
        String mutable = message.getString("MUTABLE");
        String nonceb64 = message.getString("NONCE");
        Nonce nonce = new Nonce(nonceb64);
        String keyId = message.getString("KEY_ID");
        String b64Signature = message.getString("SIGNATURE");

        return new SignedRiksMessage(
                uid,
                secret,
                immutable,
                mutable,
                nonce,
                keyId,
                b64Signature
        );
    }

    /**
     * Parses the JSON text into Values and then applies the same validation as
     * fromMessageStructure.
     */
    public static SignedRiksMessage decode(String encodedMessage) {
        return fromMessageStructure(Values.init(Util.JSONParse(encodedMessage)));
    }
}
