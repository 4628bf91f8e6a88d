// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class SZFile {

	private SZFile() {
	}

	/**
	 * The files and folders of a directory that pass a filter (or all), going into subfolders when
	 * recursive; none when the directory does not exist.
	 */
	public static final class Iterator implements java.util.Iterator {

		private final java.util.Iterator _files;

		public Iterator(File directory, FilenameFilter filter, boolean recursive) {
			if (directory != null) {
				final Collection files = new ArrayList();
				addFiles(directory, filter, recursive, files);
				_files = files.iterator();
			} else throw new IllegalArgumentException("SZFile.Iterator: null directory.");
		}

		private static void addFiles(File directory, FilenameFilter filter, boolean recursive, Collection files) {
			final String[] names = directory.list();
			if (names != null) {
				Arrays.sort(names);
				for (int i = 0; i < names.length; i++) {
					final File file = new File(directory, names[i]);
					if ((filter == null) || filter.accept(directory, names[i])) files.add(file);
					if (recursive && file.isDirectory()) addFiles(file, filter, recursive, files);
				}
			}
		}

		public boolean hasNext() {
			return _files.hasNext();
		}

		public Object next() {
			return _files.next();
		}
	}

	/**
	 * Accepts the names that end with a suffix.
	 */
	public static final class SuffixFilter implements FilenameFilter {

		private final String _suffix;

		public SuffixFilter(String suffix) {
			if (suffix != null) _suffix = suffix;
			else throw new IllegalArgumentException("SZFile.SuffixFilter: null suffix.");
		}

		public boolean accept(File directory, String name) {
			return name.endsWith(_suffix);
		}
	}
}
