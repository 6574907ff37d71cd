package uk.co.obdara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the shop's test server: a small working replacement that speaks the API as the
 * app's BackendClient and RemoteSnapshot read it, over HTTPS on https://localhost (port 443) with
 * the build's self-signed certificate. It keeps all state in memory: the customer of the tester
 * code it was started with, its tokens, pulls, cards won from the stock in stubs/data/stock.json
 * (each with a placeholder photo of one solid colour), test checkouts, deliveries and tickets.
 * A POST with an Idempotency-Key that it has seen gets the first answer again, and the work is
 * not done twice.
 *
 * Run on its own: mvn test-compile exec:java -Dexec.mainClass=uk.co.obdara.stubs.TestServer
 * -Dexec.classpathScope=test [-Dexec.args=CODE]
 */
public final class TestServer {
    private final String code;
    private final String customerId = "cu_" + shortId();
    private final HashSet<String> tokens = new HashSet<>();
    private final ArrayDeque<JSONObject> stock = new ArrayDeque<>();
    private final Map<String, String> colours = new HashMap<>();
    private final List<JSONObject> cards = new ArrayList<>();
    private final List<JSONObject> deliveries = new ArrayList<>();
    private final List<JSONObject> tickets = new ArrayList<>();
    private final Map<String, JSONObject> checkouts = new HashMap<>();
    private final Map<String, Object[]> answered = new HashMap<>();
    private final HttpsServer server;
    private int pulls;
    private String cutPath, refusedPath;
    private int refusedStatus;

    private TestServer(String code) throws Exception {
        this.code = code;
        try (InputStream data = TestServer.class.getResourceAsStream("/stock.json")) {
            JSONArray list = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("cards");
            for (int i = 0; i < list.length(); i++) {
                JSONObject card = list.getJSONObject(i);
                colours.put(card.getString("imageKey"), card.getString("color"));
                stock.add(card);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream file = new FileInputStream(System.getProperty("obdara.serverKeyStore", "target/stubs/server.p12"))) {
            keys.load(file, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on https://localhost for the given tester code. */
    public static TestServer start(String code) throws Exception {
        return new TestServer(code);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TestServer running = start(args.length > 0 ? args[0] : "tester-" + shortId());
        System.out.println("ObdaRa test server at https://localhost, tester code: " + running.code);
    }

    /** For tests: the next request whose path ends so does its work, and its answer is cut off. */
    public synchronized void cutResponse(String pathEnd) {
        cutPath = pathEnd;
    }

    /** For tests: the next request whose path ends so is refused with this status, its work not done. */
    public synchronized void refuseNext(String pathEnd, int status) {
        refusedPath = pathEnd;
        refusedStatus = status;
    }

    /** The owner's side, for tests: the shop answers a ticket. */
    public synchronized void ownerReply(String ticketId, String body) throws Exception {
        ticket(ticketId).getJSONArray("messages").put(message(body, "owner"));
    }

    /** The owner's side, for tests: the shop ships a delivery with its tracking number. */
    public synchronized void ship(String deliveryId, String tracking) throws Exception {
        delivery(deliveryId).put("status", "shipped").put("tracking", tracking);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        Object[] answer;
        if (path.startsWith("/v1/") && !authorised(exchange)) {
            answer = refusal(401, "Connect with your tester code first.");
        } else if (refusedPath != null && path.endsWith(refusedPath)) {
            refusedPath = null;
            answer = refusal(refusedStatus, "Refused for this test.");
        } else if (key != null && answered.containsKey(path + " " + key)) {
            answer = answered.get(path + " " + key);
        } else {
            answer = answer(exchange, method, path);
            if (key != null) answered.put(path + " " + key, answer);
        }
        int status = (int) answer[0];
        Object result = answer[1];
        if (cutPath != null && path.endsWith(cutPath)) {
            cutPath = null;
            exchange.close();
            return;
        }
        byte[] data = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "image/png" : "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    /** Does the request's work: its status and its JSON or photo bytes. */
    private Object[] answer(HttpExchange exchange, String method, String path) throws Exception {
        try {
            JSONObject body = method.equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            return new Object[] {200, route(method, path, body)};
        } catch (Refused refused) {
            return refusal(refused.status, refused.getMessage());
        } catch (Exception error) {
            return refusal(400, "Bad request: " + error.getMessage());
        }
    }

    private static Object[] refusal(int status, String message) throws Exception {
        return new Object[] {status, new JSONObject().put("error", message)};
    }

    private boolean authorised(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private Object route(String method, String path, JSONObject body) throws Exception {
        if (method.equals("GET") && path.equals("/health")) {
            return new JSONObject().put("service", "ObdaRa API").put("mode", "test").put("testClients", true);
        }
        if (method.equals("POST") && path.equals("/test/connect")) {
            if (!code.equals(body.optString("code"))) throw new Refused(403, "That tester code is not valid.");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new JSONObject().put("token", token).put("customerId", customerId).put("label", "Test collector");
        }
        if (method.equals("GET") && path.equals("/v1/snapshot")) return snapshot();
        if (method.equals("GET") && path.startsWith("/v1/photos/")) {
            String colour = colours.get(URLDecoder.decode(path.substring(11), "UTF-8"));
            if (colour == null) throw new Refused(404, "No such photo.");
            return photo(Integer.parseInt(colour.substring(1), 16));
        }
        if (method.equals("POST") && path.equals("/v1/checkouts/packs")) {
            int quantity = body.getInt("quantity");
            if (quantity < 1 || quantity > 99) throw new Refused(400, "Choose between 1 and 99 packs.");
            return checkout(new JSONObject().put("kind", "packs").put("quantity", quantity));
        }
        if (method.equals("POST") && path.equals("/v1/checkouts/delivery")) return deliveryCheckout(body);
        if (method.equals("POST") && path.matches("/v1/test/checkouts/[^/]+/confirm")) {
            String id = path.split("/")[4];
            JSONObject checkout = checkouts.get(id);
            if (checkout == null) throw new Refused(404, "No such checkout.");
            // A confirmed checkout stays confirmed; confirming it again does nothing more.
            if (!checkout.optBoolean("confirmed")) {
                checkout.put("confirmed", true);
                if (checkout.getString("kind").equals("packs")) pulls += checkout.getInt("quantity");
                else delivery("de_" + id.substring(3)).put("status", "requested");
            }
            return new JSONObject().put("id", id).put("status", "confirmed");
        }
        if (method.equals("POST") && path.equals("/v1/openings")) {
            if (pulls < 1) throw new Refused(409, "No pulls left. Buy a test pack first.");
            if (stock.isEmpty()) throw new Refused(409, "The test stock is empty.");
            pulls--;
            JSONObject won = new JSONObject(stock.poll().toString());
            won.remove("color");
            won.put("id", "ca_" + shortId()).put("wonAt", Instant.now().toString());
            cards.add(0, won);
            return new JSONObject().put("id", won.getString("id"));
        }
        if (method.equals("POST") && path.equals("/v1/tickets")) {
            String orderId = body.optString("orderId", "");
            JSONObject ticket = new JSONObject().put("id", "tk_" + shortId())
                .put("subject", text(body, "subject", 100)).put("order_id", orderId.isEmpty() ? JSONObject.NULL : orderId)
                .put("created_at", Instant.now().toString())
                .put("messages", new JSONArray().put(message(text(body, "message", 2000), "customer")));
            tickets.add(0, ticket);
            return new JSONObject().put("id", ticket.getString("id"));
        }
        if (method.equals("POST") && path.matches("/v1/tickets/[^/]+/messages")) {
            JSONObject ticket = ticket(path.split("/")[3]);
            JSONArray messages = ticket.getJSONArray("messages");
            if (messages.length() >= 100) throw new Refused(409, "This ticket has too many messages.");
            messages.put(message(text(body, "message", 2000), "customer"));
            return new JSONObject().put("id", ticket.getString("id"));
        }
        throw new Refused(404, "Not found.");
    }

    private JSONObject deliveryCheckout(JSONObject body) throws Exception {
        JSONArray ids = body.getJSONArray("cardIds");
        if (ids.length() == 0) throw new Refused(400, "Choose at least one card.");
        HashSet<String> live = new HashSet<>(), chosen = new HashSet<>();
        for (JSONObject delivery : deliveries) {
            if (delivery.getString("status").equals("cancelled")) continue;
            JSONArray held = delivery.getJSONArray("cardIds");
            for (int i = 0; i < held.length(); i++) live.add(held.getString(i));
        }
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (!owns(id) || !chosen.add(id)) throw new Refused(400, "A card is not yours to ship.");
            if (live.contains(id)) throw new Refused(409, "A card is already in a delivery.");
        }
        JSONObject given = body.getJSONObject("address");
        if (!"GB".equals(given.optString("country"))) throw new Refused(400, "UK delivery only.");
        JSONObject address = new JSONObject().put("name", text(given, "name", 100)).put("line1", text(given, "line1", 180))
            .put("line2", given.optString("line2", "")).put("town", text(given, "town", 100))
            .put("postcode", text(given, "postcode", 20));
        boolean wrap = body.optBoolean("wrap");
        JSONObject result = checkout(new JSONObject().put("kind", "delivery"));
        deliveries.add(0, new JSONObject().put("id", "de_" + result.getString("checkoutId").substring(3))
            .put("status", "awaiting_payment").put("cardIds", ids).put("address", address)
            .put("delivery_pence", 200).put("wrap_pence", wrap ? 50 : 0)
            .put("message", wrap ? body.optString("message", "") : "").put("created_at", Instant.now().toString()));
        return result;
    }

    private JSONObject checkout(JSONObject checkout) throws Exception {
        String id = "co_" + shortId();
        checkouts.put(id, checkout);
        return new JSONObject().put("checkoutId", id);
    }

    private JSONObject snapshot() throws Exception {
        JSONArray sentTickets = new JSONArray();
        for (JSONObject ticket : tickets) {
            JSONArray messages = ticket.getJSONArray("messages"), latest = new JSONArray();
            for (int i = Math.max(0, messages.length() - 20); i < messages.length(); i++) latest.put(messages.get(i));
            sentTickets.put(new JSONObject(ticket.toString()).put("messages", latest));
        }
        return new JSONObject().put("testOnly", true)
            .put("account", new JSONObject().put("customerId", customerId).put("pullsLeft", pulls))
            .put("cards", new JSONArray(cards)).put("deliveries", new JSONArray(deliveries)).put("tickets", sentTickets);
    }

    private boolean owns(String cardId) throws Exception {
        for (JSONObject card : cards) if (card.getString("id").equals(cardId)) return true;
        return false;
    }

    private JSONObject delivery(String id) throws Exception {
        for (JSONObject delivery : deliveries) if (delivery.getString("id").equals(id)) return delivery;
        throw new Refused(404, "No such delivery.");
    }

    private JSONObject ticket(String id) throws Exception {
        for (JSONObject ticket : tickets) if (ticket.getString("id").equals(id)) return ticket;
        throw new Refused(404, "No such ticket.");
    }

    private static JSONObject message(String body, String sender) throws Exception {
        return new JSONObject().put("body", body).put("sender", sender).put("created_at", Instant.now().toString());
    }

    private static String text(JSONObject body, String field, int max) throws Exception {
        String value = body.optString(field, "").trim();
        if (value.isEmpty() || value.length() > max) throw new Refused(400, "Give a " + field + " of 1 to " + max + " characters.");
        return value;
    }

    /** A placeholder photo: a card-shaped image of one solid colour. */
    private static byte[] photo(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static String shortId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }
}
