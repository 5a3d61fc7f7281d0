/*
 * Holds an immutable message with three text parts: secret, integrity-protected and mutable. Null
 * parts become empty strings, and each with-method returns a new copy rather than changing this
 * one.
 */
package io.norvimex.riks.message;

public class Message {
    public final String secret;
    public final String immutable;
    public final String mutable;

    public Message() {
        this.secret = "";
        this.immutable = "";
        this.mutable = "";
    }

    public Message(String secretData, String immutableData, String mutableData) {
        // Nulls are replaced with "" so that later concatenation and encryption never see null.
        this.secret = secretData != null ? secretData : "";
        this.immutable = immutableData != null ? immutableData : "";
        this.mutable = mutableData != null ? mutableData : "";
    }

    /**
     * Returns a copy with only the secret part replaced, and the same holds for the two methods
     * below.
     */
    public Message secret(String secretData) {
        return new Message(secretData, this.immutable, this.mutable);
    }

    public Message immutable(String immutableData) {
        return new Message(this.secret, immutableData, this.mutable);
    }

    public Message mutable(String mutableData) {
        return new Message(this.secret, this.immutable, mutableData);
    }
}
