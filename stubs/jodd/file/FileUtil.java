// Stand-in for the old jodd name jodd.file.FileUtil: hands on to org.jodd:jodd's jodd.io.FileUtil.
package jodd.file;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/** Writes the text in jodd's default encoding (UTF-8). */
	public static void writeString(File file, String data) throws IOException {
		jodd.io.FileUtil.writeString(file, data);
	}
}
