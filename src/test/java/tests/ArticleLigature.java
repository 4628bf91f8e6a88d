package tests;

import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;

/**
 * The ligature of Article and a String: the articles whose title holds it.
 */
public final class ArticleLigature {

	/**
	 * SearchTest expects this to equal the title-equal specification of Article for the word.
	 */
	public static SZSpecification specification(Article article, String word) {
		return new SZSpecification(Article.class, new SZQualifier.KeyValue("title", "equal", word));
	}
}
