/*
 * Checks searches of Article through store specifications. JUnit makes a new instance for each
 * test, so each test gets its own store, named with System.nanoTime. Each test creates articles
 * and saves them before searching. The find helper turns the result into a set, so order doesn't
 * matter, and keeps null, which the store gives when nothing matches.
 */
package tests;

import static org.junit.Assert.*;

import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZFinder;
import alt.dev.szobject.SZLigature;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SearchTest {

	private final SZStore store = SZStore.storeWithName("SearchTest" + System.nanoTime());

	private static SZQualifier equal(String key, String value) {
		return new SZQualifier.KeyValue(key, "equal", value);
	}

	private Set find(SZQualifier qualifier) {
		final Collection found = store.objectsWithSpecification(new SZSpecification(Article.class, qualifier));
		return (found != null) ? new HashSet(found) : null;
	}

	@Test
	public void anObjectSavedIsFoundByAWordOfItsValue() {
		final Article article = Article.create(store, "Quick brown fox", "jumps over the dog", "a1");
		Article.create(store, "Lazy dog", "sleeps all day", "a2");
		store.saveChanges();

		final Collection found = find(equal("title", "fox"));
		assertEquals(1, found.size());
		assertSame(article, found.iterator().next());
	}

	@Test
	public void qualifiersSelectTheirObjects() {
		final Article fox = Article.create(store, "Quick brown fox", "jumps over the dog", "q1");
		final Article dog = Article.create(store, "Lazy brown dog", "sleeps all day", "q2");
		final Article cat = Article.create(store, "Black cat", "jumps at night", "q3");
		store.saveChanges();

		assertEquals(Set.of(fox), find(equal("title", "brown fox")));
		// Equal with two words needs both in one title: fox and dog never share a title, so
		// nothing is found.
		assertNull(find(equal("title", "fox dog")));
		// A trailing star makes like match a word prefix, here brown in the fox and dog titles.
		assertEquals(Set.of(fox, dog), find(new SZQualifier.KeyValue("title", "like", "bro*")));
		assertEquals(Set.of(fox, cat), find(new SZQualifier.Or(List.of(equal("title", "fox"), equal("title", "cat")))));
		assertEquals(Set.of(fox), find(new SZQualifier.And(List.of(equal("title", "brown"), equal("body", "jumps")))));
		assertEquals(Set.of(dog), find(new SZQualifier.And(List.of(equal("title", "brown"), new SZQualifier.Not(equal("body", "jumps"))))));
		// Not on its own keeps every article whose title lacks fox, here dog and cat.
		assertEquals(Set.of(dog, cat), find(new SZQualifier.Not(equal("title", "fox"))));
		assertNull(find(equal("title", "elephant")));
		// code is a unique key, not a searchable one: its condition is dropped
		assertEquals(Set.of(fox, dog), find(new SZQualifier.And(List.of(equal("title", "brown"), equal("code", "q1")))));
	}

	@Test
	public void fetchLimitAndMinimumScoreCutTheResult() {
		final Article best = Article.create(store, "Fox", "one", "f1");
		Article.create(store, "Fox and a dog and a cat and a bird", "two", "f2");
		store.saveChanges();

		final SZSpecification spec = new SZSpecification(Article.class, equal("title", "fox"));
		spec.setFetchLimit(1);
		assertEquals(1, store.objectsWithSpecification(spec).size());
		// lastFetchCount holds the count before the limit: both titles hold fox, though only one
		// article is returned.
		assertEquals(2, spec.lastFetchCount());
		assertNotNull(spec.lastFetchDate());

		spec.setFetchLimit(0);
		// With the limit lifted and a minimum score of 0.4, only the one-word title Fox is
		// expected to pass; the long title, where fox is one word among many, falls below.
		spec.setMinimumScore(0.4f);
		assertEquals(List.of(best), store.objectsWithSpecification(spec));
	}

	@Test
	public void uniqueKeysFindOneObject() {
		final Article article = Article.create(store, "Unique", "body text", "code-7");
		store.saveChanges();
		final SZSpecification spec = new SZSpecification(Article.class, equal("code", "code-7"));
		assertSame(article, store.objectWithSpecification(spec));

		article.delete();
		store.saveChanges();
		assertNull(store.objectWithSpecification(spec));
		try {
			// objectWithSpecification is expected to refuse an And, even one holding a single
			// unique-key condition.
			store.objectWithSpecification(new SZSpecification(Article.class, new SZQualifier.And(List.of(equal("code", "code-7")))));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void ligaturesGiveTheSpecificationOfTheirClass() {
		final Article article = Article.create(store, null);
		final SZSpecification spec = SZLigature.specification(article, "fox");
		assertEquals(new SZSpecification(Article.class, equal("title", "fox")), spec);
		// A Memo is expected to give a null specification, while Article's comes from
		// ArticleLigature.specification.
		assertNull(SZLigature.specification(Memo.create(store, null, "memo"), "fox"));
	}

	@Test
	public void componentsAreTheWordsOnceLessStopWords() {
		// Worked example: The, and and the are dropped as stop words, the second fox is dropped as
		// a repeat, and the period leaves jumps. Fox stays because the repeat check is
		// case-sensitive.
		assertEquals(List.of("quick", "fox", "jumps", "Fox"), SZFinder.componentsForValue("The quick fox and the fox jumps. Fox"));
		// A value made only of stop words gives null, not an empty list.
		assertNull(SZFinder.componentsForValue("the and of"));
	}
}
