package alt.dev.szobject;

import alt.dev.szdb.SZDB;
import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final
class SZStorage {
	
	/**
	*  Storage cache size from the configuration.
	*/
	private static final int CacheSize = 
	SZConfiguration.get(
		SZStorage.class
	).get(
		"cache.size", 20
	);
	
	static {
		
		SZLog.info(
			"cache.size: " + CacheSize
		);
	}
	
	/**
	*  Storage/index cache.
	*/
	private static final Map _cache = 
	new SZCache(CacheSize, Delegate.delegate());
	
	private Class _entity = null;
	
	private String _path = null;
	
	private SZStore _store = null;
	
	private transient SZDB _db = null;
	
	/**
	*  <p>
	*  Private constructor to prevent direct instantiation.
	*  </p>
	*/
	private
	SZStorage() {
		
		super();
	}
	
	/**
	*  <p>
	*  Returns a collection of storages in a directory or nested within other
	*  directories.
	*  </p>
	*/
	private static 
	Collection storagesInDirectory(File directory) {
		
		if (directory == null) 
			throw new IllegalArgumentException(
				"SZStorage.storagesInDirectory: " + 
				"null directory."
			);
		
		Collection storages = new ArrayList();
		
		Iterator i = 
		new SZFile.Iterator(
			directory, 
			SZDB.Filter, 
			true
		);
		
		while (i.hasNext()) {
			
			File file = ((File)i.next());
			
			// Storages built here have only a path; entity and store stay null, so they serve the
			// maintenance calls and close, not ids() or objects().
			SZStorage storage = new SZStorage();
			
			storage.setPath(file.getPath());
			
			storages.add(storage);
		}
		
		// Empty results become null, and callers test for null rather than emptiness.
		if (storages.isEmpty())
			storages = null;
		
		return storages;
	}
	
	/**
	*  <p>
	*  Returns the index directory of a store.
	*  </p>
	*/
	private static 
	File indexDirectory(SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.indexDirectory: " + 
				"null store."
			);
		
		String path = SZSystem.systemDirectory().getPath();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(path);
		
		buffer.append(File.separator);
		
		buffer.append("Indexes");
		
		buffer.append(File.separator);
		
		// The directory name is the hex of the store name's bytes in the platform default charset,
		// so a different default charset gives a different directory for the same name.
		buffer.append(
			SZHexCoder.encode(
				store.name().getBytes()
			)
		);
		
		buffer.append(File.separator);
		
		return new File(
			buffer.toString()
		);
	}
	
	/**
	*  <p>
	*  Returns the storage directory of a store.
	*  </p>
	*/
	private static 
	File storageDirectory(SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.storageDirectory: " + 
				"null store."
			);
		
		String path = SZSystem.systemDirectory().getPath();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(path);
		
		buffer.append(File.separator);
		
		buffer.append("Storages");
		
		buffer.append(File.separator);
		
		buffer.append(
			SZHexCoder.encode(
				store.name().getBytes()
			)
		);
		
		buffer.append(File.separator);
		
		return new File(
			buffer.toString()
		);
	}
	
	/**
	*  <p>
	*  Returns a collection of storages and indexes for the specified store or
	*  <b>null</b> if there are none.
	*  </p>
	*/
	private static 
	Collection storages(
		SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.storages: " + 
				"null store."
			);
		
		Collection collection = new ArrayList();
		
		Collection c = storagesInDirectory(
			storageDirectory(store)
		);
		
		if (c != null)
			collection.addAll(c);
		
		c = storagesInDirectory(
			indexDirectory(store)
		);
		
		if (c != null)
			collection.addAll(c);
		
		if (
				collection.isEmpty()
			)
		
		collection = null;
		
		return collection;
	}
	
	/**
	*  <p>
	*  Clears the storage cache.
	*  </p>
	*/
	static
	void clear() {
		
		synchronized (_cache) {
			
			_cache.clear();
		}
	}
	
	static 
	void check(SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.check: " + 
				"null store."
			);
		
		Collection storages = storages(store);
		
		if (storages != null) {
			
			// Cached storages are dropped before the pass; the storages below are separate
			// instances opened for the same paths.
			clear();
			
			for (Iterator i = storages.iterator(); i.hasNext(); ) {
				
				SZStorage storage = (SZStorage)i.next();
				
				// A failure in one db is logged and the pass continues, and the storage is still
				// closed below; an Error would skip the close.
				try {
					
					storage.check();
				}
				
				catch (Exception e) {
					
					SZLog.warning(
						e
					);
				}
				
				storage.close();
			}
		}
	}
	
	static 
	void clean(SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.clean: " + 
				"null store."
			);
		
		Collection storages = storages(store);
		
		if (storages != null) {
			
			clear();
			
			for (Iterator i = storages.iterator(); i.hasNext(); ) {
				
				SZStorage storage = (SZStorage)i.next();
				
				try {
					
					storage.clean();
				}
				
				catch (Exception e) {
					
					SZLog.warning(
						e
					);
				}
				
				storage.close();
			}
		}
	}
	
	static 
	void optimize(SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.optimize: " + 
				"null store."
			);
		
		Collection storages = storages(store);
		
		if (storages != null) {
			
			clear();
			
			for (Iterator i = storages.iterator(); i.hasNext(); ) {
				
				SZStorage storage = (SZStorage)i.next();
				
				try {
					
					storage.optimize();
				}
				
				catch (Exception e) {
					
					SZLog.warning(
						e
					);
				}
				
				storage.close();
			}
		}
	}
	
	static 
	void delete(SZStore store) {
		
		if (store == null) 
			throw new IllegalArgumentException(
				"SZStorage.delete: " + 
				"null store."
			);
		
		Collection storages = storages(store);
		
		if (storages != null) {
			
			clear();
			
			// No close follows, since delete() already drops the db reference.
			for (Iterator i = storages.iterator(); i.hasNext(); ) {
				
				SZStorage storage = (SZStorage)i.next();
				
				try {
					
					storage.delete();
				}
				
				catch (Exception e) {
					
					SZLog.warning(
						e
					);
				}
			}
		}
	}
	
	/**
	*  <p>
	*  Returns the storage path for a class in a store.
	*  </p>
	*/
	private static 
	String pathForClassInStore(
		Class aClass, 
		SZStore aStore) {
		
		if (aClass == null) 
			throw new IllegalArgumentException(
				"SZStorage.pathForClassInStore: " + 
				"null class."
			);
		
		if (aStore == null) 
			throw new IllegalArgumentException(
				"SZStorage.pathForClassInStore: " + 
				"null store."
			);
		
		String path = SZSystem.systemDirectory().getPath();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(path);
		
		buffer.append(File.separator);
		
		buffer.append("Storages");
		
		buffer.append(File.separator);
		
		buffer.append(
			SZHexCoder.encode(
				aStore.name().getBytes()
			)
		);
		
		buffer.append(File.separator);
		
		// Entity storages live in the Storages directory under the hex store name, so storages()
		// finds them; the index directory is not built here.
		buffer.append(aClass.getName());
		
		return buffer.toString();
	}
	
	/**
	*  <p>
	*  Returns an instance from a cache keyed by path or creates a new instance 
	*  if not found.
	*  </p>
	*/
	static 
	SZStorage storageForClassInStore(
		Class aClass, 
		SZStore aStore) {
		
		if (aClass == null) 
			throw new IllegalArgumentException(
				"SZStorage.storageForClassInStore: " + 
				"null class."
			);
		
		if (aStore == null) 
			throw new IllegalArgumentException(
				"SZStorage.storageForClassInStore: " + 
				"null store."
			);
		
		String path = pathForClassInStore(aClass, aStore);
		
		// Lookup and creation happen under the cache lock so two threads never open two dbs for
		// the same path.
		synchronized (_cache) {
			
			SZStorage storage = 
			(SZStorage)_cache.get(path);
			
			if (storage == null) {
				
				storage = new SZStorage();
				
				storage.setEntity(aClass);
				
				storage.setPath(path);
				
				storage.setStore(aStore);
				
				try {
					
					// The db is opened before caching; if that fails the storage is not cached and
					// the next call tries again.
					storage.db();
				}
				
				catch (Exception e) {
					
					throw new RuntimeException(
						"SZStorage.storageForClassInStore: " +
						e.getMessage(), 
						e
					);
				}
				
				_cache.put(path, storage);
			}
			
			return storage;
		}
	}
	
	/**
	*  <p>
	*  Returns the class of objects held in the storage.
	*  </p>
	*/
	private 
	Class entity() {
		
		return _entity;
	}
	
	/**
	*  <p>
	*  Sets the class of objects held in the storage.
	*  </p>
	*/
	private 
	void setEntity(Class aValue) {
		
		if (aValue == null) 
			throw new IllegalArgumentException(
				"SZStorage.setEntity: " + 
				"null value."
			);
		
		_entity = aValue;
	}
	
	/**
	*  <p>
	*  Returns the path of the storage.
	*  </p>
	*/
	private 
	String path() {
		
		return _path;
	}
	
	/**
	*  <p>
	*  Sets the path of the storage.
	*  </p>
	*/
	private 
	void setPath(String aValue) {

		if (aValue == null) 
			throw new IllegalArgumentException(
				"SZStorage.setPath: " + 
				"null value."
			);
		
		_path = aValue;
	}
	
	/**
	*  <p>
	*  Returns the store of the associated storage.
	*  </p>
	*/
	private
	SZStore store() {
		
		return _store;
	}
	
	/**
	*  <p>
	*  Sets the store of the associated storage.
	*  </p>
	*/
	private
	void setStore(SZStore aValue) {
		
		if (aValue == null)
			throw new IllegalArgumentException(
				"SZStorage.setStore: " + 
				"null value."
			);
		
		_store = aValue;
	}
	
	/**
	*  <p>
	*  Returns the hash code of the storage.
	*  </p>
	*/
	public 
	int hashCode() {
		
		// Equality and hash use the path only, matching the cache key.
		return path().hashCode();
	}
	
	/**
	*  <p>
	*  Returns <b>true</b> if both storages have an identical path value.
	*  </p>
	*/
	public 
	boolean equals(Object anObject) {
		
		if (this == anObject) return true;
		
		if (!(
			anObject instanceof SZStorage
			)
		) 
		
		return false;
		
		SZStorage storage = 
		(SZStorage)anObject;
		
		return path().equals(
			storage.path()
		);
	}
	
	/**
	*  <p>
	*  Returns a description of the storage.
	*  </p>
	*/
	public 
	String toString() {
		
		StringBuffer buffer = 
		new StringBuffer();
		
		buffer.append("<");
		
		buffer.append(getClass().getName());
		
		buffer.append(": ");
		
		buffer.append(path());
		
		buffer.append(">");
		
		return buffer.toString();
	}
	
	/**
	*  <p>
	*  Optimizes the underlying db.
	*  </p>
	*/
	void optimize()
	
	throws IOException {
		
		SZLog.debug(this);
		
		db().optimize();
	}
	
	/**
	*  <p>
	*  Checks the underlying db.
	*  </p>
	*/
	void check()
	
	throws IOException {
		
		SZLog.debug(this);
		
		db().check();
	}
	
	/**
	*  <p>
	*  Cleans the underlying db.
	*  </p>
	*/
	void clean()
	
	throws IOException {
		
		SZLog.debug(this);
		
		db().clean();
	}
	
	/**
	*  <p>
	*  Destroy the storage.
	*  </p>
	*/
	void delete()
	
	throws IOException {
		
		SZLog.debug(this);
		
		synchronized (this) {
			
			db().delete();
			
			// A later db() call on this instance opens a new db at the same path.
			_db = null;
		}
	}
	
	/**
	*  <p>
	*  Lazily instances a db.
	*  </p>
	*/
	private 
	SZDB db()
	
	throws IOException {
		
		// Synchronized so concurrent first uses open only one db for this instance.
		synchronized (this) {
			
			if (!(
					_db != null
				)
			) {
				
				String path = path();
				
				File file = new File(path);
				
				// The db name is the last path element, the entity's class name, and its directory
				// is the parent.
				_db = SZDB.dbWithNameInDirectory(
					file.getName(), 
					file.getParentFile()
				);
			}
			
			return _db;
		}
	}
	
	/**
	*  <p>
	*  Closes the db if it is open.
	*  </p>
	*/
	public
	void close() {
		
		synchronized (this) {
			
			if (
					_db != null
				) {
				
				_db.close();
				
				_db = null;
			}
		}
	}
	
	/**
	*  <p>
	*  Returns the bytes stored for a uuid.
	*  </p>
	*/
	byte[] read(byte[] uuid) {
		
		if (uuid == null)
			throw new IllegalArgumentException(
				"SZStorage.read: " + 
				"null uuid."
			);
		
		try {
			
			return db().read(
				uuid
			);
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			throw new RuntimeException(
				"SZStorage.read: " + 
				e.getMessage(), 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Writes an array of bytes for a uuid.
	*  </p>
	*/
	void write(byte[] bytes, byte[] uuid) {
		
		if (bytes == null)
			throw new IllegalArgumentException(
				"SZStorage.write: " + 
				"null bytes."
			);
		
		if (uuid == null)
			throw new IllegalArgumentException(
				"SZStorage.write: " + 
				"null uuid."
			);
		
		try {
			
			// The db takes the uuid first and the bytes second, the reverse of this method's
			// parameters.
			db().write(
				uuid,
				bytes
			);
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			throw new RuntimeException(
				"SZStorage.write: " + 
				e.getMessage(), 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Deletes the specified uuid.
	*  </p>
	*/
	void delete(byte[] uuid) {
		
		if (uuid == null)
			throw new IllegalArgumentException(
				"SZStorage.delete: " + 
				"null uuid."
			);
		
		try {
			
			db().delete(
				uuid
			);
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			throw new RuntimeException(
				"SZStorage.delete: " + 
				e.getMessage(), 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Returns the size of the underlying db.
	*  </p>
	*/
	public 
	long size() {
		
		try {
			
			return db().size();
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			throw new RuntimeException(
				"SZStorage.size: " + 
				e.getMessage(), 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Returns the stored object uuids.
	*  </p>
	*/
	public 
	Collection uuids() {
		
		try {
			
			return db().keys();
		}
		
		catch (Exception e) {
			
			SZLog.error(
				e
			);
			
			throw new RuntimeException(
				"SZStorage.uuids: " + 
				e.getMessage(), 
				e
			);
		}
	}
	
	/**
	*  <p>
	*  Returns the stored object ids.
	*  </p>
	*/
	public 
	Collection ids() {
		
		Collection uuids = uuids();
		
		// Null when there are no uuids; an empty result is also turned into null.
		if (uuids != null) {
			
			Collection ids = 
			new ArrayList(
				uuids.size()
			);
			
			Class aClass = entity();
			
			for (Iterator i = uuids.iterator(); i.hasNext(); ) {
				
				byte[] uuid = (byte[])i.next();
				
				SZID id = 
				SZID.idWithUUIDOfClass(
					uuid, 
					aClass
				);
				
				ids.add(id);
			}
			
			if (
					ids.isEmpty()
				)
			
			ids = null;
			
			return ids;
		}
		
		return null;
	}
	
	/**
	*  <p>
	*  Returns the stored objects.
	*  </p>
	*/
	public 
	Collection objects() {
		
		Collection ids = ids();
		
		if (ids != null) {
			
			Collection objects = 
			new ArrayList(
				ids.size()
			);
			
			SZStore store = store();
			
			for (Iterator i = ids.iterator(); i.hasNext(); ) {
				
				SZID id = 
				(SZID)i.next();
				
				// Requires a store, so this works only on storages obtained from
				// storageForClassInStore.
				Object object = 
				store.objectWithID(
					id
				);
				
				objects.add(object);
			}
			
			if (
					objects.isEmpty()
				)
			
			objects = null;
			
			return objects;
		}
		
		return null;
	}
	
	/**
	*  <p>
	*  <b>Cache Delegate</b>
	*  </p>
	*/
	private static final
	class Delegate
	implements SZCache.Delegate {
		
		private static final Delegate _delegate = new Delegate();
		
		private
		Delegate() {
			
			super();
		}
		
		private static
		Delegate delegate() {
			
			return _delegate;
		}
		
		public 
		void cacheDidReleaseObjectWithKey(
			SZCache aCache, 
			Object anObject, 
			Object aKey) {
			
			// A caller still holding an evicted storage can keep using it; db() reopens lazily on
			// the next read, write or delete.
			SZStorage storage = 
			(SZStorage)anObject;
			
			storage.close();
		}
	}
}
