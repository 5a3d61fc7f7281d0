/*
 * Rejects reused message nonces per key id with a sliding window. Each key id gets its own
 * ReplayWindow on first use, holding the highest nonce seen and a ring of windowSize flags indexed
 * by nonce modulo windowSize. check advances the window for newer nonces and looks up the flags
 * for older ones, all under the protector's lock. The whole object, windows included, is saved and
 * loaded as an encrypted serialized file named uid plus ".replay", so a loaded protector keeps the
 * window size it was saved with.
 */
package io.norvimex.riks.box;

import io.norvimex.riks.keys.Nonce;
import io.norvimex.riks.util.EncryptedSerialization;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class ReplayProtector implements Serializable {
    private final int windowSize;
    private final Map<String, ReplayWindow> replayWindows = new HashMap<>();

    private static final String REPLAY_PROTECTOR_EXTENSION = ".replay";

    ReplayProtector(int windowSize) {
        this.windowSize = windowSize;
    }

    synchronized void check(String keyId, Nonce nonce) throws ReplayException, NonceOutsideReplayWindowException {
        if (!replayWindows.containsKey(keyId)) {
            replayWindows.put(keyId, new ReplayWindow());
        }
        replayWindows.get(keyId).check(nonce);
    }

    /**
     * ClassNotFoundException becomes an unchecked exception; I/O and security errors propagate as
     * checked exceptions, which RiksKit answers by building a fresh protector.
     */
    static ReplayProtector load(String path, String uid, String password) throws GeneralSecurityException, IOException {
        try {
            return EncryptedSerialization.load(ReplayProtector.class, getPath(path, uid), password);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("ReplayProtector::load cannot find ReplayProtector.class.");
        }

    }

    boolean save(String path, String uid, String password) {
        try {
            return EncryptedSerialization.save(
                    this, getPath(path, uid), password);
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    synchronized void reset() {
        replayWindows.values().forEach(ReplayWindow::reset);
    }

    synchronized void reset(String keyId) {
        if (replayWindows.containsKey(keyId)) {
            replayWindows.get(keyId).reset();
        }
    }

    private static String getPath(String path, String uid) throws IOException {
        return new File(path, uid + REPLAY_PROTECTOR_EXTENSION).getCanonicalPath();
    }

    private class ReplayWindow implements Serializable {
        final boolean[] window;
        Nonce currentNonce = new Nonce();

        ReplayWindow() {
            window = new boolean[windowSize];
        }

        void check(Nonce nonce) throws ReplayException, NonceOutsideReplayWindowException {
            long current = currentNonce.getLongRepresentation();
            long next = nonce.getLongRepresentation();

            // Example with windowSize 1000 and current 1000: next 1003 gives fromIndex 1 and
            // toIndex 3, so slots 1 and 2 for the skipped nonces 1001 and 1002 are cleared,
            // current becomes 1003 and slot 3 is set.
            int fromIndex = Math.floorMod(current + 1, windowSize);
            int toIndex = Math.floorMod(next, windowSize);

            if (next == current) {  //nonce == currentNonce
                throw new ReplayException("Nonce has already been used.");
            } else if (next > current) {    //nonce > currentNonce
                if (next < current + windowSize) {              //nonce is within [currentNonce+1 .. currentNonce+W-1]
                    if (toIndex >= fromIndex) {                      //[fromIndex .. toIndex-1] is contiguous
                        Arrays.fill(window, fromIndex, toIndex, false);
                    } else {                                        //[fromIndex .. W-1] U [0 .. toIndex-1] wraps around
                        // Example: current 1998 and next 2002 give fromIndex 999 and toIndex 2, so
                        // slot 999 and then slots 0 and 1 are cleared.
                        Arrays.fill(window, fromIndex, windowSize, false);
                        Arrays.fill(window, 0, toIndex, false);

                    }
                } else { //nonce >= currentNonce + W
                    // A jump of a whole window or more leaves every old flag stale, so all of them
                    // are cleared.
                    Arrays.fill(window, 0, windowSize, false);
                }
                currentNonce = nonce;
            } else { //nonce < currentNonce
                // Example: with current 1003 and windowSize 1000, nonce 3 is rejected here, while
                // 998 is checked against slot 998.
                if (next <= current - windowSize) { //nonce <= currentNonce - W
                    throw new NonceOutsideReplayWindowException("Nonce is outside the range of the replay window.");
                } else if (window[toIndex]) {   //already in window
                    throw new ReplayException("Nonce has already been used.");
                }
            }

            // Only accepted nonces reach this line; marking the slot makes a later repeat fail the
            // window[toIndex] test.
            window[toIndex] = true;
        }

        void reset() {
            Arrays.fill(window, 0, windowSize, false);
            currentNonce = new Nonce();
        }

    }
}
