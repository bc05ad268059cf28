/*
 * Stand-in for the licensing back end: a local HTTP server on 127.0.0.1 that ALWAYS REFUSES.
 * Every POST, on any path, gets HTTP 200 with a well-formed refusal in the agent's wire format:
 *   {"response":"{\"header\":{\"request_type\":..,\"nonce\":..},\"status_code\":\"ERROR\",
 *                 \"status_message\":\"Request refused by the local licensing back-end stand-in\"}"}
 * The request's own header.request_type and nonce are echoed. It never answers success, never
 * signs (no "signature" key) and makes no certificate or key.
 *
 *   java backend.RefusingBackEnd PORT      (or RefusingBackEnd.start(port) / stop() in-process)
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingBackEnd {

    static final String REFUSED = "Request refused by the local licensing back-end stand-in";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static HttpServer server;

    private RefusingBackEnd() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]));
        System.out.println("Refusing licensing back-end stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RefusingBackEnd::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The agent's HttpClient sends the JSON as ISO-8859-1; the echoed fields are ASCII.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] reply = refusal(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    /** Builds the refusal for one request body; an unreadable body gets a refusal without echo. */
    static String refusal(String requestBody) throws IOException {
        ObjectNode header = MAPPER.createObjectNode();
        try {
            // outer {"request": "<LicenseRequest JSON as a string>", "signature": {...}}
            JsonNode request = MAPPER.readTree(requestBody).path("request");
            JsonNode inner = request.isTextual() ? MAPPER.readTree(request.asText()) : request;
            JsonNode type = inner.path("header").path("request_type");
            JsonNode nonce = inner.path("header").path("nonce");
            if (nonce.isMissingNode() || nonce.isNull()) {
                nonce = inner.path("nonce");
            }
            if (type.isTextual()) {
                header.put("request_type", type.asText());
            }
            if (nonce.isValueNode() && !nonce.isNull()) {
                header.put("nonce", nonce.asText());
            }
        } catch (IOException | RuntimeException e) {
            // not the agent's JSON: still refuse, with nothing to echo
        }
        ObjectNode response = MAPPER.createObjectNode();
        response.set("header", header);
        response.put("status_code", "ERROR");
        response.put("status_message", REFUSED);
        response.put("response_data", "");
        ObjectNode outer = MAPPER.createObjectNode();
        outer.put("response", MAPPER.writeValueAsString(response));
        return MAPPER.writeValueAsString(outer);
    }
}
