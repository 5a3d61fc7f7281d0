package io.norvimex.security.publickeylookup;

/** Stand-in for the maker's PublicKeyLookupException, written from its callers in this project. */
public class PublicKeyLookupException extends Exception {
    public PublicKeyLookupException(String message) {
        super(message);
    }
}
