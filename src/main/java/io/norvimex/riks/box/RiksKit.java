/*
 * Ties message encryption, decryption and key exchange together for one CryptoBox identity. The
 * constructor loads the configuration, the symmetric key cache and the replay protector from disk,
 * falling back to fresh objects. It builds a KeySharer over the same cache and registers a
 * shutdown hook that saves all three. Outgoing messages are wrapped, encrypted with the
 * namespace's current local key and signed. Incoming ones are decoded, replay-checked and
 * signature-checked, then decrypted once the key is in the cache, with a request sent if needed;
 * the asynchronous methods run on the Worker pool and report through callbacks.
 */
package io.norvimex.riks.box;

import io.norvimex.cryptobox.CryptoBox;
import io.norvimex.riks.keys.SymKey;
import io.norvimex.riks.keys.SymKeyCache;
import io.norvimex.riks.keys.SymKeyExpiredException;
import io.norvimex.riks.message.EncryptedRiksMessage;
import io.norvimex.riks.message.Message;
import io.norvimex.riks.message.RiksMessage;
import io.norvimex.riks.message.RiksMessageDecrypter;
import io.norvimex.riks.message.RiksMessageEncrypter;
import io.norvimex.riks.message.RiksMessageSigner;
import io.norvimex.riks.message.RiksMessageVerifier;
import io.norvimex.riks.message.SignedRiksMessage;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;
import io.norvimex.util.CacheMap;
import io.norvimex.util.Worker;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.crypto.CryptoException;

public class RiksKit {
    public final String uid;
    private final Configuration configuration;
    private final SymKeyCache cache;
    private final KeySharer keySharer;
    private final ReplayProtector nonceValidator;

    private final RiksMessageSigner.SignFunction signFunction;
    private final RiksMessageVerifier.VerifyFunction verifyFunction;

    /**
     * The configuration file is read from and written to this fixed directory; PERSISTENCE_PATH
     * applies only to the cache and replay files.
     */
    private static final String CONFIGURATION_PATH = "./test_data/";

    public RiksKit(CryptoBox cryptobox, RiksWhitelist whitelist) {
        uid = cryptobox.getUID();

        // Must come first: the cache and the replay protector read their path and password from
        // it, and KeySharer reads KEY_RELAY_ENABLED from it.
        this.configuration = initConfiguration();

        this.cache = initSymKeyCache();
        // Each key the cache reports as new is passed on to the whitelist's newKey.
        cache.setNewKeyListener(whitelist::newKey);

        keySharer = new KeySharer(cryptobox, cache, whitelist, configuration);
        this.nonceValidator = initNonceValidator();
        signFunction = cryptobox::sign;
        verifyFunction = cryptobox::verify;

        // Register shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(this::onShutdown));
    }

    private Configuration initConfiguration() {
        try {
            return Configuration.load(CONFIGURATION_PATH, uid);
        } catch (IOException e) {
            return new Configuration();
        }
    }

    private SymKeyCache initSymKeyCache() {
        try {
            return SymKeyCache.load(
                    configuration.getString(Configuration.Property.PERSISTENCE_PATH), uid,
                    configuration.getString(Configuration.Property.PERSISTENCE_PASSWORD));
        } catch (GeneralSecurityException | IOException e) {
            return new SymKeyCache();
        }
    }

    private ReplayProtector initNonceValidator() {
        try {
            return ReplayProtector.load(
                configuration.getString(Configuration.Property.PERSISTENCE_PATH), uid,
                configuration.getString(Configuration.Property.PERSISTENCE_PASSWORD));
        } catch (GeneralSecurityException | IOException e) {
            // The configured window size is used only when no saved protector can be loaded.
            return new ReplayProtector(configuration.getInteger(Configuration.Property.NONCE_VALIDATOR_WINDOW_SIZE));
        }
    }

    /**
     * Runs in the JVM shutdown hook; the boolean results of the saves are ignored, so a failed
     * write goes unnoticed.
     */
    private void onShutdown() {
        // Store key configuration
        configuration.save(CONFIGURATION_PATH, uid);

        // Persistence on shutdown
        cache.save(
                configuration.getString(Configuration.Property.PERSISTENCE_PATH),
                uid,
                configuration.getString(Configuration.Property.PERSISTENCE_PASSWORD));

        nonceValidator.save(
                configuration.getString(Configuration.Property.PERSISTENCE_PATH),
                uid,
                configuration.getString(Configuration.Property.PERSISTENCE_PASSWORD));
    }

    public String encryptMessage(Message message, String namespace) throws CryptoException, SymKeyExpiredException {

        //create riks-message wrapper
        RiksMessage riksMessage = new RiksMessage(uid, message);

        //encrypt
        RiksMessageEncrypter encrypter = new RiksMessageEncrypter(cache.getCurrentLocalSymKey(namespace));
        // Encryption uses the key the cache holds as current for the namespace when this line
        // runs, so a later rekey does not change this message.
        EncryptedRiksMessage encryptedRiksMessage = encrypter.encrypt(riksMessage);

        //sign
        RiksMessageSigner signer = new RiksMessageSigner(signFunction);
        return signer.sign(encryptedRiksMessage).getEncoded();

    }

    public void encryptMessageAsync(Message message, String namespace, EncryptionCallback callback) {
        //submits a runnable-object to the default worker-thread-pool
        Worker.submit(()->{
            try {
                // On success the callback gets the encoded message and null; any exception in the
                // try, including one thrown by the callback itself, leads to a call with null and
                // the exception.
                callback.callback(encryptMessage(message, namespace), null);
            } catch (Exception e) {
                callback.callback(null, e);
            }

        });
    }

    public Message decryptMessage(String messageString) throws Exception {
        AtomicReference<Message> decryptedMessage = new AtomicReference<>();
        AtomicReference<Exception> exception = new AtomicReference<>();

        //block until the callback has returned
        Semaphore semaphore = new Semaphore(0);

        // The semaphore starts with no permits, so acquire returns only after the callback has
        // released one; the AtomicReferences carry the result from the worker thread back to the
        // caller.
        decryptMessageAsync(messageString, (DecryptionCallback & Serializable) (d, e)->{
            decryptedMessage.set(d);
            exception.set(e);
            semaphore.release();
        });

        //wait for the callback to release the semaphore
        semaphore.acquire();

        //throw exception if callback has caught a decryption error
        if (exception.get() != null){
            // Failures from the worker, such as a replayed nonce or a bad signature, are rethrown
            // on the caller's thread.
            throw exception.get();
        }

        //return decrypted message
        return decryptedMessage.get();
    }

    public <T extends DecryptionCallback & Serializable> void decryptMessageAsync(
            final String message,
            final T callback
    ) {
        //submits a runnable-object to the default worker-thread-pool
        Worker.submit(()->{
            // A failure in decoding, the replay check, the signature check or the key lookup ends
            // in the outer catch, which calls the callback with null and the exception.
            try {
                //decode signed message
                SignedRiksMessage signedRiksMessage = SignedRiksMessage.decode(message);

                //nonce validation
                nonceValidator.check(signedRiksMessage.keyId, signedRiksMessage.nonce);

                //verify signature
                RiksMessageVerifier verifier = new RiksMessageVerifier(verifyFunction);
                if (!verifier.verify(signedRiksMessage)) {
                    throw new SignatureException("Message signature could not be verified.");
                }

                //check if key exists
                if (!cache.hasExternalSymKey(signedRiksMessage.keyId)) {
                    // When the key id is not among the external keys, a request goes to the
                    // message's uid if automatic query is on; otherwise the message fails with a
                    // PublicKeyLookupException.
                    if (configuration.getBoolean(Configuration.Property.AUTOMATIC_QUERY_ENABLED)) {

                        // Query for key
                        keySharer.requestKey(signedRiksMessage.keyId, signedRiksMessage.uid);
                    } else {
                        //key doesn't exist in cache and automatic query is not enabled
                        throw new PublicKeyLookupException("Key not in cache. Automatic key query is not enabled.");
                    }
                }

                //add callback upon key
                cache.waitForExternalSymKey(signedRiksMessage.keyId, (CacheMap.Callback<SymKey> & Serializable) symKey->{
                    // Decryption runs inside the callback given to waitForExternalSymKey, both
                    // when the key was already cached and after a request was sent; its errors
                    // reach the same decryption callback.
                    try{
                        //decrypt the message
                        RiksMessageDecrypter decrypter = new RiksMessageDecrypter(symKey, signedRiksMessage.nonce);
                        callback.callback(decrypter.decrypt(signedRiksMessage), null);

                    } catch (Exception e){ //catch all errors
                        callback.callback(null, e);
                    }
                });
            } catch (Exception e) {
                //report any failure to the callback
                callback.callback(null, e);
            }
        });
    }

    @FunctionalInterface
    public interface DecryptionCallback {
        void callback(Message message, Exception e);
    }

    @FunctionalInterface
    public interface EncryptionCallback {
        void callback(String encryptedMessage, Exception e);
    }

    /**
     * Sends a request and then waits on the cache for the key with the given timeout; KeySharer
     * handles the response itself.
     */
    public void queryForKey(String uid, String keyid, int timeout) throws InterruptedException {
        keySharer.requestKey(keyid, uid);
        cache.waitForExternalSymKey(keyid, timeout);
    }

    //shares the key with the recipient without waiting for a request
    public void preShareKey(String recipientUid, String keyID) throws KeySharer.KeySharingException {
        // Applies the same existence and whitelist checks as an incoming request, then sends the
        // signed response on the caller's thread.
        keySharer.verifyKeyShare(keyID, recipientUid);
        keySharer.sendAccessResp(keyID, recipientUid);
    }

    /** Replaces the current local key with a new one in the namespace .*/
    public void rekey(String namespace) {
        cache.rekey(namespace);
    }

    public void resetReplayProtector(String namespace) {
        // Resets only the window of the namespace's current local key id; windows of other key ids
        // keep their state.
        nonceValidator.reset(cache.getCurrentKeyID(namespace));
    }

    public void resetReplayProtector() {
        nonceValidator.reset();
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
