/*
 * Runs searches for a store's persistent objects and keeps one finder per store in a shared map
 * keyed by the store. IndexQuery turns a specification's qualifier tree into a Lucene query, which
 * runs against the indexer's index for the entity class. Each hit's szid field is decoded into an
 * SZID, and that object is loaded from the store, subject to score and fetch limits. A single
 * KeyValue qualifier can go through objectWithSpecificationInStore instead, which reads the uuid
 * straight from a per-key database and does not use Lucene. The static entry points check their
 * arguments and turn any failure into a logged RuntimeException.
 */
package alt.dev.szobject;

import alt.dev.szdb.SZKey;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZTimedCache;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.standard.Token;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public final class SZFinder {

	/**
	 * Finders keyed by store object, so lookup relies on the store's own equals and hashCode;
	 * access is guarded by synchronizing on this map.
	 */
	private static final Map _finders = new HashMap();
	private String _name = null;
	private final Map _objectCache = Collections.synchronizedMap(new SZTimedCache(1000));
	private final Map _objectsCache = Collections.synchronizedMap(new SZTimedCache(1000));

	static {
		// Lifts Lucene's clause cap so large And/Or trees and wildcard expansions, such as the
		// match-all szid wildcard in queryWithNot, do not fail with a too-many-clauses error.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}

	private SZFinder() { }
		
	private static Map finders() {
		return _finders;
	}

	/**
	 * Lazily creates the finder for a store inside the lock, so concurrent callers for the same
	 * store get one shared instance, named after the store.
	 */
	static SZFinder finderWithStore(final SZStore store) {
		SZFinder result = null;
	
		if (store != null) {
			final Map finders = finders();
		
			synchronized (finders) {
				SZFinder finder = (SZFinder)finders.get(store);

				if (finder == null) {
					finder = new SZFinder();
					finder.setName(store.name());
					finders.put(store, finder);
				}

				result = finder;
			}
		} else {
			throw new IllegalArgumentException("SZFinder.finderWithStore: null store.");
		}

		return result;
	}

	/**
	 * Returns null rather than an empty collection when the query is null or nothing qualifies;
	 * checked failures from the search are logged and rethrown unchecked.
	 */
	static Collection objectsWithSpecificationInStore(final SZSpecification specification, final SZStore store) {
		Collection result = null;
				
		if (specification != null) {
			if (store != null) {
				final SZFinder finder = SZFinder.finderWithStore(store);

				try {
					result = finder.findObjectsWithSpecificationInStore(specification, store);
				} catch (final Exception exception) {
					SZLog.warning(exception);
					throw new RuntimeException("SZFinder.objectsWithSpecificationInStore: " + exception);
				}
			} else {
				throw new IllegalArgumentException("SZFinder.objectsWithSpecificationInStore: null store.");
			}
		} else {
			throw new IllegalArgumentException("SZFinder.objectsWithSpecificationInStore: null specification.");
		}

		return result;
	}

	/**
	 * Only a KeyValue qualifier is accepted here, because the lookup goes through a single key
	 * database instead of a full index search.
	 */
	static SZPersistent objectWithSpecificationInStore(final SZSpecification specification, final SZStore store) {
		SZPersistent result = null;
				
		if (specification != null) {
			if (store != null) {
				final SZQualifier qualifier = specification.qualifier();
				
				if (qualifier instanceof SZQualifier.KeyValue) {
					final SZFinder finder = SZFinder.finderWithStore(store);

					try {
						result = finder.findObjectWithSpecificationInStore(specification, store);
					} catch (final Exception exception) {
						SZLog.warning(exception);
						throw new RuntimeException("SZFinder.objectWithSpecificationInStore: " + exception);
					}
				} else {
					throw new IllegalArgumentException("SZFinder.objectWithSpecificationInStore: qualifier " + qualifier.getClass().getName() + " not instance of " + SZQualifier.KeyValue.class.getName() + ".");
				}
			} else {
				throw new IllegalArgumentException("SZFinder.objectWithSpecificationInStore: null store.");
			}
		} else {
			throw new IllegalArgumentException("SZFinder.objectWithSpecificationInStore: null specification.");
		}

		return result;
	}

	/**
	 * Linear, case-insensitive scan of Lucene's standard stop word list.
	 */
	private static boolean isStopWord(final String word) {
		boolean result = false;

		if (word != null) {
			final int size = StandardAnalyzer.STOP_WORDS.length;
			
			for (int index = 0; index < size; index++) {
			if (word.equalsIgnoreCase(StandardAnalyzer.STOP_WORDS[index])) {
				result = true;
				break;
			}
			}
		} else {
			throw new IllegalArgumentException("SZFinder.isStopWord: null word.");
		}

		return result;
	}
	
	/**
	 * Splits the value's string form into distinct non-stop-word tokens in first-seen order,
	 * returning null instead of an empty list. Example: "The cat, the cat" yields tokens The, cat,
	 * the, cat; both forms of "the" are stop words and the second "cat" is a duplicate, leaving
	 * ["cat"]. The duplicate test is case-sensitive, so "Cat" and "cat" would both be kept.
	 */
	public static Collection componentsForValue(final Object value) {
		Collection result = null;
		
		if (value != null) {
			result = new ArrayList();
			final String string = SZIndex.stringForValue(value);
			final StringReader reader = new StringReader(string);			
			final StandardTokenizer tokenizer = new StandardTokenizer(reader);

			Token token = null;
			
			// The tokenizer is JavaCC-generated, and kind 0 marks end of input, so the loop ends
			// there as well as on null.
			while(((token = tokenizer.getNextToken()) != null) && (token.kind != 0)) {
				String word = token.toString();

				if ((word.length() > 0)
						&& !result.contains(word)
						&& !isStopWord(word)) {
					result.add(word);
				}
			}

			if (result.isEmpty()) result = null;
		} else {
			throw new IllegalArgumentException("SZFinder.componentsForValue: null value.");
		}

		return result;
	}
	
	private String name() {
		return _name;
	}

	private void setName(final String value) {
		if (value != null) {
			_name = value;
		} else {
			throw new IllegalArgumentException("SZFinder.setName: null value.");
		}
	}

	/**
	 * Resolves the indexer through the store name on every call; setName must have run first,
	 * which finderWithStore guarantees.
	 */
	SZIndexer indexer() {
		final String name = name();

		if (name != null) {
			return SZIndexer.indexerWithStore(SZStore.storeWithName(name));
		} else {
			throw new IllegalStateException("SZFinder.indexer: null name.");
		}
	}

	private Map objectCache() {
		return _objectCache;
	}

	private Map objectsCache() {
		return _objectsCache;
	}

	void clear() {
		objectCache().clear();
		objectsCache().clear();
	}

	/**
	 * Identity follows the store name, so two finders for stores with the same name compare equal;
	 * name must be set or these throw.
	 */
	public int hashCode() {
		return name().hashCode();
	}
	
	public boolean equals(final Object object) {
		boolean result = false;
		
		if (this == object) {
			result = true;
		} else if (object instanceof SZFinder) {
			result = name().equals(((SZFinder)object).name());
		}

		return result;
	}

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(getClass().getName());
		buffer.append(": ");
		buffer.append(name());
		buffer.append(">");
		return buffer.toString();
	}

	/**
	 * Walks hits in rank order and collects distinct objects until fetchLimit is reached, where 0
	 * means unlimited; a minimumScore of 0 disables score filtering. Example: scores 0.9, 0.8, 0.4
	 * with minimumScore 0.5 return the first two objects and stop at 0.4. The last fetch count
	 * records the raw hit count, not the number returned.
	 */
	private Collection objectsWithSpecificationAndHitsInStore(final SZSpecification specification, final Hits hits, final SZStore store) throws IOException {
		Collection result = null;
		final Class clazz = specification.entity();
		final int fetchLimit = specification.fetchLimit();
		final float minimumScore = specification.minimumScore();
		int count = 0;
		final int size = hits.length();
		final Collection ids = new HashSet(size);
		final Collection objects = new ArrayList(size);
		specification.setLastFetchCount(size);
		
		for (int i = 0; (i < size) && ((fetchLimit == 0) || (count < fetchLimit)); i++) {
			final float score = hits.score(i);
			
			if ((minimumScore == 0) || (score >= minimumScore)) {
				final byte[] uuid = SZHexCoder.decode(hits.doc(i).get("szid"));
				final SZID id = SZID.idWithUUIDOfClass(uuid, clazz);
				
				// Several index documents may name the same id, and since SZID equality is by
				// uuid, only the first one is loaded.
				if (ids.add(id)) {
					objects.add(store.objectWithID(id));
					count++;
				}
			} else if (score < minimumScore) {
				// hits are ordered by score, so no later hit can qualify
				break;
			}
		}

		if (!objects.isEmpty()) result = objects;
		
		return result;
	}

	/**
	 * Returns null without searching when the qualifier yields no query, for example a KeyValue on
	 * a field the description does not mark as a key.
	 */
	Hits hitsWithSpecification(final SZSpecification specification) throws IOException {
		Hits result = null;

		if (specification != null) {
			final Class clazz = specification.entity();
			final SZDescription description = SZDescription.descriptionForClass(clazz);
			final Query query = IndexQuery.queryWithQualifier(specification.qualifier(), description);

			if (query != null) {
				result = indexer().indexForClass(clazz).search(query);
			}
		} else {
			throw new IllegalArgumentException("SZFinder.hitsWithSpecification: null specification.");
		}

		return result;
	}
	
	/**
	 * Returns on the first attempt that completes, and the last fetch date is stamped only after a
	 * search succeeds. After three failed attempts it logs the failure and throws an IOException
	 * that carries the last cause.
	 */
	private Collection findObjectsWithSpecificationInStore(final SZSpecification specification, final SZStore store) throws IOException {
		Collection result = null;
		Exception lastException = null;
		
		if (specification != null) {
			if (store != null) {
		// up to three attempts before giving up
		for (int i = 0; i < 3; i++) {
			try {
			final Hits hits = hitsWithSpecification(specification);
			specification.updateLastFetchDate();
			
			if (hits != null) {
				result = objectsWithSpecificationAndHitsInStore(specification, hits, store);
			}
			
			return result;
			} catch (final Exception e) {
				SZLog.debug(e.toString());
				lastException = e;
			}
		}

		SZLog.warning("Failed to fetch " + specification);
			} else {
				throw new IllegalArgumentException("SZFinder.findObjectsWithSpecificationInStore: null store.");
			}
		} else {
			throw new IllegalArgumentException("SZFinder.findObjectsWithSpecificationInStore: null specification.");
		}

		throw new IOException("SZFinder.findObjectsWithSpecificationInStore: " + lastException, lastException);
	}

	/**
	 * Maps the qualifier value to bytes, reads the uuid stored under them in the class's database
	 * for that key, and loads the object only if storage still holds data for that uuid. An index
	 * entry whose data is gone yields null.
	 */
	private SZPersistent findObjectWithSpecificationInStore(final SZSpecification specification, final SZStore store) throws Exception {		
		final SZQualifier.KeyValue qualifier = (SZQualifier.KeyValue)specification.qualifier();
		final Class clazz = specification.entity();
		final String key = qualifier.key();
		final String value = SZIndex.stringForValue(qualifier.value());
		final byte[] valueBytes = SZKey.bytesForValue(value);
		final byte[] uuid = indexer().dbForClassWithKey(clazz, key).read(valueBytes);
		SZPersistent result = null;

		if (uuid != null) {
			final SZID id = SZID.idWithUUIDOfClass(uuid, clazz);
			final byte[] data = SZStorage.storageForClassInStore(clazz, store).read(uuid);

			if (data != null) result = store.objectWithID(id);
		}

		return result;
	}

	/**
	 * Builds Lucene queries from qualifier trees by reflective dispatch on the exact qualifier
	 * class; And, Or and Not recurse through queryWithQualifier for their children.
	 */
	private static final class IndexQuery {

		private static final Class[] Qualifiers = new Class[] {
			SZQualifier.And.class,
			SZQualifier.Or.class,
			SZQualifier.KeyValue.class,
			SZQualifier.Not.class
		};
		private static final char Separator = '$';
		private static final String MethodPrefix = "queryWith";
		private static final Map _methods = new HashMap();

		// maps each qualifier class to its queryWith<Name> method
		static {
			// Example: SZQualifier$And is cut after the last '$' to "And", which gives
			// queryWithAnd(SZQualifier.And, SZDescription). A class whose method cannot be found
			// is only logged, which leaves it unsupported.
			final Map methods = methods();
			final int size = Qualifiers.length;
		
			for (int i = 0; i < size; i++) {
				final Class clazz = Qualifiers[i];
				String name = clazz.getName();
				final int index = name.lastIndexOf(Separator);

				if (index > 0) name = name.substring(index + 1);
				
				name = MethodPrefix + name;
				
				try {
					final Method method = IndexQuery.class.getDeclaredMethod(name, new Class[]{clazz, SZDescription.class});
					methods.put(clazz, method);
				} catch (final Exception exception) {
					SZLog.error(exception);
				}
			}
		}
	
		private static Map methods() {
			return _methods;
		}

		private static Query queryWithQualifier(final SZQualifier qualifier, final SZDescription description) {
			Query result = null;
		
			if (qualifier != null) {
				final Class clazz = qualifier.getClass();
				// Lookup uses the exact runtime class, so a subclass of a listed qualifier is
				// reported as unsupported.
				final Method method = (Method)methods().get(clazz);
				
				if (method != null) {
					try {
						// The methods are static, so the target argument is ignored by reflection.
						result = (Query)method.invoke(IndexQuery.class, new Object[] { qualifier, description });
					} catch (final Exception exception) {
						SZLog.warning(exception);
						throw new RuntimeException("SZFinder.IndexQuery.queryWithQualifier: " + exception, exception);
					}
				} else {
					throw new UnsupportedOperationException("SZFinder.IndexQuery.queryWithQualifier: unsupported qualifier '" + qualifier.getClass().getName() + "'.");
				}
			} else {
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithQualifier: null qualifier.");
			}
					
			return result;
		}

		/**
		 * Every child clause is required; children that produce no query, such as KeyValues on
		 * non-key fields, are left out rather than failing the whole conjunction.
		 */
		private static Query queryWithAnd(final SZQualifier.And qualifier, final SZDescription description) {
			Query result = null;

			if (qualifier != null) {
				final Collection qualifiers = qualifier.qualifiers();
				
				if (qualifiers != null) {
					final BooleanQuery query = new BooleanQuery();
						
					for (final Iterator it = qualifiers.iterator(); it.hasNext();) {
						final SZQualifier q = (SZQualifier)it.next();
						final Query clause = queryWithQualifier(q, description);
						
						if (clause != null) query.add(clause, true, false);
					}
				
					result = query;
				} else {
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithAnd: null qualifiers.");
				}
			} else {
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithAnd: null qualifier.");
			}

			return result;
		}

		/**
		 * Children are added as optional clauses, so a document matching any of them is a hit;
		 * children without a query are skipped.
		 */
		private static Query queryWithOr(final SZQualifier.Or qualifier, final SZDescription description) {
			Query result = null;

			if (qualifier != null) {
				final Collection qualifiers = qualifier.qualifiers();
				
				if (qualifiers != null) {
					final BooleanQuery query = new BooleanQuery();

					for (final Iterator it = qualifiers.iterator(); it.hasNext();) {
						final SZQualifier q = (SZQualifier)it.next();
						final Query clause = queryWithQualifier(q, description);
						
						if (clause != null) query.add(clause, false, false);
					}
					
					result = query;
				} else {
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithOr: null qualifiers.");
				}
			} else {
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithOr: null qualifier.");
			}
			
			return result;
		}
		
		/**
		 * Non-key fields yield null so that parents drop them. A String value is parsed as Lucene
		 * query syntax with the key as the default field and AND as the default operator, so "red
		 * car" requires both words. Values of any other type become an exact term on their string
		 * form.
		 */
		private static Query queryWithKeyValue(final SZQualifier.KeyValue qualifier, final SZDescription description) {
			Query result = null;
			
			if (qualifier != null) {
				final String key = qualifier.key();

				if (!description.isKey(key)) {
					return null;
				}
				
				if (key != null) {
					final Object value = qualifier.value();
					
					if (value != null) {
						final String string = SZIndex.stringForValue(value);
						
						if (string != null) {						
							if (value instanceof String) {
								try {
							                final QueryParser parser = new QueryParser(key, new StandardAnalyzer());

							                parser.setOperator(QueryParser.DEFAULT_OPERATOR_AND);
							                result = parser.parse(string);
								} catch (final Throwable throwable) {
							                // A parse failure is only logged, so the fallback
							                // below decides the query.
							                SZLog.debug(throwable.getMessage());
								}

								if (result == null) {
									// A "like" operator keeps the raw string as a wildcard
									// pattern; otherwise each distinct non-stop-word token becomes
									// a required term. If no tokens remain, the result stays null
									// and the qualifier is dropped.
									if (qualifier.operator().equals("like")) {
										result = new WildcardQuery(new Term(key, string));
									} else {
										final BooleanQuery query = new BooleanQuery();
										final Collection components = SZFinder.componentsForValue(string);
										
										if (components != null) {
										for (final Iterator ix = components.iterator(); ix.hasNext();) {
											final String component = (String)ix.next();
											final Term term = new Term(key, component);
											query.add(new TermQuery(term), true, false);
										}

										result = query;
										}
									}
								}
							} else {
								result = new TermQuery(new Term(key, string));
							}
						} else {
							throw new IllegalStateException("SZFinder.IndexQuery.queryWithKeyValue: null string value.");
						}
					} else {
						throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithKeyValue: null value.");
					}
				} else {
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithKeyValue: null key.");
				}
			} else {
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithKeyValue: null qualifier.");
			}

			return result;
		}
		
		/**
		 * A child that yields no query leaves an empty BooleanQuery as the result.
		 */
		private static Query queryWithNot(final SZQualifier.Not qualifier, final SZDescription description) {
			Query result = null;
			
			if (qualifier != null) {
				final SZQualifier q = qualifier.qualifier();
				
				if (q != null) {
					BooleanQuery query = new BooleanQuery();
					Query clause = queryWithQualifier(q, description);
				
					if (clause != null) {
						// every document, since Lucene matches none with a prohibited clause alone
						query.add(new WildcardQuery(new Term("szid", "*")), true, false);
						// Prohibited clause: every document except those that match the child.
						query.add(clause, false, true);
					}

					result = query;
				} else {
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithNot: null qualifier.");
				}
			} else {
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithNot: null qualifier.");
			}

			return result;
		}

	}

}
