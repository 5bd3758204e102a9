// Replacement server for the app's hosts (stand-in for the ticketing back end): one answer.
package stubserver;

import java.nio.charset.StandardCharsets;

public class Reply {
	public int status = 200;
	public String contentType;
	public byte[] body = new byte[0];

	public static Reply bytes(String contentType, byte[] body) {
		Reply r = new Reply();
		r.contentType = contentType;
		r.body = body;
		return r;
	}

	private static Reply utf8(String type, String s) {
		return bytes(type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply xml(String s) { return utf8("text/xml", s); }
	public static Reply json(String s) { return utf8("application/json", s); }
	public static Reply html(String s) { return utf8("text/html", s); }
	public static Reply text(String s) { return utf8("text/plain", s); }

	public static Reply status(int code) {
		Reply r = text(code == 404 ? "Not found" : "Error " + code);
		r.status = code;
		return r;
	}
}
