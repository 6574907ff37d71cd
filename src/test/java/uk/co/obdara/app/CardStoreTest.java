/*
 * Exercises CardStore without Android: demo purchases, openings, orders, tickets and the text
 * encoding with its bounds. Each test goes only through the public calls and pins one rule the
 * offline screens depend on, such as one pack per opening, repeatable ids and the 10,000 cap.
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the device's store that the offline jobs rest on. */
public class CardStoreTest {
    private static final CardStore.Address HOME = new CardStore.Address("Ada", "1 High Street", "Leeds", "LS1 1AA");

    /**
     * Buys exactly this many packs on one receipt and opens them all, leaving none.
     * recordDemoPurchase refuses counts outside 1 to 99, so only that range works here.
     */
    private static CardStore withCards(int cards) {
        CardStore store = new CardStore();
        store.recordDemoPurchase("demo-seed", cards);
        for (int i = 0; i < cards; i++) store.finishOpening(store.beginOpening().id);
        return store;
    }

    @Test public void demoPurchasesTakeOnlyNewTestReceiptsWithinTheLimit() {
        CardStore store = new CardStore();
        // A receipt without the demo prefix, a count of zero and a count of 100 are all refused,
        // so one purchase adds 1 to 99 packs.
        assertThrows(IllegalArgumentException.class, () -> store.recordDemoPurchase("gpa-123", 1));
        assertThrows(IllegalArgumentException.class, () -> store.recordDemoPurchase("demo-a", 0));
        assertThrows(IllegalArgumentException.class, () -> store.recordDemoPurchase("demo-a", 100));
        assertTrue(store.recordDemoPurchase("demo-a", 5));
        // A repeated receipt returns false and adds nothing, leaving 5 packs.
        assertFalse(store.recordDemoPurchase("demo-a", 5));
        assertEquals(5, store.packsLeft());
        // Adds 99 packs while the total stays at or under 10,000. Starting from 5 it takes 100
        // purchases to reach 9,905, because one more would make 10,004.
        for (int i = 0; store.packsLeft() + 99 <= 10000; i++) store.recordDemoPurchase("demo-fill-" + i, 99);
        store.beginOpening();
        // beginOpening spends one pack, leaving 9,904, so room is 95. Asking for 96 gives 9,904 +
        // 1 reserved + 96 = 10,001, which is past the cap once the reserved card is counted.
        int room = 10000 - store.packsLeft() - 1;
        assertThrows(IllegalStateException.class, () -> store.recordDemoPurchase("demo-over", room + 1));
    }

    @Test public void anOpeningSpendsOnePackAndResumesTheReservedCard() {
        CardStore store = new CardStore();
        assertThrows(IllegalStateException.class, store::beginOpening);
        store.recordDemoPurchase("demo-a", 8);
        CardStore.Entry first = store.beginOpening();
        // A second begin before finishing returns the same reserved entry and spends no further
        // pack, so 8 becomes 7.
        assertSame(first, store.beginOpening());
        assertEquals(7, store.packsLeft());
        assertThrows(IllegalStateException.class, () -> store.finishOpening("other"));
        // Finishing the pending id can be repeated and returns the same entry; any other id is
        // refused.
        assertSame(first, store.finishOpening(first.id));
        assertSame(first, store.finishOpening(first.id));
        // After this loop seven openings are finished. Samples run 0 to 5 (decode refuses 6), so
        // the next opening, number 7, gives 7 mod 6 = 1.
        for (int i = 0; i < 6; i++) store.finishOpening(store.beginOpening().id);
        // The eighth opening comes round to the second sample again.
        assertEquals(1, store.finishOpening(store.beginOpening().id).sampleIndex);
    }

    @Test public void aDemoOrderTakesTheSelectedCardsWithTheirCharges() {
        CardStore store = withCards(3);
        String first = store.owned().get(0).id, second = store.owned().get(1).id;
        store.select(first, true);
        // With no address the order is refused, and the selection survives the failure.
        assertThrows(IllegalArgumentException.class, () -> store.submitDemoOrder("order-1", false, ""));
        assertEquals(1, store.selectedIds().size());
        store.setAddress(HOME);
        CardStore.Order plain = store.submitDemoOrder("order-1", false, "dropped");
        // A plain order costs only the 200 pence delivery, and its message is dropped because only
        // a gift-wrapped order keeps one.
        assertEquals(200, plain.totalPence());
        assertEquals("", plain.message);
        assertFalse(store.available(first));
        assertTrue(store.selectedIds().isEmpty());
        // An ordered card leaves the available set and cannot be selected again.
        assertThrows(IllegalArgumentException.class, () -> store.select(first, true));
        // Reusing an order id returns the first order unchanged and ignores the new wrap and
        // message.
        assertSame(plain, store.submitDemoOrder("order-1", true, "ignored"));
        store.select(second, true);
        CardStore.Order wrapped = store.submitDemoOrder("abc123def456", true, "Enjoy");
        // Gift wrap adds 50 pence to the 200 pence delivery.
        assertEquals(250, wrapped.totalPence());
        assertEquals("Enjoy", wrapped.message);
        // The reference is a fixed prefix followed by the first eight characters of the order id
        // in upper case: "abc123def456" gives "ABC123DE".
        assertEquals("RP-DEMO-ABC123DE", wrapped.reference());
        // Two of the three cards are now in orders.
        assertEquals(1, store.availableCount());
    }

    @Test public void ticketsNeedTheirFieldsAndStopAtOneHundredMessages() {
        CardStore store = new CardStore();
        // A subject of a single space and an empty first message are both refused.
        assertThrows(IllegalArgumentException.class, () -> store.createTicket("t1", " ", "Delivery", "", "Hello"));
        assertThrows(IllegalArgumentException.class, () -> store.createTicket("t1", "Late", "Delivery", "", ""));
        CardStore.Ticket ticket = store.createTicket("t1", "Late", "Delivery", "", "Hello");
        // Creating with an existing id returns the first ticket and keeps its fields.
        assertSame(ticket, store.createTicket("t1", "Other", "Payment", "", "Again"));
        assertThrows(IllegalArgumentException.class, () -> store.reply("t2", "Hi"));
        // The opening message plus 99 replies makes 100, so the next reply is refused as a state
        // error rather than as bad input.
        for (int i = 0; i < 99; i++) store.reply("t1", "More " + i);
        assertThrows(IllegalStateException.class, () -> store.reply("t1", "One too many"));
    }

    @Test public void encodeAndDecodeKeepEverything() {
        CardStore store = withCards(3);
        store.recordDemoPurchase("demo-more", 2);
        store.beginOpening();
        store.setAddress(HOME);
        store.select(store.owned().get(0).id, true);
        store.submitDemoOrder("order-1", true, "Enjoy");
        store.select(store.owned().get(1).id, true);
        store.createTicket("t1", "Late", "Delivery", "RP-DEMO-ORDER-1", "Hello");
        // The store now holds every part at once: owned cards, packs, a pending opening, an
        // address, an order, a live selection and a ticket.
        CardStore copy = CardStore.decode(store.encode());
        // Text from any '#' to the end of its line is left out, so only the data lines must match
        // exactly.
        assertEquals(store.encode().replaceAll("#.*\\n", ""), copy.encode().replaceAll("#.*\\n", ""));
        // Three packs bought and opened, then 2 bought and 1 reserved, leaves 1.
        assertEquals(1, copy.packsLeft());
        assertEquals(store.pending().id, copy.pending().id);
        assertEquals(250, copy.orders().get(0).totalPence());
        // Null input decodes to an empty store rather than failing.
        assertEquals(0, CardStore.decode(null).owned().size());
    }

    @Test public void decodeRefusesDataOutsideItsBounds() {
        String good = withCards(2).encode();
        // Each text breaks one rule: an unknown schema, a duplicate owned id, sample 6, an owned
        // count or pack count over 10,000, a receipt without the demo prefix, a ticket with no
        // messages, and an order naming a card that is not owned.
        String[] bad = {
            "schema=4\n",
            "schema=3\nowned.count=2\nowned.0.id=a\nowned.0.sample=0\nowned.0.time=1\nowned.1.id=a\nowned.1.sample=1\nowned.1.time=1\n",
            "schema=3\nowned.count=1\nowned.0.id=a\nowned.0.sample=6\nowned.0.time=1\n",
            "schema=3\nowned.count=10001\n",
            "schema=3\npacks=10001\n",
            "schema=3\nreceipts.count=1\nreceipts.0=gpa-1\n",
            "schema=3\ntickets.count=1\ntickets.0.id=t\ntickets.0.subject=s\ntickets.0.topic=t\ntickets.0.time=1\ntickets.0.messages.count=0\n",
            "schema=3\norders.count=1\norders.0.id=o\norders.0.method=delivery\norders.0.cards.count=1\norders.0.cards.0=missing\n",
        };
        for (String text : bad) assertThrows(text, IllegalArgumentException.class, () -> CardStore.decode(text));
        // Takes the first owned id from the encoded text; "owned.0.id=" is 11 characters long,
        // hence the offset.
        String card = good.substring(good.indexOf("owned.0.id=") + 11).split("\n")[0];
        // Builds a complete order for that card, ending at the delivery charge, so each check
        // below changes only that last value or what follows it.
        String order = good + "orders.count=1\norders.0.id=o\norders.0.method=delivery\norders.0.time=1\norders.0.cards.count=1\n"
            + "orders.0.cards.0=" + card + "\norders.0.address.name=A\norders.0.address.line=L\norders.0.address.town=T\n"
            + "orders.0.address.postcode=P\norders.0.giftWrapPence=0\norders.0.deliveryPence=";
        assertEquals(200, CardStore.decode(order + "200\n").orders().get(0).deliveryPence);
        // The delivery charge must be exactly 200 pence; 150 is refused even though everything
        // else is valid.
        assertThrows(IllegalArgumentException.class, () -> CardStore.decode(order + "150\n"));
        // A card that is already in an order cannot also be selected.
        assertThrows(IllegalArgumentException.class, () -> CardStore.decode(order + "200\nselected.count=1\nselected.0=" + card + "\n"));
        // Input longer than 8,000,000 characters is refused.
        assertThrows(IllegalArgumentException.class, () -> CardStore.decode("x".repeat(8_000_001)));
    }
}
