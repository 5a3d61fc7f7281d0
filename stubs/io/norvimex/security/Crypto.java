package io.norvimex.security;

import java.security.SecureRandom;

/** Stand-in for the maker's security Crypto, written from its callers in this project. */
public final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    public static byte[] generateRandom(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
