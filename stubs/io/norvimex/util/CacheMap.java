package io.norvimex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Stand-in for the maker's CacheMap, written from its callers in this project:
 * a thread-safe, serializable map whose readers may wait for a key to be put.
 * Pending callbacks are not saved with the map.
 */
public class CacheMap<K, V> implements Serializable {
    private final Map<K, V> map = new HashMap<>();
    private transient Map<K, List<Callback<V>>> waiters;

    @FunctionalInterface
    public interface Callback<V> {
        void callback(V value);
    }

    public void put(K key, V value) {
        List<Callback<V>> callbacks;
        synchronized (this) {
            map.put(key, value);
            notifyAll();
            callbacks = waiters().remove(key);
        }
        if (callbacks != null) {
            callbacks.forEach(callback -> callback.callback(value));
        }
    }

    public synchronized V get(K key) throws NoSuchElementException {
        if (!map.containsKey(key)) {
            throw new NoSuchElementException("No value for key: " + key);
        }
        return map.get(key);
    }

    public synchronized boolean has(K key) {
        return map.containsKey(key);
    }

    public synchronized Collection<V> values() {
        return new ArrayList<>(map.values());
    }

    /** Blocks until the key is present. */
    public synchronized V waitFor(K key) throws InterruptedException {
        while (!map.containsKey(key)) {
            wait();
        }
        return map.get(key);
    }

    /** Blocks until the key is present or the timeout in milliseconds has passed; null on timeout. */
    public synchronized V waitFor(K key, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!map.containsKey(key)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return map.get(key);
    }

    /** Calls back at once when the key is present, else when it is put. */
    public void waitFor(K key, Callback<V> callback) {
        V value;
        synchronized (this) {
            if (!map.containsKey(key)) {
                waiters().computeIfAbsent(key, k -> new ArrayList<>()).add(callback);
                return;
            }
            value = map.get(key);
        }
        callback.callback(value);
    }

    private Map<K, List<Callback<V>>> waiters() {
        if (waiters == null) {
            waiters = new HashMap<>();
        }
        return waiters;
    }
}
