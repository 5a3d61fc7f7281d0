/*
 * Runs each message layer by hand: it encrypts a RiksMessage under a fresh SymKey, signs and
 * encodes it to JSON, decodes and verifies it with the same box, then decrypts it. It also checks
 * that a message missing its SIGNATURE field is refused at decode time, and that decrypting with
 * another nonce fails.
 */
package io.norvimex.riks.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.norvimex.cryptobox.CryptoBox;
import io.norvimex.riks.keys.SymKey;

import java.util.List;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MessageLayerTest {

    @Test
    void piecesEncryptSignEncodeVerifyAndDecryptOnTheirOwn() throws Exception {
        CryptoBox box = new CryptoBox("layer-alice");
        SymKey key = new SymKey();
        Message message = new Message().secret("secret").immutable("signed").mutable("free");

        EncryptedRiksMessage encrypted = new RiksMessageEncrypter(key).encrypt(new RiksMessage("layer-alice", message));
        String encoded = new RiksMessageSigner(box::sign).sign(encrypted).getEncoded();
        SignedRiksMessage decoded = SignedRiksMessage.decode(encoded);
        assertTrue(new RiksMessageVerifier(box::verify).verify(decoded));
        JSONObject unsigned = new JSONObject(encoded);
        unsigned.remove("SIGNATURE");
        // Without a SIGNATURE field, decode throws IllegalArgumentException before any
        // verification runs.
        assertThrows(IllegalArgumentException.class, () -> SignedRiksMessage.decode(unsigned.toString()));

        RiksMessage decrypted = new RiksMessageDecrypter(key, decoded.nonce).decrypt(decoded);
        assertEquals(List.of("secret", "signed", "free"), List.of(decrypted.secret, decrypted.immutable, decrypted.mutable));
        // With a nonce other than decoded.nonce, the IV changes, so the GCM tag check throws
        // InvalidCipherTextException.
        assertThrows(InvalidCipherTextException.class, () -> new RiksMessageDecrypter(key, key.nextNonce()).decrypt(decoded));
    }
}
