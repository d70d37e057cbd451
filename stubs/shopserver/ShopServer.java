package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the shop server, which is not here: GET /products/{id} answers from
 * stubs/products/{id}.json (else 404); POST /cart keeps and prints each item per uguid, and refuses
 * one without uguid or productID (400). Run from the project's root: java stubs/shopserver/ShopServer.java [port]
 */
public class ShopServer {
    private static final Pattern UGUID = Pattern.compile("\"uguid\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PRODUCT_ID = Pattern.compile("\"productID\"\\s*:");

    /** The cart items, per uguid. */
    public final Map<String, List<String>> carts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/products/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = exchange.getRequestURI().getPath().substring("/products/".length());
                Path file = Paths.get("stubs", "products", id + ".json");
                if (!id.matches("\\d+") || !Files.exists(file))
                    answer(exchange, 404, "unknown product");
                else
                    answer(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        });
        server.createContext("/cart", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String item = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                Matcher uguid = UGUID.matcher(item);
                if (!uguid.find() || !PRODUCT_ID.matcher(item).find()) {
                    answer(exchange, 400, "uguid and productID are needed");
                    return;
                }
                carts.putIfAbsent(uguid.group(1), new CopyOnWriteArrayList<String>());
                carts.get(uguid.group(1)).add(item);
                System.out.println("Cart item: " + item);
                answer(exchange, 200, "{}");
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server stand-in on http://localhost:" + shop.port() + "/");
    }
}
