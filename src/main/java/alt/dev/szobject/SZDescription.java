package alt.dev.szobject;

import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The description of an entity class: its keys, unique keys and timeline.
 * An entity describes itself with a subclass named entity + "Description" in its package;
 * without one it has a plain description, which has no keys.
 */
public class SZDescription {

	/**
	 * The SZObject methods that hold the creation date; SZTimeline strips "sz" to read an SZDate.
	 */
	public static final String[] TimelineKeys = {"szera", "szyear", "szmonth", "szday"};

	private static final String Suffix = "Description";
	private static final Collection TimelineKeyCollection = Collections.unmodifiableList(Arrays.asList(TimelineKeys));
	private static final Map _descriptions = new HashMap();

	/**
	 * Returns the description of a class: its own when it has one, else a plain description.
	 * 
	 * @param entity Class
	 * @return SZDescription
	 */
	public static SZDescription descriptionForClass(Class entity) {
		if (entity != null) {
			synchronized (_descriptions) {
				SZDescription description = (SZDescription)_descriptions.get(entity);
				if (description == null) {
					final Class clazz = SZRuntime.classForObjectInPackageWithSuffix(entity, entity.getPackageName(), Suffix);
					if ((clazz != null) && SZDescription.class.isAssignableFrom(clazz)) description = (SZDescription)newInstance(clazz);
					else description = new SZDescription();
					_descriptions.put(entity, description);
				}
				return description;
			}
		} else throw new IllegalArgumentException("SZDescription.descriptionForClass: null class.");
	}

	/**
	 * Returns a new instance of a class, made with its no-argument constructor.
	 */
	private static Object newInstance(Class clazz) {
		try {
			final Constructor constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception exception) {
			throw new RuntimeException("SZDescription.newInstance: " + clazz.getName() + ": " + exception, exception);
		}
	}

	/**
	 * Returns a new instance of the entity with an id, registered in a store.
	 * 
	 * @param store SZStore
	 * @param id SZID
	 * @return SZPersistent
	 */
	public SZPersistent createInstanceInStore(SZStore store, SZID id) {
		if (store != null) {
			if (id != null) {
				final SZPersistent object = (SZPersistent)newInstance(id.entity());
				object.setID(id);
				store.registerObject(object);
				return object;
			} else throw new IllegalArgumentException("SZDescription.createInstanceInStore: null id.");
		} else throw new IllegalArgumentException("SZDescription.createInstanceInStore: null store.");
	}

	/**
	 * Returns the searchable keys, kept in the Lucene index; null when there is none.
	 * 
	 * @return Collection
	 */
	public Collection keys() {
		return null;
	}

	/**
	 * Returns the keys looked up by their exact value, one db per key; null when there is none.
	 * 
	 * @return Collection
	 */
	public Collection uniqueKeys() {
		return null;
	}

	/**
	 * Returns the keys and the unique keys together; null when there is none.
	 * 
	 * @return Collection
	 */
	public Collection allKeys() {
		final Collection keys = new ArrayList();
		if (keys() != null) keys.addAll(keys());
		if (uniqueKeys() != null) keys.addAll(uniqueKeys());
		return keys.isEmpty() ? null : keys;
	}

	/**
	 * Returns the keys of the creation date that the index holds.
	 * 
	 * @return Collection
	 */
	public Collection timelineKeys() {
		return TimelineKeyCollection;
	}

	/**
	 * Returns true for a searchable key or a timeline key.
	 * 
	 * @param key String
	 * @return boolean
	 */
	public boolean isKey(String key) {
		return ((keys() != null) && keys().contains(key)) || timelineKeys().contains(key);
	}

	/**
	 * Returns the handler that gives the timeline's dates; null to take them from the objects.
	 * 
	 * @return SZTimeline.Handler
	 */
	public SZTimeline.Handler timelineHandler() {
		return null;
	}
}
