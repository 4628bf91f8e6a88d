// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time, read as era, year, month (1 to 12) and day in the default time zone.
 */
public final class SZDate implements Serializable, Comparable {

	private static final long serialVersionUID = 1L;

	private final long _time;

	private SZDate(long time) {
		_time = time;
	}

	public static SZDate today() {
		return new SZDate(System.currentTimeMillis());
	}

	public static SZDate dateWithTime(long time) {
		return new SZDate(time);
	}

	public static SZDate dateWithDate(Date date) {
		if (date != null) return new SZDate(date.getTime());
		else throw new IllegalArgumentException("SZDate.dateWithDate: null date.");
	}

	public long time() {
		return _time;
	}

	public Date internalDate() {
		return new Date(_time);
	}

	private int field(int field) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(_time);
		return calendar.get(field);
	}

	public int era() {
		return field(Calendar.ERA);
	}

	public int year() {
		return field(Calendar.YEAR);
	}

	public int month() {
		return field(Calendar.MONTH) + 1;
	}

	public int day() {
		return field(Calendar.DAY_OF_MONTH);
	}

	public int hashCode() {
		return Long.hashCode(_time);
	}

	public boolean equals(Object object) {
		return (object instanceof SZDate) && (((SZDate)object)._time == _time);
	}

	public int compareTo(Object object) {
		if (object != null) return Long.compare(_time, ((SZDate)object)._time);
		else throw new IllegalArgumentException("SZDate.compareTo: null object.");
	}

	public String toString() {
		return internalDate().toString();
	}

	/**
	 * Dates as strings that hold them to the precision of a type: 1 year, 2 month, 3 day.
	 */
	public static final class Lite {

		private static final String[] Patterns = {"yyyy", "yyyy-MM", "yyyy-MM-dd"};

		private Lite() {
		}

		private static SimpleDateFormat formatOfType(int type) {
			if ((type > 0) && (type <= Patterns.length)) return new SimpleDateFormat(Patterns[type - 1]);
			else throw new IllegalArgumentException("SZDate.Lite.formatOfType: invalid type (" + type + ").");
		}

		public static String time(long time, int type) {
			return formatOfType(type).format(new Date(time));
		}

		public static SZDate dateWithStringOfType(String string, int type) {
			if (string != null) {
				try {
					return dateWithDate(formatOfType(type).parse(string));
				} catch (ParseException exception) {
					throw new IllegalArgumentException("SZDate.Lite.dateWithStringOfType: " + exception.getMessage());
				}
			} else throw new IllegalArgumentException("SZDate.Lite.dateWithStringOfType: null string.");
		}
	}
}
