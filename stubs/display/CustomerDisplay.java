/*
 * Stand-in for the customer display, a device that the WiFi screen reaches over HTTP. It serves the
 * five endpoints of utils/RequestInterface, prints each request with its parameters, and answers
 * 200. Start it with: java stubs/display/CustomerDisplay.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CustomerDisplay {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[]{"/Displayqrcode", "/DisplayQRCodeSucessStatus", "/DisplayQRCodeFailStatus",
                "/DisplayQRCodeCancelStatus", "/DisplayWelcomeMessage"}) {
            server.createContext(path, exchange -> {
                StringBuilder line = new StringBuilder(exchange.getRequestURI().getPath());
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String parameter : query.split("&")) {
                        if (!parameter.isEmpty()) line.append("\n    ").append(URLDecoder.decode(parameter, StandardCharsets.UTF_8).replaceFirst("=", " = "));
                    }
                }
                System.out.println(line);
                byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        System.out.println("Customer display listening on http://127.0.0.1:" + port + "/");
    }
}
