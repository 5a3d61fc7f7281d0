/*
 * Signals a nonce too far below the newest accepted one to be checked.
 */
package io.norvimex.riks.box;

public class NonceOutsideReplayWindowException extends Exception {
    NonceOutsideReplayWindowException(String message) {
        super(message);
    }
}
