/*
 * Drives RiksKit end to end over the in-process CryptoBox network. Each test builds its kits
 * through kit(), which first deletes the .cache, .replay and .cfg files a uid left under
 * ./test_data/ and can write configuration lines, so runs do not inherit keys or seen nonces.
 * Every test uses its own uids, because a new box replaces any earlier box with the same uid in
 * the shared registry. The tests cover signing and encryption, key fetching, replay rejection, the
 * replay window, relaying, explicit queries, pre-sharing, rekeying, resets, whitelists and the
 * state a separate process leaves when it exits.
 */
package io.norvimex.riks.box;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.norvimex.cryptobox.CryptoBox;
import io.norvimex.riks.example.Example;
import io.norvimex.riks.keys.Nonce;
import io.norvimex.riks.keys.SymKeyCache;
import io.norvimex.riks.message.Message;
import io.norvimex.riks.message.SignedRiksMessage;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class RiksKitTest {
    /**
     * The path is relative to the working directory, so the tests and the child JVM must share it.
     */
    private static final String DATA = "./test_data/";
    private static final String NS = "ns";

    private static void clean(String uid) throws IOException {
        for (String extension : List.of(".cache", ".replay", ".cfg"))
            Files.deleteIfExists(Paths.get(DATA, uid + extension));
    }

    /** A kit on the box, with no state left from an earlier run and the given lines in its .cfg. */
    private static RiksKit kit(CryptoBox box, RiksWhitelist whitelist, String... cfg) throws IOException {
        clean(box.getUID());
        // createDirectories returns the folder, so resolve works even on a first run when
        // ./test_data/ does not exist yet.
        if (cfg.length > 0)
            Files.write(Files.createDirectories(Paths.get(DATA)).resolve(box.getUID() + ".cfg"), List.of(cfg));
        return new RiksKit(box, whitelist);
    }

    private static RiksKit kit(String uid, String... cfg) throws Exception {
        return kit(new CryptoBox(uid), new RiksWhitelistAdapter(), cfg);
    }

    /** Counts down when an ACCESS_RESP reaches the box, after the inbox of its kit has taken it. */
    private static CountDownLatch accessResponse(CryptoBox box) {
        CountDownLatch latch = new CountDownLatch(1);
        // A latch of one lets the first matching response release the waiter, and the filter
        // ignores every other action.
        box.attachInbox((payload, options) -> "ACCESS_RESP".equals(payload.getString("ACTION")),
                (payload, options, outbox) -> latch.countDown());
        return latch;
    }

    private static String keyId(String encoded) {
        // Only the decoded key id is read, so tests can compare keys without decrypting.
        return SignedRiksMessage.decode(encoded).keyId;
    }

    private static Nonce nonce(int value) {
        // The (byte) cast keeps only the low 8 bits, which is enough for the values 0 to 9 used
        // here.
        return new Nonce(Base64.toBase64String(new byte[]{(byte) value}));
    }

    @Test
    void encryptMessageSignsAndEncryptsUnderTheNamespaceKey() throws Exception {
        RiksKit alice = kit("enc-alice");
        CompletableFuture<String> encrypted = new CompletableFuture<>();
        // The callback ignores its error argument, and get below waits at most 5 seconds, so a
        // missing callback fails the test instead of hanging it.
        alice.encryptMessageAsync(new Message("secret", "signed", "free"), NS, (message, e) -> encrypted.complete(message));

        SignedRiksMessage message = SignedRiksMessage.decode(encrypted.get(5, SECONDS));
        assertEquals(List.of("enc-alice", "signed", "free"), List.of(message.uid, message.immutable, message.mutable));
        // Only the secret is encrypted, while the immutable and mutable fields travel in clear.
        assertNotEquals("secret", message.secret);
        // A second message in the same namespace reports the same key id.
        assertEquals(message.keyId, keyId(alice.encryptMessage(new Message(), NS)));
    }

    @Test
    void decryptMessageFetchesTheKeyAndRejectsReplaysAndChanges() throws Exception {
        RiksKit alice = kit("dec-alice"), bob = kit("dec-bob");
        String encrypted = alice.encryptMessage(new Message("secret", "signed", "free"), NS);

        Message message = bob.decryptMessage(encrypted);
        assertEquals(List.of("secret", "signed", "free"), List.of(message.secret, message.immutable, message.mutable));
        // Decrypting the same message twice repeats its key and nonce, which is rejected as a
        // replay.
        assertThrows(ReplayException.class, () -> bob.decryptMessage(encrypted));
        // Replacing "signed" changes a signed field after signing, so bob's check raises
        // SignatureException.
        String changed = alice.encryptMessage(new Message("secret", "signed", ""), NS).replace("signed", "forged");
        assertThrows(SignatureException.class, () -> bob.decryptMessage(changed));
    }

    @Test
    void replayWindowRejectsUsedNoncesAndThoseBehindIt() throws Exception {
        // The window has size 4. After 0, 1 and 2 are accepted, a second 1 is a replay. Then 9
        // moves the window ahead, so 5 falls behind it while 7, inside and unused, passes. A
        // different key keeps its own window, so 1 is accepted under "other".
        ReplayProtector protector = new ReplayProtector(4);
        for (int value : new int[]{0, 1, 2})
            protector.check("key", nonce(value));
        assertThrows(ReplayException.class, () -> protector.check("key", nonce(1)));

        protector.check("key", nonce(9));
        assertThrows(NonceOutsideReplayWindowException.class, () -> protector.check("key", nonce(5)));
        protector.check("key", nonce(7));
        protector.check("other", nonce(1));
    }

    @Test
    void keyRelayPassesOnAKeyFetchedFromItsOwner() throws Exception {
        RiksKit alice = kit("relay-alice"), bob = kit("relay-bob", "KEY_RELAY_ENABLED=true");
        // Carol has automatic queries off, so she holds the key only after the explicit query
        // below, and bob can relay it only because his decrypt fetched it from alice.
        RiksKit carol = kit("relay-carol", "AUTOMATIC_QUERY_ENABLED=false");
        String encrypted = alice.encryptMessage(new Message("relayed", "", ""), NS);
        bob.decryptMessage(encrypted);

        // Carol asks bob, not alice, so the key can only come through bob's relay.
        carol.queryForKey("relay-bob", keyId(encrypted), 5000);
        assertEquals("relayed", carol.decryptMessage(encrypted).secret);
    }

    @Test
    void accessResponseCountsOnlyWhenItsSenderSignedIt() throws Exception {
        // The box is created only so that resp-alice is registered; otherwise verify would throw
        // PublicKeyLookupException instead of returning false for mallory's signature.
        new CryptoBox("resp-alice");
        CryptoBox mallory = new CryptoBox("resp-mallory");
        KeySharer sharer = new KeySharer(new CryptoBox("resp-bob"), new SymKeyCache(), new RiksWhitelistAdapter(), new Configuration());

        Response forged = new Response("AAAAAAAAAAA=", "resp-alice", "AAAA");
        assertFalse(sharer.verifyResponse(new ResponseSigner(mallory::sign).sign(forged)));
    }

    @Test
    void queryForKeyFetchesTheKeyFromItsOwner() throws Exception {
        RiksKit alice = kit("query-alice"), carol = kit("query-carol", "AUTOMATIC_QUERY_ENABLED=false");
        String encrypted = alice.encryptMessage(new Message("queried", "", ""), NS);

        carol.queryForKey("query-alice", keyId(encrypted), 5000);
        assertEquals("queried", carol.decryptMessage(encrypted).secret);
    }

    @Test
    void preShareKeyLetsARecipientWithoutQueriesDecrypt() throws Exception {
        CryptoBox carolBox = new CryptoBox("pre-carol");
        RiksKit alice = kit("pre-alice");
        // The box is built first so the test can attach its latch inbox to the same box carol's
        // kit uses.
        RiksKit carol = kit(carolBox, new RiksWhitelistAdapter(), "AUTOMATIC_QUERY_ENABLED=false", "NONCE_VALIDATOR_WINDOW_SIZE=50");
        String first = alice.encryptMessage(new Message("first", "", ""), NS);
        // Carol has no key and may not query, so the first message cannot be decrypted.
        assertThrows(PublicKeyLookupException.class, () -> carol.decryptMessage(first));
        // Pre-sharing a key id that alice does not hold is refused.
        assertThrows(KeySharer.KeySharingException.class, () -> alice.preShareKey("pre-carol", "AAAAAAAAAAA="));

        CountDownLatch shared = accessResponse(carolBox);
        alice.preShareKey("pre-carol", keyId(first));
        // Waiting for the response ensures carol's kit has stored the key before the second
        // message, encrypted under the same namespace key, is decrypted.
        assertTrue(shared.await(5, SECONDS));
        assertEquals("second", carol.decryptMessage(alice.encryptMessage(new Message("second", "", ""), NS)).secret);
    }

    @Test
    void rekeyUsesANewKeyAndTheWhitelistHearsEveryLocalKey() throws Exception {
        BlockingQueue<String> newKeys = new LinkedBlockingQueue<>();
        RiksKit alice = kit(new CryptoBox("rekey-alice"),
                new AsynchronousWhitelistAdapter((uid, namespace, symkey, callback) -> callback.callback(true), newKeys::add));

        String first = keyId(alice.encryptMessage(new Message(), NS));
        assertEquals(first, newKeys.poll(5, SECONDS));
        // After rekey, the next encryption in the namespace uses a new key, which is reported to
        // the whitelist like the first.
        alice.rekey(NS);
        String second = keyId(alice.encryptMessage(new Message(), NS));
        assertNotEquals(first, second);
        assertEquals(second, newKeys.poll(5, SECONDS));
    }

    @Test
    void resetReplayProtectorAcceptsUsedNoncesAgain() throws Exception {
        RiksKit alice = kit("reset-alice"), bob = kit("reset-bob");
        String encrypted = alice.encryptMessage(new Message("again", "", ""), NS);

        bob.decryptMessage(encrypted);
        // Clearing all seen nonces lets bob accept the same message again.
        bob.resetReplayProtector();
        assertEquals("again", bob.decryptMessage(encrypted).secret);

        alice.decryptMessage(encrypted);
        // The reset is limited to the namespace NS, and alice decrypting her own message counts
        // toward her replay state as well.
        alice.resetReplayProtector(NS);
        assertEquals("again", alice.decryptMessage(encrypted).secret);
    }

    @Test
    void asynchronousWhitelistDecidesRequestsAndPreShares() throws Exception {
        // Requests are granted only to wl-bob in namespace NS.
        RiksKit alice = kit(new CryptoBox("wl-alice"), new AsynchronousWhitelistAdapter(
                (uid, namespace, symkey, callback) -> callback.callback(uid.equals("wl-bob") && namespace.equals(NS)),
                symkey -> true));
        RiksKit bob = kit("wl-bob");
        String encrypted = alice.encryptMessage(new Message("granted", "", ""), NS);

        assertEquals("granted", bob.decryptMessage(encrypted).secret);
        // The test expects pre-sharing to wl-carol, which the whitelist does not grant, to fail.
        assertThrows(KeySharer.KeySharingException.class, () -> alice.preShareKey("wl-carol", keyId(encrypted)));
    }

    @Test
    void stateSavedAtShutdownIsLoadedByTheNextKit() throws Exception {
        clean("alice");
        clean("bob");
        // Example runs in its own JVM with the same classpath, so the state it saves when that
        // process exits is on disk before the checks below.
        Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Example.class.getName(), "saved", "text").start();
        assertEquals("saved text", new String(example.getInputStream().readAllBytes()).trim());
        assertEquals(0, example.waitFor());

        // A fresh alice kit in this JVM is expected to load the saved key, so its encryption in
        // "example" reports the key id the child process used.
        String keyId = keyId(new RiksKit(new CryptoBox("alice"), new RiksWhitelistAdapter()).encryptMessage(new Message(), "example"));
        assertTrue(SymKeyCache.load(DATA, "bob", "asdqwe").hasExternalSymKey(keyId));
        // Bob's saved replay state is expected to hold nonce 0 for that key, the nonce of the
        // child's one message.
        assertThrows(ReplayException.class, () -> ReplayProtector.load(DATA, "bob", "asdqwe").check(keyId, nonce(0)));
        // Loading with another password must fail rather than return data.
        assertThrows(GeneralSecurityException.class, () -> SymKeyCache.load(DATA, "bob", "wrong"));
    }
}
