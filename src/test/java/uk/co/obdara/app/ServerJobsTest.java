package uk.co.obdara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.obdara.app.AppDriver.preferences;
import static uk.co.obdara.app.AppDriver.toast;
import static uk.co.obdara.app.AppDriver.waitUntil;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import uk.co.obdara.stubs.AndroidKeyStoreStandIn;
import uk.co.obdara.stubs.TestServer;

/** The server jobs, through the app against the stand-in test server on https://localhost. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Every test starts a new server with this code, so a token issued in another test is never
     * known to the server the app talks to.
     */
    private static final String CODE = "tester-7f3a";
    private TestServer server;

    /**
     * The provider has to be in place before the app first encrypts or decrypts the token; install
     * removes any provider already registered under the same name before adding this one.
     */
    @Before public void startServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = TestServer.start(CODE);
    }

    /**
     * Stopping frees port 443 so that the next test's server can bind it again.
     */
    @After public void stopServer() {
        server.stop();
    }

    /**
     * The app's own preferences for the server connection, read here for the customer id, the
     * encrypted token and any pending-* records.
     */
    static SharedPreferences connection() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("obdara-server", Context.MODE_PRIVATE);
    }

    /** Whether the app keeps a request to replay with its key. */
    static boolean hasPendingRecord() {
        // Any key with the pending- prefix counts, whichever request it belongs to.
        return connection().getAll().keySet().stream().anyMatch(key -> key.startsWith("pending-"));
    }

    /**
     * Falls back to an empty object when nothing is saved, so a missing account fails at
     * getJSONObject rather than while parsing.
     */
    static JSONObject lastSnapshot() throws Exception {
        return new JSONObject(preferences().getString("serverSnapshot", "{}"));
    }

    /** Fills the connection sheet, opening it from Account unless it is still open. */
    static void connect(AppDriver app, String url, String code) {
        // After a refused connect the sheet is still open, so a retry types straight into it; the
        // Account item's label tells a saved connection from none.
        if (AppDriver.dialog() == null) {
            app.tap("Your account");
            app.tapInside(app.shows("Connect test server") ? "Connect test server" : "Cloudflare test server");
        }
        app.type("server-url", url);
        app.type("server-code", code);
        // The sheet's button reads Reconnect once a connection is saved and Connect before that.
        app.tap(app.shows("Reconnect") ? "Reconnect" : "Connect");
    }

    static AppDriver connected() throws Exception {
        AppDriver app = AppDriver.start();
        connect(app, "https://localhost", CODE);
        // Waits on both the Open screen and BackendClient.connected(), so callers get an app whose
        // token is already saved.
        waitUntil(() -> onOpen(app) && new BackendClient(app.activity).connected());
        return app;
    }

    /** The app shows Open once a connection's result has reached the screen. */
    static boolean onOpen(AppDriver app) {
        return app.findContaining("Sealed ObdaRa") != null;
    }

    /** Waits until no server request of the app's is under way. */
    static void settle(AppDriver app) throws Exception {
        // Read by reflection, so renaming serverBusy in MainActivity makes every test that calls
        // settle fail with NoSuchFieldException.
        Field busy = MainActivity.class.getDeclaredField("serverBusy");
        busy.setAccessible(true);
        waitUntil(() -> {
            try {
                return !busy.getBoolean(app.activity);
            } catch (IllegalAccessException error) {
                throw new AssertionError(error);
            }
        });
    }

    static void buy(AppDriver app, String choice, String confirm) throws Exception {
        app.tap("Rip");
        app.tap(choice);
        assertTrue(app.shows("Test purchase"));
        app.tap(confirm);
        // The banner begins with the pack count from the label, e.g. "5 packs for £15.00" gives "5
        // pulls left"; this only matches when the account had no pulls before the purchase.
        String banner = choice.split(" ")[0] + " pulls left";
        waitUntil(() -> app.shows(banner));
    }

    static void rip(AppDriver app) throws Exception {
        app.tap("Rip");
        // A finished opening offers the next rip, which is the sign the opening's result has
        // arrived.
        waitUntil(() -> app.findContaining("Rip another in") != null);
    }

    @Test public void connectReportsBadInputKeepsTheTokenEncryptedReconnectsAndDisconnects() throws Exception {
        AppDriver app = AppDriver.start();
        // The bad inputs are tried in turn on the same open sheet; the blank code is refused
        // before any request, so its toast is checked at once, while the plain http address and
        // the wrong code are awaited.
        connect(app, "http://localhost", CODE);
        waitUntil(() -> "Enter the HTTPS address of your ObdaRa test Worker.".equals(toast()));
        connect(app, "https://localhost", " ");
        assertEquals("Paste the tester code from the owner portal.", toast());
        connect(app, "https://localhost", "wrong-code");
        waitUntil(() -> "That tester code is not valid.".equals(toast()));
        assertFalse(new BackendClient(app.activity).connected());

        connect(app, "https://LOCALHOST:443/", CODE);
        waitUntil(() -> onOpen(app) && new BackendClient(app.activity).connected());
        String customer = connection().getString("customer", "");
        String saved = connection().getString("token", "");
        // Kept as "IV:ciphertext", never as the plain token (a UUID).
        assertTrue(saved.contains(":"));
        // The 8-4 hex groups that begin a UUID must not appear anywhere in the saved value.
        assertFalse(saved.matches(".*[0-9a-f]{8}-[0-9a-f]{4}-.*"));
        assertEquals("https://localhost", new BackendClient(app.activity).url());
        app.tap("Your account");
        assertTrue(app.shows("Cloudflare test server"));

        connect(app, "https://localhost", CODE);
        // Reconnecting gets a new token, so the stored ciphertext changes, while the customer id
        // checked next stays the same.
        waitUntil(() -> onOpen(app) && !saved.equals(connection().getString("token", "")));
        assertEquals(customer, new BackendClient(app.activity).customerId());

        app.tap("Your account");
        app.tapInside("Cloudflare test server");
        app.tap("Disconnect test server");
        assertFalse(new BackendClient(app.activity).connected());
        app.tap("Your account");
        assertTrue(app.shows("Connect test server"));
    }

    @Test public void testPurchaseAddsPullsFromTheServer() throws Exception {
        AppDriver app = connected();
        // A new server starts with 0 pulls, so buying 5 packs leaves exactly 5.
        buy(app, "5 packs for £15.00", "Confirm test purchase · £15.00");
        assertEquals(5, lastSnapshot().getJSONObject("account").getInt("pullsLeft"));
    }

    /**
     * Native graphics decode the bytes for real, which the check on the corrupted photo further
     * down depends on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void openingShowsTheServersCardWithItsCachedPhoto() throws Exception {
        AppDriver app = connected();
        buy(app, "1 pack for £3.00", "Confirm test purchase · £3.00");
        rip(app);
        assertTrue(app.shows("Pikachu"));
        assertTrue(app.shows("Test Set · 025/165 · English"));
        assertTrue(app.shows("0 pulls left"));
        // The photo is cached under the app's files directory, at the path BackendClient.photoPath
        // builds from the customer id and the card's image key.
        File photo = new File(app.activity.getFilesDir(),
                BackendClient.photoPath(connection().getString("customer", ""), "stock/pikachu.png"));
        assertTrue(photo.length() > 0);
        // A cached photo that cannot be decoded is reported on Deck, and the app carries on.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        app.tap("Deck");
        assertTrue(ShadowToast.showedToast("Card photo could not be loaded. Refresh the server connection."));
        settle(app);
        app.tap("Your account");
        assertTrue(app.shows("Refresh from server"));
    }

    @Test public void deliveryIsConfirmedAndOrdersFollowTheServersStatus() throws Exception {
        AppDriver app = connected();
        buy(app, "1 pack for £3.00", "Confirm test purchase · £3.00");
        rip(app);
        app.tap("Deck");
        settle(app);
        app.tap("Select");
        app.tap("Select all");
        app.tap("Send selected (1)");
        ShipAndSupportTest.fillAddress(app, "Ada Lovelace");
        app.tap("Review delivery");
        app.tap("Confirm test delivery");
        waitUntil(() -> app.shows("You're all set"));
        // The server lists its newest delivery first, so index 0 is the one just made.
        String id = lastSnapshot().getJSONArray("deliveries").getJSONObject(0).getString("id");
        // The reference shown is RP-TEST- followed by the last 8 characters of the delivery id in
        // upper case.
        assertTrue(app.shows("RP-TEST-" + id.substring(id.length() - 8).toUpperCase()));
        app.tap("My orders");
        settle(app);
        assertTrue(app.findContaining("Requested · test") != null);
        server.ship(id, "TRK-0042");
        // Pausing and resuming makes the app fetch the snapshot again, which brings in the shipped
        // status and tracking number.
        app.controller.pause().resume();
        waitUntil(() -> app.findContaining("Shipped · test") != null);
        app.tapInside("RP-TEST-" + id.substring(id.length() - 8).toUpperCase());
        assertTrue(app.shows("Test order · Shipped · TRK-0042"));
    }

    @Test public void supportTicketsAreCreatedReadAndAnsweredOnTheServer() throws Exception {
        AppDriver app = connected();
        app.tap("Support tickets");
        settle(app);
        app.tap("New support ticket");
        app.type("ticket-subject", "Missing card");
        app.type("ticket-message", "My pull did not arrive.");
        app.tap("Create test ticket");
        waitUntil(() -> app.shows("Your ticket"));
        assertTrue(app.shows("My pull did not arrive."));
        // The newest ticket comes first, so index 0 is the one just created.
        String ticket = lastSnapshot().getJSONArray("tickets").getJSONObject(0).getString("id");
        server.ownerReply(ticket, "We are looking into it.");
        app.tap("Refresh conversation");
        waitUntil(() -> app.shows("We are looking into it."));
        assertTrue(app.shows("ObdaRa"));
        assertTrue(app.shows("You"));
        app.type("ticket-reply", "Thank you!");
        // Leaving the app and coming back refreshes the ticket and keeps the typed reply.
        app.controller.pause().resume();
        settle(app);
        assertEquals("Thank you!", app.field("ticket-reply"));
        app.tap("Send message");
        waitUntil(() -> app.field("ticket-reply").isEmpty());
        assertTrue(app.shows("Thank you!"));
        // Three messages: the opening one, the owner's reply and the reply just sent.
        assertEquals(3, lastSnapshot().getJSONArray("tickets").getJSONObject(0).getJSONArray("messages").length());
    }

    @Test public void aCutOffPurchaseIsReplayedWithItsKeyAndA401AsksToReconnect() throws Exception {
        AppDriver app = connected();
        // The server still confirms the purchase but drops its answer, so the app is left with a
        // pending record and its Idempotency-Key.
        server.cutResponse("/confirm");
        app.tap("Rip");
        app.tap("5 packs for £15.00");
        app.tap("Confirm test purchase · £15.00");
        // Waits past the Saving toast to the one that reports the lost answer.
        waitUntil(() -> toast() != null && !toast().startsWith("Saving"));
        assertTrue(hasPendingRecord());
        app.tap("Your account");
        // The checkout exists, so a refused confirm keeps the record for the next retry.
        server.refuseNext("/confirm", 409);
        app.tap("Refresh from server");
        waitUntil(() -> "Refused for this test.".equals(toast()));
        assertTrue(hasPendingRecord());
        app.tap("Refresh from server");
        // The checkout is replayed with its same Idempotency-Key, so the pulls are not added twice.
        waitUntil(() -> app.shows("5 pulls left"));
        assertFalse(hasPendingRecord());

        // A new server knows none of the old tokens, so the saved one now gets 401.
        server.stop();
        server = TestServer.start(CODE);
        app.tap("Refresh from server");
        waitUntil(() -> "Your test session expired or was revoked. Reconnect in Account.".equals(toast()));
    }

    @Test public void aRefusedRequestDropsItsPendingRecord() throws Exception {
        AppDriver app = connected();
        BackendClient client = new BackendClient(app.activity);
        try {
            // With 0 pulls the server refuses the opening with 409; the pending record for that
            // request must go, while the connection and customer id stay.
            client.open();
            fail("An opening without pulls was accepted");
        } catch (BackendClient.ApiError error) {
            assertEquals(409, error.status);
        }
        assertFalse(hasPendingRecord());
        assertNotEquals("", client.customerId());
    }
}
