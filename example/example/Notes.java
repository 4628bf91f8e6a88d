package example;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;

/**
 * Keeps its arguments after the first as notes, then prints the notes that hold the first
 * argument and how many notes the store holds this year.
 */
public final class Notes {

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: Notes word [text ...]");
			System.exit(2);
		}
		final SZStore store = SZStore.storeWithName("Notes");
		for (int i = 1; i < args.length; i++) Note.create(store).setText(args[i]);
		store.saveChanges();

		final SZQualifier qualifier = new SZQualifier.KeyValue("text", "equal", args[0]);
		final Collection notes = store.objectsWithSpecification(new SZSpecification(Note.class, qualifier));
		if (notes != null) {
			for (Object note : notes) System.out.println(((Note)note).id() + ": " + ((Note)note).text());
		}
		System.out.println("found: " + ((notes != null) ? notes.size() : 0));
		System.out.println("this year: " + SZTimeline.objectCountOfClassInStoreWithYear(Note.class, store, SZDate.today()));
	}
}
