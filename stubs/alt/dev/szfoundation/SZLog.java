// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging; an object may be null or a Throwable.
 */
public final class SZLog {

	private static final Logger _logger = Logger.getLogger("alt.dev.szobject");

	private SZLog() {
	}

	private static void log(Level level, Object object) {
		if (_logger.isLoggable(level)) {
			if (object instanceof Throwable) _logger.log(level, object.toString(), (Throwable)object);
			else _logger.log(level, String.valueOf(object));
		}
	}

	public static void debug(Object object) {
		log(Level.FINE, object);
	}

	public static void info(Object object) {
		log(Level.INFO, object);
	}

	public static void warning(Object object) {
		log(Level.WARNING, object);
	}

	public static void error(Object object) {
		log(Level.SEVERE, object);
	}
}
