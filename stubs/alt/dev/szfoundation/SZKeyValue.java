// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads an object's values through its no-argument methods named as the keys.
 */
public final class SZKeyValue {

	private SZKeyValue() {
	}

	public static Object valueForKey(Object object, String key) {
		if (object != null) {
			if (key != null) {
				for (Class clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
					try {
						final Method method = clazz.getDeclaredMethod(key);
						method.setAccessible(true);
						return method.invoke(object);
					} catch (NoSuchMethodException exception) {
						// Look in the superclass...
					} catch (Exception exception) {
						throw new RuntimeException("SZKeyValue.valueForKey: " + key + ": " + exception, exception);
					}
				}
				throw new IllegalArgumentException("SZKeyValue.valueForKey: no method '" + key + "' in " + object.getClass().getName() + ".");
			} else throw new IllegalArgumentException("SZKeyValue.valueForKey: null key.");
		} else throw new IllegalArgumentException("SZKeyValue.valueForKey: null object.");
	}

	/**
	 * Returns a map of the keys' non-null values, or null when there is none.
	 */
	public static Map valuesForKeys(Object object, Collection keys) {
		if (keys != null) {
			final Map values = new HashMap();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				final String key = (String)i.next();
				final Object value = valueForKey(object, key);
				if (value != null) values.put(key, value);
			}
			return values.isEmpty() ? null : values;
		} else throw new IllegalArgumentException("SZKeyValue.valuesForKeys: null keys.");
	}

	/**
	 * Orders objects by the value of a key, ascending or descending.
	 */
	public static final class Comparator implements java.util.Comparator {

		private final String _key;
		private final boolean _descending;

		public Comparator(String key, boolean descending) {
			if (key != null) {
				_key = key;
				_descending = descending;
			} else throw new IllegalArgumentException("SZKeyValue.Comparator: null key.");
		}

		public int compare(Object object1, Object object2) {
			final int result = ((Comparable)valueForKey(object1, _key)).compareTo(valueForKey(object2, _key));
			return _descending ? -result : result;
		}
	}
}
