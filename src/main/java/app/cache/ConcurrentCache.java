package app.cache;

import java.util.concurrent.ConcurrentHashMap;

/** An implementation of the Cache interface backed by a ConcurrentHashMap,
 * so it can be accessed from several threads at once.
 * @see Cache
 */
public class ConcurrentCache extends ConcurrentHashMap implements Cache {
	
	@Override
	public Object lookup(Object key) {
		// ConcurrentHashMap rejects null keys and values, so these methods throw
		// NullPointerException on null. Size is unbounded.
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

}
