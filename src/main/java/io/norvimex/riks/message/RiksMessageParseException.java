/*
 * Checked exception that wraps another exception as its cause.
 */
package io.norvimex.riks.message;

public class RiksMessageParseException extends Exception {

    /**
     * Package-private: only code in this package can construct it.
     */
    RiksMessageParseException(Exception cause) {
        super(cause);
    }
}
