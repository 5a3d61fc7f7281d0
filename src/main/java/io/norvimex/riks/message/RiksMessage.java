/*
 * Adds the sender's uid to a Message. The message classes use this uid as the sender, as the AAD
 * input and in the signed data.
 */
package io.norvimex.riks.message;

public class RiksMessage extends Message {
    public final String uid;

    public RiksMessage(String uid, Message message) {
        // Copies the three parts from an existing message under the given uid.
        this(uid, message.secret, message.immutable, message.mutable);
    }

    public RiksMessage(String uid, String secret, String immutable, String mutable) {
        super(secret, immutable, mutable);
        this.uid = uid;
    }
}
