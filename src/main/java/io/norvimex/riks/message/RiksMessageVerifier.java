/*
 * Checks a signed message by rebuilding the same Base64 data string the signer used. It passes
 * that string, the signature and the message uid as sender to a supplied VerifyFunction and
 * returns its boolean.
 */
package io.norvimex.riks.message;

import io.norvimex.security.publickeylookup.PublicKeyLookupException;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.util.encoders.Base64;

public class RiksMessageVerifier {

    private final VerifyFunction verifyFunction;

    public RiksMessageVerifier(VerifyFunction verifyFunction) {
        if (verifyFunction == null) throw new IllegalArgumentException("VerifyFunction cannot be null.");
        this.verifyFunction = verifyFunction;
    }

    public boolean verify(SignedRiksMessage message) throws PublicKeyLookupException, CertificateException {
        if (message == null) throw new IllegalArgumentException("Message cannot be null.");
        try {
            // The uid inside the message is passed as the sender, so the VerifyFunction decides
            // which key to check against.
            return verifyFunction.verify(
                    Base64.toBase64String(message.getDataString().getBytes("UTF-8")),
                    message.b64Signature,
                    message.uid
            );
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    public interface VerifyFunction {
        boolean verify(String b64data, String b64signature, String sender) throws PublicKeyLookupException, CertificateException;
    }
}
