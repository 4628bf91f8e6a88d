// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SZObjectInputStream extends ObjectInputStream {

	public SZObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
}
