// Stand-in for the SDK's backend server (see SdkServer): the handler of one path.
package server;

/**
 * Answers one request. The result is written as is when it is a String or a byte[], otherwise as its JSON
 * (Gson), so a route may return a JsonObject or a plain bean.
 */
public interface Route {
    Object handle(Request request) throws Exception;
}
