/*
 * Signs a Response by passing the base64 form of its UTF-8 data string to a supplied sign function
 * and wrapping the returned signature, together with the response, in a SignedResponse.
 */
package io.norvimex.riks.box;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

class ResponseSigner {
    private final SignFunction signFunction;

    @FunctionalInterface
    interface SignFunction {
        String sign(String base64Data) throws CryptoException;
    }

    ResponseSigner(SignFunction signFunction){
        if (signFunction == null){
            throw new IllegalArgumentException("SignFunction cannot be null.");
        }

        this.signFunction = signFunction;
    }

    SignedResponse sign(Response response) throws CryptoException {
        if (response == null){
            throw new IllegalArgumentException("Response cannot be null.");
        }
        if (response instanceof SignedResponse) {
            throw new IllegalArgumentException("Response is already signed.");
        }

        try {
            // ResponseVerifier rebuilds exactly this base64 text from the response fields, so both
            // sides must encode the data string the same way.
            String b64Signature = signFunction.sign(Base64.toBase64String(response.getDataString().getBytes("UTF-8")));

            return new SignedResponse(response, b64Signature);


        } catch (UnsupportedEncodingException e) {
            //very unlikely to happen
            throw new RuntimeException(e);
        }
    }
}
