package example;

import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

/**
 * An entity of the example: a note with a text.
 */
public class Note extends SZObject {

	public static Note create(SZStore store) {
		return (Note)createInstanceOfClassInStore(Note.class, store, null);
	}

	public String text() {
		return (String)valueForKey("text");
	}

	public void setText(String text) {
		takeValueForKey(text, "text");
	}
}
