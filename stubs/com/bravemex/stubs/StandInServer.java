// The stand-in for the BraveMex server, which can't be had here; the README gives its protocol.
package com.bravemex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The BraveMex server's protocol, in memory, on the loopback address. */
public final class StandInServer {
  private final Set<String> appIDs;
  private final Map<String, List<String>> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;

  /** Starts serving {@code appIDs} on {@code port} (0: any free port). */
  public StandInServer(int port, String... appIDs) throws IOException {
    this.appIDs = Set.of(appIDs);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** @return The server URL to configure in the SDK. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String[] parts = path.split("/");
    String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    boolean post = exchange.getRequestMethod().equals("POST");
    int status = 200;
    String answer = "";
    if (post && path.equals("/telemetry")) {
      System.out.println("telemetry: " + body);
    } else if (parts.length == 4 && parts[1].equals("sessions") && appIDs.contains(parts[2])) {
      List<String> events = sessions.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
      if (post) {
        events.add(body);
      } else {
        answer = "[" + String.join(",", events) + "]";
      }
    } else {
      status = 404;
    }
    byte[] bytes = answer.getBytes(UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** Serves the app IDs given after the port until the process is stopped. */
  public static void main(String[] args) throws IOException {
    StandInServer server = new StandInServer(Integer.parseInt(args[0]),
        Arrays.copyOfRange(args, 1, args.length));
    System.out.println("Serving " + server.appIDs + " at " + server.url());
  }
}
