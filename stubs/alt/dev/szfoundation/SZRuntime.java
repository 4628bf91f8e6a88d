// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

public final class SZRuntime {

	private SZRuntime() {
	}

	/**
	 * Returns the class of an object; a class stands for itself.
	 */
	public static Class classForObject(Object object) {
		if (object != null) return (object instanceof Class) ? (Class)object : object.getClass();
		else throw new IllegalArgumentException("SZRuntime.classForObject: null object.");
	}

	/**
	 * Returns the class name of an object without its package.
	 */
	public static String unqualifiedClassNameForObject(Object object) {
		final String name = classForObject(object).getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Returns the class package + "." + the object's unqualified class name + suffix, or null.
	 */
	public static Class classForObjectInPackageWithSuffix(Object object, String pakage, String suffix) {
		final Class clazz = classForObject(object);
		final String name = pakage + "." + unqualifiedClassNameForObject(clazz) + suffix;
		try {
			return Class.forName(name, true, clazz.getClassLoader());
		} catch (ClassNotFoundException exception) {
			return null;
		}
	}
}
