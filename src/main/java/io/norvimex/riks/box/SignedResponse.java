/*
 * Represents a signed access response and converts it to and from a Values key map.
 * getMessageStructure writes the action tag, version tag, key id, sender, Base64 key and
 * signature. fromMessageStructure first runs verifyMessageStructure and then reads the same keys
 * back, so the two methods form a round trip. The key id, sender and key fields come from
 * Response.
 */
package io.norvimex.riks.box;

import io.norvimex.outbox.Values;

class SignedResponse extends Response {
    /**
     * Base64 signature, carried alongside the Response fields and written under SIGNATURE.
     */
    final String b64Signature;

    /**
     * Copies keyId, sender and b64Key out of an existing response and attaches the signature.
     */
    SignedResponse(Response response, String b64Signature) {
        this(response.keyId, response.sender, response.b64Key, b64Signature);
    }

    SignedResponse(String keyId, String sender, String b64Key, String b64Signature) {
        super(keyId, sender, b64Key);
        this.b64Signature = b64Signature;
    }

    /**
     * The ACTION and VERSION values here must match the literals checked in
     * verifyMessageStructure, or a structure built here would be rejected on the way back in.
     */
    Values getMessageStructure() {
        return Values.init()
                .set("ACTION", "ACCESS_RESP")
                .set("VERSION", "0.4.0-draft1")
                .set("KEY_ID", keyId)
                .set("SENDER", sender)
                .set("KEY", b64Key)
                .set("SIGNATURE", b64Signature);
    }

    /**
     * Each key's presence is checked before getString reads it. The structure passes only if
     * ACTION is ACCESS_RESP, VERSION is 0.4.0-draft1 and all four payload keys are present. Extra
     * keys are ignored.
     */
    private static boolean verifyMessageStructure(Values messageStructure) {
        if (!messageStructure.containsKey("ACTION"))
            return false;
        if (!messageStructure.getString("ACTION").equals("ACCESS_RESP"))
            return false;
        if (!messageStructure.containsKey("VERSION"))
            return false;
        if (!messageStructure.getString("VERSION").equals("0.4.0-draft1"))
            return false;
        if (!messageStructure.containsKey("KEY_ID") ||
            !messageStructure.containsKey("SENDER") ||
            !messageStructure.containsKey("KEY") ||
            !messageStructure.containsKey("SIGNATURE"))
            return false;

        //everything OK with the message structure
        return true;
    }

    /**
     * Throws IllegalArgumentException for any structure that fails verification, so callers get a
     * fully populated response or an exception.
     */
    static SignedResponse fromMessageStructure(Values messageStructure) {
        if (!verifyMessageStructure(messageStructure))
            throw new IllegalArgumentException("Message structure is not a valid message structure.");

        String keyId = messageStructure.getString("KEY_ID");
        String sender = messageStructure.getString("SENDER");
        String b64Key = messageStructure.getString("KEY");
        String b64Signature = messageStructure.getString("SIGNATURE");

        return new SignedResponse(keyId, sender, b64Key, b64Signature);
    }
}
