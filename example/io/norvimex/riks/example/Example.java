package io.norvimex.riks.example;

import io.norvimex.cryptobox.CryptoBox;
import io.norvimex.riks.box.AsynchronousWhitelistAdapter;
import io.norvimex.riks.box.RiksKit;
import io.norvimex.riks.box.RiksWhitelistAdapter;
import io.norvimex.riks.message.Message;

/** Two parties in one JVM: alice encrypts the text given on the command line, bob decrypts it. */
public class Example {
    public static void main(String[] args) throws Exception {
        RiksKit alice = new RiksKit(new CryptoBox("alice"), new AsynchronousWhitelistAdapter(
                (uid, namespace, symkey, callback) -> callback.callback(uid.equals("bob")),
                symkey -> true));
        RiksKit bob = new RiksKit(new CryptoBox("bob"), new RiksWhitelistAdapter());

        String encrypted = alice.encryptMessage(new Message(String.join(" ", args), "from alice", ""), "example");
        System.out.println(bob.decryptMessage(encrypted).secret);
    }
}
