// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

public final class SZString {

	private SZString() {
	}

	public static String removePrefix(String string, String prefix) {
		if (string != null) {
			if ((prefix != null) && string.startsWith(prefix)) return string.substring(prefix.length());
			else return string;
		} else throw new IllegalArgumentException("SZString.removePrefix: null string.");
	}
}
