/*
 * Tests fill the routes with on() and then(), point a Settings at the server through settings(),
 * read requests afterwards and close the server when done. The handler runs on the server's
 * threads while the test thread changes routes, so the route map, the reply deques and the request
 * log are all concurrent collections.
 */
package piv.launcher;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on 127.0.0.1 for the tests: "METHOD /path" gets the replies set for it, the last one repeating. */
final class TestPortal implements AutoCloseable {
  private record Reply(int status, byte[] body) {}
  private final HttpServer server;
  private final Map<String, Deque<Reply>> routes = new ConcurrentHashMap<>();
  final List<String> requests = new CopyOnWriteArrayList<>();

  TestPortal() throws IOException {
    // Port 0 lets the system choose a free port, which settings() reads back; a backlog of 0 uses
    // the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      requests.add(route);
      // The request body is read and thrown away; no reply depends on it.
      exchange.getRequestBody().readAllBytes();
      Deque<Reply> queue = routes.get(route);
      // An unknown route gets 404 with no body. A queue with more than one reply is consumed from
      // the front, and the last reply is only peeked, so it repeats; for example, 202 then 200
      // answers 202, 200, 200 and so on.
      Reply reply = queue == null ? new Reply(404, new byte[0]) : queue.size() > 1 ? queue.poll() : queue.peek();
      // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of
      // unknown length. That is why an empty reply maps to -1.
      exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
      exchange.getResponseBody().write(reply.body());
      exchange.close();
    });
    server.start();
  }

  /** Replaces the replies of a route. */
  TestPortal on(String route, int status, String body) { routes.remove(route); return then(route, status, body.getBytes(StandardCharsets.UTF_8)); }
  TestPortal on(String route, int status, byte[] body) { routes.remove(route); return then(route, status, body); }
  /** Adds a reply after those already set for the route. */
  TestPortal then(String route, int status, byte[] body) { routes.computeIfAbsent(route, key -> new ConcurrentLinkedDeque<>()).add(new Reply(status, body)); return this; }

  Settings settings() { Settings settings = new Settings(); settings.portal = "http://127.0.0.1:" + server.getAddress().getPort() + "/"; return settings; }

  /**
   * A delay of 0 stops the server at once, without waiting for open exchanges to finish.
   */
  @Override public void close() { server.stop(0); }
}
