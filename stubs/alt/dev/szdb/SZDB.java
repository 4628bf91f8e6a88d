// Stand-in for the maker's alt.dev.szdb key-value store, which cannot be had; written from its callers in src/.
package alt.dev.szdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A key-value store kept in one file, a log of its writes and deletes, each on disk when the call
 * returns. The dbs open on one file share one table, so that none loses the others' writes.
 */
public final class SZDB {

	private static final String Suffix = ".szdb";
	public static final FilenameFilter Filter = (directory, name) -> name.endsWith(Suffix);
	private static final Map _tables = new HashMap();
	private static final int Write = 1;
	private static final int Delete = 0;

	private final File _file;
	private final Map _table;

	private SZDB(File file, Map table) {
		_file = file;
		_table = table;
	}

	/**
	 * Returns the db of a name in a directory; a name that ends with the suffix is taken as it is.
	 */
	public static SZDB dbWithNameInDirectory(String name, File directory) throws IOException {
		if (name == null) throw new IllegalArgumentException("SZDB.dbWithNameInDirectory: null name.");
		if (directory == null) throw new IllegalArgumentException("SZDB.dbWithNameInDirectory: null directory.");
		final File file = new File(directory, name.endsWith(Suffix) ? name : name + Suffix).getCanonicalFile();
		synchronized (_tables) {
			Map table = (Map)_tables.get(file);
			if (table == null) {
				table = load(file);
				_tables.put(file, table);
			}
			return new SZDB(file, table);
		}
	}

	private static String stringForBytes(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static byte[] bytesForString(Object string) {
		return ((String)string).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static Map load(File file) throws IOException {
		final Map table = new LinkedHashMap();
		if (file.exists()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				for (int op = in.read(); op >= 0; op = in.read()) {
					final byte[] key = new byte[in.readInt()];
					in.readFully(key);
					if (op == Write) {
						final byte[] value = new byte[in.readInt()];
						in.readFully(value);
						table.put(stringForBytes(key), value);
					} else table.remove(stringForBytes(key));
				}
			} catch (EOFException exception) {
				// A write cut short: the records before it stand.
			}
		}
		return table;
	}

	private static void writeRecord(DataOutputStream out, int op, byte[] key, byte[] value) throws IOException {
		out.write(op);
		out.writeInt(key.length);
		out.write(key);
		if (value != null) {
			out.writeInt(value.length);
			out.write(value);
		}
	}

	private void append(int op, byte[] key, byte[] value) throws IOException {
		_file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_file, true)))) {
			writeRecord(out, op, key, value);
		}
	}

	public byte[] read(byte[] key) {
		if (key != null) {
			synchronized (_table) {
				return (byte[])_table.get(stringForBytes(key));
			}
		} else throw new IllegalArgumentException("SZDB.read: null key.");
	}

	public void write(byte[] key, byte[] value) throws IOException {
		if (key == null) throw new IllegalArgumentException("SZDB.write: null key.");
		if (value == null) throw new IllegalArgumentException("SZDB.write: null value.");
		synchronized (_table) {
			append(Write, key, value);
			_table.put(stringForBytes(key), value);
		}
	}

	public void delete(byte[] key) throws IOException {
		if (key != null) {
			synchronized (_table) {
				if (_table.remove(stringForBytes(key)) != null) append(Delete, key, null);
			}
		} else throw new IllegalArgumentException("SZDB.delete: null key.");
	}

	/**
	 * Returns the keys (byte[] each), or null when there is none.
	 */
	public Collection keys() {
		synchronized (_table) {
			final Collection keys = new ArrayList(_table.size());
			for (Iterator i = _table.keySet().iterator(); i.hasNext();) keys.add(bytesForString(i.next()));
			return keys.isEmpty() ? null : keys;
		}
	}

	public long size() {
		synchronized (_table) {
			return _table.size();
		}
	}

	/**
	 * Rewrites the file with the live entries only.
	 */
	public void optimize() throws IOException {
		synchronized (_table) {
			if (_table.isEmpty()) {
				_file.delete();
				return;
			}
			final File file = new File(_file.getPath() + "~");
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				for (Iterator i = _table.entrySet().iterator(); i.hasNext();) {
					final Map.Entry entry = (Map.Entry)i.next();
					writeRecord(out, Write, bytesForString(entry.getKey()), (byte[])entry.getValue());
				}
			}
			if (!file.renameTo(_file)) throw new IOException("SZDB.optimize: couldn't rename " + file);
		}
	}

	/**
	 * Reads the file again and fails when it does not hold what the db holds.
	 */
	public void check() throws IOException {
		synchronized (_table) {
			if (!load(_file).keySet().equals(_table.keySet())) throw new IOException("SZDB.check: " + _file + " differs from its table.");
		}
	}

	/**
	 * Takes the entries from the file again, dropping a write cut short, and rewrites it.
	 */
	public void clean() throws IOException {
		synchronized (_table) {
			final Map table = load(_file);
			_table.clear();
			_table.putAll(table);
			optimize();
		}
	}

	/**
	 * Removes the db's file, and its directory when that is left empty.
	 */
	public void delete() {
		synchronized (_table) {
			_table.clear();
			_file.delete();
			_file.getParentFile().delete();
		}
	}

	/**
	 * Every write is on disk when it returns: nothing is left to close.
	 */
	public void close() {
	}
}
