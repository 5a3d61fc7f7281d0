package io.norvimex.riks.keys;

/**
 * Checked exception reporting an expired symmetric key, built from a message only within its
 * package.
 */
public class SymKeyExpiredException extends Exception {
    SymKeyExpiredException(String message) {
        super(message);
    }
}
