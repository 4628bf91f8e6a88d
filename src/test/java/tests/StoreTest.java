/*
 * Checks a store's life: naming, reading across JVMs, deleting, invalidating, the upkeep calls,
 * cleaning while saving, recency order, and serialization of ids, objects and specifications. Each
 * test instance gets a store with a unique name. The run helper starts tests.Run in a child JVM on
 * the same class path and system directory, so what one process writes the next one reads.
 */
package tests;

import static org.junit.Assert.*;

import alt.dev.szdb.SZDB;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class StoreTest {

	private final SZStore store = SZStore.storeWithName("StoreTest" + System.nanoTime());

	/**
	 * Builds a java command from this JVM's home and class path. Five slots come before the
	 * arguments: java, -cp, the path, the system directory property and the class name. The
	 * child's stderr is discarded, a non-zero exit fails the test, and its trimmed stdout is
	 * returned.
	 */
	private static String run(String... args) throws Exception {
		final String[] command = new String[args.length + 5];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		// Without this property the child could open another system directory and find none of the
		// parent's data.
		command[3] = "-D" + SZSystem.DirectoryProperty + "=" + SZSystem.systemDirectory().getPath();
		command[4] = Run.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Reads the output to its end before waitFor, so the child can't block on a full pipe.
		final String output = new String(process.getInputStream().readAllBytes()).trim();
		assertEquals(0, process.waitFor());
		return output;
	}

	private Collection find(String word) {
		return store.objectsWithSpecification(new SZSpecification(Article.class, new SZQualifier.KeyValue("title", "equal", word)));
	}

	/**
	 * Round-trips an object through Java serialization in memory.
	 */
	private static Object copy(Object object) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void storesAreNamedOncePerName() {
		// The default store is named SZStore, and asking again for an existing name gives back the
		// same instance.
		assertEquals("SZStore", SZStore.defaultStore().name());
		assertSame(store, SZStore.storeWithName(store.name()));
	}

	@Test
	public void objectsSavedAndLeftUnsavedAreReadInANewRun() throws Exception {
		// The write run prints the saved and unsaved ids, separated by a space. The read run, in a
		// fresh JVM, expects the saved article to exist, its related reference to be the very
		// unsaved object, the unsaved title to have been kept by the shutdown hook, and the store
		// to be listed.
		final String[] ids = run("write", store.name()).split(" ");
		assertEquals("true|Saved article|true|Unsaved article|true", run("read", store.name(), ids[0], ids[1]));
	}

	@Test
	public void deletedObjectsAreFoundNoMore() {
		final Article deleted = Article.create(store, "Fox deleted", "body", "d1");
		final Article kept = Article.create(store, "Fox kept", "body", "k1");
		store.saveChanges();
		assertEquals(2, find("fox").size());

		deleted.delete();
		store.saveChanges();
		assertFalse(deleted.exists());
		assertEquals(List.of(kept), find("fox"));
		assertEquals(List.of(kept), SZTimeline.objectsOfClassInStore(Article.class, store));
		// Deleted articles drop out of the index, the timeline walk and both counts.
		assertEquals(1, SZTimeline.objectCountOfClassInStore(Article.class, store));
		assertEquals(1, SZTimeline.objectCountOfClassInStoreWithYear(Article.class, store, SZDate.today()));

		// deleted and saved again before the index is flushed, it is found again
		kept.delete();
		kept.setValue("Fox kept again", "title");
		store.saveChanges();
		assertEquals(kept.id(), ((Article)find("fox").iterator().next()).id());
	}

	@Test
	public void invalidateDropsWhatWasNotSaved() throws Exception {
		final Article article = Article.create(store, "First title", "body", "i1");
		article.saveChanges();
		article.setValue("Second title", "title");
		// invalidate drops the unsaved second title, so objectWithID builds a new instance from
		// storage that holds the saved first title.
		article.invalidate();
		final Article read = (Article)store.objectWithID(article.id());
		assertNotSame(article, read);
		assertEquals("First title", read.title());

		// a record that can't be read is the caller's error
		final File storages = new File(SZSystem.systemDirectory(), "Storages/" + SZHexCoder.encode(store.name().getBytes()));
		// Writes three bytes over the article's record in the Article db, which sits in Storages
		// under the hex of the store's name. After invalidate, reading the title must fail.
		SZDB.dbWithNameInDirectory(Article.class.getName(), storages).write(article.id().uuid(), new byte[] {1, 2, 3});
		read.invalidate();
		try {
			read.title();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void upkeepLeavesObjectsFoundAndDeleteLeavesNothing() {
		final Article article = Article.create(store, "Upkeep fox", "body", "u1");
		final Article deleted = Article.create(store, "Deleted", "body", "u2");
		Article.create(store, "Second fox", "body", "u3");
		store.saveChanges();
		// deleteID removes by id alone, without calling the object's delete.
		store.deleteID(deleted.id());
		store.saveChanges();

		// optimize and check must both leave the two remaining foxes findable.
		store.optimize();
		assertEquals(2, find("fox").size());
		store.check();
		assertEquals(2, find("fox").size());
		Article.create(store, "Buffered fox", "body", "u4").saveChanges();
		// clean, run right after another fox is saved, must keep all three in the index and on the
		// timeline.
		store.clean();
		assertEquals(3, find("fox").size());
		assertEquals(3, SZTimeline.objectsOfClassInStore(Article.class, store).size());

		// clear drops the objects held in memory: the next objectWithID gives a new instance, read
		// back with its saved title.
		store.clear();
		assertNotSame(article, store.objectWithID(article.id()));
		assertEquals("Upkeep fox", ((Article)store.objectWithID(article.id())).title());

		// delete removes both the storage and the index directories and takes the store off the
		// list.
		store.delete();
		final String name = SZHexCoder.encode(store.name().getBytes());
		assertFalse(new File(SZSystem.systemDirectory(), "Storages/" + name).exists());
		assertFalse(new File(SZSystem.systemDirectory(), "Indexes/" + name).exists());
		assertFalse(SZStore.stores().contains(store));
	}

	@Test
	public void cleaningWhileSavingFinishesAndLosesNothing() throws Exception {
		Article.create(store, "Fox", "body", null);
		store.saveChanges();
		// A cleaner and a saver each loop 200 times at once. Both must finish within 20 seconds
		// each, and all 1 + 200 = 201 foxes must then be found.
		final Thread cleaner = new Thread(() -> {
			for (int i = 0; i < 200; i++) store.clean();
		});
		final Thread saver = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				Article.create(store, "Fox", "body", null);
				store.saveChanges();
			}
		});
		cleaner.start();
		saver.start();
		cleaner.join(20000);
		saver.join(20000);
		assertFalse(cleaner.isAlive() || saver.isAlive());
		assertEquals(201, find("fox").size());
	}

	@Test
	public void recentObjectsAreTheNewest() {
		final Article old = Article.create(store, SZDate.dateWithTime(1000000000000L));
		final Article middle = Article.create(store, SZDate.dateWithTime(1100000000000L));
		final Article recent = Article.create(store, SZDate.dateWithTime(1200000000000L));
		// recentObjects orders newest first and keeps the count: middle, old, recent with a count
		// of 2 gives recent, middle. A count of 0 or a null collection is refused.
		assertEquals(List.of(recent, middle), SZStore.recentObjects(List.of(middle, old, recent), 2));
		try {
			SZStore.recentObjects(List.of(old), 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			SZStore.recentObjects(null, 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void idsAndObjectsReadBackEqual() throws Exception {
		// An id carries its creation date: it reads back the given date, and an id made one
		// millisecond later compares greater.
		final SZDate date = SZDate.dateWithTime(1300000000123L);
		final Article article = Article.create(store, date);
		final SZID id = article.id();
		assertEquals(id, SZID.idWithString(id.toString()));
		assertEquals(Article.class, SZID.idWithString(id.toString()).entity());
		assertTrue(id.urn().startsWith("urn:uuid:"));
		assertEquals(date, id.date());
		assertTrue(id.compareTo(Article.create(store, SZDate.dateWithTime(1300000000124L)).id()) < 0);

		assertEquals(id, copy(id));
		// The deserialized article is expected to be the same registered instance, not a copy.
		assertSame(article, copy(article));
		final SZSpecification spec = new SZSpecification(Article.class, new SZQualifier.KeyValue("title", "like", "fo*"));
		assertEquals(spec, copy(spec));
	}
}
