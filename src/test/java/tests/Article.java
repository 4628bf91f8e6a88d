/*
 * Test entity for the store tests. The create methods make an article in a store and set its
 * title, body and code through takeValueForKey. Its readers cast what valueForKey returns, and
 * setValue lets the tests set any key, such as the related reference.
 */
package tests;

import alt.dev.szfoundation.SZDate;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

/**
 * A test entity: title and body are searchable keys, code a unique key, related a reference.
 */
public class Article extends SZObject {

	public static Article create(SZStore store, SZDate date) {
		return (Article)createInstanceOfClassInStore(Article.class, store, date);
	}

	/**
	 * Passes a null date to the dated create, then sets the three values; a null code is accepted
	 * and later saved.
	 */
	public static Article create(SZStore store, String title, String body, String code) {
		final Article article = create(store, null);
		article.takeValueForKey(title, "title");
		article.takeValueForKey(body, "body");
		article.takeValueForKey(code, "code");
		return article;
	}

	public String title() {
		return (String)valueForKey("title");
	}

	public String body() {
		return (String)valueForKey("body");
	}

	public String code() {
		return (String)valueForKey("code");
	}

	public Object related() {
		return valueForKey("related");
	}

	public void setValue(Object value, String key) {
		takeValueForKey(value, key);
	}
}
