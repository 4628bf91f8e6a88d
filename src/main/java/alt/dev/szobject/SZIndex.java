/*
 * Maintains a Lucene full-text index of persistent objects in a directory named after the index
 * with an ".index" suffix. New documents go first into an in-memory index, and ids to remove are
 * queued in a set. flush() merges the on-disk and in-memory indexes into a sibling directory
 * ending in "~", swaps it into place, then applies the queued deletions. The disk writer, reader
 * and searcher are opened lazily under the instance lock, the in-memory state under _ramLock, and
 * methods needing both always take _ramLock first. Searches and counts read only the on-disk
 * index, so buffered additions and queued deletions show up only after a flush.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

final class SZIndex {

    private final static String Extension = ".index";
    private final static FilenameFilter Filter = new SZFile.SuffixFilter(Extension);
    /**
     * Once the in-memory writer holds more documents than this (51 with the default of 50), each
     * further add checks free memory and may flush.
     */
    private final static int DocumentCacheSize = SZConfiguration.get(SZIndex.class).get("document.cache.size", 50);
    /**
     * Compared directly with SZSystem.freeMemory() when deciding to flush early.
     */
    private final static int MinimumMemorySize = SZConfiguration.get(SZIndex.class).get("minimum.memory.size", 20);
    private final static boolean DisableLock = SZConfiguration.get(SZIndex.class).get("disable.lock", true);
    
    static {
        SZLog.info("document.cache.size: " + DocumentCacheSize);
        SZLog.info("minimum.memory.size: " + MinimumMemorySize);
        // Set in the static initializer so the property is in place before this class opens any
        // index.
        System.setProperty("disableLuceneLocks", String.valueOf(DisableLock));
    }

    static FilenameFilter filter() {
        return Filter;
    }
    
    /**
     * Cuts from the last ".index" onward, so "users.index" gives "users" and "users.index/" also
     * gives "users". A match at position 0, as in ".index", leaves the string unchanged.
     */
    static String stringByDeletingPathExtension(String aPath) {
        if (aPath != null) {
            String result = aPath;
            int index = result.lastIndexOf(Extension);
            if (index > 0) {
                result = result.substring(0, index);
            }
            return result;
        } else {
            throw new IllegalArgumentException("SZIndex.stringByDeletingPathExtension: null path.");
        }
    }

    /**
     * With directory "/data" and name "users" the path is "/data/users.index/". Only the path is
     * recorded; nothing is created or opened until the index is used.
     */
    static SZIndex indexWithNameInDirectory(String aName, File aDirectory) {
        if (aName != null) {
            if (aDirectory != null) {
                String aPath = aDirectory.getPath() + File.separator + aName + Extension + File.separator;
                SZIndex result = new SZIndex();
                result.setPath(aPath);
                return result;
            } else {
                throw new IllegalArgumentException("SZIndex.indexWithNameInDirectory: null directory.");
            }
        } else {
            throw new IllegalArgumentException("SZIndex.indexWithNameInDirectory: null name.");
        }
    }
    
    /**
     * Turns a value into the term text used both when indexing and when building delete terms, so
     * the two must agree. SZDate values are unwrapped to their Date, and persistent objects are
     * replaced by their id(), which is then formatted by the same rules. Dates are encoded by
     * DateField, SZIDs become their UUID string, and anything else falls back to toString().
     * Throws on null.
     */
    static String stringForValue(Object aValue) {
        if (aValue != null) {
            String result;
            Object object = aValue;
            if (object instanceof SZDate) object = ((SZDate)object).internalDate();
            else if (object instanceof SZPersistent) object = ((SZPersistent)object).id();
            if (object instanceof Date) {
                Date date = (Date)object;
                if (date.getTime() < 0) date = new Date(0); // negative times are clamped to the epoch
                result = DateField.dateToString(date);
            } else if (object instanceof SZID) {
                result = ((SZID)object).uuidString();
            } else {
                result = object.toString();
            }
            return result;
        } else {
            throw new IllegalArgumentException("SZIndex.stringForValue: null value.");
        }        
    }
    
    /**
     * The only non-transient field; equals and hashCode depend on it alone.
     */
    private String _path = null;    
    private transient File _directory = null;
    private transient IndexWriter _writer = null;
    private transient IndexReader _reader = null;    
    private transient Searcher _searcher = null;
    /**
     * Guards _ramDirectory, _ramWriter and _ramReader. A thread that needs both locks takes this
     * one before the instance lock.
     */
    private transient Object _ramLock = new Object();
    private transient Directory _ramDirectory = null;
    private transient IndexWriter _ramWriter = null;
    private transient IndexReader _ramReader = null;
    /**
     * Ids waiting to be deleted at the next flush. Access is synchronized on the set itself, and
     * being a set, repeated requests for one id collapse.
     */
    private final transient Collection _ids = new HashSet();
    
    private SZIndex() {
    }
    
    private String path() {
        return _path;
    }
    
    private void setPath(String aPath) {
        if (aPath != null) {
            _path = aPath;
        } else {
            throw new IllegalArgumentException("SZIndex.setPath: null value.");
        }
    }
    
    /**
     * Creates the index directory on first use if it is missing, so any caller of this method,
     * toString included, can create it.
     */
    private File directory() {
        synchronized(this) {
            if (_directory == null) {
                String aPath = path();
                if (aPath != null) {
                    _directory = new File(aPath);
                    if (!_directory.exists()) _directory.mkdirs();
                } else {
                    throw new IllegalStateException("SZIndex.directory: null path.");
                }
            }
            return _directory;
        }
    }
    
    /**
     * Looks for a Lucene index at the path; an empty or missing directory counts as no index.
     */
    boolean exists() {
        return IndexReader.indexExists(path());
    }
    
    /**
     * Returns null when there is no index; otherwise returns the directory's modification time.
     */
    private SZDate lastModifiedDate() {
        if (exists()) {
            File aDirectory = directory();
            return SZDate.dateWithDate(new Date(aDirectory.lastModified()));
        } else {
            return null;
        }
    }
    
    public int hashCode() {
        return path().hashCode();
    }
    
    public boolean equals(Object anObject) {
        if (this == anObject) return true;
        if (anObject instanceof SZIndex) return path().equals(((SZIndex)anObject).path());
        return false;
    }
    
    /**
     * Goes through directory(), so printing an index creates its directory if it is not there.
     */
    public String toString() {
        return "<" + this.getClass().getName() + ": " + directory().getName() + ">";
    }
    
    /**
     * Flush failures are only logged so that the searcher, reader and writer are still closed and
     * dropped.
     */
    void close() {
        try {
            flush();
        } catch (Exception e) {
            SZLog.warning(e);
        }
        invalidateSearcher();
        invalidateReader();
        invalidateWriter();
    }
    
    void optimize() throws IOException {
        flush();
    }

    /**
     * Loads and stringifies every live document to surface read errors as exceptions. maxDoc
     * counts deleted slots too, hence the isDeleted skip.
     */
    void check() throws IOException {
        if (exists()) {
            IndexReader aReader = reader();
            Document aDocument;
            int aCount = aReader.maxDoc();
            SZLog.debug(this);
            for (int i = 0; i < aCount; i++) {
                if (aReader.isDeleted(i)) continue;
                aDocument = aReader.document(i);
                aDocument.toString();
            }
            SZLog.debug(aCount + "");
        }
    }

    /**
     * Scans every term in the index and keeps those whose posting list contains aDocument, so the
     * cost grows with the whole term dictionary. Returns null rather than an empty collection when
     * nothing matches.
     */
    private Collection termsForDocumentWithReader(int aDocument, IndexReader aReader) throws IOException {
        if (aReader != null) {
            Collection result = new ArrayList();
            TermEnum terms = aReader.terms();
            while (terms.next()) {
                Term aTerm = terms.term();
                TermDocs docs = aReader.termDocs(aTerm);
                // skipTo lands on the first document number at or above aDocument. Only an exact
                // match adds the term, and the loop stops at the first other number.
                if (docs.skipTo(aDocument)) {
                    do {
                        if (docs.doc() == aDocument) result.add(aTerm);
                        else break; //### optimization
                    } while (docs.next());
                }
                docs.close();
            }
            terms.close();
            if (result.isEmpty()) result = null;
            return result;
        } else {
            throw new IllegalArgumentException("SZIndex.termsForDocumentWithReader: null reader.");
        }
    }

    /**
     * Builds a new document with one field per term. Each field takes its stored, indexed and
     * tokenized flags and its boost from the source document's field of the same name. The term
     * text becomes the field value.
     */
    private Document cloneDocumentWithTerms(Document aDocument, Collection theTerms) {
        if (aDocument != null) {
            if (theTerms != null) {
                Document result;
                Field aSourceField;
                String aKey;
                String aValue;
                boolean isStored, isIndexed, isTokenized;
                Field aField;
                result = new Document();
                result.setBoost(aDocument.getBoost());
                SZLog.debug("aDocument: " + aDocument);
                for (Iterator i = theTerms.iterator(); i.hasNext();) {
                    Term aTerm = (Term)i.next();
                    aKey = aTerm.field();
                    aValue = aTerm.text();
                    // getField returns the first field with this name, so a term whose field the
                    // source document does not carry has no flags to copy.
                    aSourceField = aDocument.getField(aKey);
                    isStored = aSourceField.isStored();
                    isIndexed = aSourceField.isIndexed();
                    isTokenized = aSourceField.isTokenized();
                    aField = new Field(aKey, aValue, isStored, isIndexed, isTokenized);
                    aField.setBoost(aSourceField.getBoost());
                    result.add(aField);
                }
                return result;
            } else {
                throw new IllegalArgumentException("SZIndex.cloneDocumentWithTerms: null terms.");
            }
        } else {
            throw new IllegalArgumentException("SZIndex.cloneDocumentWithTerms: null document.");
        }
    }

    /**
     * Logs the term list of each document numbered below numDocs(), for inspection only.
     */
    void _clean() throws IOException {
        IndexReader aReader = reader();
        int aCount = aReader.numDocs();
        for (int i = 0; i < aCount; i++) {
            SZLog.debug(termsForDocumentWithReader(i, aReader));
        }
    }
    
    /**
     * Rewrites the on-disk index by copying it into a fresh "~" directory, deleting the original
     * and renaming the copy into place.
     */
    void clean() throws IOException {
        synchronized(_ramLock) { synchronized(this) { // flush's order: the RAM lock, then the index
            flush(); // else delete() drops what is buffered in RAM
            if (exists()) {
                Directory aDirectory = FSDirectory.getDirectory(directory(), false);
                String aPath = directory().getPath() + "~";
                File newDirectory = new File(aPath);
                newDirectory.mkdirs();
                StandardAnalyzer aStandardAnalyzer = new StandardAnalyzer();
                IndexWriter aWriter = new IndexWriter(aPath, aStandardAnalyzer, true);
                aWriter.setUseCompoundFile(true);
                SZLog.debug(this);
                try {
                    // Merging through addIndexes rewrites the segments into the new directory,
                    // which is created with compound files.
                    aWriter.addIndexes(new Directory[] {aDirectory});
                } finally {
                    aWriter.close();
                    aDirectory.close();
                }
                delete();
                // The original is already deleted here, so a failed rename leaves the data only in
                // the "~" directory.
                if (!newDirectory.renameTo(directory())) throw new IOException("SZIndex.clean: couldn't rename " + newDirectory.toURI());
            }
        } }
    }
    
    /**
     * Closes every open handle and also drops the in-memory writer, so documents that were never
     * flushed are lost. It then removes the directory's files and the directory itself.
     */
    void delete() throws IOException {
        synchronized(_ramLock) { synchronized(this) { // flush's order: the RAM lock, then the index
            SZLog.debug(this);
            invalidateSearcher();
            invalidateReader();
            invalidateWriter();
            invalidateRamWriter();
            File aDirectory = directory();
            // The SZFile iterator lists the directory's files; each one is deleted before the now
            // empty directory is.
            Iterator i = (new SZFile.Iterator(aDirectory, null, false));
            File aFile;
            while(i.hasNext()) {
                aFile = (File)i.next();
                aFile.delete();
            }
            aDirectory.delete();        
        } }
    }
    
    /**
     * Created lazily on a new RAMDirectory with create=true, so each new RAM writer starts empty.
     */
    private IndexWriter ramWriter() throws IOException {
        synchronized(_ramLock) {
            if (_ramWriter == null) {
                StandardAnalyzer aStandardAnalyzer = new StandardAnalyzer();
                _ramDirectory = new RAMDirectory();
                _ramWriter = new IndexWriter(_ramDirectory, aStandardAnalyzer, true);
            }
            return _ramWriter;
        }
    }

    private void invalidateRamWriter() {
        synchronized(_ramLock) {
            _ramDirectory = null;
            _ramWriter = null;
        }
    }
    
    /**
     * Returns null when no in-memory index has been started, or the reader cached from an earlier
     * call.
     */
    private IndexReader ramReader() throws IOException {
        synchronized(_ramLock) {
            if (_ramReader == null) {
                if (_ramDirectory != null) {
                    _ramReader = IndexReader.open(_ramDirectory);
                }
            }
            return _ramReader;
        }
    }

    private void invalidateRamReader() {
        synchronized(_ramLock) {
            if (_ramReader != null) {
                try {
                    _ramReader.close();
                } catch (Exception e) {
                    SZLog.warning(e);
                }
                _ramReader = null;
            }
        }
    }

    /**
     * Applies queued id deletions to both the on-disk and the in-memory index by deleting every
     * document whose "szid" term matches.
     */
    private void _deleteIDs() throws IOException {
        synchronized(_ramLock) {
            Collection currentIDs = null;
            synchronized(_ids) {
                // The queue is copied and cleared under its own lock, so ids queued while deletion
                // runs wait for the next flush.
                currentIDs = new ArrayList(_ids);
                _ids.clear();
            }
            if (!currentIDs.isEmpty()) {
                // Lucene deletes through an IndexReader, which cannot run while an IndexWriter
                // holds the index, so the disk writer is closed first.
                invalidateSearcher();
                invalidateWriter();
                IndexReader aRamReader = ramReader();
                IndexReader aReader = null;
                if (exists()) aReader = reader();
                for (Iterator i = currentIDs.iterator(); i.hasNext();) {
                    SZID anID = (SZID)i.next();
                    Term aTerm = new Term("szid", stringForValue(anID));
                    SZLog.debug("aTerm: " + aTerm);
                    if (aReader != null) {
                        int aDeletedLength = aReader.delete(aTerm);
                        SZLog.debug("aReader.delete: " + aDeletedLength);
                    }
                    if (aRamReader != null) {
                        int aDeletedLength = aRamReader.delete(aTerm);
                        SZLog.debug("aRamReader.delete: " + aDeletedLength);
                    }
                }
                // Closing the readers commits their deletions; the next reader() call opens a
                // fresh one.
                invalidateReader();
                invalidateRamReader();
            }
        }
    }

    /**
     * Moves buffered documents to disk, then always applies queued deletions, even when nothing
     * was buffered.
     */
    private void flush() throws IOException {
        synchronized(_ramLock) {
            IndexWriter aRamWriter = _ramWriter;
            Directory aRamDirectory = _ramDirectory;
            if (aRamWriter != null) {
                if (aRamWriter.docCount() > 0) {
                    // Optimizing writes the writer's buffered documents into _ramDirectory so that
                    // addIndexes below sees all of them.
                    aRamWriter.optimize();
                    invalidateReader();
                    if (exists()) {
                        Directory aDirectory = FSDirectory.getDirectory(directory(), false);
                        // directory().getPath() has no trailing separator, so "/data/users.index/"
                        // merges into "/data/users.index~".
                        String aPath = directory().getPath() + "~";
                        File newDirectory = new File(aPath);
                        newDirectory.mkdirs();
                        StandardAnalyzer aStandardAnalyzer = new StandardAnalyzer();
                        IndexWriter aWriter = new IndexWriter(aPath, aStandardAnalyzer, true);
                        aWriter.setUseCompoundFile(true);
                        SZLog.debug(this);
                        try {
                            aWriter.addIndexes(new Directory[] {aDirectory});
                            // The on-disk index is added before the in-memory one, so the merged
                            // index keeps existing documents ahead of the new ones.
                            aWriter.addIndexes(new Directory[] {aRamDirectory});
                        } finally {
                            aWriter.close();
                            aDirectory.close();
                        }
                        synchronized(this) {
                            invalidateReader();
                            invalidateWriter();
                            invalidateSearcher();
                            // delete() also drops the in-memory writer; the local copies taken
                            // above keep the RAM directory reachable until this point.
                            delete();
                            if (!newDirectory.renameTo(directory())) {
                                SZLog.error("Couldn't rename " + newDirectory.toURI());
                                throw new IOException("SZIndex.flush: couldn't rename " + newDirectory.toURI());
                            }
                        }
                    } else {
                        // Without an index on disk, writer() creates a new one and the in-memory
                        // index is merged straight into it.
                        IndexWriter aWriter = writer();
                        aWriter.addIndexes(new Directory[] {aRamDirectory});
                    }
                    invalidateRamWriter();
                    // Closing the disk writer commits the merge before readers or searchers are
                    // reopened.
                    invalidateWriter();
                    invalidateReader();
                    invalidateSearcher();
                }
            }
            _deleteIDs();
        }    
    }
    
    /**
     * Tries to open the writer up to three times, running a garbage collection after each
     * IOException. The last exception is rethrown if all three attempts fail.
     */
    private IndexWriter writer() throws IOException {
        synchronized(this) {
            if (_writer == null) {
                IOException lastException = null;
                for (int i = 0; i < 3; i++) {
                    try {
                        // Rechecked on each attempt, so the writer creates a new index only when
                        // none exists at that moment.
                        boolean isNew = !exists();
                        StandardAnalyzer aStandardAnalyzer = new StandardAnalyzer();
                        _writer = new IndexWriter(directory().getPath(), aStandardAnalyzer, isNew);
                        _writer.setUseCompoundFile(true);
                        lastException = null;
                        break;
                    } catch (IOException e) {
                        lastException = e;
                        SZSystem.gc();
                    }
                }
                if ((_writer == null) && (lastException != null)) throw lastException;
            }
            return _writer;        
        }
    }
    
    private void invalidateWriter() {
        synchronized(this) {
            if (_writer != null) {
                try {
                    _writer.close();
                } catch (Exception e) {
                    SZLog.warning(e);
                }
                _writer = null;
            }
        }
    }
    
    /**
     * Same retry scheme as writer(); the reader sees only the on-disk index.
     */
    private IndexReader reader() throws IOException {
        synchronized(this) {
            if (_reader == null) {
                IOException aException = null;
                for (int i = 0; i < 3; i++) {
                    try {
                        _reader = IndexReader.open(directory().getPath());
                        aException = null;
                        break;
                    } catch (IOException e) {
                        aException = e;
                        SZSystem.gc();
                    }
                }
                if ((_reader == null) && (aException != null)) throw aException;
            }
            return _reader;
        }
    }
    
    private void invalidateReader() {
        synchronized(this) {
            if (_reader != null) {
                try {
                    _reader.close();
                } catch (Exception e) {
                    SZLog.warning(e);
                }
                _reader = null;
            }
        }
    }
    
    /**
     * Opened on the directory path, so it searches flushed documents only. Ids queued for deletion
     * still match until the next flush.
     */
    private Searcher searcher() throws IOException {
        synchronized(this) {
            if (_searcher == null) {
                IOException aException = null;
                for (int i = 0; i < 3; i++) {
                    try {
                        _searcher = new IndexSearcher(directory().getPath());
                        aException = null;
                        break;
                    } catch (IOException e) {
                        aException = e;
                        SZSystem.gc();
                    }
                }
                if ((_searcher == null) && (aException != null)) throw aException;
            }
            return _searcher;    
        }
    }
    
    private void invalidateSearcher() {
        synchronized(this) {
            if (_searcher != null) {
                try {
                    _searcher.close();
                } catch (Exception e) {
                    SZLog.warning(e);
                }
                _searcher = null;
            }
        }
    }
    
    /**
     * Only queues the id; the document disappears from disk when flush() next runs.
     */
    void deleteIndexWithID(SZID anID) throws IOException {
        if (anID != null) {
            synchronized(_ids) {
                _ids.add(anID);
            }
        } else {
            throw new IllegalArgumentException("SZIndex.deleteIndexWithID: null id.");
        }
    }
    
    /**
     * Returns null both when no index exists and when nothing matches, never an empty Hits.
     */
    private Hits _search(Query aQuery) throws IOException {
        if (aQuery != null) {
            Hits result = null;
            if (exists()) {
                Searcher aSearcher = searcher();
                Hits aHits = aSearcher.search(aQuery);
                if (aHits.length() > 0) result = aHits;
            }
            return result;
        } else {
            throw new IllegalArgumentException("SZIndex.search: null query.");
        }
    }

    /**
     * Any exception, including the IllegalArgumentException for a null query, is retried after a
     * garbage collection and a flush, up to three times. Then it is wrapped in an IOException. An
     * IOException from that flush leaves the loop at once.
     */
    Hits search(Query aQuery) throws IOException {
        Exception lastException = null;
        for (int i = 0; i < 3; i++) {
            try {
                return _search(aQuery);
            } catch (Exception e) {
                lastException = e;
                SZSystem.gc();
                flush();
                SZLog.warning(e);
            }
        }
        SZLog.error("Failed");
        throw new IOException("SZIndex.search: " + lastException, lastException);
    }

    /**
     * Builds one document per object and buffers it in the in-memory index. Adding does not remove
     * an earlier document with the same id, so replacing an entry needs deleteIndexWithID first. A
     * null value in the map makes stringForValue throw.
     */
    private void _indexValuesWithID(Map theValues, SZID anID) throws IOException {
        if (theValues != null) {
            if (anID != null) {
                SZDescription aDescription = SZDescription.descriptionForClass(anID.entity());
                Collection uniqueKeys = aDescription.uniqueKeys();
                Collection timelineKeys = aDescription.timelineKeys();
                // A stored, untokenized keyword; it is the only stored field, which is why ids()
                // can read it back from documents.
                Field idField = Field.Keyword("szid", stringForValue(anID));
                Document aDocument = new Document();
                aDocument.add(idField);
                Object aKeyObject;
                String aKey;
                Object anObject;
                String aValue;
                Field aField;
                for (Iterator i = theValues.keySet().iterator(); i.hasNext();) {
                    aKeyObject = i.next();
                    anObject = theValues.get(aKeyObject);
                    aKey = aKeyObject.toString();
                    aValue = stringForValue(anObject);
                    // References to persistent objects, unique keys and timeline keys are indexed
                    // as single untokenized terms without storing, so exact term queries match the
                    // whole value. Other values are tokenized by the analyzer and not stored.
                    if ((anObject instanceof SZPersistent) || (uniqueKeys != null && uniqueKeys.contains(aKey)) || (timelineKeys != null && timelineKeys.contains(aKey))) {
                        aField = new Field(aKey, aValue, false, true, false);
                    } else{
                        aField = Field.UnStored(aKey, aValue);
                    }
                    aDocument.add(aField);
                }
                boolean isDeleted;
                synchronized(_ids) {
                    isDeleted = _ids.contains(anID);
                }
                if (isDeleted) flush(); // a pending delete of this id goes before its fresh entry
                synchronized(_ramLock) { // else a flush on another thread can drop the writer it is added to
                    IndexWriter aWriter = ramWriter();
                    aWriter.addDocument(aDocument);
                    // Past the cache size the free-memory check runs on every add; the flush only
                    // happens when free memory is below MinimumMemorySize.
                    if (aWriter.docCount() > DocumentCacheSize) {
                        if (SZSystem.freeMemory() < MinimumMemorySize) flush();
                    }                
                }
            } else {
                throw new IllegalArgumentException("SZIndex.indexValuesWithID: null id.");
            }
        } else {
            throw new IllegalArgumentException("SZIndex.indexValuesWithID: null values.");
        }
    }
    /**
     * Retries up to three times with a garbage collection and a flush between attempts. The last
     * failure is wrapped in an IOException.
     */
    void indexValuesWithID(Map theValues, SZID anID) throws IOException {
        Exception lastException = null;
        for (int i = 0; i < 3; i++) {
            try {
                _indexValuesWithID(theValues, anID);
                return;
            } catch (Exception e) {
                lastException = e;
                SZSystem.gc();
                flush();
                SZLog.warning(e);
            }
        }
        SZLog.error("Failed");
        throw new IOException("SZIndex.indexValuesWithID: " + lastException, lastException);
    }

    /**
     * Counts live documents on disk only, ignoring buffered additions and queued deletions.
     * Returns 0 when there is no index or on any error.
     */
    int size() {
        try {
            if (!exists()) return 0;
            return reader().numDocs();
        } catch (Exception e) {
            SZLog.warning(e);
        }
        return 0;
    }
    
    /**
     * Returns the set of stored szid strings, or null when there is no index, no documents or an
     * error. Existence is checked before the flush, so documents buffered before any disk index
     * exists give null.
     */
    Collection ids() {
        try {
            if (!exists()) return null;
            // Flushing first makes buffered additions and queued deletions show up in the result.
            flush();
            String value;
            IndexReader aReader = reader();
            int aCount = aReader.maxDoc();
            Collection result = new HashSet(aCount);
            Document aDocument;
            for (int i = 0; i < aCount; i++) {
                if (aReader.isDeleted(i)) continue;
                aDocument = aReader.document(i);
                value = aDocument.get("szid");
                result.add(value);
            }
            if (result.isEmpty()) result = null;
            return result;
        } catch (Exception e) {
            SZLog.warning(e);
        }
        return null;
    }

}
