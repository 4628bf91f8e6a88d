// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Time-based UUIDs laid out as version 7: the time in milliseconds in the first 48 bits, so that
 * byte order follows time, then random bits.
 */
public final class SZUUID {

	private static final SecureRandom _random = new SecureRandom();

	private SZUUID() {
	}

	public static byte[] uuid() {
		return uuidWithTime(System.currentTimeMillis());
	}

	public static byte[] uuidWithTime(long time) {
		final byte[] uuid = new byte[16];
		_random.nextBytes(uuid);
		for (int i = 0; i < 6; i++) uuid[i] = (byte)(time >>> (40 - 8 * i));
		uuid[6] = (byte)((uuid[6] & 0x0f) | 0x70);
		uuid[8] = (byte)((uuid[8] & 0x3f) | 0x80);
		return uuid;
	}

	public static long timeWithUUID(byte[] uuid) {
		if (uuid != null) return ByteBuffer.wrap(uuid).getLong() >>> 16;
		else throw new IllegalArgumentException("SZUUID.timeWithUUID: null uuid.");
	}

	public static int hashCode(byte[] uuid) {
		return Arrays.hashCode(uuid);
	}

	public static boolean equals(byte[] uuid1, byte[] uuid2) {
		return Arrays.equals(uuid1, uuid2);
	}

	public static String urn(byte[] uuid) {
		if (uuid != null) {
			final ByteBuffer buffer = ByteBuffer.wrap(uuid);
			return "urn:uuid:" + new UUID(buffer.getLong(), buffer.getLong());
		} else throw new IllegalArgumentException("SZUUID.urn: null uuid.");
	}
}
