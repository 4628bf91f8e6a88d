// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A condition on an object's keys: KeyValue, And, Or and Not. Equal by content.
 */
public abstract class SZQualifier implements Serializable {

	private static final long serialVersionUID = 1L;

	abstract Object[] content();

	public int hashCode() {
		return Arrays.hashCode(content());
	}

	public boolean equals(Object object) {
		return (object != null) && (object.getClass() == getClass()) && Arrays.equals(content(), ((SZQualifier)object).content());
	}

	public String toString() {
		final String name = getClass().getName();
		return name.substring(name.lastIndexOf('$') + 1) + Arrays.asList(content());
	}

	/**
	 * A key's value under an operator: "equal" or "like".
	 */
	public static final class KeyValue extends SZQualifier {

		private static final long serialVersionUID = 1L;

		private final String _key;
		private final String _operator;
		private final Object _value;

		public KeyValue(String key, String operator, Object value) {
			if (key == null) throw new IllegalArgumentException("SZQualifier.KeyValue: null key.");
			if (operator == null) throw new IllegalArgumentException("SZQualifier.KeyValue: null operator.");
			_key = key;
			_operator = operator;
			_value = value;
		}

		public String key() {
			return _key;
		}

		public String operator() {
			return _operator;
		}

		public Object value() {
			return _value;
		}

		Object[] content() {
			return new Object[] {_key, _operator, _value};
		}
	}

	/**
	 * The qualifiers that And and Or join.
	 */
	abstract static class Junction extends SZQualifier {

		private static final long serialVersionUID = 1L;

		private final ArrayList _qualifiers;

		Junction(Collection qualifiers) {
			if (qualifiers != null) _qualifiers = new ArrayList(qualifiers);
			else throw new IllegalArgumentException("SZQualifier." + getClass().getSimpleName() + ": null qualifiers.");
		}

		public Collection qualifiers() {
			return _qualifiers;
		}

		Object[] content() {
			return _qualifiers.toArray();
		}
	}

	public static final class And extends Junction {

		private static final long serialVersionUID = 1L;

		public And(Collection qualifiers) {
			super(qualifiers);
		}
	}

	public static final class Or extends Junction {

		private static final long serialVersionUID = 1L;

		public Or(Collection qualifiers) {
			super(qualifiers);
		}
	}

	public static final class Not extends SZQualifier {

		private static final long serialVersionUID = 1L;

		private final SZQualifier _qualifier;

		public Not(SZQualifier qualifier) {
			if (qualifier != null) _qualifier = qualifier;
			else throw new IllegalArgumentException("SZQualifier.Not: null qualifier.");
		}

		public SZQualifier qualifier() {
			return _qualifier;
		}

		Object[] content() {
			return new Object[] {_qualifier};
		}
	}
}
