package com.hikvision.hik.crypt.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded map in insertion order: past its capacity the earliest-put entry goes. Every method is
 * synchronized, as Authentication shares one instance between all callers.
 */
public class FIFOMap<K, V> {

    private final Map<K, V> map;

    public FIFOMap(final int capacity) {
        this.map = new LinkedHashMap<K, V>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // The eldest entry goes right after the put that makes size exceed capacity, so
                // size never stays above it. A capacity of 0 keeps nothing. get does not reorder,
                // and re-putting a key keeps its old position.
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }
}
