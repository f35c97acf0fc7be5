/*
 * Declares a key/value cache with lookup, store, membership and emptiness checks.
 */
package app.cache;

/**
 * Simple key/value cache.
 */
public interface Cache {
	Object lookup(Object key);
	void store(Object key, Object value);
	boolean contains(Object key);
    boolean isEmpty();
}
