// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.util.Arrays;

public final class SZByte {

	private SZByte() {
	}

	/**
	 * Compares two byte arrays byte by byte, unsigned.
	 */
	public static int compareBytes(byte[] bytes1, byte[] bytes2) {
		return Arrays.compareUnsigned(bytes1, bytes2);
	}
}
