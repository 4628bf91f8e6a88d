/*
 * Keeps one SZStore per name in a static registry, so storeWithName, deserialization and the
 * shutdown hook all reach the same instance. Each store holds two in-memory layers: per-class
 * caches of live SZPersistent objects keyed by SZID, and an SZCache of SZRecord values that has
 * this store as its delegate. Key reads and writes go through recordWithID, which loads a record
 * on a miss. Saving indexes the object first when the record asks for it, then lets the record
 * save itself. Records are saved by saveChanges, by saveChangesWithID, when the records cache
 * releases one, and for every registered store at JVM exit.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;
import alt.dev.szfoundation.SZSystem;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SZStore
	implements SZCache.Delegate, Externalizable
{
	private static final String DefaultStoreName = SZRuntime.unqualifiedClassNameForObject(SZStore.class);
	/**
	 * The configuration lookups pass 5000 and 1000 as the values to use when no size is
	 * configured.
	 */
	private static final int RecordsCacheSize = SZConfiguration.get(SZStore.class).get("records.cache.size",5000);
	private static final int ObjectsCacheSize = SZConfiguration.get(SZStore.class).get("objects.cache.size",1000);
	private static final long serialVersionUID = -2698818741277148758L;

	/**
	 * Runs once, when the class is loaded, so exactly one shutdown hook is registered however many
	 * stores are created.
	 */
	static
	{
		 // register a shutdown hook
		final var shutdown = new Shutdown();
		final var thread = new Thread(SZSystem.group(), shutdown, shutdown.getClass().getName());
		Runtime.getRuntime().addShutdownHook(thread);
		SZLog.info("records.cache.size: "+RecordsCacheSize);
		SZLog.info("objects.cache.size: "+ObjectsCacheSize);
	}

	private static Map _stores()
	{
		return _stores;
	}
	/**
	 * Guarded by synchronizing on the map itself. In this file storeWithName is the only writer,
	 * and it only adds entries.
	 */
	private static final Map _stores = new HashMap();

	/**
	 * Copies the values under the lock so the shutdown hook can iterate and save without holding
	 * the registry lock.
	 */
	private static Collection activeStores()
	{
		synchronized(_stores())
		{
			return new ArrayList(_stores().values());
		}
	}

	public static SZStore defaultStore()
	{
		return storeWithName(DefaultStoreName);
	}

	/**
	 * The lookup and the insert happen inside one synchronized block, so two threads asking for
	 * the same new name get the same instance.
	 */
	public static SZStore storeWithName(final String name)
	{
		if (name==null)
		{
			throw new IllegalArgumentException("SZStore.storeWithName: null name.");
		}
		else
		{
			final var stores = _stores();
			synchronized(stores)
			{
				var store = (SZStore)stores.get(name);
				if (store==null)
				{
					store = new SZStore();
					store.setName(name);
					stores.put(name,store);
				}
				return store;
			}
		}
	}

	/**
	 * Each entry under the system directory's Storages folder has a hex-encoded name. Decoding it
	 * with the platform charset gives the store name, and the registered store for that name is
	 * added to the result.
	 */
	public static Collection stores()
	{
		final var systemDirectory = SZSystem.systemDirectory();
		final var storagesDirectory = new File(systemDirectory,"Storages");
		Collection collection = new ArrayList();
		final var iterator = new SZFile.Iterator(storagesDirectory,null,false);
		while (iterator.hasNext())
		{
			final var file = (File)iterator.next();
			final var name = new String(SZHexCoder.decode(file.getName()));
			collection.add(storeWithName(name));
		}
		// Callers get null rather than an empty collection when no store is found.
		if (collection.isEmpty())
		{
			collection = null;
		}
		return collection;
	}

	/**
	 * With more than len objects, sorts a copy by creationDate in the order the comparator's true
	 * flag selects, and returns a new list of the first len. For example, 7 objects and len 3 give
	 * a 3-element list. Otherwise it returns the caller's own collection, not a copy.
	 */
	public static Collection recentObjects(final Collection collection, final int len)
	{
		if (collection==null)
			throw new IllegalArgumentException("SZStore.recentObjects: null collection.");
		else if (len<=0)
			throw new IllegalArgumentException("SZStore.recentObjects: invalid length ("+len+").");

		// if the objects we are checking are not more than
		// the len specified, just return them
		if (collection.size()>len)
		{
			final var list = new ArrayList(collection);
			Collections.sort(list,new SZKeyValue.Comparator("creationDate",true));
			return new ArrayList(list.subList(0,len));
		}
		else
		{
			return collection;
		}
	}

	public String name()
	{
		return _name;
	}
	private String _name = null;
	private void setName(final String name)
	{
		if (name==null)
			throw new IllegalArgumentException("SZStore.setName: null value.");
		else
			_name = name;
	}

	/**
	 * Built lazily as <system directory>/Objects/<hex of the name's bytes>/ and created on disk if
	 * absent. It stays null while the system directory is null, so later calls retry.
	 */
	File directory()
	{
		if (_directory==null)
		{
			final var systemDirectory = SZSystem.systemDirectory();
			if (systemDirectory!=null)
			{
				final var name = name();
				final var path = "Objects"+File.separator+SZHexCoder.encode(name.getBytes())+File.separator;
				_directory = new File(systemDirectory,path);
				if (!_directory.exists())
					_directory.mkdirs();
			}
		}
		return _directory;
	}
	private transient File _directory = null;

	private Map objects()
	{
		return _objects;
	}
	/**
	 * Maps each entity class to its own SZCache of live objects, created on demand by
	 * objectsOfClass.
	 */
	private final transient Map _objects = new HashMap();

	private Map records()
	{
		return _records;
	}
	/**
	 * This store is the delegate, so a record released by the cache goes through
	 * cacheDidReleaseObjectWithKey and is saved before it leaves.
	 */
	private final transient Map _records = new SZCache(RecordsCacheSize,this);

	/**
	 * Each maintenance call runs the indexer step for this store before the storage step.
	 */
	public void optimize()
	{
		SZIndexer.indexerWithStore(this).optimize();
		SZStorage.optimize(this);
	}

	public void check()
	{
		SZIndexer.indexerWithStore(this).check();
		SZStorage.check(this);
	}

	public void clean()
	{
		SZIndexer.indexerWithStore(this).clean();
		SZStorage.clean(this);
	}

	/**
	 * Deletes the store's index and storage.
	 */
	public void delete()
	{
		SZIndexer.indexerWithStore(this).delete();
		SZStorage.delete(this);
	}

	/**
	 * Clears the objects cache.
	 */
	public void clear()
	{
		// Only the live-object caches are dropped. The records cache is untouched, so pending
		// record changes are not discarded here.
		SZSystem.gc();
		synchronized(objects())
		{
			objects().clear();
		}
		SZSystem.gc();
	}

	/**
	 * Equality and hash use only the name, matching the registry's one-store-per-name rule.
	 */
	public int hashCode()
	{
		return name().hashCode();
	}

	public boolean equals(final Object object)
	{
		if (this==object)
		{
			return true;
		}
		else if (object instanceof SZStore)
		{
			return name().equals(((SZStore)object).name());
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		return '<'+getClass().getName()+": "+name()+'>';
	}

	private Map objectsOfClass(final Class entity)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZStore.objectsOfClass: null class.");
		}
		else
		{
			final var objects = objects();
			synchronized(objects)
			{
				var objectsOfClass = (Map)objects.get(entity);
				if (objectsOfClass==null)
				{
					// Per-class caches are created without a delegate, so losing an object from
					// them saves nothing.
					objectsOfClass = new SZCache(ObjectsCacheSize);
					objects.put(entity,objectsOfClass);
				}
				return objectsOfClass;
			}
		}
	}

	void registerObject(final SZPersistent object)
	{
		if (object==null)
		{
			throw new IllegalArgumentException("SZStore.registerObject: null object.");
		}
		else
		{
			final var szid = object.id();
			final var objectsOfClass = objectsOfClass(szid.entity());
			synchronized(objectsOfClass)
			{
				SZPersistent previous = null;
				object.setStore(this);
				// The store is set before the put. A duplicate ID still replaces the earlier
				// object; it only logs a warning, plus an error when the two are not equal.
				if ((previous=(SZPersistent)objectsOfClass.put(szid,object))!=null)
				{
					SZLog.warning("Already registered: "+object);
					if (!previous.equals(object))
					{
						SZLog.error(object+" != "+previous);
					}
				}
			}
		}
	}

	/**
	 * Drops the ID from both the object cache and the record cache, so the next access reloads it
	 * from storage.
	 */
	public void invalidateID(final SZID szid)
	{
		if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.invalidateID: null id.");
		}
		else
		{
			final var objectsOfClass = objectsOfClass(szid.entity());
			synchronized(objectsOfClass)
			{
				objectsOfClass.remove(szid);
			}
			final var records = records();
			synchronized(records)
			{
				records.remove(szid);
			}
		}
	}

	/**
	 * Asks the class's storage directly and ignores both caches.
	 */
	public boolean exists(final SZID szid)
	{
		if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.exists: null id.");
		}
		else if (SZStorage.storageForClassInStore(szid.entity(),this).read(szid.uuid())!=null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public SZPersistent objectWithID(final SZID szid)
	{
		if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.objectWithID: null id.");
		}
		else
		{
			final var entity = szid.entity();
			final var objectsOfClass = objectsOfClass(entity);
			SZPersistent object = null;
			// The cache check and instance creation run under the per-class lock, so concurrent
			// callers do not create separate instances for the same ID at once.
			synchronized(objectsOfClass)
			{
				object = (SZPersistent)objectsOfClass.get(szid);
				if (object==null)
					object = SZDescription.descriptionForClass(entity).createInstanceInStore(this,szid);
			}
			return object;
		}
	}

	public Collection objectsWithSpecification(final SZSpecification spec)
	{
		if (spec==null)
			throw new IllegalArgumentException("SZStore.objectsWithSpecification: null specification.");
		else
			return SZFinder.objectsWithSpecificationInStore(spec,this);
	}

	public SZPersistent objectWithSpecification(final SZSpecification spec)
	{
		if (spec==null)
			throw new IllegalArgumentException("SZStore.objectWithSpecification: null specification.");
		else
			return SZFinder.objectWithSpecificationInStore(spec,this);
	}

	private SZRecord recordWithID(final SZID szid)
	{
		if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.recordWithID: null id.");
		}
		else
		{
			final var records = records();
			synchronized(records)
			{
				var record = (SZRecord)records.get(szid);
				if (record==null)
				{
					// A cache miss loads the record from the store and caches it. Later calls for
					// the same ID share that instance until it is released or invalidated.
					record = SZRecord.recordWithIDInStore(szid,this);
					records.put(szid,record);
				}
				return record;
			}
		}
	}

	public Object valueForKeyWithID(final String key, final SZID szid)
	{
		if (key==null)
		{
			throw new IllegalArgumentException("SZStore.valueForKeyWithID: null key.");
		}
		else if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.valueForKeyWithID: null id.");
		}
		else
		{
			return recordWithID(szid).valueForKey(key);
		}
	}

	public void takeValueForKeyWithID(final Object value, final String key, final SZID szid)
	{
		if (key==null)
		{
			throw new IllegalArgumentException("SZStore.takeValueForKeyWithID: null key.");
		}
		else if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.takeValueForKeyWithID: null id.");
		}
		else
		{
			// The change lives only in the cached record until it is saved by one of the save
			// paths or by eviction.
			recordWithID(szid).takeValueForKey(value,key);
		}
	}

	public void deleteID(final SZID szid)
	{
		if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.deleteID: null id.");
		}
		else
		{
			// The steps run in order: delete the record, remove the ID from the index, clear this
			// store's finder, then drop both cached copies.
			final var record = recordWithID(szid);
			if (record!=null)
				record.delete();
			SZIndexer.indexerWithStore(this).deleteID(szid);
			SZFinder.finderWithStore(this).clear();
			invalidateID(szid);
		}
	}

	void saveChangesWithID(final SZID szid, final SZRecord rec)
	{
		if (szid==null)
		{
			throw new IllegalArgumentException("SZStore.saveChangesWithID: null id.");
		}
		else
		{
			var record = rec;
			// The eviction callback passes the released record directly. A null record is fetched
			// through recordWithID instead.
			if (record==null)
				record = recordWithID(szid);
			if (record.didChange())
			{
				// Indexing runs before record.saveChanges(), using the live object for this ID,
				// and only when the record reports a change.
				if (record.needsIndexing())
					SZIndexer.indexObject(objectWithID(szid));
				record.saveChanges();
			}
		}
	}

	public void saveChangesWithID(final SZID szid)
	{
		saveChangesWithID(szid,null);
	}

	public void saveChanges()
	{
		final var records = records();
		SZLog.debug("Start.");
		final ArrayList keys;
		// Copies the keys under the lock and saves them outside it, so the records lock is not
		// held during saving and indexing. The index is optimized once, after all records are
		// saved.
		synchronized(records)
		{
			keys = new ArrayList(records.keySet());
		}
		SZLog.debug("count: "+keys.size());
		final var iterator = keys.iterator();
		while (iterator.hasNext())
		{
			saveChangesWithID((SZID)iterator.next(),null);
		}
		SZIndexer.indexerWithStore(this).optimize();
		SZLog.debug("Done.");
	}

	// SZCache.Delegate
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	public void cacheDidReleaseObjectWithKey(final SZCache cache, final Object object, final Object key)
	{
		saveChangesWithID((SZID)key,(SZRecord)object);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	public void writeExternal(final ObjectOutput objectOutput) throws IOException
	{
		// Only the name is serialized. readResolve then swaps the deserialized copy for the
		// registered store of that name.
		objectOutput.writeObject(name());
	}

	public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException
	{
		setName((String)objectInput.readObject());
	}

	private Object readResolve() throws ObjectStreamException
	{
		return storeWithName(name());
	}

	/**
	 * A shutdown hook.
	 */
	private static final class Shutdown
		implements Runnable
	{
		public void run()
		{
			// Works on a snapshot of the registry and saves every store in turn.
			final var stores = activeStores();
			SZLog.info(null);
			if (stores!=null)
			{
				final var iterator = stores.iterator();
				while (iterator.hasNext())
				{
					final var store = (SZStore)iterator.next();
					if (store!=null)
					{
						store.saveChanges();
					}
				}
			}
		}
	}
}
