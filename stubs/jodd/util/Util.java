// Stand-in for the old jodd name jodd.util.Util: hands on to org.jodd:jodd's jodd.io.StreamUtil.
package jodd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	/**
	 * Copies input to output with a buffer of bufferSize bytes; neither stream is closed.
	 * @return the number of bytes copied
	 */
	public static int copyPipe(InputStream input, OutputStream output, int bufferSize) throws IOException {
		return jodd.io.StreamUtil.copy(input, output, bufferSize);
	}
}
