// Replacement server for the app's hosts (stand-in for the ticketing back end): one GET or POST.
package stubserver;

import java.util.List;
import java.util.Map;

public class Request {
	public String method, host, path;
	public Map<String, String> query;			// URL-decoded; a repeated key keeps its last value
	public Map<String, List<String>> queryAll;
	public byte[] body;
}
