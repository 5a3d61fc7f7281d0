/*
 * Keeps a serializable store of symmetric keys. Local keys are generated per namespace, and
 * external keys are received from others. rekey creates a local key, indexes it by Base64 id,
 * makes it the namespace's current key through currentKeyIDs, records the reverse id-to-namespace
 * link in namespaces, and notifies the listener. getCurrentKeyID creates a key on first use of a
 * namespace. load and save pass the whole object through EncryptedSerialization to a file named
 * after the uid.
 */
package io.norvimex.riks.keys;

import io.norvimex.riks.util.EncryptedSerialization;
import io.norvimex.util.CacheMap;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import org.bouncycastle.util.encoders.Base64;

public class SymKeyCache implements Serializable {

    /**
     * Keys received from others, indexed by Base64 key id and filled only by addExternalSymKey.
     */
    private final CacheMap<String, SymKey> externalKeys;
    private final CacheMap<String, SymKey> localKeys;
    /**
     * Maps namespace to the Base64 id of its current local key. namespaces holds the reverse
     * direction, and rekey updates both together.
     */
    private final CacheMap<String, String> currentKeyIDs;
    private final CacheMap<String, String> namespaces;
    /**
     * transient, so it is not saved. After load it is null until setNewKeyListener is called
     * again, and rekey skips the notification while it is null.
     */
    private transient Consumer<String> newKeyListener;

    public SymKeyCache() {
        externalKeys = new CacheMap<>();
        localKeys = new CacheMap<>();
        currentKeyIDs = new CacheMap<>();
        namespaces = new CacheMap<>();
    }

    /**
     * Earlier keys for the namespace stay in localKeys and namespaces, so messages under older ids
     * can still be looked up. Only the current pointer moves.
     */
    public synchronized void rekey(String namespace) {
        SymKey key = new SymKey();
        byte[] keyId = key.getKeyId();
        String b64KeyId = Base64.toBase64String(keyId);
        localKeys.put(b64KeyId, key);
        currentKeyIDs.put(namespace, b64KeyId);
        namespaces.put(b64KeyId, namespace);
        // The listener runs inside the synchronized method while the cache lock is held.
        if (newKeyListener != null)
            newKeyListener.accept(b64KeyId);
    }

    /** The listener hears the Base64 id of every key generated locally. */
    public void setNewKeyListener(Consumer<String> newKeyListener) {
        this.newKeyListener = newKeyListener;
    }

    private static final String CACHE_EXTENSION = ".cache";

    /**
     * A ClassNotFoundException during deserialization is turned into a null return. Security and
     * I/O errors still propagate.
     */
    public static SymKeyCache load(String path, String uid, String password) throws GeneralSecurityException, IOException {
        try {
            return EncryptedSerialization.load(SymKeyCache.class, getPath(path, uid), password);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Errors are swallowed, and false is returned instead of an exception.
     */
    public boolean save(String path, String uid, String password) {
        try {
            return EncryptedSerialization.save(this, getPath(path, uid), password);
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    /**
     * Joins the directory and uid plus .cache and canonicalizes the result. For example, path
     * /data and uid u1 give /data/u1.cache. getCanonicalPath can throw IOException.
     */
    private static String getPath(String path, String uid) throws IOException {
        return new File(path, uid + CACHE_EXTENSION).getCanonicalPath();
    }

    /**
     * Because of the lazy rekey here, the first call for an unseen namespace creates its key and
     * fires the listener.
     */
    public synchronized String getCurrentKeyID(String namespace) {
        if (!currentKeyIDs.has(namespace))
            rekey(namespace);

        return currentKeyIDs.get(namespace);
    }

    /**
     * Gets or creates the current id and resolves it within the same lock, so a concurrent rekey
     * cannot slip in between.
     */
    public synchronized SymKey getCurrentLocalSymKey(String namespace) {
        return getLocalSymKey(getCurrentKeyID(namespace));
    }

    public synchronized boolean hasLocalSymKey(String b64KeyId) {
        return localKeys.has(b64KeyId);
    }

    public synchronized String getNamespace(String b64KeyID) throws NoSuchElementException {
        return namespaces.get(b64KeyID);
    }

    public synchronized SymKey getLocalSymKey(String b64KeyId) {
        return localKeys.get(b64KeyId);
    }

    public synchronized SymKey[] getAllLocalSymKeys() {
        return localKeys.values().stream().toArray(SymKey[]::new);
    }

    /**
     * Unlike the local-key methods, the external-key methods do not lock on this cache. They rely
     * on externalKeys itself.
     */
    public boolean hasExternalSymKey(String keyId) {
        return externalKeys.has(keyId);
    }

    public SymKey getExternalSymKey(String keyId) {
        return externalKeys.get(keyId);
    }

    public SymKey waitForExternalSymKey(String keyId) throws InterruptedException {
        return externalKeys.waitFor(keyId);
    }

    public SymKey waitForExternalSymKey(String keyId, long timeout) throws InterruptedException {
        return externalKeys.waitFor(keyId, timeout);
    }

    /**
     * The callback type must be both a CacheMap.Callback and Serializable.
     */
    public <T extends CacheMap.Callback<SymKey> & Serializable> void waitForExternalSymKey(String keyId, T callback) {
        externalKeys.waitFor(keyId, callback);
    }

    /**
     * Indexes the key by the Base64 form of its 8-byte id, the same encoding used for local ids.
     */
    public void addExternalSymKey(SymKey key) {
        byte[] keyId = key.getKeyId();
        String b64KeyId = Base64.toBase64String(keyId);
        externalKeys.put(b64KeyId, key);
    }
}
