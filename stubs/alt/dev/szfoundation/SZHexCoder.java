// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.util.HexFormat;

public final class SZHexCoder {

	private SZHexCoder() {
	}

	public static String encode(byte[] bytes) {
		if (bytes != null) return HexFormat.of().formatHex(bytes);
		else throw new IllegalArgumentException("SZHexCoder.encode: null bytes.");
	}

	public static byte[] decode(String string) {
		if (string != null) return HexFormat.of().parseHex(string);
		else throw new IllegalArgumentException("SZHexCoder.decode: null string.");
	}
}
