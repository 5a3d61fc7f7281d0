/*
 * Signals that a nonce was already accepted for that key.
 */
package io.norvimex.riks.box;

public class ReplayException extends Exception {
    ReplayException(String message) {
        super(message);
    }
}
