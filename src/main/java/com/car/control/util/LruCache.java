package com.car.control.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries, dropping the least recently used. A value that leaves the
 * cache, by eviction or by being replaced under its key, is handed to the RecycleListener.
 */
public class LruCache<K, V> {
    public interface RecycleListener {
        void onEvict(Object value);
    }

    private final int capacity;
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);
    private RecycleListener recycleListener;

    public LruCache(int capacity) {
        this.capacity = capacity;
    }

    public void setRecycleListener(RecycleListener listener) {
        recycleListener = listener;
    }

    public V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        V old = map.put(key, value);
        if (old != null && old != value) {
            evicted(old);
        }
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (map.size() > capacity && it.hasNext()) {
            V eldest = it.next().getValue();
            it.remove();
            evicted(eldest);
        }
        return old;
    }

    private void evicted(V value) {
        if (recycleListener != null) {
            recycleListener.onEvict(value);
        }
    }
}
