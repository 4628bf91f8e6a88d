// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps at most size entries and lets the least recently used go, telling its delegate
 * of each value let go, by overflow and by clear(), not by remove(). Its entrySet() holds
 * key -> Map.Entry(key, value).
 */
public class SZCache extends AbstractMap {

	public interface Delegate {
		void cacheDidReleaseObjectWithKey(SZCache cache, Object object, Object key);
	}

	private final int _size;
	private final Delegate _delegate;
	private final Map _entries = new LinkedHashMap(16, 0.75f, true);

	public SZCache(int size) {
		this(size, null);
	}

	public SZCache(int size, Delegate delegate) {
		if (size > 0) {
			_size = size;
			_delegate = delegate;
		} else throw new IllegalArgumentException("SZCache: invalid size (" + size + ").");
	}

	private void release(Map.Entry entry) {
		if (_delegate != null) _delegate.cacheDidReleaseObjectWithKey(this, entry.getValue(), entry.getKey());
	}

	private static Object valueOfEntry(Object entry) {
		return (entry != null) ? ((Map.Entry)entry).getValue() : null;
	}

	public Object get(Object key) {
		return valueOfEntry(_entries.get(key));
	}

	public Object put(Object key, Object value) {
		final Object entry = _entries.put(key, new SimpleEntry(key, value));
		if (_entries.size() > _size) {
			final Iterator i = _entries.values().iterator();
			final Map.Entry eldest = (Map.Entry)i.next();
			i.remove();
			release(eldest);
		}
		return valueOfEntry(entry);
	}

	public Object remove(Object key) {
		return valueOfEntry(_entries.remove(key));
	}

	public void clear() {
		final ArrayList entries = new ArrayList(_entries.values());
		_entries.clear();
		for (Iterator i = entries.iterator(); i.hasNext();) release((Map.Entry)i.next());
	}

	public Set entrySet() {
		return _entries.entrySet();
	}
}
