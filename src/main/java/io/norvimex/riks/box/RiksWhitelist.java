package io.norvimex.riks.box;

/** The whitelist used to quickly determine if key access
 *  requests should be granted based on the request's UID.
 *  The implementation of this interface must be thread-safe.
 */
public interface RiksWhitelist {

    /** Returns true if a request should be granted. */
    boolean allowedForKey(String uid, String namespace, String symkey);

    /** Called whenever a new key is generated locally. */
    void newKey(String symkey);
}
