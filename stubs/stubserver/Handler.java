// Replacement server for the app's hosts (stand-in for the ticketing back end): one request handler.
package stubserver;

public interface Handler {
	Reply handle(Request req) throws Exception;
}
