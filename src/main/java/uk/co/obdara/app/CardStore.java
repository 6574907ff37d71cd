/*
 * Keeps a test card collection in memory: packs bought with demo receipts, packs opened one
 * pending card at a time, owned cards picked for delivery orders, and support tickets with message
 * threads. All state lives in one CardStore, and each lookup is a linear scan by id. The usual
 * flow is recordDemoPurchase to add packs, then beginOpening to reserve a card and spend a pack,
 * then finishOpening to move that card into owned. After that, select or selectAll marks available
 * cards and submitDemoOrder turns the selection into an Order. encode writes everything as
 * Properties text, and decode rebuilds it through the same constructors, rejecting duplicates, bad
 * counts and charges that are out of range.
 */
package uk.co.obdara.app;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class CardStore {
    /**
     * CATALOG_SIZE is the number of sample designs; Entry accepts a sampleIndex from 0 to
     * CATALOG_SIZE - 1.
     */
    public static final int CATALOG_SIZE = 6, PRICE_PENCE = 300;
    /**
     * MAX_CARDS caps unopened packs plus owned cards plus the pending card; MAX_RECORDS caps
     * receipts, orders and tickets separately.
     */
    private static final int MAX_CARDS = 10000, MAX_RECORDS = 10000;
    private final ArrayList<Entry> owned = new ArrayList<>();
    private final ArrayList<Order> orders = new ArrayList<>();
    private final ArrayList<Ticket> tickets = new ArrayList<>();
    /**
     * Keeps insertion order. selectedCards rechecks availability, so only owned cards that are in
     * no order are ever returned from it.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * Remembers every receipt id already used, so replaying a receipt adds no packs.
     */
    private final LinkedHashSet<String> receipts = new LinkedHashSet<>();
    /**
     * The card reserved by beginOpening and not yet finished; there is at most one at a time, and
     * it is not in owned.
     */
    private Entry pending;
    /**
     * sequence counts openings and picks each new card's sample design in a cycle; packs is the
     * unopened balance.
     */
    private int sequence, packs;
    private String fulfilment = "delivery";
    private Address address;

    public Entry pending() { return pending; }
    public int packsLeft() { return packs; }
    public String fulfilment() { return fulfilment; }
    public Address address() { return address; }
    public List<Entry> owned() { return Collections.unmodifiableList(owned); }
    public List<Order> orders() { return Collections.unmodifiableList(orders); }
    public List<Ticket> tickets() { return Collections.unmodifiableList(tickets); }
    public Set<String> selectedIds() { return Collections.unmodifiableSet(selected); }
    /**
     * Returns null when no owned card has this id; the pending card is not searched.
     */
    public Entry find(String id) { for (Entry e : owned) if (e.id.equals(id)) return e; return null; }
    public Order order(String id) { for (Order o : orders) if (o.id.equals(id)) return o; return null; }
    public Ticket ticket(String id) { for (Ticket t : tickets) if (t.id.equals(id)) return t; return null; }
    /**
     * Returns the first order holding the card; decode rejects data where a card sits in two
     * orders.
     */
    public Order orderForCard(String id) { for (Order o : orders) if (o.cardIds.contains(id)) return o; return null; }
    /**
     * A card is available only when it is owned and not yet in any order, so the pending card is
     * never available.
     */
    public boolean available(String id) { return find(id) != null && orderForCard(id) == null; }
    /**
     * Results follow owned order, not the order in which cards were selected.
     */
    public List<Entry> selectedCards() {
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry e : owned) if (selected.contains(e.id) && available(e.id)) result.add(e);
        return result;
    }
    public int availableCount() { int n = 0; for (Entry e : owned) if (available(e.id)) n++; return n; }

    /**
     * Accepts only receipts marked as test receipts ("demo-" prefix); returns false
     * if the receipt was already recorded.
     */
    public boolean recordDemoPurchase(String receiptId, int count) {
        // The receipt is trimmed first, so " demo-1 " and "demo-1" count as the same receipt.
        receiptId = required(receiptId, 100);
        if (!receiptId.startsWith("demo-")) throw new IllegalArgumentException("Only test receipts are accepted");
        if (count < 1 || count > 99) throw new IllegalArgumentException("Choose between 1 and 99 packs");
        // The duplicate check comes before the limit check, so replaying a known receipt at the
        // limit returns false instead of throwing.
        if (receipts.contains(receiptId)) return false;
        // Example: with 9990 owned, one pending and 5 packs, buying 4 gives 5+4+9990+1 = 10000 and
        // passes, while buying 5 gives 10001 and throws.
        if (receipts.size() >= MAX_RECORDS || packs + count + owned.size()
                + (pending == null ? 0 : 1) > MAX_CARDS)
            throw new IllegalStateException("Test collection limit reached");
        // The receipt is recorded only after every check passes, so a rejected purchase can be
        // retried with the same receipt.
        packs += count; receipts.add(receiptId); return true;
    }

    public Entry beginOpening() {
        // Returning the existing reservation means restarting an opening never spends a second
        // pack.
        if (pending != null) return pending;
        if (packs < 1) throw new IllegalStateException("Buy a pack first");
        // The design cycles through the catalog: the seventh opening (sequence 6) gets sample 0
        // again.
        Entry card = new Entry(UUID.randomUUID().toString(), sequence % CATALOG_SIZE, System.currentTimeMillis());
        // The balance and sequence change only after the Entry constructor has succeeded.
        packs--; sequence++; pending = card; return card;
    }

    /** Returns the already owned card if this opening was finished before. */
    public Entry finishOpening(String id) {
        // Checking owned before pending makes a repeat finish with the same id return the card
        // even after pending was cleared.
        Entry existing = find(id);
        if (existing != null) return existing;
        // Any other id is rejected, including when nothing is pending.
        if (pending == null || !pending.id.equals(id)) throw new IllegalStateException("Opening does not match the reserved card");
        Entry card = pending;
        owned.add(card); pending = null; return card;
    }

    /**
     * Only "delivery" is accepted, so fulfilment never changes from its default.
     */
    public void setFulfilment(String value) { if (!"delivery".equals(value)) throw new IllegalArgumentException("Only UK delivery is available"); fulfilment = "delivery"; }
    public void setAddress(Address value) { if (value == null) throw new IllegalArgumentException("Add an address"); address = value; }
    /**
     * Both selecting and deselecting need the card to be available, so deselecting a card that is
     * unowned or already ordered throws.
     */
    public void select(String id, boolean enabled) {
        if (!available(id)) throw new IllegalArgumentException("This card is already in a delivery");
        if (enabled) selected.add(id); else selected.remove(id);
    }
    /**
     * Adds every available card and keeps the current selection.
     */
    public void selectAll() { for (Entry e : owned) if (available(e.id)) selected.add(e.id); }
    public void clearSelection() { selected.clear(); }

    /**
     * Idempotent by trimmed id: an existing order is returned unchanged, whatever the other
     * arguments are.
     */
    public Order submitDemoOrder(String id, boolean giftWrap, String message) {
        id = required(id, 100);
        Order existing = order(id); if (existing != null) return existing;
        if (orders.size() >= MAX_RECORDS) throw new IllegalStateException("Test order limit reached");
        // An empty selection makes the Order constructor throw "Invalid order", and a missing
        // address throws "Add a delivery address".
        ArrayList<String> ids = new ArrayList<>();
        for (Entry card : selectedCards()) ids.add(card.id);
        Order result = new Order(id, "delivery", ids, address, Pricing.DELIVERY_PENCE,
                Pricing.giftWrapCharge(true, giftWrap), message, System.currentTimeMillis());
        // The selection is cleared only after the order is built, so a failed submit leaves it in
        // place.
        orders.add(result); selected.clear(); return result;
    }

    /**
     * Idempotent by trimmed id; the other fields are checked by the Ticket constructor.
     */
    public Ticket createTicket(String id, String subject, String topic, String orderReference, String body) {
        id = required(id, 100); Ticket existing = ticket(id); if (existing != null) return existing;
        if (tickets.size() >= MAX_RECORDS) throw new IllegalStateException("Test ticket limit reached");
        Ticket result = new Ticket(id, subject, topic, orderReference, System.currentTimeMillis());
        // The first message is built before the ticket is stored, so an empty body throws and no
        // ticket is kept.
        result.messages.add(new Message(body, System.currentTimeMillis())); tickets.add(result); return result;
    }

    public void reply(String ticketId, String body) {
        Ticket t = ticket(ticketId); if (t == null) throw new IllegalArgumentException("Ticket not found");
        // The cap of 100 matches the message count range decode accepts.
        if (t.messages.size() >= 100) throw new IllegalStateException("Test message limit reached");
        t.messages.add(new Message(body, System.currentTimeMillis()));
    }

    /**
     * Writes schema 3 as flat dotted keys; each list stores a ".count" key and then entries
     * indexed from 0.
     */
    public String encode() {
        Properties p = new Properties(); p.setProperty("schema", "3");
        p.setProperty("sequence", Integer.toString(sequence));
        p.setProperty("packs", Integer.toString(packs));
        p.setProperty("fulfilment", fulfilment);
        p.setProperty("owned.count", Integer.toString(owned.size()));
        for (int i = 0; i < owned.size(); i++) writeEntry(p, "owned." + i, owned.get(i));
        // Written only when present; decode detects a pending card by the "pending.id" key.
        if (pending != null) writeEntry(p, "pending", pending);
        if (address != null) writeAddress(p, "address", address);
        writeStrings(p, "selected", new ArrayList<>(selected));
        writeStrings(p, "receipts", new ArrayList<>(receipts));
        p.setProperty("orders.count", Integer.toString(orders.size()));
        for (int i = 0; i < orders.size(); i++) {
            String k = "orders." + i; Order o = orders.get(i); p.setProperty(k + ".id", o.id);
            p.setProperty(k + ".method", o.method); p.setProperty(k + ".message", o.message);
            // The wrap flag is read back only for schema 2 data; schema 3 reads giftWrapPence
            // instead.
            p.setProperty(k + ".wrap", Boolean.toString(o.giftWrapPence > 0));
            p.setProperty(k + ".time", Long.toString(o.createdAt)); writeStrings(p, k + ".cards", o.cardIds);
            // Delivery orders always carry an address (the Order constructor enforces it), which
            // is what decode expects for them.
            if (o.address != null) writeAddress(p, k + ".address", o.address);
            p.setProperty(k + ".deliveryPence", Integer.toString(o.deliveryPence));
            p.setProperty(k + ".giftWrapPence", Integer.toString(o.giftWrapPence));
        }
        p.setProperty("tickets.count", Integer.toString(tickets.size()));
        for (int i = 0; i < tickets.size(); i++) {
            String k = "tickets." + i; Ticket t = tickets.get(i); p.setProperty(k + ".id", t.id);
            p.setProperty(k + ".subject", t.subject); p.setProperty(k + ".topic", t.topic);
            p.setProperty(k + ".order", t.orderReference); p.setProperty(k + ".time", Long.toString(t.createdAt));
            p.setProperty(k + ".messages.count", Integer.toString(t.messages.size()));
            for (int m = 0; m < t.messages.size(); m++) {
                p.setProperty(k + ".messages." + m + ".body", t.messages.get(m).body);
                p.setProperty(k + ".messages." + m + ".time", Long.toString(t.messages.get(m).createdAt));
            }
        }
        StringWriter w = new StringWriter();
        // A StringWriter does not fail on write, so the checked exception is only rethrown as
        // unchecked.
        try { p.store(w, "ObdaRa device test data"); } catch (IOException e) { throw new IllegalStateException(e); }
        return w.toString();
    }

    public static CardStore decode(String text) {
        // Null or empty text yields a fresh, empty store.
        CardStore result = new CardStore(); if (text == null || text.isEmpty()) return result;
        // The size cap is checked before any parsing.
        if (text.length() > 8_000_000) throw new IllegalArgumentException("Saved data is too large");
        try {
            Properties p = new Properties(); p.load(new StringReader(text));
            String schema = p.getProperty("schema");
            // Schema 1 holds only cards; schema 2 adds packs, address, receipts, orders, selection
            // and tickets, with no stored charges; schema 3 adds per-order charges.
            if (!"1".equals(schema) && !"2".equals(schema) && !"3".equals(schema))
                throw new IllegalArgumentException("Unsupported saved data version");
            result.sequence = integer(p, "sequence", 0, Integer.MAX_VALUE);
            // Only validated: the stored value is never assigned, so the decoded store keeps its
            // default fulfilment.
            validateMethod(p.getProperty("fulfilment", "delivery"));
            // pendingCount is 1 when a pending card exists, so it counts toward the card cap as in
            // recordDemoPurchase.
            int ownedCount = integer(p, "owned.count", 0, MAX_CARDS), pendingCount = 0;
            // One set covers both owned and pending cards, so an id cannot appear in both.
            HashSet<String> seenCards = new HashSet<>();
            for (int i = 0; i < ownedCount; i++) {
                Entry e = readEntry(p, "owned." + i);
                if (!seenCards.add(e.id)) throw new IllegalArgumentException("Duplicate card");
                result.owned.add(e);
            }
            if (p.containsKey("pending.id")) {
                result.pending = readEntry(p, "pending");
                if (!seenCards.add(result.pending.id)) throw new IllegalArgumentException("Card is both owned and pending");
                pendingCount = 1;
            }
            // Schema 1 data stops here with no packs, orders, receipts or tickets.
            if ("1".equals(schema)) return result;
            result.packs = integer(p, "packs", 0, MAX_CARDS);
            // The same card cap that recordDemoPurchase enforces.
            if (result.packs + result.owned.size() + pendingCount > MAX_CARDS) throw new IllegalArgumentException("Invalid pack balance");
            if (p.containsKey("address.name")) result.address = readAddress(p, "address");
            result.receipts.addAll(readStrings(p, "receipts", MAX_RECORDS));
            // Every stored receipt must carry the demo prefix, as recordDemoPurchase requires.
            for (String id : result.receipts) if (!id.startsWith("demo-")) throw new IllegalArgumentException("Invalid test receipt");
            HashSet<String> usedCards = new HashSet<>(), orderIds = new HashSet<>();
            int orderCount = integer(p, "orders.count", 0, MAX_RECORDS);
            for (int i = 0; i < orderCount; i++) {
                String k = "orders." + i; List<String> cards = readStrings(p, k + ".cards", MAX_CARDS);
                // usedCards spans all orders, so each order card must be owned and may belong to
                // only one order.
                for (String id : cards) if (result.find(id) == null || !usedCards.add(id))
                    throw new IllegalArgumentException("Card repeated or missing from order");
                String method = p.getProperty(k + ".method");
                // Older schemas stored no delivery charge and only a gift wrap flag
                int deliveryCharge = "3".equals(schema) ? charge(p, k + ".deliveryPence", Pricing.DELIVERY_PENCE) : 0;
                // In older data the wrap charge is derived from the method and the wrap flag;
                // collection orders must end up with zero charges or the Order constructor throws.
                int wrapCharge = "3".equals(schema) ? charge(p, k + ".giftWrapPence", Pricing.GIFT_WRAP_PENCE)
                        : Pricing.giftWrapCharge("delivery".equals(method),
                                Boolean.parseBoolean(p.getProperty(k + ".wrap")));
                // An address is read only for delivery orders; a missing field fails inside
                // required and rejects the whole decode.
                Order o = new Order(p.getProperty(k + ".id"), method, cards, "delivery".equals(method)
                        ? readAddress(p, k + ".address") : null, deliveryCharge, wrapCharge,
                        p.getProperty(k + ".message"), Long.parseLong(p.getProperty(k + ".time")));
                if (!orderIds.add(o.id)) throw new IllegalArgumentException("Duplicate order");
                result.orders.add(o);
            }
            // The selection is restored after orders, so select() throws for any saved id that is
            // unowned or already ordered.
            for (String id : readStrings(p, "selected", MAX_CARDS)) result.select(id, true);
            HashSet<String> ticketIds = new HashSet<>(); int ticketCount = integer(p, "tickets.count", 0, MAX_RECORDS);
            for (int i = 0; i < ticketCount; i++) {
                String k = "tickets." + i; Ticket t = new Ticket(p.getProperty(k + ".id"), p.getProperty(k + ".subject"),
                        p.getProperty(k + ".topic"), p.getProperty(k + ".order"), Long.parseLong(p.getProperty(k + ".time")));
                if (!ticketIds.add(t.id)) throw new IllegalArgumentException("Duplicate ticket");
                // Each ticket needs 1 to 100 messages; a missing count reads as 0 and is rejected.
                int messageCount = integer(p, k + ".messages.count", 1, 100);
                for (int m = 0; m < messageCount; m++) t.messages.add(new Message(p.getProperty(k + ".messages." + m + ".body"),
                        Long.parseLong(p.getProperty(k + ".messages." + m + ".time"))));
                result.tickets.add(t);
            }
            return result;
        } catch (IOException | NumberFormatException | NullPointerException e) { throw new IllegalArgumentException("Could not read saved data", e); }
    }

    /**
     * Null becomes empty and the value is trimmed; empty text or text longer than max throws.
     */
    private static String required(String value, int max) { String r = value == null ? "" : value.trim(); if (r.isEmpty() || r.length() > max) throw new IllegalArgumentException("Complete the required fields"); return r; }
    /**
     * Like required, but empty text is allowed and null becomes "".
     */
    private static String optional(String value, int max) { String r = value == null ? "" : value.trim(); if (r.length() > max) throw new IllegalArgumentException("Text is too long"); return r; }
    private static void validateMethod(String value) { if (!"delivery".equals(value) && !"collection".equals(value)) throw new IllegalArgumentException("Unknown fulfilment option"); }
    /**
     * A missing key reads as 0 before the range check; for example, missing tickets.count means no
     * tickets, while a missing messages.count fails the minimum of 1. Non-numeric text throws
     * NumberFormatException, which decode wraps.
     */
    private static int integer(Properties p, String key, int min, int max) { int v = Integer.parseInt(p.getProperty(key, "0")); if (v < min || v > max) throw new IllegalArgumentException("Invalid saved count"); return v; }
    private static int charge(Properties p, String key, int expected) {
        // The key must be present; the value must be 0 or the expected charge, for example 0 or
        // Pricing.DELIVERY_PENCE.
        int value = Integer.parseInt(required(p.getProperty(key), 10));
        if (value != 0 && value != expected) throw new IllegalArgumentException("Invalid delivery charges");
        return value;
    }
    private static void writeEntry(Properties p, String k, Entry e) { p.setProperty(k + ".id", e.id); p.setProperty(k + ".sample", Integer.toString(e.sampleIndex)); p.setProperty(k + ".time", Long.toString(e.createdAt)); }
    /**
     * Missing sample or time keys make the parse calls throw NumberFormatException, which decode
     * wraps.
     */
    private static Entry readEntry(Properties p, String k) { return new Entry(p.getProperty(k + ".id"), Integer.parseInt(p.getProperty(k + ".sample")), Long.parseLong(p.getProperty(k + ".time"))); }
    private static void writeAddress(Properties p, String k, Address a) { p.setProperty(k + ".name", a.name); p.setProperty(k + ".line", a.line); p.setProperty(k + ".line2", a.line2); p.setProperty(k + ".town", a.town); p.setProperty(k + ".postcode", a.postcode); }
    /**
     * line2 defaults to empty when absent; the other fields go through required.
     */
    private static Address readAddress(Properties p, String k) { return new Address(p.getProperty(k + ".name"), p.getProperty(k + ".line"), p.getProperty(k + ".line2", ""), p.getProperty(k + ".town"), p.getProperty(k + ".postcode")); }
    private static void writeStrings(Properties p, String k, List<String> values) { p.setProperty(k + ".count", Integer.toString(values.size())); for (int i = 0; i < values.size(); i++) p.setProperty(k + "." + i, values.get(i)); }
    /**
     * Each value is trimmed and must hold 1 to 100 characters, and a repeated value rejects the
     * whole list.
     */
    private static List<String> readStrings(Properties p, String k, int max) { int n = integer(p, k + ".count", 0, max); ArrayList<String> r = new ArrayList<>(); HashSet<String> unique = new HashSet<>(); for (int i = 0; i < n; i++) { String v = required(p.getProperty(k + "." + i), 100); if (!unique.add(v)) throw new IllegalArgumentException("Duplicate record"); r.add(v); } return r; }

    /**
     * An owned or pending card: its id holds up to 100 characters after trimming, sampleIndex must
     * be within the catalog and createdAt must be non-negative.
     */
    public static final class Entry { public final String id; public final int sampleIndex; public final long createdAt;
        Entry(String id, int sample, long time) { this.id = required(id, 100); if (sample < 0 || sample >= CATALOG_SIZE || time < 0) throw new IllegalArgumentException("Invalid sample card"); sampleIndex = sample; createdAt = time; } }
    /**
     * All fields are stored trimmed; the four-argument form leaves line2 empty.
     */
    public static final class Address {
        public static final String COUNTRY = "United Kingdom";
        public final String name, line, line2, town, postcode;
        public Address(String name, String line, String town, String postcode) { this(name, line, "", town, postcode); }
        public Address(String name, String line, String line2, String town, String postcode) {
            this.name = required(name, 100);
            this.line = required(line, 180);
            this.line2 = optional(line2, 180);
            this.town = required(town, 100);
            this.postcode = required(postcode, 20);
        }
        /**
         * One field per line, with line2 skipped when empty and the country always last.
         */
        public String display() {
            return name + "\n" + line + (line2.isEmpty() ? "" : "\n" + line2)
                    + "\n" + town + "\n" + postcode + "\n" + COUNTRY;
        }
    }
    /**
     * An immutable order snapshot; its constructor checks every invariant, so both submitDemoOrder
     * and decode pass through the same rules.
     */
    public static final class Order { public final String id, method, message; public final List<String> cardIds; public final Address address; public final int deliveryPence, giftWrapPence; public final long createdAt;
        private Order(String id, String method, List<String> cardIds, Address address, int deliveryPence, int giftWrapPence,
                String message, long createdAt) {
            // cardIds must be non-empty, free of duplicates and copied into an unmodifiable list;
            // delivery orders must have an address.
            this.id = required(id, 100); validateMethod(method); this.method = method; if (cardIds.isEmpty() || new HashSet<>(cardIds).size() != cardIds.size() || createdAt < 0) throw new IllegalArgumentException("Invalid order"); if (method.equals("delivery") && address == null) throw new IllegalArgumentException("Add a delivery address"); this.cardIds = Collections.unmodifiableList(new ArrayList<>(cardIds)); this.address = address;
            // Each charge is either 0 or its Pricing constant, and an order that is not for
            // delivery must carry no charges at all.
            if ((deliveryPence != 0 && deliveryPence != Pricing.DELIVERY_PENCE)
                    || (giftWrapPence != 0 && giftWrapPence != Pricing.GIFT_WRAP_PENCE)
                    || (!method.equals("delivery") && (deliveryPence != 0 || giftWrapPence != 0))) throw new IllegalArgumentException("Invalid delivery charges");
            // The gift message is kept only when a wrap charge applies; otherwise it is stored as
            // empty.
            this.deliveryPence = deliveryPence; this.giftWrapPence = giftWrapPence; this.message = giftWrapPence > 0 ? optional(message, 240) : ""; this.createdAt = createdAt; }
        /**
         * Uses the first eight characters of the id in upper case, so id "abc12345-..." gives
         * "RP-DEMO-ABC12345"; a shorter id is used whole.
         */
        public String reference() { return "RP-DEMO-" + id.substring(0, Math.min(8, id.length())).toUpperCase(Locale.ROOT); }
        /**
         * Sums only the delivery and gift wrap charges.
         */
        public int totalPence() { return deliveryPence + giftWrapPence; } }
    /**
     * A support ticket whose message list can grow only through createTicket and reply.
     */
    public static final class Ticket { public final String id, subject, topic, orderReference; public final long createdAt; private final List<Message> messages = new ArrayList<>();
        /**
         * subject and topic are required; the order reference is optional and becomes "" when
         * null.
         */
        Ticket(String id, String subject, String topic, String order, long createdAt) { this.id = required(id, 100); this.subject = required(subject, 100); this.topic = required(topic, 80); this.orderReference = optional(order, 100); if (createdAt < 0) throw new IllegalArgumentException("Invalid ticket time"); this.createdAt = createdAt; }
        /**
         * A read-only view; messages are added only inside CardStore.
         */
        public List<Message> messages() { return Collections.unmodifiableList(messages); }
        public String reference() { return "RP-TKT-" + id.substring(0, Math.min(8, id.length())).toUpperCase(Locale.ROOT); } }
    /**
     * The body must hold 1 to 2000 characters after trimming, and the time must be non-negative.
     */
    public static final class Message { public final String body; public final long createdAt; Message(String body, long createdAt) { this.body = required(body, 2000); if (createdAt < 0) throw new IllegalArgumentException("Invalid message time"); this.createdAt = createdAt; } }
}
