/*
 * UI tests for the offline flows: the first-run sheet, buying packs, ripping with its sound and
 * countdown, resuming a cut opening, and the deck's paging and selection. seed builds stored state
 * with CardStore and writes it to the "cards" preference before the app starts. Results are
 * checked both on screen and by decoding what the app saved.
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.obdara.app.AppDriver.advance;
import static uk.co.obdara.app.AppDriver.preferences;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    /** Saves an offline store with the given opened cards and packs left, as the app would have it. */
    static CardStore seed(int cards, int packsLeft) {
        CardStore store = new CardStore();
        // One purchase takes at most 99 packs, so the total is bought in chunks with distinct
        // receipt ids: seed(101, 0) buys 99 on "demo-0", then 2 on "demo-99". A total of zero buys
        // nothing.
        for (int bought = 0; bought < cards + packsLeft; bought += 99) {
            store.recordDemoPurchase("demo-" + bought, Math.min(99, cards + packsLeft - bought));
        }
        // Each opening is finished at once, so no pending card is left and packsLeft equals the
        // second argument.
        for (int i = 0; i < cards; i++) store.finishOpening(store.beginOpening().id);
        preferences().edit().putString("cards", store.encode()).commit();
        return store;
    }

    @Test public void startShowsOpenScreenAndTheFirstRunSheetOnce() {
        // launch, unlike start, leaves the first-run flag unset.
        AppDriver app = AppDriver.launch();
        assertTrue(app.shows("Before you rip!"));
        app.tap("Got it!");
        assertNull(AppDriver.dialog());
        for (String shown : new String[] {"0 pulls left", "Your account", "Support tickets", "Deck", "Rip", "Ship"}) {
            assertTrue(shown, app.shows(shown));
        }
        // After the sheet has been dismissed once, a recreated screen no longer shows it.
        app.recreate();
        assertFalse(app.shows("Before you rip!"));
    }

    @Test public void buyingPacksOfflineAddsThemAndCancelAddsNone() {
        AppDriver app = AppDriver.start();
        app.tap("Rip");
        // A pack costs £3.00, so 1, 5 and 10 packs cost £3, £15 and £30.
        assertTrue(app.shows("1 pack for £3.00"));
        assertTrue(app.shows("10 packs for £30.00"));
        app.tap("5 packs for £15.00");
        app.tap("Cancel payment preview");
        // Cancelling the preview adds no packs.
        assertTrue(app.shows("0 pulls left"));
        app.tap("Rip");
        app.tap("5 packs for £15.00");
        assertTrue(app.shows("Google Pay"));
        app.tap("Confirm demo · £15.00");
        assertTrue(app.shows("5 pulls left"));
        // The purchase is saved as well as shown.
        assertEquals(5, CardStore.decode(preferences().getString("cards", "")).packsLeft());
    }

    @Test public void rippingRevealsTheCardCountsDownAndPlaysTheSound() {
        seed(0, 2);
        AppDriver app = AppDriver.start();
        ShadowSoundPool sounds = shadowOf(soundPool(app.activity));
        // The sound is reported loaded and the music volume is raised before the tap, so the
        // opening has a loaded sound and an audible stream.
        sounds.notifyResourceLoaded(R.raw.pack_open, true);
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.tap("Rip");
        assertTrue(sounds.wasResourcePlayed(R.raw.pack_open));
        // The host plays the opening's animation through while it idles.
        assertTrue(app.shows("Charizard ex"));
        assertTrue(app.shows("151 · 006/165"));
        assertTrue(app.shows("Rip another in 3"));
        // The countdown drops by one each second: 3, then 2 after 1,000 ms.
        advance(1000);
        assertTrue(app.shows("Rip another in 2"));
        // At 3,500 ms the reveal has closed and the dock's Rip is back.
        advance(2500);
        assertFalse(app.shows("Charizard ex"));
        assertTrue(app.shows("Rip"));
    }

    @Test public void backSkipsTheOpeningAndACutOpeningResumesWithTheSameCard() {
        seed(0, 2);
        AppDriver app = AppDriver.start();
        // Back while the opening still plays skips to the reveal.
        app.find("Rip").performClick();
        // The click above was not followed by idle, so this back lands while the opening is still
        // playing.
        app.back();
        assertTrue(app.shows("Rip another in 3"));
        // Back on the reveal closes it, with one of the two packs spent.
        app.back();
        assertTrue(app.shows("1 pulls left"));
        // Clicked again without idling, so the opening is still running when its pending id is
        // read and the activity is paused and stopped.
        app.find("Rip").performClick();
        String pending = CardStore.decode(preferences().getString("cards", "")).pending().id;
        app.controller.pause().stop();
        app.controller.start().resume();
        AppDriver.idle();
        // A cut opening does not reveal its card on resume; the next Rip does.
        assertFalse(app.shows("Blastoise ex"));
        app.tap("Rip");
        assertTrue(app.shows("Blastoise ex"));
        CardStore saved = CardStore.decode(preferences().getString("cards", ""));
        // The resumed reveal keeps the reserved id and spends no further pack: two cards opened
        // and none left.
        assertEquals(pending, saved.owned().get(1).id);
        assertEquals(0, saved.packsLeft());
    }

    @Test public void deckPagesNewestFirstAndSelects() {
        // 101 cards make two pages of 100, newest first.
        seed(101, 0);
        AppDriver app = AppDriver.start();
        app.tap("Deck");
        assertTrue(app.shows("Showing 1–100 of 101 cards"));
        app.tap("Older cards");
        assertTrue(app.shows("Showing 101–101 of 101 cards"));
        // The oldest card is the first sample, alone on the last page.
        assertTrue(app.shows("Charizard ex"));
        // The last page holds only the oldest card, which is the first sample, so the second
        // sample is absent.
        assertFalse(app.shows("Blastoise ex"));
        app.tap("Newer cards");
        app.tap("Select");
        assertTrue(app.shows("Send selected (0)"));
        app.tap("Select all");
        // Select all takes every card on every page, not just the 100 shown.
        assertTrue(app.shows("Send selected (101)"));
        app.tap("Clear");
        assertTrue(app.shows("0 selected"));
        // With nothing selected, the send button stays visible but disabled.
        assertTrue(app.find("Send selected (0)").isShown() && !app.find("Send selected (0)").isEnabled());
    }

    @Test public void aTileOpensItsCardWhichCanBeSelectedForDelivery() {
        seed(2, 0);
        AppDriver app = AppDriver.start();
        app.tap("Deck");
        // Newest first: the second card opened is the first tile.
        app.tapInside("Blastoise ex");
        // Two cards, newest first, so the tile tapped is the second card opened.
        assertTrue(app.shows("Your card"));
        assertTrue(app.shows("Ready to send"));
        app.tap("Select for delivery");
        assertTrue(app.shows("Send selected (1)"));
        // Selecting from the card screen leads back to choosing cards, with that one card already
        // counted.
        assertTrue(app.shows("Choose the cards"));
    }

    /**
     * Reaches the private SoundPool through MainActivity.openingSound and OpeningSound.pool, so
     * renaming either field breaks this. A failed lookup becomes an AssertionError and fails the
     * test.
     */
    static android.media.SoundPool soundPool(MainActivity activity) {
        try {
            Field sound = MainActivity.class.getDeclaredField("openingSound");
            sound.setAccessible(true);
            Field pool = OpeningSound.class.getDeclaredField("pool");
            pool.setAccessible(true);
            return (android.media.SoundPool) pool.get(sound.get(activity));
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
