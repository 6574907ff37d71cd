/*
 * Checks what lasts across recreation and restart: the sound preference, the open card screen and
 * the stored counts. It also covers unreadable saved data, back navigation and the timing of the
 * idle prompts. Each test works through AppDriver and seeds preferences before start when it needs
 * stored cards.
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.obdara.app.AppDriver.advance;
import static uk.co.obdara.app.AppDriver.preferences;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test public void accountKeepsTheSoundSwitchAndLinksOn() {
        AppDriver app = AppDriver.start();
        app.tap("Your account");
        assertTrue(app.findContaining("ObdaRa 0.4.0 test build") != null);
        Switch sound = AppDriver.first(app.root(), Switch.class);
        // The switch starts on, and because getBoolean falls back to true, the false below can
        // only come from a stored value.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(preferences().getBoolean("openingSound", true));
        // Recreating rebuilds the screen from the stored preference, so the switch must come back
        // off.
        app.recreate();
        assertFalse(AppDriver.first(app.root(), Switch.class).isChecked());
        app.tapInside("Support tickets");
        assertTrue(app.shows("Your conversations with ObdaRa."));
    }

    @Test public void theStoreSurvivesARestartAndTheScreenARecreation() {
        // One opened card and three packs left.
        OfflineJobsTest.seed(1, 3);
        AppDriver app = AppDriver.start();
        app.tap("Deck");
        app.tapInside("Charizard ex");
        // The card screen that was open before recreation must still be open after it.
        app.recreate();
        assertTrue(app.shows("Your card"));
        assertTrue(app.shows("Charizard ex"));
        // Destroying the old activity before a fresh start stands for a restart: the counts come
        // back from storage, but the app opens on its start screen.
        app.controller.pause().stop().destroy();
        AppDriver restarted = AppDriver.start();
        assertTrue(restarted.shows("3 pulls left"));
        assertFalse(restarted.shows("Your card"));
    }

    @Test public void unreadableSavedDataIsReportedAndLeftUntouched() {
        // An unknown schema number makes the saved cards unreadable.
        preferences().edit().putString("cards", "schema=9\n").commit();
        AppDriver app = AppDriver.start();
        assertTrue(app.shows("Saved data could not be read"));
        app.tap("Close");
        assertTrue(app.activity.isFinishing());
        // The text the app could not read is still stored exactly as it was.
        assertEquals("schema=9\n", preferences().getString("cards", ""));
    }

    @Test public void backReturnsEachScreenToItsParentAndClosesOnOpen() {
        OfflineJobsTest.seed(1, 0);
        AppDriver app = AppDriver.start();
        app.tap("Deck");
        app.tapInside("Charizard ex");
        app.back();
        assertTrue(app.shows("Your pulls, together."));
        app.tap("Your account");
        app.tapInside("My address");
        app.back();
        assertTrue(app.shows("Your account"));
        app.tap("Support tickets");
        app.tap("New support ticket");
        app.back();
        assertTrue(app.shows("My tickets"));
        // Back from the ticket list returns to the start screen, and only a back pressed there
        // finishes the activity.
        app.back();
        assertTrue(app.shows("0 pulls left"));
        assertFalse(app.activity.isFinishing());
        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test public void idlePromptsShowFiveSecondsAfterATouchAndCycle() throws Exception {
        AppDriver app = AppDriver.start();
        long now = SystemClock.uptimeMillis();
        // A touch restarts the idle clock. The prompt index is -1 until IDLE_MS has passed, then
        // goes up by one every STEP_MS.
        app.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        PromptCycle clock = promptClock(app.root());
        assertEquals(-1, clock.index(SystemClock.uptimeMillis()));
        advance(PromptCycle.IDLE_MS);
        assertEquals(0, clock.index(SystemClock.uptimeMillis()));
        advance(PromptCycle.STEP_MS);
        assertEquals(1, clock.index(SystemClock.uptimeMillis()));
        advance(PromptCycle.STEP_MS);
        assertEquals(2, clock.index(SystemClock.uptimeMillis()));
        now = SystemClock.uptimeMillis();
        app.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A new touch sends the index straight back to -1 without any time passing.
        assertEquals(-1, clock.index(SystemClock.uptimeMillis()));
    }

    static PromptCycle promptClock(View root) throws ReflectiveOperationException {
        // Reads the private field by name, so renaming it breaks this helper; the root must also
        // contain an IdlePromptView.
        Field clock = IdlePromptView.class.getDeclaredField("clock");
        clock.setAccessible(true);
        return (PromptCycle) clock.get(AppDriver.first(root, IdlePromptView.class));
    }
}
