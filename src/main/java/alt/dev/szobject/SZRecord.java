package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZObjectInputStream;
import alt.dev.szfoundation.SZObjectOutputStream;
import alt.dev.szfoundation.SZUUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
*  <p>
*  <code>SZRecord</code> implements a lazily loaded data record (fault) of an
*  object.  It can only be instantiated outside
*  of the class via the <code>recordWithIDInStore()</code> method.
*  </p>
*  <p>
*  A record will attempt to deserialize its underlying data when the
*  <code>takeValueForKey()</code> or <code>valueForKey()</code> methods
*  are called.
*  </p>
*/
public final
class SZRecord {
	
	private Class _entity = null;
	
	private byte[] _uuid = null;
	
	private SZStore _store = null;
	
	/**
	 * Null means the values have not been loaded yet; values() fills it on first access and
	 * nothing ever resets it to null.
	 */
	private transient Map _values = null;
	
	private transient Collection _keys = null;
	
	private transient boolean _exists = true;
	
	private transient boolean _didChange = false;
	
	private transient boolean _didKeysChange = false;
	
	/**
	*  <p>
	*  Creates and returns a data record for an object identifier in a store.
	*  </p>
	*/
	static
	SZRecord recordWithIDInStore(SZID id, SZStore store) {
		
		if (id == null)
			throw new IllegalArgumentException(
				"SZRecord.recordWithIDInStore: " + 
				"null id.");
		
		if (store == null)
			throw new IllegalArgumentException(
				"SZRecord.recordWithIDInStore: " + 
				"null store.");
		
		Class entity = id.entity();
		
		byte[] uuid = id.uuid();
		
		SZRecord record = new SZRecord();
		
		SZDescription description = 
		SZDescription.descriptionForClass(
			entity
		);
		
		record.setEntity(
			entity
		);
		
		record.setUUID(
			uuid
		);
		
		record.setStore(
			store
		);
		
		record.setKeys(
			description.allKeys()
		);
		
		return record;
	}
	
	/**
	*  <p>
	*  Don't allow direct instantiation of records.
	*  </p>
	*/
	private
	SZRecord() {
		
		super();
	}
	
	/**
	*  <p>
	*  Returns the class of the associated record.
	*  </p>
	*/
	private
	Class entity() {
		
		return _entity;
	}
	
	/**
	*  <p>
	*  Sets the class of the associated record.
	*  </p>
	*/
	private
	void setEntity(Class aValue) {
		
		if (aValue == null)
			throw new IllegalArgumentException(
				"SZRecord.setEntity: " + 
				"null value."
			);
		
		_entity = aValue;
	}
	
	/**
	*  <p>
	*  Returns the universally unique id of the associated record.
	*  </p>
	*/
	private
	byte[] uuid() {
		
		return _uuid;
	}
	
	/**
	*  <p>
	*  Sets the universally unique id of the associated record.
	*  </p>
	*/
	private
	void setUUID(byte[] aValue) {
		
		if (aValue == null)
			throw new IllegalArgumentException(
				"SZRecord.setUUID: " + 
				"null value."
			);
		
		_uuid = aValue;
	}
	
	/**
	*  <p>
	*  Returns the date of the associated record.
	*  </p>
	*/
	private
	SZDate date() {
		
		// The date is not stored; it is derived each time from the time SZUUID reads out of the
		// uuid.
		return SZDate.dateWithTime(
			SZUUID.timeWithUUID(
				uuid()
			)
		);
	}
	
	/**
	*  <p>
	*  Returns the store of the associated record.
	*  </p>
	*/
	private
	SZStore store() {
		
		return _store;
	}
	
	/**
	*  <p>
	*  Sets the store of the associated record.
	*  </p>
	*/
	private
	void setStore(SZStore aValue) {
		
		if (aValue == null)
			throw new IllegalArgumentException(
				"SZRecord.setStore: " + 
				"null value."
			);
		
		_store = aValue;
	}
	
	/**
	*  <p>
	*  Returns the indexed keys of the record's entity.
	*  </p>
	*/
	private
	Collection keys() {
		
		return _keys;
	}
	
	/**
	*  <p>
	*  Sets the indexed keys of the record's entity.
	*  </p>
	*/
	private
	void setKeys(Collection aValue) {
		
		_keys = aValue;
	}
	
	/**
	*  <p>
	*  Returns <b>true</b> if any values of the record have been changed
	*  since the record was instantiated or last saved, or <b>false</b> if not.
	*  </p>
	*/
	synchronized
	boolean didChange() {
		
		return _didChange;
	}
	
	/**
	*  <p>
	*  Sets a <b>true</b> value when any values of the record have been changed.
	*  This value is reset to <b>false</b> when the changes have been 
	*  saved to the underlying storage.
	*  </p>
	*/
	private
	void setDidChange(boolean aValue) {
		
		_didChange = aValue;
	}
	
	/**
	*  <p>
	*  Returns <b>true</b> if any <i>indexed</i> values of the record have been
	*  changed since the record was instantiated or last saved, or <b>false</b>
	*  if not.
	*  </p>
	*/
	private
	boolean didKeysChange() {
		
		return _didKeysChange;
	}
	
	/**
	*  <p>
	*  Sets a <b>true</b> value when any indexed values of the record have been 
	*  changed.  This value is reset to <b>false</b> when the changes have been 
	*  saved to the underlying storage.
	*  </p>
	*/
	private
	void setDidKeysChange(boolean aValue) {
		
		_didKeysChange = aValue;
	}
	
	/**
	*  <p>
	*  Returns a description of the record.
	*  </p>
	*/
	public
	String toString() {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<");
		
		buffer.append( 
			getClass().getName()
		);
		
		buffer.append(": ");
		
		buffer.append(
			SZHexCoder.encode(
				_uuid
			)
		);
		
		buffer.append(">");
		
		return buffer.toString();
	}
	
	/**
	*  <p>
	*  Returns a value from the record corresponding to the specified key.
	*  </p>
	*/
	synchronized
	Object valueForKey(String aKey) {
		
		if (aKey == null)
			throw new IllegalArgumentException(
				"SZRecord.valueForKey: " + 
				"null key."
			);
		
		return values().get(aKey);
	}
	
	/**
	*  <p>
	*  Updates a value in the record corresponding to the specified key.  
	*  </p>
	*/
	synchronized
	void takeValueForKey(Object aValue, String aKey) {
		
		if (aKey == null)
			throw new IllegalArgumentException(
				"SZRecord.takeValueForKey: " + 
				"null key."
			);
		
		// The values are loaded before the change, so a save writes the stored values merged with
		// this change, not this key alone.
		Map values = values();
		
		Collection keys = keys();
		
		// A null value removes the key, so the map never holds nulls and valueForKey returns null
		// for both cleared and never-set keys.
		if (aValue != null)
			values.put(aKey, aValue);
		else
			values.remove(aKey);
		
		// The key collection can be null; then changes never mark the record for indexing.
		if (keys != null) {
			
			if (keys.contains(aKey))
				setDidKeysChange(true);
		}
		
		// Set even when the new value equals the old one, so any takeValueForKey call causes a
		// write on the next save.
		setDidChange(true);
	}
	
	/**
	*  <p>
	*  Returns <b>true</b> if the record exists, otherwise 
	*  <b>false</b> if the record has been deleted.
	*  </p>
	*/
	boolean exists() {
		
		return _exists;
	}
	
	/**
	*  <p>
	*  Sets whether the record exists.
	*  </p>
	*/
	private
	void setExists(boolean aValue) {
		
		_exists = aValue;
	}
	
	/**
	*  <p>
	*  Returns <b>true</b> if the record exists and has indexed values that 
	*  have changed.
	*  </p>
	*/
	synchronized
	boolean needsIndexing() {
		
		// A deleted record never needs indexing, even if indexed keys changed before the delete.
		if (
			!(
				exists()
			)
		)
		
		return false;
		
		if (
			!(
				didKeysChange()
			)
		)
		
		return false;
		
		return true;
	}
	
	/**
	*  <p>
	*  Returns a map of the records key/value pairs, loading it from the
	*  storage on first use.
	*  </p>
	*/
	private
	Map values() {
		
		// The first access reads the stored bytes; a uuid with no stored data yields an empty map,
		// so a new record and a missing one look the same.
		if (_values == null) {
			
			byte[] data = 
			SZStorage.storageForClassInStore(
				entity(),
				store()
			).read(
				uuid()
			);
			
			if (data != null)
				_values = valuesWithData(
					data
				);
			
			if (_values == null)
				_values = new HashMap();
		}
		
		return _values;
	}
	
	/**
	*  <p>
	*  Instances the values from the array of bytes.
	*  </p>
	*/
	private
	Map valuesWithData(byte[] data)
	
	{
		if (data == null)
			throw new IllegalArgumentException(
				"SZRecord.valuesWithData: " + 
				"null data."
			);
		
		try {
			
			InputStream byteStream = new ByteArrayInputStream(
				data
			);
			
			ObjectInputStream objectInput = new StoreInputStream(
				byteStream, 
				store()
			);
			
			// The layout is an int count followed by that many key/value object pairs, matching
			// what data() writes.
			int capacity = objectInput.readInt();
			
			Map values = new HashMap();
			
			for (int index = 0; index < capacity; index++) {
				
				Object key = objectInput.readObject();
				
				// A value that fails to deserialize is logged and its entry dropped; its key is
				// already consumed and loading goes on with the next pair.
				try {
					
					values.put(
						key, 
						objectInput.readObject()
					);
				}
				
				catch (Throwable t) {
					
					SZLog.warning(
						t
					);
					
					SZLog.warning(
						entity().getName()
					);
					
					SZLog.warning(
						key
					);
				}
			}
			
			objectInput.close(); objectInput = null;
			byteStream.close(); byteStream = null;
			
			return values;
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			SZLog.error(
				entity()
			);
			
			e.printStackTrace();
			
			throw new RuntimeException(
				"SZRecord.valuesWithData: " + 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Returns the values as an array of bytes.
	*  </p>
	*/
	private
	byte[] data() {
		
		// saveChanges calls this only while didChange is true, which only takeValueForKey sets
		// after loading the values, so this state is not reached from there.
		if (_values == null)
			throw new IllegalStateException(
				"SZRecord.data: " +
				"null values."
			);
		
		try {
			
			byte[] data = null;
		
			ByteArrayOutputStream outputStream = 
			new ByteArrayOutputStream();
			
			ObjectOutputStream objectOutput = 
			new StoreOutputStream(
				outputStream
			);
			
			// Copying the entries fixes the count written below to the number of pairs that
			// follow.
			Collection entrySet = new ArrayList(
				_values.entrySet()
			);
			
			objectOutput.writeInt(
				entrySet.size()
			);
			
			for (Iterator i = entrySet.iterator(); i.hasNext(); ) {
				
				Map.Entry entry = (Map.Entry)i.next();
				
				objectOutput.writeObject(
					entry.getKey()
				);
				
				objectOutput.writeObject(
					entry.getValue()
				);
			}
			
			// The object stream buffers block data, so it must be flushed before toByteArray or
			// trailing bytes would be missing.
			objectOutput.flush();
			
			outputStream.flush();
			
			data = outputStream.toByteArray();
			
			objectOutput.close();
			
			outputStream.close();
			
			return data;
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			throw new RuntimeException(
				"SZRecord.data: " + 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Writes the record data to the storage if it has changed.
	*  </p>
	*/
	synchronized
	void saveChanges() {
		
		if (
				didChange()
			) {
			
			// The whole map is written, replacing the stored bytes for this uuid.
			SZStorage.storageForClassInStore(
				entity(),
				store()
			).write(
				data(),
				uuid()
			);
			
			// The flags are cleared only after write returns; if it throws they stay set and the
			// next save retries.
			setDidChange(
				false
			);
			
			setDidKeysChange(
				false
			);
		}
	}
	
	/**
	*  <p>
	*  Deletes the record data from the storage.
	*  </p>
	*/
	synchronized
	void delete() {
		
		SZStorage.storageForClassInStore(
			entity(),
			store()
		).delete(
			uuid()
		);
		
		// The loaded values are kept, so a later takeValueForKey sets didChange again and the next
		// saveChanges writes the record back.
		setExists(
			false
		);
		
		setDidChange(
			false
		);
		
		setDidKeysChange(
			false
		);
	}
	
	/**
	*  <p>
	*  <b>Object Serialization</b>
	*  </p>
	*/
	private static final
	class StoreOutputStream
	extends SZObjectOutputStream {
		
		public
		StoreOutputStream(OutputStream out)
		
		throws IOException {
			
			super(out);
			
			// ObjectOutputStream calls replaceObject only after this is enabled.
			this.enableReplaceObject(true);
		}
		
		protected
		Object replaceObject(Object object)
		
		throws IOException {
			
			// Persistent objects are written as SZID.Holder references instead of inline copies of
			// their state.
			if (!(
					object instanceof SZPersistent
				)
			)
			
			return object;
			
			SZID id = 
			((SZPersistent)object).id();
			
			if (
					id != null
				) {
				
				return new SZID.Holder(
					id
				);
			}
			
			// A persistent object without an id cannot be referenced, so serialization fails and
			// data() rethrows it as a RuntimeException.
			throw new IllegalStateException(
				"SZRecord.StoreOutputStream.replaceObject: " + 
				"null id."
			);
		}
	}
	
	/**
	*  <p>
	*  <b>Object Serialization</b>
	*  </p>
	*/
	private static final
	class StoreInputStream
	extends SZObjectInputStream {
		
		private SZStore _store = null;
		
		public
		StoreInputStream(InputStream in, SZStore store)
		
		throws 
		IOException, 
		StreamCorruptedException {
			
			super(in);
			
			// ObjectInputStream calls resolveObject only after this is enabled.
			this.enableResolveObject(true);
			
			this.setStore(store);
		}
		
		private
		SZStore store() {
			
			return _store;
		}
		
		private
		void setStore(SZStore aValue) {
			
			if (aValue == null)
				throw new IllegalArgumentException(
					"SZRecord.StoreInputStream.setStore: " + 
					"null value."
				);
			
			_store = aValue;
		}
		
		protected
		Object resolveObject(Object object)
		
		throws IOException {
			
			if (!(
					object instanceof SZID.Holder
				)
			)
			
			return object;
			
			SZID id = ((SZID.Holder)object).id();
			
			if (
					id != null
				) {
				
				SZStore store = 
				this.store();
				
				if (
						store != null
					) {
					
					// Holders turn back into the store's own instance for that id, not a fresh
					// copy.
					return store.objectWithID(
						id
					);
				}
				
				throw new IllegalStateException(
					"SZRecord.StoreInputStream.resolveObject: " + 
					"null store."
				);
			}
			
			throw new IllegalStateException(
				"SZRecord.StoreInputStream.resolveObject: " + 
				"null id."
			);
		}
	}
}
