package io.norvimex.outbox;

import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the maker's outbox Util, written from its callers in this project: JSON through org.json. */
public final class Util {
    private Util() {
    }

    public static String JSONStringify(Values values) {
        return new JSONObject(values).toString();
    }

    public static Map<String, Object> JSONParse(String json) {
        return new JSONObject(json).toMap();
    }
}
