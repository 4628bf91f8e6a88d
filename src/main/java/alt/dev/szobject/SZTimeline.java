/*
 * Static date queries over persisted objects of one class in a store: listings, counts, and the
 * distinct years, months or days present. Date filters come from qualifierForDateOfType, which
 * ANDs equality conditions on the first keyCount+1 entries of SZDescription.TimelineKeys, and they
 * run through the store's specifications or its SZFinder. Unfiltered listings and counts use the
 * class's index when it exists and fall back to the class's storage otherwise. Date listings defer
 * to a per-class Handler from the class's description, and without one derive dates from the time
 * inside each hit's UUID.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZUUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class SZTimeline
{
	/**
	 * Caps each date-filtered object fetch at 10000 results.
	 */
	private static final int FetchLimit = 10000;

	/**
	 * These levels are passed as keyCount, and a filter uses keyCount+1 keys: Era gives 1
	 * condition, Year 2, Month 3, Day 4.
	 */
	private static final int Era = 0;
	public static final int Year = 1;
	public static final int Month = 2;
	public static final int Day = 3;

	private SZTimeline() {}

	/**
	 * Strips a leading sz from the key's text to get the property read from the date; for
	 * instance, szMonth would become Month.
	 */
	private static String keyNameForKey(final Object key)
	{
		if (key==null)
			throw new IllegalArgumentException("SZTimeline.keyNameForKey: null key.");
		else
			return SZString.removePrefix(key.toString(),"sz");
	}

	/**
	 * A null date means today. For keyCount Month (2), the loop runs i = 0, 1, 2 and requires each
	 * of the first three timeline keys to equal the date's value for it. A negative keyCount adds
	 * no conditions and returns null. A keyCount past the end of TimelineKeys throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static SZQualifier qualifierForDateOfType(final SZDate aDate, final int keyCount)
	{
		final var date = aDate==null ? SZDate.today() : aDate;
		if (date!=null)
		{
			final var conditions = new ArrayList();
			for (int i=0,count=keyCount+1;i<count;i++)
			{
				final var key = SZDescription.TimelineKeys[i];
				final var value = SZKeyValue.valueForKey(date,keyNameForKey(key));
				conditions.add(new SZQualifier.KeyValue(key,"equal",value));
			}
			if (!conditions.isEmpty())
			{
				return new SZQualifier.And(conditions);
			}
		}
		return null;
	}

	/**
	 * Reads each of the class's timeline keys from the object and skips null values. It returns
	 * null when the class has no timeline keys or every value is null, and throws when the class
	 * has no description.
	 */
	static Map valuesWithObject(final SZPersistent object)
	{
		if (object==null)
		{
			throw new IllegalArgumentException("SZTimeline.valuesWithObject: null object.");
		}
		else
		{
			final var description = SZDescription.descriptionForClass(object.getClass());
			if (description==null)
			{
				throw new IllegalStateException("SZTimeline.valuesWithObject: null description.");
			}
			else
			{
				final var keys = description.timelineKeys();
				if (keys!=null)
				{
					final var values = new HashMap();
					final var iterator = keys.iterator();
					while (iterator.hasNext())
					{
						final var key = (String)iterator.next();
						final var value = SZKeyValue.valueForKey(object,key);
						if (value!=null)
						{
							values.put(key,value);
						}
					}
					if (!values.isEmpty())
						return values;
				}
				return null;
			}
		}
	}

	private static Collection objectsOfClassInStoreWithDateOfType(final Class entity, final SZStore store, final SZDate date, final int keyCount)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectsOfClassInStoreWithDateOfType: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectsOfClassInStoreWithDateOfType: null store.");
		}
		else
		{
			final var qualifier = qualifierForDateOfType(date,keyCount);
			final var spec = new SZSpecification(entity,qualifier);
			spec.setFetchLimit(FetchLimit);
			return store.objectsWithSpecification(spec);
		}
	}

	/**
	 * With an index, each hex ID is decoded to the raw UUID bytes. No IDs, or an empty list,
	 * yields null. Without an index, the storage supplies the UUIDs.
	 */
	public static Collection uuidsOfClassInStore(final Class entity, final SZStore store)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.uuidsOfClassInStore: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.uuidsOfClassInStore: null store.");
		}
		else
		{
			final var index = SZIndexer.indexerWithStore(store).indexForClass(entity);
			if (index.exists())
			{
				final var ids = index.ids();
				if (ids!=null)
				{
					final var objects = new ArrayList(ids.size());
					final var iterator = ids.iterator();
					while (iterator.hasNext())
					{
						objects.add(SZHexCoder.decode((String)iterator.next()));
					}
					return objects.isEmpty() ? null : objects;
				}
				else
				{
					return null;
				}
			}
			else
			{
				return SZStorage.storageForClassInStore(entity,store).uuids();
			}
		}
	}

	/**
	 * Same sources as uuidsOfClassInStore, but each decoded UUID is wrapped in an SZID of the
	 * given class.
	 */
	public static Collection idsOfClassInStore(final Class entity, final SZStore store)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.idsOfClassInStore: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.idsOfClassInStore: null store.");
		}
		else
		{
			final var index = SZIndexer.indexerWithStore(store).indexForClass(entity);
			if (index.exists())
			{
				final var ids = index.ids();
				if (ids!=null)
				{
					final var objects = new ArrayList(ids.size());
					final var iterator = ids.iterator();
					while (iterator.hasNext())
					{
						objects.add(SZID.idWithUUIDOfClass(SZHexCoder.decode((String)iterator.next()),entity));
					}
					return objects.isEmpty() ? null : objects;
				}
				else
				{
					return null;
				}
				
			}
			else
			{
				return SZStorage.storageForClassInStore(entity,store).ids();
			}
		}
	}

	public static Collection objectsOfClassInStore(final Class entity, final SZStore store)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectsOfClassInStore: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectsOfClassInStore: null store.");
		}
		else
		{
			final var index = SZIndexer.indexerWithStore(store).indexForClass(entity);
			if (index.exists())
			{
				final var ids = index.ids();
				if (ids!=null)
				{
					final var objects = new ArrayList(ids.size());
					final var iterator = ids.iterator();
					while (iterator.hasNext())
					{
						// Going through store.objectWithID reuses cached instances instead of
						// building new ones.
						objects.add(store.objectWithID(SZID.idWithUUIDOfClass(SZHexCoder.decode((String)iterator.next()),entity)));
					}
					return objects.isEmpty() ? null : objects;
				}
				else
				{
					return null;
				}
				
			}
			else
			{
				return SZStorage.storageForClassInStore(entity,store).objects();
			}
		}
	}

	public static Collection objectsOfClassInStoreWithYear(final Class entity, final SZStore store, final SZDate date)
	{
		return objectsOfClassInStoreWithDateOfType(entity,store,date,Year);
	}

	public static Collection objectsOfClassInStoreWithMonth(final Class entity, final SZStore store, final SZDate date)
	{
		return objectsOfClassInStoreWithDateOfType(entity,store,date,Month);
	}

	public static Collection objectsOfClassInStoreWithDay(final Class entity, final SZStore store, final SZDate date)
	{
		return objectsOfClassInStoreWithDateOfType(entity,store,date,Day);
	}

	/**
	 * Counts finder hits and applies no fetch limit. Any exception is logged and reported as 0,
	 * the same result as no matches.
	 */
	private static int objectCountOfClassInStoreWithDateOfType(final Class entity, final SZStore store, final SZDate date, final int keyCount)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectCountOfClassInStoreWithDateOfType: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectCountOfClassInStoreWithDateOfType: null store.");
		}
		else
		{
			final var qualifier = qualifierForDateOfType(date,keyCount);
			final var spec = new SZSpecification(entity,qualifier);
			final var finder = SZFinder.finderWithStore(store);
			try
			{
				final var hits = finder.hitsWithSpecification(spec);
				return hits==null ? 0 : hits.length();
			}
			catch (final Exception e)
			{
				SZLog.warning(e);
				return 0;
			}
		}
	}

	public static int objectCountOfClassInStore(final Class entity, final SZStore store)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectCountOfClassInStore: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.objectCountOfClassInStore: null store.");
		}
		else
		{
			// With no indexer the count is 0. An existing index gives its size; otherwise the
			// storage's size is cast to int.
			final var indexer = SZIndexer.indexerWithStore(store);
			if (indexer!=null)
			{
				final var index = indexer.indexForClass(entity);
				if (index.exists())
				{
					return index.size();
				}
				else
				{
					return (int)SZStorage.storageForClassInStore(entity,store).size();
				}
			}
			else
			{
				return 0;
			}
		}
	}

	public static int objectCountOfClassInStoreWithYear(final Class entity, final SZStore store, final SZDate date)
	{
		return objectCountOfClassInStoreWithDateOfType(entity,store,date,Year);
	}

	public static int objectCountOfClassInStoreWithMonth(final Class entity, final SZStore store, final SZDate date)
	{
		return objectCountOfClassInStoreWithDateOfType(entity,store,date,Month);
	}

	public static int objectCountOfClassInStoreWithDay(final Class entity, final SZStore store, final SZDate date)
	{
		return objectCountOfClassInStoreWithDateOfType(entity,store,date,Day);
	}

	/**
	 * Each hit's szid field is hex-decoded to a UUID, and the UUID's time is formatted at level
	 * keyCount+1, one finer than the filter. Listing months passes Year and formats at Month, for
	 * example. The set removes duplicate strings, and each string is parsed back into a date.
	 * These dates come from the IDs' creation times, not from the objects' timeline values. Errors
	 * are logged and give null.
	 */
	private static Collection datesOfTypeForClassInStore(final SZDate date, final int keyCount, final Class entity, final SZStore store)
	{
		if (entity==null)
		{
			throw new IllegalArgumentException("SZTimeline.datesOfTypeForClassInStore: null class.");
		}
		else if (store==null)
		{
			throw new IllegalArgumentException("SZTimeline.datesOfTypeForClassInStore: null store.");
		}
		else
		{
			final var qualifier = qualifierForDateOfType(date,keyCount);
			final var spec = new SZSpecification(entity,qualifier);
			final var finder = SZFinder.finderWithStore(store);
			try
			{
				final var hits = finder.hitsWithSpecification(spec);
				if (hits==null)
				{
					return null;
				}
				else
				{
					final var times = new HashSet();
					SZLog.debug("count: "+hits.length());
					for (int i=0,count=hits.length();i<count;i++)
					{
						times.add(SZDate.Lite.time(SZUUID.timeWithUUID(SZHexCoder.decode(hits.doc(i).get("szid"))),keyCount+1));
					}
					SZLog.debug("someDates: "+times.size());
					if (times.isEmpty())
					{
						return null;
					}
					else
					{
						final var dates = new ArrayList();
						final var iterator = times.iterator();
						while (iterator.hasNext())
						{
							dates.add(SZDate.Lite.dateWithStringOfType((String)iterator.next(),keyCount+1));
						}
						return dates;
					}
				}
			}
			catch (final Exception e)
			{
				SZLog.warning(e);
				return null;
			}
		}
	}

	/**
	 * Lets a class supply its own timeline listings; its description's timelineHandler provides
	 * it.
	 */
	public interface Handler
	{
		public Collection yearsInStore(SZStore store);
		public Collection monthsWithYearInStore(SZDate date, SZStore store);
		public Collection daysWithMonthInStore(SZDate date, SZStore store);
	}

	/**
	 * Null for a null class, for a class without a description, or when the description gives no
	 * handler.
	 */
	private static Handler handlerForClass(final Class entity)
	{
		if (entity!=null)
		{
			final var description = SZDescription.descriptionForClass(entity);
			if (description!=null)
			{
				return description.timelineHandler();
			}
		}
		return null;
	}

	public static Collection yearsForClassInStore(final Class entity, final SZStore store)
	{
		final var handler = handlerForClass(entity);
		if (handler!=null)
			return handler.yearsInStore(store);
		else
			return datesOfTypeForClassInStore(null,Era,entity,store);
	}

	public static Collection monthsWithYearForClassInStore(final SZDate date, final Class entity, final SZStore store)
	{
		final var handler = handlerForClass(entity);
		if (handler!=null)
			return handler.monthsWithYearInStore(date,store);
		else
			return datesOfTypeForClassInStore(date,Year,entity,store);
	}

	public static Collection daysWithMonthForClassInStore(final SZDate date, final Class entity, final SZStore store)
	{
		final var handler = handlerForClass(entity);
		if (handler!=null)
			return handler.daysWithMonthInStore(date,store);
		else
			return datesOfTypeForClassInStore(date,Month,entity,store);
	}
}
