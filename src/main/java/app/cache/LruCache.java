package app.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache backed by a LinkedHashMap that drops the eldest entry once more than
 * maxSize entries are stored.
 */
public class LruCache extends LinkedHashMap implements Cache {

    private final int maxSize;

    public LruCache() {
        this(50000);
    }

    /**
     * The LinkedHashMap is built in access order, so eviction drops the least recently used
     * entry, and lookup refreshes it.
     */
    public LruCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    public Object lookup(Object key) {
        return get(key);
    }

    @Override
    public void store(Object key, Object value) {
        put(key, value);
    }

    @Override
    public boolean contains(Object key) {
        return containsKey(key);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
        // Checked after each put. With the default of 50000, the 50001st store evicts the least
        // recently used entry.
        return size() > maxSize;
    }
}
