/*
 * Turns a server JSON snapshot into a CardStore by writing a Properties text in the store's own
 * key format and decoding it. The raw orders and tickets are kept by id for the status, tracking
 * and sender lookups. The constructor rejects payloads whose testOnly flag is false and fills card
 * display entries as it goes. It carries the previous store's address and selection into the new
 * store. Cards, orders and tickets are numbered in reverse of their server array order, and
 * cancelled deliveries are indexed but not projected.
 */
package uk.co.obdara.app;

import java.io.StringWriter;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteSnapshot {
    /**
     * The JSON object passed in, held as given.
     */
    public final JSONObject raw;
    /**
     * Built once in the constructor by decoding the projection; it holds the restored selection.
     */
    public final CardStore store;
    /**
     * Display entry per owned card id; a repeated id keeps the last entry written.
     */
    public final Map<String, CardCatalog.Card> cards = new HashMap<>();
    /**
     * Every delivery, cancelled ones included; with repeated ids the earliest array entry wins,
     * because the loop runs from the end back to index 0.
     */
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, JSONObject> tickets = new HashMap<>();

    private RemoteSnapshot(JSONObject dto, CardStore previous) throws Exception {
        raw = dto;
        // getBoolean throws when the key is absent or not a boolean, so a payload without the flag
        // fails as well.
        if (!dto.getBoolean("testOnly")) {
            throw new IllegalArgumentException("This APK connects to a test server only.");
        }
        // Fixed values are written as constants; only counts, ids, texts and times below come from
        // the payload.
        Properties projection = new Properties();
        projection.setProperty("schema", "3");
        projection.setProperty("sequence", "0");
        projection.setProperty("fulfilment", "delivery");
        projection.setProperty("packs",
            Integer.toString(dto.getJSONObject("account").getInt("pullsLeft")));
        JSONArray owned = dto.getJSONArray("cards");
        projection.setProperty("owned.count", Integer.toString(owned.length()));
        String customerId = dto.getJSONObject("account").getString("customerId");
        // Index i reads the array from its end, so with three cards owned.0 is server index 2 and
        // owned.2 is index 0.
        for (int i = 0; i < owned.length(); i++) {
            JSONObject card = owned.getJSONObject(owned.length() - 1 - i);
            String id = card.getString("id");
            String p = "owned." + i;
            projection.setProperty(p + ".id", id);
            projection.setProperty(p + ".sample", "0");
            projection.setProperty(p + ".time",
                Long.toString(time(card.getString("wonAt"))));
            String printing = card.getString("setName") + " · "
                + card.getString("number") + " · " + card.getString("language");
            cards.put(id, new CardCatalog.Card(card.getString("name"), printing,
                BackendClient.photoPath(customerId, card.getString("imageKey"))));
        }
        JSONArray deliveries = dto.getJSONArray("deliveries");
        // orderIndex counts only projected orders, so keys stay contiguous: deliveries [A, B
        // cancelled, C] become orders.0 = C and orders.1 = A, with orders.count 2.
        int orderIndex = 0;
        for (int i = deliveries.length() - 1; i >= 0; i--) {
            JSONObject order = deliveries.getJSONObject(i);
            // Stored before the status test so status and tracking also find cancelled orders.
            orders.put(order.getString("id"), order);
            if (!order.getString("status").equals("cancelled")) {
                String p = "orders." + orderIndex++;
                projection.setProperty(p + ".id", order.getString("id"));
                projection.setProperty(p + ".method", "delivery");
                projection.setProperty(p + ".message", order.optString("message", ""));
                projection.setProperty(p + ".time",
                    Long.toString(time(order.getString("created_at"))));
                projection.setProperty(p + ".deliveryPence",
                    Integer.toString(order.getInt("delivery_pence")));
                projection.setProperty(p + ".giftWrapPence",
                    Integer.toString(order.getInt("wrap_pence")));
                JSONArray ids = order.getJSONArray("cardIds");
                projection.setProperty(p + ".cards.count", Integer.toString(ids.length()));
                for (int card = 0; card < ids.length(); card++) {
                    projection.setProperty(p + ".cards." + card, ids.getString(card));
                }
                address(projection, p + ".address", order.getJSONObject("address"));
            }
        }
        // Written after the loop because only then is the number of non-cancelled orders known.
        projection.setProperty("orders.count", Integer.toString(orderIndex));
        JSONArray conversations = dto.getJSONArray("tickets");
        projection.setProperty("tickets.count", Integer.toString(conversations.length()));
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(conversations.length() - 1 - i);
            String p = "tickets." + i;
            tickets.put(conversation.getString("id"), conversation);
            projection.setProperty(p + ".id", conversation.getString("id"));
            projection.setProperty(p + ".subject", conversation.getString("subject"));
            projection.setProperty(p + ".topic", "Support");
            // A JSON null order_id comes back from optString as the text "null", so that case and
            // a missing key both become an empty string.
            projection.setProperty(p + ".order",
                conversation.optString("order_id", "").equals("null") ? "" :
                    conversation.optString("order_id", ""));
            projection.setProperty(p + ".time",
                Long.toString(time(conversation.getString("created_at"))));
            JSONArray messages = conversation.getJSONArray("messages");
            projection.setProperty(p + ".messages.count", Integer.toString(messages.length()));
            // Messages keep server order, which is the order sender's index refers to.
            for (int message = 0; message < messages.length(); message++) {
                JSONObject item = messages.getJSONObject(message);
                projection.setProperty(p + ".messages." + message + ".body", item.getString("body"));
                projection.setProperty(p + ".messages." + message + ".time",
                    Long.toString(time(item.getString("created_at"))));
            }
        }
        // Keeps the delivery address entered earlier across a refresh; Properties rejects null
        // values, so every address field must be non-null here.
        if (previous != null && previous.address() != null) {
            CardStore.Address address = previous.address();
            projection.setProperty("address.name", address.name);
            projection.setProperty("address.line", address.line);
            projection.setProperty("address.line2", address.line2);
            projection.setProperty("address.town", address.town);
            projection.setProperty("address.postcode", address.postcode);
        }
        // The projection is round-tripped through text so CardStore.decode applies its own parsing
        // to it.
        StringWriter writer = new StringWriter();
        projection.store(writer, "Remote display cache");
        store = CardStore.decode(writer.toString());
        // Runs after decode because selection lives in the new store; previous ids no longer
        // available are dropped.
        if (previous != null) {
            for (String id : previous.selectedIds()) {
                if (store.available(id)) {
                    store.select(id, true);
                }
            }
        }
    }

    public static RemoteSnapshot read(JSONObject dto, CardStore previous) throws Exception {
        return new RemoteSnapshot(dto, previous);
    }

    /**
     * Instant.parse needs an ISO-8601 instant with a zone such as a trailing Z, and throws on any
     * other form.
     */
    private static long time(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    /**
     * Server line1 maps to the .line key; line2 is optional and defaults to empty.
     */
    private static void address(Properties p, String key, JSONObject a) throws Exception {
        p.setProperty(key + ".name", a.getString("name"));
        p.setProperty(key + ".line", a.getString("line1"));
        p.setProperty(key + ".line2", a.optString("line2", ""));
        p.setProperty(key + ".town", a.getString("town"));
        p.setProperty(key + ".postcode", a.getString("postcode"));
    }

    /**
     * Only shipped and awaiting_payment get their own labels; unknown ids and every other status,
     * cancelled included, read as "Requested".
     */
    public String status(String id) {
        JSONObject order = orders.get(id);
        return order == null ? "Requested" : order.optString("status").equals("shipped") ?
            "Shipped" : order.optString("status").equals("awaiting_payment") ?
                "Awaiting test payment" : "Requested";
    }

    public String tracking(String id) {
        JSONObject order = orders.get(id);
        // Empty for unknown orders or orders with no tracking value.
        return order == null ? "" : order.optString("tracking", "");
    }

    /**
     * index counts the ticket's messages in server order; out-of-range indexes and unknown
     * tickets read as "You".
     */
    public String sender(String ticketId, int index) {
        // Only a message whose sender is exactly "owner" reads as "ObdaRa".
        JSONObject conversation = tickets.get(ticketId);
        return conversation != null
            && conversation.optJSONArray("messages") != null
            && index < conversation.optJSONArray("messages").length()
            && conversation.optJSONArray("messages")
                .optJSONObject(index).optString("sender").equals("owner")
            ? "ObdaRa" : "You";
    }
}
