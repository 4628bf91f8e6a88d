// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.io.File;

public final class SZSystem {

	/**
	 * The setting that names the folder under which Objects/, Storages/ and Indexes/ lie.
	 */
	public static final String DirectoryProperty = SZSystem.class.getName() + ".directory";

	private static final ThreadGroup _group = new ThreadGroup("SZSystem");

	private SZSystem() {
	}

	/**
	 * The folder that the setting names; without it, the folder SZSystem in the working directory.
	 */
	public static File systemDirectory() {
		return new File(System.getProperty(DirectoryProperty, "SZSystem"));
	}

	public static ThreadGroup group() {
		return _group;
	}

	public static void gc() {
		System.gc();
	}

	/**
	 * Returns the memory that the heap can still take, in megabytes.
	 */
	public static long freeMemory() {
		final Runtime runtime = Runtime.getRuntime();
		return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
	}
}
