/*
 * Serializes an object with Java serialization, encrypts it with AES-GCM under a key derived by
 * PBKDF2 with HMAC-SHA256, and writes the salt, IV and ciphertext as one file. Loading splits the
 * file at the fixed offsets 16 and 28, derives the same key from the password and the stored salt,
 * then decrypts and deserializes. A wrong password or a changed file fails the GCM tag check and
 * is reported as GeneralSecurityException.
 */
package io.norvimex.riks.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.Arrays;

/** Java serialization encrypted with AES-GCM under a key derived from a password; the file holds salt, IV and ciphertext. */
public class EncryptedSerialization {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * Save and load must use the same iteration count, or files written earlier will no longer
     * open.
     */
    private static final int ITERATIONS = 100_000;
    private static final byte[] NO_AAD = new byte[0];

    public static boolean save(Serializable object, String path, String password) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes its buffered block data; without that, the
        // bytes could be incomplete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }

        // A new salt and IV on each save mean that repeated saves with one password do not reuse a
        // key and IV pair.
        byte[] salt = io.norvimex.security.Crypto.generateRandom(SALT_LENGTH);
        byte[] iv = io.norvimex.security.Crypto.generateRandom(IV_LENGTH);
        try {
            byte[] encrypted = Crypto.encrypt(deriveKey(password, salt), bytes.toByteArray(), iv, NO_AAD);
            Path file = Paths.get(path);
            // Missing parent folders are created before the write.
            Files.createDirectories(file.getParent());
            Files.write(file, Arrays.concatenate(salt, iv, encrypted));
            return true;
        } catch (InvalidCipherTextException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static <T> T load(Class<T> type, String path, String password) throws GeneralSecurityException, IOException, ClassNotFoundException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        byte[] salt = Arrays.copyOfRange(file, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(file, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        // For example, a 100-byte file holds 16 bytes of salt, 12 of IV and 72 of ciphertext,
        // whose last 16 bytes are the GCM tag.
        byte[] encrypted = Arrays.copyOfRange(file, SALT_LENGTH + IV_LENGTH, file.length);
        try {
            byte[] decrypted = Crypto.decrypt(deriveKey(password, salt), encrypted, iv, NO_AAD);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decrypted))) {
                // If the stored object is of another type, cast throws ClassCastException.
                return type.cast(in.readObject());
            }
        } catch (InvalidCipherTextException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        // The 256-bit key length gives 32 encoded bytes, which select AES-256 in Crypto.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256))
                .getEncoded();
    }
}
