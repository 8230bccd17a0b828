// Stand-in for Modrinth's version API (not the real one): on a loopback port,
// GET /v2/project/<id>/version answers a JSON array of {"version_number": ...}, one per version it
// was started with, in the order given (newest first); any other path gets 404.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

public final class ModrinthStandIn {

    private ModrinthStandIn() {
    }

    /** Port 0 takes a free port; the API base is then http://127.0.0.1:<port>/v2. */
    public static HttpServer start(int port, List<String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String json = new Gson().toJson(versions.stream().map(version -> Map.of("version_number", version)).toList());
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().matches("/v2/project/[^/]+/version");
            byte[] body = (found ? json : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the port, then the versions, newest first. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Modrinth stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }
}
