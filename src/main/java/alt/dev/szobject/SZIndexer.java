/*
 * Maintains, per store, the on-disk indexes that let persistent objects be looked up by their key
 * values. indexObject gets the store's indexer from a shared static registry and, in synchronized
 * mode, first removes the object's earlier entries. It then writes unique key values into
 * per-class-and-key SZDB databases, and ordinary key values plus timeline values into a per-class
 * SZIndex. Both kinds of handle live under the indexer's directory and sit in size-bounded SZCache
 * maps whose delegate closes a handle when the cache releases it.
 */
package alt.dev.szobject;

import alt.dev.szdb.SZDB;
import alt.dev.szdb.SZKey;
import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHash;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class SZIndexer {
    /**
     * Read once when the class loads; when nothing is configured, both caches hold 20 entries and
     * synchronized mode is off.
     */
    private static final int IndexesCacheSize = SZConfiguration.get(SZIndexer.class).get("indexes.cache.size", 20);
    private static final int DbsCacheSize = SZConfiguration.get(SZIndexer.class).get("dbs.cache.size", 20);
    private static final boolean IsSynchronized = SZConfiguration.get(SZIndexer.class).get("isSynchronized", false);
    
    static 
    {
        SZLog.info("indexes.cache.size: " + IndexesCacheSize);
        SZLog.info("dbs.cache.size: " + DbsCacheSize);
    }
    
	// Indexers that have been already reserved.
	private final static Map _indexers = new HashMap();
                
	// Indexer's set parameters.
	private String _name = null;
	/**
	 * Resolved lazily by directory() and then reused for every index and database lookup.
	 */
	private transient File _directory = null;
	
    /**
     * Per-class SZIndex handles keyed by the Class object; every access goes through a block
     * synchronized on this map.
     */
    private final transient Map _indexes = new SZCache(IndexesCacheSize, CacheDelegate.delegate());
    /**
     * SZDB handles keyed by the class name and key joined by a dot; both caches share one
     * delegate.
     */
    private final transient Map _dbs = new SZCache(DbsCacheSize, CacheDelegate.delegate());
    
	private SZIndexer() {
		super();
	}

	static Map indexers() {
		return _indexers;
	}
	
	/**
	 * Returns the indexer created using the store.
	 * The store provides information about the indexer parameters.
	 * Creates a new indexer if necessary.
	 * 
	 * @param store SZStore
	 * @return SZIndexer
	 */
	static SZIndexer indexerWithStore(SZStore store) {
		// Lookup and creation run under one lock on the registry, so concurrent callers for the
		// same store get the same indexer. setName throws IllegalArgumentException if the store's
		// name is null.
		if (store != null) 
		{	Map indexers = indexers();
			synchronized(indexers) {		
				SZIndexer indexer = (SZIndexer)indexers.get(store);
				if (indexer == null) {
					indexer = new SZIndexer();
					indexer.setName(store.name());
					indexers.put(store, indexer);
				}
				return indexer;
			}
		} else throw new IllegalArgumentException("SZIndexer.indexerWithStore: null store.");
	}
	
	/**
	 * Throws IllegalArgumentException for a null object and IllegalStateException when the object
	 * has no store. The description of the object's runtime class decides which keys are indexed.
	 */
	static void indexObject(SZPersistent object) {
        if (object != null) {
            final SZStore store = object.store();
            if (store != null) {
                final SZDescription description = SZDescription.descriptionForClass(object.getClass());
                final SZIndexer indexer = indexerWithStore(store);
                
                Map values = null;
                // In synchronized mode, old entries are removed and the store's finder cache is
                // cleared before new values are written, so cached finder results cannot reflect
                // the old values.
                if (isSynchronized()) {
                    // Delete any value currently indexed.
                    indexer.deleteID(object.id());

                    // Clear all the finder cached results.
                    SZFinder.finderWithStore(store).clear();
                }

                Collection keys = description.uniqueKeys();
    			if (keys != null) {
    				values = SZKeyValue.valuesForKeys(object, keys);
    				if (values != null) indexer.indexObjectWithUniqueValues(object, values);
    			}
                
                keys = description.keys();
                if (keys != null) {
                    values = SZKeyValue.valuesForKeys(object, keys);
                    if (values != null) {
                        // Timeline values are merged into the key values, replacing any entry with
                        // the same key, before the whole map is indexed.
                        final Map timestamps = SZTimeline.valuesWithObject(object);
                        if (timestamps != null) values.putAll(timestamps);

                        indexer.indexObjectWithValues(object, values);
                    }
                }
            } else throw new IllegalStateException("SZIndexer.indexObject: null store.");
        } else throw new IllegalArgumentException("SZIndexer.indexObject: null object.");
    }
    
    static boolean isSynchronized() {
        return IsSynchronized;
    }
	
	String name() {
		return this._name;
	}
	
	private void setName(String name) {
		if (name != null) this._name = name;
		else throw new IllegalArgumentException("SZIndexer.setName: null value.");
	}
	
	/**
	 * Returns the directory.
	 * Creates a new directory if necessary.
	 * 
	 * @return File
	 */
	File directory() {
		// The store name is turned into bytes with the platform's default charset and passed
		// through SZHexCoder to form the last path element under <system directory>/Indexes.
		if (this._directory == null) {
			final File sysdir = SZSystem.systemDirectory();
			final String name = name();
			String dir = "Indexes" + File.separator;
			dir += SZHexCoder.encode(name.getBytes()) + File.separator;
			
			this._directory = new File(sysdir, dir);
			if (!this._directory.exists()) this._directory.mkdirs();
		}
		return this._directory;
	}
	
	/**
	 * Hash and equality rest only on the name, so indexers for two stores with the same name
	 * compare equal even though the registry keys them by store.
	 */
	public int hashCode() {
		return name().hashCode();
	}
	
	public boolean equals(Object anObject) {
		if (this == anObject) return true;
		if (anObject instanceof SZIndexer) {
			SZIndexer that = (SZIndexer)anObject;
			return (name().equals(that.name()));
		} return false;
	}
	
	public String toString() {
		return "<" + getClass().getName()
			+ ": " + name()
			+ ">";
	}
	
    /**
     * Copies the cache into a new list under its lock, so callers can iterate without holding it.
     * Each cached entry's value is itself a Map.Entry whose value is the SZIndex, and a null at
     * any level is skipped. Returns null rather than an empty list.
     */
    private Collection cachedIndexes() {
        SZIndex index = null;
        
        Collection indexes = new ArrayList();
        synchronized (this._indexes) {
            final Collection entrySet = this._indexes.entrySet();
            if (entrySet != null) {
                for (Iterator e = entrySet.iterator(); e.hasNext();) {
                    Map.Entry entry = (Map.Entry)e.next();
                    if (entry != null) {
                        Map.Entry values = (Map.Entry)entry.getValue();
                        if (values != null) {
                            index = (SZIndex)values.getValue();
                            if (index != null) indexes.add(index);
                        }
                    }
                }
            }
        }
        
        if (indexes.isEmpty())
        	indexes = null;
        
        return indexes;
    }
    
	/**
	 * Merges the cached indexes with each file in the directory that SZIndex.filter() accepts. The
	 * file name, minus its extension, is opened through indexWithNameInDirectory and added unless
	 * an equal index is already in the list. Indexes opened here are not put into the cache.
	 * Returns null when both sources are empty.
	 */
	private Collection indexes() {
        SZIndex index = null;
        
		Collection indexes = new ArrayList();
        final Collection cachedIndexes = cachedIndexes();
        
		final File directory = directory();
		
        if (cachedIndexes != null) indexes.addAll(cachedIndexes);
        
		Iterator iter = new SZFile.Iterator(directory, SZIndex.filter(), false);
		while (iter.hasNext()) {
			final File indexFile = (File)iter.next();
			final String indexName = SZIndex.stringByDeletingPathExtension(indexFile.getName());
			index = SZIndex.indexWithNameInDirectory(indexName, directory);
            if (!indexes.contains(index)) indexes.add(index);
		}

        if (indexes.isEmpty()) indexes = null;
        
		return indexes;
	}
	
	/**
	 * Each index is handled in its own try, so a failure is logged as a warning and the remaining
	 * indexes still run. The same pattern is used by check, clean and delete below.
	 */
	void optimize() {
		final Collection indexes = indexes();
		if (indexes != null) {
			for (Iterator i = indexes.iterator(); i.hasNext();) {
				try {
					((SZIndex)i.next()).optimize();
				} catch (Exception exception) {
					SZLog.warning(exception);
				}
			}
		}
	}
	
	void check() {
		final Collection indexes = indexes();
		if (indexes != null) {
			for (Iterator i = indexes.iterator(); i.hasNext();) {
				try {
					((SZIndex)i.next()).check();
				} catch (Exception exception) {
					SZLog.warning(exception);
				}
			}
		}
	}
	
	void clean() {
		final Collection indexes = indexes();
		if (indexes != null) {
			for (Iterator i = indexes.iterator(); i.hasNext();) {
				try {
					((SZIndex)i.next()).clean();
				} catch (Exception exception) {
					SZLog.warning(exception);
				}
			}
		}
	}

	void delete() {
		final Collection indexes = indexes();
		if (indexes != null) {
			for (Iterator i = indexes.iterator(); i.hasNext();) {
				try {
					((SZIndex)i.next()).delete();
				} catch (Exception exception) {
					SZLog.warning(exception);
				}
			}
		}
	}
	
	/**
	 * Each cache is emptied under its own lock, one after the other, never nested.
	 */
	void clear() {
		synchronized (this._indexes) {
			this._indexes.clear();
		}
        
        synchronized (this._dbs) {
            this._dbs.clear();
        }
	}
									
	/**
	 * Get-or-create under the cache lock, so concurrent callers for one class share one handle
	 * until the cache releases it. The index is named by the class's fully qualified name.
	 */
	SZIndex indexForClass(Class entity) {
		if (entity != null) {
			synchronized (this._indexes) {
				SZIndex index = (SZIndex)this._indexes.get(entity);
				if (index == null) {
					final File directory = directory();
					index = SZIndex.indexWithNameInDirectory(entity.getName(), directory);
					this._indexes.put(entity, index);
				}
				return index;
			}
		} else throw new IllegalArgumentException("SZIndexer.indexForClass: null class.");
	}
    
    /**
     * Removal of plain entries and of unique-key entries each has its own try, so a failure in the
     * first is logged and the second still runs. The index is optimized after removal only in
     * synchronized mode.
     */
    void deleteID(SZID id) {
        if (id != null) {
            // Deletes all the previous indexed values for this object.
            final SZDescription description = SZDescription.descriptionForClass(id.entity());
            if (description.keys() != null) {
                try {
                    final SZIndex index = indexForClass(id.entity());
                    index.deleteIndexWithID(id);
                    if (isSynchronized()) index.optimize();
                } catch (Exception exception) {
                    SZLog.warning(exception);
                }
            }
            
            final Collection keys = description.uniqueKeys();
            if (keys != null) {
                try {
                    deleteIDWithUniqueKeys(id, keys);
                } catch (Exception exception) {
                    SZLog.warning(exception);
                }
            }
        } else throw new IllegalArgumentException("SZIndexer.deleteID: null id.");
    }
            
    /**
     * The index is chosen by the object's runtime class, and a failure while writing is logged as
     * a warning, not thrown.
     */
    private void indexObjectWithValues(SZPersistent object, Map values) {
        if (object != null) {
            if (values != null) {
                final SZIndex index = indexForClass(object.getClass());
                final SZID id = object.id();
        
                try {
                    index.indexValuesWithID(values, id);
                } catch (Exception exception) {
                    SZLog.warning(exception);
                }
            } else throw new IllegalArgumentException("SZIndexer.indexObjectWithValues: null values.");
        } else throw new IllegalArgumentException("SZIndexer.indexObjectWithValues: null object.");
    }
	
    /**
     * Builds <directory>/<class name>/<key>/<hash>, where the hash of
     * SZIndex.stringForValue(value) is printed by Long.toHexString as unsigned hex: 255 gives
     * "ff", and -1 gives "ffffffffffffffff". Only the path is built; nothing is created on disk.
     */
    File directoryForClassWithKeyAndValue(Class entity, Object key, Object value) {
        if (entity != null) {
            if (key != null) {
                if (value != null) {
                    final File directory = directory();
                    final String entityString = entity.getName();
                    final String keyString = key.toString();
                    final String valueString = SZIndex.stringForValue(value);
                    final String valueHash = Long.toHexString(SZHash.hash(valueString));
                    final String name = entityString + File.separator + keyString + File.separator + valueHash;
                    return new File(directory, name);
                } else throw new IllegalArgumentException("SZIndexer.directoryForClassWithKeyAndValue: null value.");
            } else throw new IllegalArgumentException("SZIndexer.directoryForClassWithKeyAndValue: null key.");
        } else throw new IllegalArgumentException("SZIndexer.directoryForClassWithKeyAndValue: null class.");
    }
    
	/**
	 * For class a.B and key email the name is "a.B.email". That name is both the cache key and the
	 * database name in the directory. The database is opened lazily under the cache lock.
	 */
	SZDB dbForClassWithKey(Class entity, String key) throws Exception {
		if (entity != null) {
			if (key != null) {
				final String name = entity.getName() + "." + key;
				
                synchronized (this._dbs) {
                    SZDB db = (SZDB)this._dbs.get(name);
                    if (db == null) {
                        final File directory = directory();
                        db = SZDB.dbWithNameInDirectory(name, directory);
                        this._dbs.put(name, db);
                    }
                    return db;
                }
			} else throw new IllegalArgumentException("SZIndexer.dbForClassWithKey: null key.");
		} else throw new IllegalArgumentException("SZIndexer.dbForClassWithKey: null class.");
	}
											
	/**
	 * (Re)Index an object's unique keys/values.
	 * 
	 * @param object SZPersistent
	 * @param values Map
	 */
	private void indexObjectWithUniqueValues(SZPersistent object, Map values) {
		// For each key, the value is turned into a string by SZIndex.stringForValue and then into
		// key bytes, and written to that key's database with the object's uuid bytes as the data.
		// A failure on one key is logged as an error and the loop continues.
		if (object != null) {
			if (values != null) {
				final Class entity = object.getClass();
				final SZID id = object.id();
				final byte[] uuidBytes = id.uuid();
								
				for (Iterator i = values.keySet().iterator(); i.hasNext();) {
					try {
						final String keyString = i.next().toString();
						final String valueString = SZIndex.stringForValue(values.get(keyString));
						final byte[] valueBytes = SZKey.bytesForValue(valueString);

						final SZDB db = dbForClassWithKey(entity, keyString);										
						db.write(valueBytes, uuidBytes);
					} catch (Exception exception) {
						SZLog.error(exception);
					}
				}
			} else throw new IllegalArgumentException("SZIndexer.indexObjectWithUniqueValues: null values.");
		} else throw new IllegalArgumentException("SZIndexer.indexObjectWithUniqueValues: null object.");
	}
	
	/**
	 * Deletes all unique indexes for an object ID.
	 * 
	 * @param id SZID
     * @param keys Collection
	 */
	private void deleteIDWithUniqueKeys(SZID id, Collection keys) {
		// For each key, that key's database for the id's entity is asked to delete the uuid bytes.
		// A failure on one key is logged and the remaining keys still run.
		if (id != null) {
            if (keys != null) {
                final Class entity = id.entity();
                final byte[] uuidBytes = id.uuid();
                
                for (Iterator i = keys.iterator(); i.hasNext();) {
                    try {
                        final String keyString = i.next().toString();
                        
                        final SZDB db = dbForClassWithKey(entity, keyString);
                        db.delete(uuidBytes);
                    } catch (Exception exception) {
                        SZLog.error(exception);
                    }
                }
            } else throw new IllegalArgumentException("SZIndexer.deleteIDWithUniqueKeys: null keys.");
		} else throw new IllegalArgumentException("SZIndexer.deleteIDWithUniqueKeys: null id.");
	}
    
    /**
     * Stateless singleton used by both caches. When a cache releases an entry, it closes an
     * SZIndex or SZDB and ignores any other type.
     */
    private final static class CacheDelegate implements SZCache.Delegate {
        private static final CacheDelegate _delegate = new CacheDelegate();

        private CacheDelegate() {
            super();
        }
        
        private static SZCache.Delegate delegate() {
            return _delegate;
        }
        
        public void cacheDidReleaseObjectWithKey(SZCache cache, Object object, Object key) {
            if (object instanceof SZIndex) ((SZIndex)object).close();
            else if (object instanceof SZDB) ((SZDB)object).close();
        }
    }

}
