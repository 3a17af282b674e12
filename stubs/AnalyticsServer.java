/*
 * Stand-in for the analytics server, for trying the library by hand; it is not the real server.
 * Run as `java stubs/AnalyticsServer.java PORT`: it listens on 127.0.0.1:PORT, prints each POST's
 * Cookie header and body on one line, and answers 200 with the count of payloads received so far.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsServer
{
  public static void main(String[] args) throws IOException
  {
    final AtomicInteger count = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = String.valueOf(count.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
        System.out.println("Cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
      }
    });
    server.start();
    System.out.println("Listening on http://127.0.0.1:" + args[0] + "/");
  }
}
