package tests;

import alt.dev.szobject.SZID;
import alt.dev.szobject.SZStore;

/**
 * A program that uses the library, run in a JVM of its own by StoreTest: "write" saves one article
 * and leaves another unsaved for the shutdown hook; "read" reads them back by their ids.
 */
public final class Run {

	/**
	 * args: the mode, the store name, then for read the two ids that write printed.
	 */
	public static void main(String[] args) {
		final SZStore store = SZStore.storeWithName(args[1]);
		if (args[0].equals("write")) {
			final Article saved = Article.create(store, "Saved article", "kept by saveChanges", "s1");
			final Article unsaved = Article.create(store, "Unsaved article", "kept by the shutdown hook", "u1");
			saved.setValue(unsaved, "related");
			// Only the saved article is saved here; the related one must reach disk by the
			// shutdown hook.
			saved.saveChanges();
			// StoreTest splits this line on the space to pass both ids to read.
			System.out.println(saved.id() + " " + unsaved.id());
		} else {
			final Article saved = (Article)store.objectWithID(SZID.idWithString(args[2]));
			final Article unsaved = (Article)store.objectWithID(SZID.idWithString(args[3]));
			System.out.println(saved.exists() + "|" + saved.title() + "|" + (saved.related() == unsaved) + "|" + unsaved.title()
				+ "|" + SZStore.stores().contains(store));
		}
	}
}
