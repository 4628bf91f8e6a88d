package example;

import alt.dev.szobject.SZDescription;

import java.util.Collection;
import java.util.List;

/**
 * The description of Note: its text is searchable.
 */
public class NoteDescription extends SZDescription {

	public Collection keys() {
		return List.of("text");
	}
}
