/*
 * Holds an ACCESS_RESP's fields; getDataString joins them without separators into the text that is
 * signed and verified.
 */
package io.norvimex.riks.box;

class Response {
    final String keyId;
    final String sender;
    final String b64Key;

    Response(String keyId, String sender, String b64Key) {
        this.keyId = keyId;
        this.sender = sender;
        this.b64Key = b64Key;
    }

    String getDataString() {
        return "ACCESS_RESP" + "0.4.0-draft1" + keyId + sender + b64Key;
    }
}
