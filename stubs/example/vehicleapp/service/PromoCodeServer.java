/*
 * Stand-in for the promo code service behind Globals.promoCodeUrl (the maker's server, not
 * served here). A small local HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that reads
 * the form PromoController posts ("code", "email") and answers in the JSON PromoController reads:
 * {"success": false, "message": "..."}. It knows no valid codes, so it refuses every request.
 *
 * Tests and runs point Globals.promoCodeUrl at the URL start(0) returns, and call stop() after.
 */
package example.vehicleapp.service;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PromoCodeServer {

    private static HttpServer server;

    /** Starts on the given port (0: any free port) and returns the promo code URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = formValue(readBody(exchange.getRequestBody()), "code");

                JsonObject answer = new JsonObject();
                answer.addProperty("success", false);
                answer.addProperty("message", code == null || code.isEmpty()
                        ? "No promo code was sent."
                        : "The promo code " + code + " is not valid.");

                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/promo_code.php";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String formValue(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
