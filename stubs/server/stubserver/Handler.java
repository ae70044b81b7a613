// Backend replacement (stand-in for the app's server, which can't be had): one route.
package stubserver;

/**
 * Answers one path. The returned value is sent as the body: a String as it is, a byte[] as it is,
 * anything else as JSON through Gson.
 */
public interface Handler {
    Object handle(Req req) throws Exception;
}
