/*
 * Signs an encrypted message by handing the Base64 of its UTF-8 data string to a supplied
 * SignFunction. It wraps the returned signature into a SignedRiksMessage.
 */
package io.norvimex.riks.message;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

public class RiksMessageSigner {

    private final SignFunction signFunction;

    public RiksMessageSigner(SignFunction signFunction) {
        if (signFunction == null) throw new IllegalArgumentException("SignFunction cannot be null.");
        this.signFunction = signFunction;
    }

    public SignedRiksMessage sign(EncryptedRiksMessage message) throws CryptoException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null.");
        // A SignedRiksMessage is also an EncryptedRiksMessage, so it would pass the parameter
        // type. This check stops it from being signed twice.
        if (message instanceof SignedRiksMessage)
            throw new IllegalArgumentException("Message already signed.");

        try {
            // The string passed to sign is Base64(UTF-8(getDataString())), which must match the
            // value RiksMessageVerifier rebuilds.
            return new SignedRiksMessage(
                    message,
                    signFunction.sign(Base64.toBase64String(message.getDataString().getBytes("UTF-8")))
            );
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    public interface SignFunction {
        String sign(String b64data) throws CryptoException;
    }
}
