// Stand-in for the maker's alt.dev.szfoundation library, which cannot be had; written from its callers in src/.
package alt.dev.szfoundation;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SZObjectOutputStream extends ObjectOutputStream {

	public SZObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
