/*
 * Identifies a persistent object by pairing its entity class with a uuid. Equality, hashing and
 * ordering use only the uuid bytes, so the class is carried along but never compared. toString
 * writes the hex of the class name, a ".", and the hex uuid, and idWithString parses that form
 * back, loading the class through the thread's context class loader. Serialization writes the
 * class object and then the raw uuid, and reading expects exactly 16 uuid bytes; Holder wraps an
 * id for the same purpose.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZByte;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZUUID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Entity identifier class.
 **/

public final class SZID implements Comparable, Externalizable {

	/**
	 * Splits the encoded class name from the encoded uuid; idWithString splits at the first
	 * occurrence.
	 */
	static final String IdentifierSeparator = ".";
	private static final long serialVersionUID = 3753471152948568210L;

	private Class _entity = null;
	private byte[] _uuid = null;
	/**
	 * Cached from the uuid in setUUID and not serialized, so it is rebuilt when readExternal calls
	 * setUUID.
	 */
	private transient int _hashCode = 0;

	/**
	 * Identifier holder class.
	 **/

public static final class Holder implements Externalizable {

	private static final long serialVersionUID = -6395013059024962381L;

	private SZID _id = null;

	/**
	 * Default constructor.
	 **/
	public Holder() { }

	Holder(final SZID id) {
		this();
		setID(id);
	}

	/**
	 * ID accessor.
	 **/
	SZID id() {
		return _id;
	}

	/**
	 * ID mutator.
	 **/
	private void setID(final SZID id) {
		if (id != null) {
			_id = id;
		} else {
			throw new IllegalArgumentException("SZID.Holder.setID: null value.");
		}
	}

	/**
	 * Implementation of this interface's method.
	 **/
	public void writeExternal(final ObjectOutput output) throws IOException {
		output.writeObject(id());
	}

	/**
	 * Implementation of this interface's method.
	 **/
	public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
		// setID rejects null, so a stream holding a null id fails here.
		setID((SZID)input.readObject());
	}

}

	/**
	 * A null date makes SZUUID choose the uuid itself; otherwise the date's time is passed in,
	 * which date() later reads back.
	 */
	private static byte[] uuidWithDate(final SZDate date) {
		byte[] uuid = null;
		
		if (date == null) {
			uuid = SZUUID.uuid();
		} else {
			final long time = date.time();
			uuid = SZUUID.uuidWithTime(time);
		}

		return uuid;
	}

	/**
	 * Entity identifier factory.
	 **/

	public static SZID idWithEntity(final Class entity, final SZDate date) {
		SZID result = null;

		if (entity != null) {
			final SZID id = new SZID();
			final byte[] uuid = uuidWithDate(date);
			id.setEntity(entity);
			id.setUUID(uuid);
			result = id;
		} else {
			throw new IllegalArgumentException("SZID.idWithEntity: null entity.");
		}

		return result;
	}

	/**
	 * Entity identifier factory.
	 **/

	public static SZID idWithString(final String string) {
		SZID result = null;
		
		if (string != null) {
			final int index = string.indexOf(SZID.IdentifierSeparator);
		
			if (index > 0) {
				final byte[] uuid = SZHexCoder.decode(string.substring(index + 1));
				final String className = new String(SZHexCoder.decode(string.substring(0, index)));
				Class clazz = null;
				final SZID id = new SZID();
				
				try {
					clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				} catch (final Exception e) {
					SZLog.error(e);
					throw new RuntimeException("SZID.idWithString: " + e);
				}

				id.setEntity(clazz);
				id.setUUID(uuid);
				result = id;
			} else {
				throw new IllegalArgumentException("SZID.idWithString: malformed string: " + string);
			}
		} else {
			throw new IllegalArgumentException("SZID.idWithString: null string.");
		}
		
		return result;
	}

	/**
	 * Entity identifier factory.
	 **/

	public static SZID idWithUUIDOfClass(final byte[] uuid, final Class clazz) {
		SZID result = null;
		
		if (uuid != null) {
			if (clazz != null) {
				final SZID id = new SZID();
				id.setEntity(clazz);
				id.setUUID(uuid);
				result = id;
			} else {
				throw new IllegalArgumentException("SZID.idWithUUIDOfClass: null class.");
			}
		} else {
			throw new IllegalArgumentException("SZID.idWithUUIDOfClass: null uuid.");
		}

		return result;
	}

	/**
	 * Entity accessor.
	 **/

	public Class entity() {
		return _entity;
	}

	/**
	 * Entity mutator.
	 **/

	private void setEntity(final Class value) {
		if (value != null) {
			_entity = value;
		} else {
			throw new IllegalArgumentException("SZID.setEntity: null value.");
		}
	}

	/**
	 * UUID accessor.
	 **/

	public byte[] uuid() {
		return _uuid;
	}

	/**
	 * UUID mutator.
	 **/
	private void setUUID(final byte[] value) {
		if (value != null) {
			_uuid = value;
			_hashCode = SZUUID.hashCode(_uuid);
		} else {
			throw new IllegalArgumentException("SZID.setUUID: null value.");
		}
	}

	/**
	 * Date accessor.
	 **/

	public SZDate date() {
		final byte[] uuid = uuid();
		SZDate result = null;
		
		if (uuid != null) {
			final long time = SZUUID.timeWithUUID(uuid);
			result = SZDate.dateWithTime(time);
		} else {
			throw new IllegalStateException("SZID.date: null uuid.");
		}

		return result;
	}

	/**
	 * Returns the URN for this identifier.
	 **/

	public String urn() {
		return SZUUID.urn(uuid());
	}

	/**
	 * Returns the hex encoded UUID.
	 **/
	
	public String uuidString() {
		return SZHexCoder.encode(_uuid);
	}

	/**
	 * Implementation of Object's method.
	 **/
	
	public int hashCode() {
		return _hashCode;
	}

	/**
	 * Implementation of Object's method.
	 **/
	
	public boolean equals(final Object object) {
		boolean result = false;
		
		if (this == object) {
			result = true;
		} else if (object instanceof SZID) {
			result = SZUUID.equals(uuid(), ((SZID)object).uuid());
		}

		return result;
	}

	/**
	 * Implementation of Object's method.
	 **/

	public String toString() {
		String string = null;
		final Class clazz = entity();
		
		if (clazz != null) {
			final byte[] uuid = uuid();
			
			if (uuid != null) {
				final StringBuffer buffer = new StringBuffer();
				buffer.append(SZHexCoder.encode(clazz.getName().getBytes()));
				buffer.append(SZID.IdentifierSeparator);
				buffer.append(SZHexCoder.encode(uuid));
				string = buffer.toString();
			} else {
				throw new IllegalStateException("SZID.toString: null uuid.");
			}
		} else {
			throw new IllegalStateException("SZID.toString: null entity.");
		}
		
		return string;
	}

	/**
	 * Implementation of Comparable's method.
	 **/

	public int compareTo(final Object object) {
		int result = 0;
		
		if (object != null) {
			if (object instanceof SZID) {
				result = SZByte.compareBytes(uuid(), ((SZID)object).uuid());
			} else {
				throw new IllegalArgumentException("SZID.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
			}
		} else {
			throw new IllegalArgumentException("SZID.compareTo: null object.");
		}
		
		return result;
	}

	/**
	 * Implementation of Externalizable's method.
	 **/

	public void writeExternal(final ObjectOutput output) throws IOException {
		output.writeObject(entity());
		output.write(uuid());
	}

	/**
	 * Implementation of Externalizable's method.
	 **/
	
	public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads fields in the order writeExternal writes them: class first, then the raw uuid.
		setEntity((Class)input.readObject());
		final byte[] uuid = new byte[16];
		input.readFully(uuid);
		setUUID(uuid);
	}

}
