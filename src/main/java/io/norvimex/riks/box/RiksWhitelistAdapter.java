package io.norvimex.riks.box;

/** Whitelist that grants every key access request.
 */
public class RiksWhitelistAdapter implements RiksWhitelist {
    /** Returns true if a request should be granted. */
    @Override
    public boolean allowedForKey(String uid, String namespace, String symkey){
        return true;
    }

    /** Called whenever a new key is generated locally. */
    @Override
    public void newKey(String symkey) {
        return;
    }
}
