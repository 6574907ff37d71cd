/*
 * Reads hand-built server JSON with RemoteSnapshot.read and checks the store and labels that come
 * out, then checks BackendClient.normalise's rules for a server address. snapshot builds three
 * cards, three deliveries (one cancelled) and one ticket with two messages. Tests edit a fresh
 * copy before reading it.
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** How a server snapshot becomes the store the screens show, and the server's connection rules. */
public class RemoteSnapshotTest {
    /**
     * A one-card delivery with a 200 pence charge and 50 pence wrap, so a kept delivery totals
     * 250.
     */
    private static JSONObject delivery(String id, String status, String card) throws Exception {
        return new JSONObject().put("id", id).put("status", status).put("cardIds", new JSONArray().put(card))
            .put("address", new JSONObject().put("name", "Ada").put("line1", "1 High Street").put("town", "Leeds")
                .put("postcode", "LS1 1AA"))
            .put("delivery_pence", 200).put("wrap_pence", 50).put("message", "Enjoy").put("created_at", "2026-01-02T00:00:00Z");
    }

    private static JSONObject card(String id, String name) throws Exception {
        // imageKey is built from the id, so each card's photo path can be predicted.
        return new JSONObject().put("id", id).put("name", name).put("setName", "Test Set").put("number", "025/165")
            .put("language", "English").put("imageKey", "stock/" + id + ".png").put("wonAt", "2026-01-01T00:00:00Z");
    }

    private static JSONObject snapshot() throws Exception {
        JSONObject message = new JSONObject().put("body", "Hello").put("sender", "customer").put("created_at", "2026-01-03T00:00:00Z");
        // Copied through its JSON text, so changing the body and sender leaves the first message
        // as it was.
        JSONObject answer = new JSONObject(message.toString()).put("body", "Hi there").put("sender", "owner");
        return new JSONObject().put("testOnly", true)
            .put("account", new JSONObject().put("customerId", "cu_1").put("pullsLeft", 4))
            .put("cards", new JSONArray().put(card("ca_3", "Lapras")).put(card("ca_2", "Gengar")).put(card("ca_1", "Pikachu")))
            .put("deliveries", new JSONArray().put(delivery("de_3", "shipped", "ca_3").put("tracking", "TRK"))
                .put(delivery("de_2", "cancelled", "ca_2")).put(delivery("de_1", "awaiting_payment", "ca_1")))
            .put("tickets", new JSONArray().put(new JSONObject().put("id", "tk_1").put("subject", "Late").put("order_id", JSONObject.NULL)
                .put("created_at", "2026-01-03T00:00:00Z").put("messages", new JSONArray().put(message).put(answer))));
    }

    @Test public void aSnapshotBecomesTheStoreWithStatusesAndSenders() throws Exception {
        RemoteSnapshot read = RemoteSnapshot.read(snapshot(), null);
        CardStore store = read.store;
        // pullsLeft becomes the packs left.
        assertEquals(4, store.packsLeft());
        // The snapshot lists cards as ca_3, ca_2, ca_1; the store holds them in the reverse order.
        assertEquals("ca_1", store.owned().get(0).id);
        assertEquals("ca_3", store.owned().get(2).id);
        // The printing joins set name, number and language with " · ".
        assertEquals("Test Set · 025/165 · English", read.cards.get("ca_1").printing);
        assertEquals(BackendClient.photoPath("cu_1", "stock/ca_1.png"), read.cards.get("ca_1").asset);
        // The cancelled delivery is left out, so its card is free again.
        assertEquals(2, store.orders().size());
        assertTrue(store.available("ca_2"));
        // Status codes become labels: shipped reads Shipped and awaiting_payment reads Awaiting
        // test payment. de_2, the cancelled delivery left out of the store, still reads Requested.
        assertEquals("Shipped", read.status("de_3"));
        assertEquals("TRK", read.tracking("de_3"));
        assertEquals("Awaiting test payment", read.status("de_1"));
        assertEquals("Requested", read.status("de_2"));
        // 200 pence delivery plus 50 pence wrap.
        assertEquals(250, store.order("de_1").totalPence());
        CardStore.Ticket ticket = store.ticket("tk_1");
        // A null order_id gives an empty reference.
        assertEquals("", ticket.orderReference);
        // Customer messages read You and owner messages read the shop's name; index 2 is past the
        // two messages and still reads You.
        assertEquals("You", read.sender("tk_1", 0));
        assertEquals("ObdaRa", read.sender("tk_1", 1));
        assertEquals("You", read.sender("tk_1", 2));
    }

    @Test public void theAddressAndAvailableSelectionsComeFromThePreviousStore() throws Exception {
        CardStore previous = RemoteSnapshot.read(snapshot(), null).store;
        previous.setAddress(new CardStore.Address("Grace", "2 Low Road", "York", "YO1 1AA"));
        previous.select("ca_2", true);
        JSONObject next = snapshot();
        // Making the cancelled delivery live puts ca_2 in an order, so the earlier selection of it
        // is dropped.
        next.getJSONArray("deliveries").getJSONObject(1).put("status", "requested");
        CardStore store = RemoteSnapshot.read(next, previous).store;
        // The snapshot carries no address, so the address comes from the previous store.
        assertEquals("Grace", store.address().name);
        assertTrue(store.selectedIds().isEmpty());
        // With ca_2 still free, the same selection carries over.
        assertTrue(RemoteSnapshot.read(snapshot(), previous).store.selectedIds().contains("ca_2"));
    }

    @Test public void onlyATestSnapshotIsRead() throws Exception {
        // Data not marked testOnly is refused.
        assertThrows(IllegalArgumentException.class, () -> RemoteSnapshot.read(snapshot().put("testOnly", false), null));
        // A wonAt that is not a timestamp makes the whole read fail.
        assertThrows(Exception.class, () -> RemoteSnapshot.read(snapshot().put("cards",
            new JSONArray().put(card("ca_1", "Pikachu").put("wonAt", "yesterday"))), null));
    }

    @Test public void onlyAnHttpsHostOnPort443IsAServer() throws Exception {
        // Spaces are trimmed, the host is lower-cased, and the default port and trailing slash are
        // dropped.
        assertEquals("https://localhost", BackendClient.normalise(" https://LocalHost:443/ "));
        assertEquals("https://shop.example", BackendClient.normalise("https://shop.example"));
        // Plain http, any other port, a path, a query, a fragment, user info and a missing scheme
        // are each refused.
        for (String refused : new String[] {"http://localhost", "https://localhost:8443", "https://localhost/api",
                "https://localhost?x=1", "https://localhost#top", "https://user@localhost", "localhost"}) {
            assertThrows(refused, Exception.class, () -> BackendClient.normalise(refused));
        }
    }
}
