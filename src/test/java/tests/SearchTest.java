package tests;

import static org.junit.Assert.*;

import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.Collection;

import org.junit.Test;

public class SearchTest {

	private final SZStore store = SZStore.storeWithName("SearchTest" + System.nanoTime());

	private Collection find(SZQualifier qualifier) {
		return store.objectsWithSpecification(new SZSpecification(Article.class, qualifier));
	}

	@Test
	public void anObjectSavedIsFoundByAWordOfItsValue() {
		final Article article = Article.create(store, "Quick brown fox", "jumps over the dog", "a1");
		Article.create(store, "Lazy dog", "sleeps all day", "a2");
		store.saveChanges();

		final Collection found = find(new SZQualifier.KeyValue("title", "equal", "fox"));
		assertEquals(1, found.size());
		assertSame(article, found.iterator().next());
	}
}
