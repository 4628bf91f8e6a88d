package tests;

import alt.dev.szfoundation.SZDate;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

/**
 * A test entity without a description: no keys, walked through its storage.
 */
public class Memo extends SZObject {

	/**
	 * With no description, a Memo is found only through its storage; the date may be null.
	 */
	public static Memo create(SZStore store, SZDate date, String text) {
		final Memo memo = (Memo)createInstanceOfClassInStore(Memo.class, store, date);
		memo.takeValueForKey(text, "text");
		return memo;
	}
}
