package alt.dev.szobject;

/**
 * Management protocol to be implemented by any object that 
 * wants to make use of the SZObject module.
 * 
 */
public interface SZPersistent {

	/**
	 * Returns Object's SZID.
	 * 
	 * @return SZID
	 */
	SZID id();
	 
	 /**
	  * Object's SZID.
	  * The SZID determines Object's identity in time and space (store).
	  * Once set, can't be modified.
	  * 
	  * @param id SZID
	  */
	 void setID(SZID id);
	 
	/**
	 * Returns SZStore that hosts the current Object.
	 * 
	 * @return SZStore
	 */
	SZStore store();

	/**
	 * Sets the store that should host the current Object.
	 * Current Object must not be inserted in another store.
	 * 
	 * @param store SZStore
	 */
	void setStore(SZStore store);
}
