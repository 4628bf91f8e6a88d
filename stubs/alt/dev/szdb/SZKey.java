// Stand-in for the maker's alt.dev.szdb key-value store, which cannot be had; written from its callers in src/.
package alt.dev.szdb;

import java.nio.charset.StandardCharsets;

public final class SZKey {

	private SZKey() {
	}

	/**
	 * Returns the key bytes for a value: its UTF-8 bytes.
	 */
	public static byte[] bytesForValue(String value) {
		if (value != null) return value.getBytes(StandardCharsets.UTF_8);
		else throw new IllegalArgumentException("SZKey.bytesForValue: null value.");
	}
}
