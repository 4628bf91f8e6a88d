/*
 * Makes title and body searchable keys of Article and code its only unique key.
 */
package tests;

import alt.dev.szobject.SZDescription;

import java.util.Collection;
import java.util.List;

public class ArticleDescription extends SZDescription {

	public Collection keys() {
		return List.of("title", "body");
	}

	public Collection uniqueKeys() {
		return List.of("code");
	}
}
