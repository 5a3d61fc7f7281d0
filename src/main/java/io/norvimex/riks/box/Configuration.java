/*
 * Holds the key settings in java.util.Properties, one file named uid plus ".cfg" per identity, and
 * falls back to the per-property default in the Property enum whenever a key is absent. The typed
 * getters turn the stored value into text and parse it. Defaults held as Boolean, Long, Integer or
 * String objects and strings read from a file therefore give the same result. Defaults are never
 * put into the map, so save writes only entries that came from load or set.
 */
package io.norvimex.riks.box;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class Configuration {
    enum Property {
        /** Enables asynchronous key query if decryption of a message fails because of missing key. */
        AUTOMATIC_QUERY_ENABLED("AUTOMATIC_QUERY_ENABLED", true),

        /** Timeout value in milliseconds for automatic queries. */
        AUTOMATIC_QUERY_TIMEOUT("AUTOMATIC_QUERY_TIMEOUT", (long) (5 * 1000)),

        /** Contains the path to the persistence file. */
        PERSISTENCE_PATH("PERSISTENCE_PATH", "./test_data/"),

        /** Contains the password needed to open the persistence files. */
        PERSISTENCE_PASSWORD("PERSISTENCE_PASSWORD", "asdqwe"),

        /** Replay protection nonce window size. */
        NONCE_VALIDATOR_WINDOW_SIZE("NONCE_VALIDATOR_WINDOW_SIZE", 1000),

        /** Enables/disables key relay by RIKS. */
        KEY_RELAY_ENABLED("KEY_RELAY_ENABLED", false);

        final String name;
        final Object defaultValue;

        Property(String name, Object defaultValue){
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }

    private final Properties properties;
    private static final String CONFIGURATION_EXTENSION = ".cfg";

    Configuration(){
        properties = new Properties();
    }
    private Configuration(Properties properties){
        this.properties = properties;
    }

    /**
     * Throws if the file is missing or unreadable; RiksKit catches this and uses an empty
     * Configuration, whose getters then return only defaults.
     */
    static Configuration load(String path, String uid) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(path, uid + CONFIGURATION_EXTENSION))) {
            properties.load(in);
        }

        return new Configuration(properties);
    }

    boolean save(String path, String uid){
        try (FileOutputStream out = new FileOutputStream(new File(path, uid + CONFIGURATION_EXTENSION))) {
            properties.store(out, "RIKS properties file");
            return true;
        } catch (IOException e) {

            return false;
        }
    }

    Object get(Property property){
        // Example: a file line NONCE_VALIDATOR_WINDOW_SIZE=500 yields "500" and getInteger gives
        // 500; with no such line the default Integer 1000 comes back and gives 1000.
        return properties.getOrDefault(property.name, property.defaultValue);
    }

    boolean getBoolean(Property property){
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; every other
        // value reads as false.
        return Boolean.parseBoolean(String.valueOf(get(property)));
    }

    int getInteger(Property property){
        return Integer.parseInt(String.valueOf(get(property)));
    }

    long getLong(Property property){
        return Long.parseLong(String.valueOf(get(property)));
    }

    public String getString(Property property) {
        return (String) get(property);
    }

    void set(Property property, Object value){
        properties.put(property.name, value);
    }


}
