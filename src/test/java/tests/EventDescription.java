/*
 * Gives Event a timeline handler that answers marker values: the store's name for years, the
 * date's year for months and its month for days. A test can then see that the handler was asked.
 */
package tests;

import alt.dev.szfoundation.SZDate;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;
import java.util.List;

public class EventDescription extends SZDescription {

	public SZTimeline.Handler timelineHandler() {
		return new SZTimeline.Handler() {
			public Collection yearsInStore(SZStore store) {
				return List.of(store.name());
			}

			public Collection monthsWithYearInStore(SZDate date, SZStore store) {
				return List.of(date.year());
			}

			public Collection daysWithMonthInStore(SZDate date, SZStore store) {
				return List.of(date.month());
			}
		};
	}
}
