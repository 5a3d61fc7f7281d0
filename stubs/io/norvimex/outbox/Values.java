package io.norvimex.outbox;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the maker's Values, written from its callers in this project: a String-keyed map of payload fields. */
public class Values extends HashMap<String, Object> {

    public static Values init() {
        return new Values();
    }

    public static Values init(Map<String, ?> map) {
        Values values = new Values();
        values.putAll(map);
        return values;
    }

    public Values set(String key, Object value) {
        put(key, value);
        return this;
    }

    public String getString(String key) {
        return (String) get(key);
    }
}
