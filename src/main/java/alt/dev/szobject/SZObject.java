package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * Concrete subclasses need a public no-argument constructor for Externalizable to recreate them.
 */
public abstract class SZObject implements SZPersistent, Comparable, Externalizable {

	private static final long serialVersionUID = -373457723910312861L;
	
	/**
	 * Object's SZID.
	 * 
	 * @supplierRole SZID
	 * @see alt.dev.szobject.SZID
	 * @see alt.dev.szobject.SZStore
	 */
	private SZID _id = null;
	
	/**
	 * Object's hosting store.
	 * 
	 * @supplierRole SZStore hosting store.
	 * @see alt.dev.szobject.SZStore
	 */
	private SZStore _store = null;
	
	/**
	 * Returns a new instance of class in store.
	 * 
	 * @param entity Class
	 * @param store SZStore
	 * @param date SZDate (null)
	 * @return SZPersistent
	 */
	static protected SZPersistent createInstanceOfClassInStore(Class entity, SZStore store, SZDate date) {
		if (entity != null) {
			if (store != null) {
				// Create an SZ ID.
				final SZID id = SZID.idWithEntity(entity, date);
		
				// Get the custom description handler.
				final SZDescription description = SZDescription.descriptionForClass(entity);

				// Use the description handler to instantiate the new object.
				return description.createInstanceInStore(store, id);
			} else throw new IllegalArgumentException("SZObject.createInstanceOfClassInStore: null store.");
		} else throw new IllegalArgumentException("SZObject.createInstanceOfClassInStore: null class.");
	}
	    
	    public final SZObject self() {
    	    return this;
	    }
	
	public String toString() {
		return "<" + getClass().getName()
			+ ": " + this.id()
			+ ">";
	}
    
	/**
	 * Returns Object's SZID.
	 * 
	 * @return SZID
	 */
	 public SZID id() {
		return this._id;
	}
	 
	 /**
	  * Object's SZID.
	  * The SZID determines Object's identity in time and space (store).
	  * Once set, can't be modified.
	  * 
	  * @param id SZID
	  */
	 public final void setID(SZID id) {
		if (id != null) {
			if (this._id == null) {
				this._id = id;
			} else throw new IllegalStateException("SZObject.setID: already set.");
		} else throw new IllegalArgumentException("SZObject.setID: null value.");
	 }
	 
	/**
	 * Returns SZStore that hosts the current Object.
	 * 
	 * @return SZStore
	 */
	public SZStore store() {
		return this._store;
	}

	/**
	 * Sets the store that should host current Object.
	 * Current Object must not be inserted in another store.
	 * 
	 * @param store SZStore
	 */
	public final void setStore(SZStore store) {
		if (store != null) {
			if (this._store == null) {
				this._store = store;
			} else throw new IllegalStateException("SZObject.setStore: already set.");
		} else throw new IllegalArgumentException("SZObject.setStore: null value.");
	}				
	
	/**
	 * Values are read from and written to the store by id; the object itself holds no field
	 * values. Both id and store must be set first.
	 */
	protected Object valueForKey(String key) {
		if (key != null) {
			final SZStore store = store();
			if (store != null) {
				final SZID id = id();
				if (id != null) {
					return store.valueForKeyWithID(key, id);
				} else throw new IllegalStateException("SZObject.valueForKey: null id.");
			} else throw new IllegalStateException("SZObject.valueForKey: null store.");
		} else throw new IllegalArgumentException("SZObject.valueForKey: null key.");
	}
	
	protected void takeValueForKey(Object value, String key) {
		if (key != null) {
			final SZStore store = store();
			if (store != null) {
				final SZID id = id();
				if (id != null) {
					store.takeValueForKeyWithID(value, key, id);
				} else throw new IllegalStateException("SZObject.takeValueForKey: null id.");
			} else throw new IllegalStateException("SZObject.takeValueForKey: null store.");
		} else throw new IllegalArgumentException("SZObject.takeValueForKey: null key.");
	}					
	
	/**
	 * Persist changes.
	 */
	public void saveChanges() {
		final SZStore store = store();
		if (store != null) {
			final SZID id = id();
			if (id != null) {
				store.saveChangesWithID(id);
			} else throw new IllegalStateException("SZObject.saveChanges: null id.");
		} else throw new IllegalStateException("SZObject.saveChanges: null store.");
	}
	
	/**
	 * Delete this object from the store.
	 */
	public void delete() {
		final SZStore store = store();
		if (store != null) {
			final SZID id = id();
			if (id != null) {
				store.deleteID(id);
			} else throw new IllegalStateException("SZObject.delete: null id.");
		} else throw new IllegalStateException("SZObject.delete: null store.");
	}
	
	/**
	 * Invalidate this object from the store.
	 */
	public void invalidate() {
		final SZStore store = store();
		if (store != null) {
			final SZID id = id();
			if (id != null) {
				store.invalidateID(id);
			} else throw new IllegalStateException("SZObject.invalidate: null id.");
		} else throw new IllegalStateException("SZObject.invalidate: null store.");
	}
	
	/**
	 * Query the store whether the object exists or not.
	 * 
	 * @return boolean
	 */
	public boolean exists() {
		final SZStore store = store();
		if (store != null) {
			final SZID id = id();
			if (id != null) {
				return store.exists(id);
			} else throw new IllegalStateException("SZObject.exists: null id.");
		} else throw new IllegalStateException("SZObject.exists: null store.");
	}
						
	/**
	 * Returns object's creation date.
	 * 
	 * @return SZDate 
	 */
	public SZDate creationDate() {
		return this.id().date();
	}
            
	/**
	 * Returns the substantia era.
	 * 
	 * @return int
	 */
	public int szera() {
		return this.creationDate().era();
	}
                
	/**
	 * Returns the substantia year.
	 * 
	 * @return int
	 */
	public int szyear() {
		return this.creationDate().year();
	}
					
	/**
	 * Returns the substantia month.
	 * 
	 * @return int
	 */
	public int szmonth() {
		return this.creationDate().month();
	}
								
	/**
	 * Returns the substantia day.
	 * 
	 * @return int
	 */
	public int szday() {
		return this.creationDate().day();
	}
	
	/**
	 * Orders by the toString text, ignoring case. For "<class: id>" this means class name first,
	 * then the id's text. A null toString, possible only in an override, sorts last.
	 */
	public int compareTo(Object anObject) {
        if (anObject != null) {
            if (anObject instanceof SZObject) {
            	if (this.toString() == null) {
	            	SZLog.debug("null this.toString: " + this);
	            	return 1;
	            } else if (anObject.toString() == null) {
	            	SZLog.debug("null anObject.toString: " + anObject);
	            	return -1;
	            } return this.toString().compareToIgnoreCase(anObject.toString());
            } else {
                final String message = "SZObject.compareTo: "
                    + "'" + anObject.getClass().getName() + "' not"
                    + " instance of '" + SZObject.class.getName() + "'"
                    + ".";
    			throw new IllegalArgumentException(message);
            }
        } else throw new IllegalArgumentException("SZObject.compareTo: null object.");
    }
	
	/**
	 * The write order, id then store, must match the read order in readExternal.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.id());
		out.writeObject(this.store());
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final SZID id = (SZID)in.readObject();
		this.setID(id);
						
		final SZStore store = (SZStore)in.readObject();
		this.setStore(store);
	}
	
	/**
	 * Replaces the deserialized copy with the store's own instance for this id, so each id has one
	 * object per store.
	 */
	protected Object readResolve() throws ObjectStreamException {
		final SZID id = this.id();
		if (id != null) {
			final SZStore store = this.store();
			if (store != null) return store.objectWithID(id);
			else throw new IllegalStateException("SZObject.readResolve: null store.");
		} else throw new IllegalStateException("SZObject.readResolve: null id.");
	}
}
