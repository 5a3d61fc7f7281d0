/*
 * Checks a SignedResponse by rebuilding the base64 data text the signer produced and handing it,
 * the signature and the response's own sender field to a supplied verify function.
 */
package io.norvimex.riks.box;

import io.norvimex.security.publickeylookup.PublicKeyLookupException;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.util.encoders.Base64;

class ResponseVerifier {
    private final VerifyFunction verifyFunction;

    @FunctionalInterface
    interface VerifyFunction {
        boolean verify(String base64Data, String base64Signature, String claimedSender) throws PublicKeyLookupException, CertificateException;
    }

    ResponseVerifier(VerifyFunction verifyFunction){
        if (verifyFunction == null){
            throw new IllegalArgumentException("VerifyFunction cannot be null.");
        }

        this.verifyFunction = verifyFunction;
    }

    boolean verify(SignedResponse response) throws PublicKeyLookupException, CertificateException {
        if (response == null){
            throw new IllegalArgumentException("Response cannot be null.");
        }

        try {
            String b64Data = Base64.toBase64String(response.getDataString().getBytes("UTF-8"));

            // The sender field inside the response decides whose key the signature is checked
            // against; key lookup and certificate errors propagate, and KeySharer.verifyResponse
            // turns them into false.
            return verifyFunction.verify(b64Data, response.b64Signature, response.sender);

        } catch (UnsupportedEncodingException e) {
            //very unlikely to happen
            throw new RuntimeException(e);
        }
    }
}
