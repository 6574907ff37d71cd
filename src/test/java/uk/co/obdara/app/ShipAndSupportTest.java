/*
 * Runs the delivery and support flows offline, on cards seeded in the app's preferences: choosing
 * cards, the address form with its checks and kept drafts, the review and the order it stores, and
 * support tickets with their drafts and messages. fillAddress is shared with ServerJobsTest and
 * types a complete UK address into the form. Results are checked on screen and by decoding the
 * CardStore the app saves under "cards".
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.obdara.app.AppDriver.preferences;
import static uk.co.obdara.app.AppDriver.toast;

import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShipAndSupportTest {
    static void fillAddress(AppDriver app, String name) {
        app.type("address-name", name);
        app.type("address-line", "1 High Street");
        app.type("address-town", "Leeds");
        // The postcode goes in lower case; the review shows it as LS1 1AA.
        app.type("address-postcode", "ls1 1aa");
    }

    @Test public void shippingOfflineRefusesAMissingFieldThenConfirmsAndListsTheOrder() {
        // Two cards are seeded and one is chosen, so the other stays in Deck.
        OfflineJobsTest.seed(2, 0);
        AppDriver app = AppDriver.start();
        app.tap("Ship");
        app.tap("Choose cards");
        app.tapInside("Blastoise ex");
        app.tap("Send selected (1)");
        assertTrue(app.shows("1 card selected · one parcel"));
        assertTrue(app.shows("1 card will stay in Deck for another delivery."));
        app.type("address-name", "Ada Lovelace");
        app.tap("Review delivery");
        assertEquals("Complete your delivery address.", toast());
        assertTrue(app.shows("Ship your cards"));
        // Recreating the activity must keep the half-typed address.
        app.recreate();
        assertEquals("Ada Lovelace", app.field("address-name"));
        fillAddress(app, "Ada Lovelace");
        app.tap("Add gift wrap for 50 pence");
        app.type("gift-message", "Happy birthday");
        // £2.50 is the delivery with the 50 pence wrap added, the same 250 pence that totalPence
        // gives below.
        assertTrue(app.shows("£2.50"));
        app.tap("Review delivery");
        assertTrue(app.shows("Ada Lovelace\n1 High Street\nLeeds\nLS1 1AA\nUnited Kingdom"));
        assertTrue(app.shows("Happy birthday"));
        app.tap("Confirm demo request");
        assertTrue(app.shows("You're all set"));
        String reference = ((android.widget.TextView) app.findContaining("RP-DEMO-")).getText().toString();
        app.tap("My orders");
        app.tapInside(reference);
        assertTrue(app.shows("Order details"));
        assertTrue(app.shows("Happy birthday"));
        // The first stored order must hold only the one chosen card.
        CardStore.Order order = CardStore.decode(preferences().getString("cards", "")).orders().get(0);
        assertEquals(250, order.totalPence());
        assertEquals(1, order.cardIds.size());
        app.tap("Get support for this order");
        assertEquals(reference, app.field("ticket-order"));
    }

    @Test public void aReviewRestoredWithoutAnAddressShowsDeliveryOnce() {
        CardStore store = OfflineJobsTest.seed(1, 0);
        store.selectAll();
        // Saves the seeded cards with all selected and the intro marked as seen, so the activity
        // opens straight onto the restored screen.
        preferences().edit().putString("cards", store.encode()).putBoolean("introSeenV1", true).commit();
        Bundle saved = new Bundle();
        saved.putString("screen", "Review");
        AppDriver app = new AppDriver();
        // Built by hand instead of with AppDriver.start, so that the saved state naming the Review
        // screen reaches setup.
        app.activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        AppDriver.idle();
        // With no address saved, the restored Review falls back to the delivery form.
        assertTrue(app.shows("Ship your cards"));
        // The Delivery screen and one idle overlay: no second navigation dock or overlay.
        assertEquals(2, ((ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
    }

    @Test public void theAddressIsSetFromAccountAndChangedFromReview() {
        OfflineJobsTest.seed(1, 0);
        AppDriver app = AppDriver.start();
        app.tap("Your account");
        app.tapInside("My address");
        assertTrue(app.shows("Delivery address"));
        fillAddress(app, "Ada Lovelace");
        app.tap("Use this address");
        assertTrue(app.shows("Your account"));
        assertEquals("Ada Lovelace", CardStore.decode(preferences().getString("cards", "")).address().name);
        app.tapInside("Deck");
        app.tapInside("Charizard ex");
        app.tap("Select for delivery");
        app.tap("Send selected (1)");
        assertEquals("Ada Lovelace", app.field("address-name"));
        app.tap("Review delivery");
        // Changing the address from Review returns to Review with the new name.
        app.tapInside("Deliver this group");
        app.type("address-name", "Grace Hopper");
        app.tap("Use this address");
        assertTrue(app.shows("Review delivery"));
        assertTrue(app.findContaining("Grace Hopper") != null);
    }

    @Test public void supportTicketsOfflineKeepDraftsRefuseEmptyFieldsAndTakeMessages() {
        AppDriver app = AppDriver.start();
        app.tap("Support tickets");
        assertTrue(app.shows("No tickets yet"));
        app.tap("New support ticket");
        app.type("ticket-message", "Where is my parcel?");
        app.tap("Create demo ticket");
        // The subject is still empty, so creating the ticket is refused.
        assertEquals("Complete the required fields", toast());
        app.type("ticket-subject", "Late parcel");
        app.recreate();
        assertEquals("Late parcel", app.field("ticket-subject"));
        // The message draft is kept in preferences across the recreate, not only in the field.
        assertEquals("Where is my parcel?", preferences().getString("ticket-draft-message", ""));
        app.tap("Create demo ticket");
        assertTrue(app.shows("Your ticket"));
        assertTrue(app.shows("Late parcel"));
        assertTrue(app.shows("Delivery"));
        app.type("ticket-reply", "Any news?");
        app.tap("Add demo message");
        assertTrue(app.shows("Any news?"));
        // Two messages: the opening one and the one just added.
        assertEquals(2, CardStore.decode(preferences().getString("cards", "")).tickets().get(0).messages().size());
        // Back leaves the ticket and returns to the list, which shows the new subject.
        app.back();
        assertTrue(app.shows("Late parcel"));
        assertTrue(app.shows("My tickets"));
    }
}
