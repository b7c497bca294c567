/*
 * Stand-in for the IM server: an in-process HTTP server on 127.0.0.1 (port 0) that answers the
 * library's user, list and group requests from the users, lists and groups given to it.
 *   GET /users/{uid}                      the user's name
 *   GET /users/{uid}/{list}               the ids on that user's list, as a JSON array
 *   GET /users/{uid}/groups/{gid}         the name of one of that user's groups
 * Anything not held answers 404.
 */
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IMServerStub {
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public IMServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = answers.get(exchange.getRequestURI().getPath());
                byte[] body = answer != null ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
                exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length > 0 ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addUser(long userId, String userName) {
        answers.put("/users/" + userId, userName);
    }

    public void setList(long userId, String listName, Long... ids) {
        answers.put("/users/" + userId + "/" + listName, Arrays.toString(ids));
    }

    public void addGroup(long userId, long groupId, String groupName) {
        answers.put("/users/" + userId + "/groups/" + groupId, groupName);
    }

    public void stop() {
        server.stop(0);
    }
}
