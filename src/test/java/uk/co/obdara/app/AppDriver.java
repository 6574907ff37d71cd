/*
 * Drives MainActivity under Robolectric for the UI tests. start or launch builds and resumes the
 * activity and drains the main looper; find, tap, type and back then act on whatever is on top, a
 * showing dialog first, otherwise the activity window. Every action that can post work ends with
 * idle, so its result is on screen before the next assertion, and advance moves the looper clock
 * for timed behaviour. preferences opens the file the app saves to, so tests seed and check stored
 * state through it.
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test helper: starts MainActivity as the host does and reads and taps what it shows. */
final class AppDriver {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("obdara-preview", Context.MODE_PRIVATE);
    }

    /** Starts the app with the first-run sheet already seen. */
    static AppDriver start() {
        // commit writes at once, so the flag is stored before the activity reads it.
        preferences().edit().putBoolean("introSeenV1", true).commit();
        return launch();
    }

    static AppDriver launch() {
        AppDriver driver = new AppDriver();
        // setup runs create, start and resume and makes the window visible, so views are laid out
        // before the first query.
        driver.controller = Robolectric.buildActivity(MainActivity.class).setup();
        driver.activity = driver.controller.get();
        idle();
        return driver;
    }

    void recreate() {
        // The old activity is destroyed and a new one built, so the field must be replaced, and
        // any views found earlier now belong to the dead activity.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    static void idle() {
        // Runs only tasks that are already due; anything posted with a delay waits for advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets the network thread finish and its result reach the screen. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 15 s of wall time. It idles each round so that work posted
        // to the main looper from another thread can run before the condition is checked.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so it counts only while it is still showing;
        // otherwise queries would search a closed window.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The open dialog's views, else the activity's. */
    View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    View find(String text) {
        return find(root(), text, false);
    }

    View findContaining(String text) {
        return find(root(), text, true);
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    /**
     * Searches depth-first in child order and returns the first match, so a parent whose
     * description matches hides any matching child. Only shown views match, which rules out
     * everything under a hidden ancestor.
     */
    static View find(View view, String text, boolean part) {
        if (view.isShown() && (matches(view instanceof TextView ? ((TextView) view).getText() : null, text, part)
                || matches(view.getContentDescription(), text, part))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this type in the tree, such as the Account screen's sound switch. */
    static <T extends View> T first(View view, Class<T> type) {
        // Unlike find, this ignores visibility, so it can return a hidden view.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean matches(CharSequence shown, String text, boolean part) {
        return shown != null && (part ? shown.toString().contains(text) : shown.toString().equals(text));
    }

    void tap(String text) {
        View view = find(text);
        assertNotNull("Not shown: " + text, view);
        view.performClick();
        idle();
    }

    /** Taps the nearest tappable view that holds this text, such as a Deck tile or a menu row. */
    void tapInside(String text) {
        // The match itself takes the click if it has a listener; otherwise the click goes to its
        // nearest ancestor that has one.
        View view = find(text);
        assertNotNull("Not shown: " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Types into the field that MainActivity made with this field id. */
    void type(String fieldId, String value) {
        // The id is the name's hashCode kept to its low 24 bits, so the field is found only if its
        // view id was set by the same rule.
        EditText input = root().findViewById(fieldId.hashCode() & 0x00ffffff);
        assertNotNull("No field " + fieldId, input);
        input.setText(value);
    }

    String field(String fieldId) {
        return ((EditText) root().findViewById(fieldId.hashCode() & 0x00ffffff)).getText().toString();
    }

    void back() {
        // Calls onBackPressed directly rather than sending a key event.
        activity.onBackPressed();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
