// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

public final class SZHash {

	private SZHash() {
	}

	/**
	 * The 64-bit FNV-1a hash of a string's characters.
	 */
	public static long hash(String string) {
		if (string != null) {
			long hash = 0xcbf29ce484222325L;
			for (int i = 0, j = string.length(); i < j; i++) {
				hash ^= string.charAt(i);
				hash *= 0x100000001b3L;
			}
			return hash;
		} else throw new IllegalArgumentException("SZHash.hash: null string.");
	}
}
