// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.util.HashMap;

/**
 * A map whose entries lapse a number of milliseconds after they were put.
 */
public class SZTimedCache extends HashMap {

	private final long _time;
	private final HashMap _deadlines = new HashMap();

	public SZTimedCache(int time) {
		_time = time;
	}

	public Object get(Object key) {
		final Long deadline = (Long)_deadlines.get(key);
		if ((deadline != null) && (deadline < System.currentTimeMillis())) remove(key);
		return super.get(key);
	}

	public Object put(Object key, Object value) {
		_deadlines.put(key, System.currentTimeMillis() + _time);
		return super.put(key, value);
	}

	public Object remove(Object key) {
		_deadlines.remove(key);
		return super.remove(key);
	}

	public void clear() {
		_deadlines.clear();
		super.clear();
	}
}
