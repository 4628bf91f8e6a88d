// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

/**
 * The settings of a class: a value is read from the system property "<class name>.<key>".
 */
public final class SZConfiguration {

	private final String _name;

	private SZConfiguration(String name) {
		_name = name;
	}

	public static SZConfiguration get(Class clazz) {
		if (clazz != null) return new SZConfiguration(clazz.getName());
		else throw new IllegalArgumentException("SZConfiguration.get: null class.");
	}

	public int get(String key, int value) {
		return Integer.getInteger(_name + "." + key, value);
	}

	public boolean get(String key, boolean value) {
		final String string = System.getProperty(_name + "." + key);
		return (string != null) ? Boolean.parseBoolean(string) : value;
	}
}
