/*
 * Encrypts and decrypts with BouncyCastle AES-GCM and a 128-bit tag, sending both directions
 * through one shared routine. It also builds the IV and associated data that bind a ciphertext to
 * a key, a nonce and a uid.
 */
package io.norvimex.riks.util;

import io.norvimex.riks.keys.Nonce;
import io.norvimex.riks.keys.SymKey;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;

/** AES-256-GCM encryption of message secrets. */
public class Crypto {
    /**
     * The tag is appended on encrypt and checked on decrypt, so a 10-byte secret encrypts to 26
     * bytes and those 26 bytes decrypt back to 10.
     */
    private static final int TAG_LENGTH_BITS = 128;

    public static byte[] encrypt(byte[] key, byte[] data, byte[] iv, byte[] aad) throws InvalidCipherTextException {
        return process(true, key, data, iv, aad);
    }

    public static byte[] decrypt(byte[] key, byte[] data, byte[] iv, byte[] aad) throws InvalidCipherTextException {
        return process(false, key, data, iv, aad);
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] data, byte[] iv, byte[] aad) throws InvalidCipherTextException {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), TAG_LENGTH_BITS, iv, aad));
        // getOutputSize may be larger than the bytes finally written, so the copy at the end trims
        // the buffer to the counted length.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        // On decrypt, doFinal checks the tag and throws InvalidCipherTextException if the key, IV,
        // AAD or ciphertext differ from those used to encrypt.
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    /** The 8-byte key id followed by the 4-byte nonce: a 12-byte IV of its own for every (key, nonce). */
    public static byte[] getIV(SymKey key, Nonce nonce) {
        return Arrays.concatenate(key.getKeyId(), nonce.toByteArray());
    }

    public static byte[] getAAD(String uid) {
        // Because the uid is authenticated but not encrypted, decrypting with another uid fails
        // the tag check.
        return uid.getBytes(StandardCharsets.UTF_8);
    }
}
