/*
 * Each box makes a fresh Ed25519 key pair and registers itself by uid in one static map. verify
 * uses that map to find a sender's public key, and putUsingLongTermKeys uses it to find a
 * receiver, whose matching inboxes are then called in order on a worker thread.
 */
package io.norvimex.cryptobox;

import io.norvimex.outbox.Values;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;
import io.norvimex.util.Worker;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for the maker's CryptoBox, written from its callers in this project:
 * a party's box with a long-term Ed25519 signing key, and an in-process network
 * that delivers payloads between the boxes of one JVM.
 */
public class CryptoBox {
    private static final Map<String, CryptoBox> BOXES = new ConcurrentHashMap<>();

    private final String uid;
    private final KeyPair longTermKeys;
    private final List<Attached> inboxes = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface Filter {
        boolean accept(Values payload, Values options);
    }

    @FunctionalInterface
    public interface Inbox {
        void receive(Values payload, Values options, CryptoBox outbox);
    }

    private record Attached(Filter filter, Inbox inbox) {
    }

    public CryptoBox(String uid) throws GeneralSecurityException {
        this.uid = uid;
        this.longTermKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        BOXES.put(uid, this);
    }

    public String getUID() {
        return uid;
    }

    public String sign(String b64data) throws CryptoException {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(longTermKeys.getPrivate());
            signature.update(Base64.decode(b64data));
            return Base64.toBase64String(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Signing failed.", e);
        }
    }

    public boolean verify(String b64data, String b64signature, String senderUid) throws PublicKeyLookupException {
        CryptoBox sender = BOXES.get(senderUid);
        if (sender == null) {
            throw new PublicKeyLookupException("No public key for: " + senderUid);
        }
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(sender.longTermKeys.getPublic());
            signature.update(Base64.decode(b64data));
            return signature.verify(Base64.decode(b64signature));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public void attachInbox(Filter filter, Inbox inbox) {
        inboxes.add(new Attached(filter, inbox));
    }

    /** Delivers the payload asynchronously to the receiver's accepting inboxes; the last three arguments are not used here. */
    public void putUsingLongTermKeys(String receiverUid, Values payload, Object unused1, Object unused2, Object unused3) {
        CryptoBox receiver = BOXES.get(receiverUid);
        if (receiver == null) {
            return;
        }
        Values options = Values.init().set("to", receiverUid).set("from", uid);
        Worker.submit(() -> {
            for (Attached attached : receiver.inboxes) {
                if (attached.filter().accept(payload, options)) {
                    attached.inbox().receive(payload, options, receiver);
                }
            }
        });
    }
}
