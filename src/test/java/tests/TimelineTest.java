/*
 * Checks walking objects by creation date with SZTimeline: over a whole class, by year, month and
 * day, the dates that hold objects, an entity with no keys, a description's handler, and the
 * qualifier built for a date. Dates are parsed at day precision with SZDate.Lite. The set helper
 * makes results order-free and keeps null.
 */
package tests;

import static org.junit.Assert.*;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TimelineTest {

	private final SZStore store = SZStore.storeWithName("TimelineTest" + System.nanoTime());

	private static SZDate date(String string) {
		return SZDate.Lite.dateWithStringOfType(string, SZTimeline.Day);
	}

	private static Set set(Collection collection) {
		return (collection != null) ? new HashSet(collection) : null;
	}

	/**
	 * Builds the expected dates at a given precision, such as the years 2021 and 2023, to compare
	 * with what the timeline lists.
	 */
	private static Set dates(int type, String... strings) {
		final Set dates = new HashSet();
		for (String string : strings) dates.add(SZDate.Lite.dateWithStringOfType(string, type));
		return dates;
	}

	@Test
	public void objectsAreWalkedByTheirCreationDates() {
		final Article a2021 = Article.create(store, date("2021-06-15"));
		final Article march5 = Article.create(store, date("2023-03-05"));
		final Article march20 = Article.create(store, date("2023-03-20"));
		final Article july = Article.create(store, date("2023-07-10"));
		for (Article article : List.of(a2021, march5, march20, july)) article.setValue("Dated article", "title");
		store.saveChanges();

		assertEquals(Set.of(a2021, march5, march20, july), set(SZTimeline.objectsOfClassInStore(Article.class, store)));
		assertEquals(Set.of(a2021.id(), march5.id(), march20.id(), july.id()), set(SZTimeline.idsOfClassInStore(Article.class, store)));
		assertEquals(4, SZTimeline.uuidsOfClassInStore(Article.class, store).size());
		assertEquals(4, SZTimeline.objectCountOfClassInStore(Article.class, store));

		// Year 2023 selects three of the four articles; any day in the year selects it, as
		// 2023-01-01 here and 2023-12-31 below both show.
		assertEquals(Set.of(march5, march20, july), set(SZTimeline.objectsOfClassInStoreWithYear(Article.class, store, date("2023-01-01"))));
		assertEquals(Set.of(march5, march20), set(SZTimeline.objectsOfClassInStoreWithMonth(Article.class, store, date("2023-03-01"))));
		assertEquals(Set.of(march20), set(SZTimeline.objectsOfClassInStoreWithDay(Article.class, store, date("2023-03-20"))));
		assertEquals(3, SZTimeline.objectCountOfClassInStoreWithYear(Article.class, store, date("2023-12-31")));
		// 2023-03-31 selects the same March as 2023-03-01, so the day within the month doesn't
		// matter.
		assertEquals(2, SZTimeline.objectCountOfClassInStoreWithMonth(Article.class, store, date("2023-03-31")));
		assertEquals(1, SZTimeline.objectCountOfClassInStoreWithDay(Article.class, store, date("2023-03-05")));
		// A day that holds no object counts 0, not an error.
		assertEquals(0, SZTimeline.objectCountOfClassInStoreWithDay(Article.class, store, date("2023-03-06")));

		assertEquals(dates(SZTimeline.Year, "2021", "2023"), set(SZTimeline.yearsForClassInStore(Article.class, store)));
		// Months are listed for the date's year only: 2023-05-01 gives March and July of 2023, and
		// nothing from 2021.
		assertEquals(dates(SZTimeline.Month, "2023-03", "2023-07"), set(SZTimeline.monthsWithYearForClassInStore(date("2023-05-01"), Article.class, store)));
		assertEquals(dates(SZTimeline.Day, "2023-03-05", "2023-03-20"), set(SZTimeline.daysWithMonthForClassInStore(date("2023-03-01"), Article.class, store)));
	}

	@Test
	public void anEntityWithoutKeysIsWalkedThroughItsStorage() {
		// Memo gets the plain description, which has no keys. Its objects, one dated 2022 and one
		// created with a null date, must still all be found through storage.
		final Memo first = Memo.create(store, date("2022-01-01"), "first");
		final Memo second = Memo.create(store, null, "second");
		store.saveChanges();

		assertEquals(Set.of(first, second), set(SZTimeline.objectsOfClassInStore(Memo.class, store)));
		assertEquals(Set.of(first.id(), second.id()), set(SZTimeline.idsOfClassInStore(Memo.class, store)));
		assertEquals(2, SZTimeline.uuidsOfClassInStore(Memo.class, store).size());
		assertEquals(2, SZTimeline.objectCountOfClassInStore(Memo.class, store));
	}

	@Test
	public void aTimelineHandlerGivesTheDates() {
		final SZDate date = date("2023-03-05");
		// The handler's marker answers come back unchanged: the store's name for years, then 2023
		// and 3 taken from 2023-03-05 for months and days.
		assertEquals(List.of(store.name()), SZTimeline.yearsForClassInStore(Event.class, store));
		assertEquals(List.of(2023), SZTimeline.monthsWithYearForClassInStore(date, Event.class, store));
		assertEquals(List.of(3), SZTimeline.daysWithMonthForClassInStore(date, Event.class, store));
	}

	@Test
	public void theQualifierOfADateHoldsItsKeysToItsType() {
		final SZDate date = date("2023-03-05");
		// At Month precision the qualifier joins equal conditions on era, year and month with And,
		// leaving day out; era is 1 for 2023.
		assertEquals(new SZQualifier.And(List.of(
			new SZQualifier.KeyValue("szera", "equal", 1),
			new SZQualifier.KeyValue("szyear", "equal", 2023),
			new SZQualifier.KeyValue("szmonth", "equal", 3))), SZTimeline.qualifierForDateOfType(date, SZTimeline.Month));
	}
}
