/*
 * Runs the whole app in one activity: a pack-opening screen, a deck of pulled cards, delivery
 * requests, orders, support tickets and an account page. Each screen is a name in `screen`, and
 * render() rebuilds the full view tree from that name and the current CardStore. Local changes go
 * through mutate(), which commits the encoded store to preferences and rolls back on failure. In
 * remote mode, serverRequest() runs a backend call on a single background thread, posts the result
 * to the main thread and passes it to applyRemote(), which swaps in a new store and snapshot. The
 * `ripping` and `serverBusy` flags block navigation and buttons while an opening animation or a
 * request is in flight, and `activeDialog` tracks the one sheet on screen so ambient motion can
 * pause around it.
 */
package uk.co.obdara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final int GIFT_WRAP_PENCE = 50;

    /**
     * Opaque ARGB colours shared by every screen; the leading 0xFF byte makes each one fully
     * opaque.
     */
    private static final int BG = 0xFF0C0C0F;
    private static final int PANEL = 0xFF19191E;
    private static final int LINE = 0xFF34343D;
    private static final int WHITE = 0xFFFAFAFA;
    private static final int MUTED = 0xFFAAAAB4;
    private static final int RED = 0xFFFF202A;

    /**
     * The limit is a byte budget of 24 MiB, not an entry count, because sizeOf reports each
     * bitmap's allocation. For example, a 1000×1400 bitmap at four bytes per pixel takes 5,600,000
     * bytes, so about four of them fit before the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> images =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };

    /**
     * The live card state. It is replaced wholesale by decode, applyRemote() and the rollback in
     * mutate(), so code reads the field afresh instead of keeping a reference across those calls.
     */
    private CardStore store;
    private BackendClient backend;
    /**
     * The last parsed server snapshot. It is null in local mode and before the first sync, and
     * card(), the order screens and ticket senders read from it.
     */
    private RemoteSnapshot remoteSnapshot;
    private SharedPreferences preferences;
    /**
     * A single thread, so backend requests run one at a time in the order they were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Bumped on destroy and on disconnect. serverRequest() captures it, and results posted after a
     * bump are ignored.
     */
    private int serverGeneration;
    /**
     * True from the start of a server request until its result is handled on the main thread.
     * go(), button() and handleBack() refuse to act while it is set.
     */
    private boolean serverBusy;
    /**
     * The screen name built last. render() keeps the scroll position only when it rebuilds this
     * same screen.
     */
    private String renderedScreen = "";
    private ScrollView pageScroll;
    private LinearLayout content;
    /**
     * Holds the Deck title, Select and Send controls above the scroll area. render() attaches it
     * only on My Cards, so on other screens anything added to it is never shown.
     */
    private LinearLayout pinned;
    /**
     * Screen names are plain strings matched in render(), handleBack() and navigation(). An
     * unknown name falls back to Open.
     */
    private String screen = "Open";
    private String currentId = "";
    private String orderId = "";
    private String ticketId = "";
    /**
     * The screen the Address page returns to, set by the Review and Account menus before calling
     * go("Address").
     */
    private String addressReturn = "Delivery";
    /**
     * The number of packs chosen in the picker. It is clamped to 1..99 when restored from saved
     * state.
     */
    private int quantity = 1;
    /**
     * The number of newest cards skipped by Deck paging. Buttons change it in steps of 100, and
     * renderCollection() clamps it to the deck size.
     */
    private int deckOffset;
    private boolean selecting;
    private boolean giftWrap;
    private String giftMessage = "";
    /**
     * True while a pack-opening animation runs. It blocks navigation, server requests and most
     * buttons until the stage's completion callback clears it.
     */
    private boolean ripping;
    /**
     * True between onResume and onPause. Background results check it before rendering, and the
     * reveal timer and ambient motion only run while it is set.
     */
    private boolean foreground;
    private LinearLayout root;
    private PackStageView stage;
    private ArcadeButton nextCountdown;
    private ArcadeButton pullBanner;

    private boolean soundEnabled = true;
    private OpeningSound openingSound;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RevealCountdown revealCountdown = new RevealCountdown();
    /**
     * The pending tick of the reveal countdown, kept so cancelRevealTimer() can remove it from the
     * handler.
     */
    private Runnable revealTick;
    private FrameLayout scene;
    private ArcadeButton ripButton;
    /**
     * The dialog currently on screen. Each dismiss listener clears it only if it still points at
     * that dialog, so a newer dialog's entry is not lost.
     */
    private Dialog activeDialog;
    private IdlePromptView idlePrompts;
    /**
     * The uptimeMillis of the last touch-down or key-down event. It stays 0 until the first
     * interaction, and render() hands it to each new idle-prompt overlay.
     */
    private long lastInteraction;
    /**
     * Starts at -1 so the first header built always slides the pull banner in.
     */
    private int lastBannerCount = -1;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("obdara-preview", MODE_PRIVATE);
        try {
            // If this decode throws, the dialog below is the only UI. The early return skips the
            // backend, sound and render setup, and closing the dialog finishes the activity.
            store = CardStore.decode(preferences.getString("cards", ""));
        } catch (IllegalArgumentException e) {
            // Leave the unreadable saved data untouched.
            new AlertDialog.Builder(this)
                    .setTitle("Saved data could not be read")
                    .setMessage("Your saved data has been preserved. Contact support before reinstalling if you need to keep it.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .show();
            return;
        }
        backend = new BackendClient(this);
        // In remote mode the local deck is not shown. A cached server snapshot is used only when
        // its account customerId matches the backend's current one. A mismatch, missing keys or
        // bad JSON all leave an empty store until the next refresh.
        if (remoteMode()) {
            store = CardStore.decode("");
            try {
                CardStore localStore = CardStore.decode(preferences.getString("serverLocal", ""));
                JSONObject cached = new JSONObject(preferences.getString("serverSnapshot", "{}"));
                if (cached.getJSONObject("account").getString("customerId").equals(backend.customerId())) {
                    remoteSnapshot = RemoteSnapshot.read(cached, localStore);
                    store = remoteSnapshot.store;
                } else {
                    store = CardStore.decode(""); // never show a different account's pending local state
                }
            } catch (Exception e) {
                store = CardStore.decode("");
            }
        }
        giftWrap = preferences.getBoolean("giftWrap", false);
        giftMessage = preferences.getString("giftMessage", "");
        soundEnabled = preferences.getBoolean("openingSound", true);
        openingSound = new OpeningSound(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Restores navigation from a recreated instance. The quantity is clamped, so a saved 150
        // becomes 99 and a saved 0 becomes 1.
        if (saved != null) {
            screen = saved.getString("screen", "Open");
            currentId = saved.getString("currentId", "");
            orderId = saved.getString("orderId", "");
            ticketId = saved.getString("ticketId", "");
            quantity = Math.max(1, Math.min(99, saved.getInt("quantity", 1)));
            selecting = saved.getBoolean("selecting", false);
            addressReturn = saved.getString("addressReturn", "Delivery");
        }
        // Corrects the restored screen. A pending opening forces Open. Reveal is never restored
        // because its countdown is transient. Detail screens whose card, order or ticket no longer
        // exists fall back to their parent list.
        if (store.pending() != null) screen = "Open";
        if (screen.equals("Reveal")
                || (screen.equals("Card") && store.find(currentId) == null)) screen = "Open";
        if ((screen.equals("Order") || screen.equals("Confirmation")) && store.order(orderId) == null)
            screen = "Orders";
        if (screen.equals("Ticket") && store.ticket(ticketId) == null) screen = "Support";

        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // From API 30 the window is not resized for the keyboard. Instead the root's inset
        // listener in render() pads the bottom by the keyboard inset. Older versions resize the
        // window.
        getWindow().setSoftInputMode(Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // With decor fitting turned off, system bar and cutout insets reach the root listener,
        // which turns them into padding.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, back gestures go through this callback. Older versions reach
            // the same handleBack() through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        render();
    }

    /**
     * Only navigation state goes into the bundle; the cards themselves persist in preferences
     * through mutate() and applyRemote().
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("screen", screen);
        outState.putString("currentId", currentId);
        outState.putString("orderId", orderId);
        outState.putString("ticketId", ticketId);
        outState.putString("addressReturn", addressReturn);
        outState.putInt("quantity", quantity);
        outState.putBoolean("selecting", selecting);
        super.onSaveInstanceState(outState);
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Only press-down events count as interaction, so a single tap resets the idle prompts
        // once. The event is still dispatched normally.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastInteraction = SystemClock.uptimeMillis();
            if (idlePrompts != null) idlePrompts.interact(lastInteraction);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lastInteraction = SystemClock.uptimeMillis();
            if (idlePrompts != null) idlePrompts.interact(lastInteraction);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // A Reveal screen left in the background returns to Open, because onPause cancelled its
        // countdown.
        if (screen.equals("Reveal")) {
            screen = "Open";
            render();
        } else {
            startAmbientMotion();
        }
        showFirstRunInfo();
        // A refresh starts on each resume in remote mode unless a request or an opening is already
        // running.
        if (remoteMode() && !serverBusy && !ripping) refreshRemote();
    }

    @Override protected void onPause() {
        // Clearing `foreground` first makes background results that arrive while paused skip
        // rendering.
        foreground = false;
        cancelRevealTimer();
        stopAmbientMotion();
        if (openingSound != null) openingSound.stop();
        super.onPause();
    }

    @Override protected void onStop() {
        // Halt an opening in progress once the activity is no longer visible.
        if (ripping && stage != null) {
            stage.pauseOpening();
            // In local mode the entry committed by beginOpening stays pending in the store, so the
            // next Rip resumes it without starting another opening.
            ripping = false;
            screen = "Open";
            render();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        foreground = false;
        // The generation bump makes callbacks already posted to the handler return early.
        // shutdownNow then interrupts a request still running on the network thread.
        serverGeneration++;
        network.shutdownNow();
        cancelRevealTimer();
        stopAmbientMotion();
        if (activeDialog != null) activeDialog.dismiss();
        if (openingSound != null) openingSound.release();
        super.onDestroy();
    }

    private void handleBack() {
        // Checks run in priority order: a running request blocks back, an opening in progress is
        // skipped to its end, and otherwise each detail screen maps to its parent list. Any other
        // screen goes to Open, and Open itself finishes the activity.
        if (serverBusy) toast("Finishing the server request. Please wait.");
        else if (ripping && stage != null) stage.skip();
        else if (screen.equals("Open")) finish();
        else if (screen.equals("Card")) go("My Cards");
        else if (screen.equals("Address")) go(addressReturn);
        else if (screen.equals("Review")) go("Delivery");
        else if (screen.equals("Order") || screen.equals("Confirmation")) go("Orders");
        else if (screen.equals("Ticket") || screen.equals("New ticket")) go("Support");
        else go("Open");
    }

    private void go(String next) {
        // Navigation is ignored during an opening or a server request, so a screen cannot be
        // rebuilt under a running animation or callback.
        if (ripping || serverBusy) return;
        screen = next;
        render();
        // Screens that list server records render first from the cached snapshot, then ask for a
        // refresh that re-renders them when it completes.
        if (remoteMode() && (next.equals("My Cards") || next.equals("Orders") || next.equals("Support")
                || next.equals("Ticket"))) refreshRemote();
    }

    private void render() {
        // The scroll offset survives only a rebuild of the same screen; moving to another screen
        // starts at the top.
        int scrollY = screen.equals(renderedScreen) && pageScroll != null
                ? pageScroll.getScrollY() : 0;
        renderedScreen = screen;
        // Timers and idle motion of the old tree are stopped before its views are dropped, and the
        // references below are cleared so nothing acts on detached views.
        cancelRevealTimer();
        stopAmbientMotion();
        stage = null;
        nextCountdown = null;
        ripButton = null;
        // `built` remembers this pass's root. A screen renderer that calls go() starts a nested
        // render(), which replaces `root`, and the check after the switch sees that.
        LinearLayout built = root = column();
        root.setBackgroundColor(BG);
        root.setClipChildren(true);
        root.setClipToPadding(true);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30 and later the bottom padding is the larger of the bar inset and the
            // keyboard inset. For example, a 48px navigation bar with an 800px keyboard gives
            // 800px, so fields stay above the keyboard.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                int bottom = Math.max(
                        bars.bottom,
                        insets.getInsets(WindowInsets.Type.ime()).bottom);
                v.setPadding(bars.left, bars.top, bars.right, bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        scene = new FrameLayout(this);
        scene.setBackgroundColor(BG);
        scene.addView(root, new FrameLayout.LayoutParams(-1, -1));
        setContentView(scene);
        root.addView(header());
        pinned = column();
        pinned.setBackgroundColor(BG);
        pinned.setPadding(dp(20), 0, dp(20), dp(10));
        if (screen.equals("My Cards")) {
            root.addView(pinned);
        }
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setClipChildren(true);
        page.setClipToPadding(true);
        pageScroll = page;
        content = column();
        content.setClipChildren(true);
        content.setClipToPadding(true);
        content.setPadding(dp(20), dp(4), dp(20), dp(6));
        page.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // A zero height with weight 1 makes the scroll area take all the space between the header
        // and the navigation dock.
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        // A card photo that is missing or cannot be decoded is reported, and the screen keeps what
        // was built before it.
        try {
            switch (screen) {
                case "Reveal": renderReveal(); break;
                case "My Cards": renderCollection(); break;
                case "Card": renderCard(); break;
                case "Delivery": renderDelivery(); break;
                case "Address": renderAddress(); break;
                case "Review": renderReview(); break;
                case "Confirmation": renderConfirmation(); break;
                case "Orders": renderOrders(); break;
                case "Order": renderOrder(); break;
                case "Support": renderSupport(); break;
                case "New ticket": renderNewTicket(); break;
                case "Ticket": renderTicket(); break;
                case "Account": renderAccount(); break;
                // The default case also catches unknown names and rewrites `screen` to Open, so
                // navigation() and back handling see a valid name.
                case "Open": default: screen = "Open"; renderOpening(); break;
            }
        } catch (IllegalStateException e) { toast(e.getMessage()); }
        // A detail screen whose record is missing has called go(), which has rendered its parent.
        if (root != built) return;
        // The dock and the idle-prompt overlay are added only by the outermost pass. The overlay
        // sits above the whole scene and receives this pass's rip button and stage, either of
        // which may be null.
        root.addView(navigation(), new LinearLayout.LayoutParams(-1, dp(125)));
        root.requestApplyInsets();
        idlePrompts = new IdlePromptView(this);
        idlePrompts.setTargets(ripButton, stage);
        if (lastInteraction > 0) idlePrompts.interact(lastInteraction);
        scene.addView(idlePrompts, new FrameLayout.LayoutParams(-1, -1));
        // Posting waits for layout, so the restored offset is applied once the new content has its
        // height.
        if (scrollY > 0) page.post(() -> page.scrollTo(0, scrollY));
        startAmbientMotion();
    }

    private LinearLayout header() {
        // Builds the top bar: the pull-count banner on the left, a flexible spacer, then account
        // and support icons.
        LinearLayout h = row();
        h.setGravity(Gravity.TOP);
        h.setBackgroundColor(BG);
        h.setPadding(0, dp(8), dp(14), dp(10));
        pullBanner = new ArcadeButton(this, 4, "0 pulls left", null);
        pullBanner.setNumber(store.packsLeft());
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(dp(148), dp(42));
        bannerParams.topMargin = dp(18);
        h.addView(pullBanner, bannerParams);
        // The banner slides in only when the pull count differs from the last header built, or on
        // the first header because lastBannerCount starts at -1. For example, buying 5 packs moves
        // the count from 0 to 5 and triggers the slide. With system animations off, it appears in
        // place.
        if (lastBannerCount != store.packsLeft() && ValueAnimator.areAnimatorsEnabled()) {
            pullBanner.setTranslationX(-dp(150));
            pullBanner.animate().translationX(0).setDuration(480).start();
        }
        lastBannerCount = store.packsLeft();
        h.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        h.addView(iconButton("user", "Your account", () -> go("Account")), new LinearLayout.LayoutParams(dp(44), dp(44)));
        h.addView(iconButton("support", "Support tickets", () -> go("Support")), new LinearLayout.LayoutParams(dp(44), dp(44)));
        return h;
    }

    private void showFirstRunInfo() {
        // The intro shows once per install, keyed by introSeenV1. It is skipped while another
        // dialog is showing or the activity is finishing.
        if (preferences.getBoolean("introSeenV1", false) || (activeDialog != null && activeDialog.isShowing())
                || isFinishing()) return;
        LinearLayout body = column();
        body.setPadding(dp(20), dp(25), dp(20), dp(24));
        GradientDrawable introBackground = shape(0xFF151116, 21, 0xFFFFF5EB);
        introBackground.setStroke(dp(2), 0xFFFFF5EB);
        body.setBackground(introBackground);
        TextView greeting = text("Before you rip!", 31, 0xFFFFF5EB, false);
        greeting.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Bangers-Regular.ttf"));
        greeting.setGravity(Gravity.CENTER);
        greeting.setRotation(-2);
        greeting.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        greeting.setShadowLayer(dp(17), 0, 0, 0xFFD22246);
        add(body, greeting, 0, 21);
        introFact(body, "1 physical card per pull.", "EX or better, every time.");
        introFact(body, "A mix of languages.", "Cards may be English or non-English.");
        introFact(body, "Near mint or better.", "That\u2019s the standard for every card.");
        introFact(body, "Your cards stay in Deck.", "UK delivery only, whenever you\u2019re ready.\n\u00a32 per parcel \u00b7 optional gift wrap +50p.");

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so the only way out is the button below, which dismisses
        // only after the flag has been committed to disk.
        dialog.setCancelable(false);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        dialog.setContentView(scroll);
        ArcadeButton gotIt = new ArcadeButton(this, 5, "Got it!", null);
        gotIt.setRotation(-3);
        LinearLayout.LayoutParams fitParams = new LinearLayout.LayoutParams(dp(160), dp(53));
        fitParams.gravity = Gravity.CENTER_HORIZONTAL;
        fitParams.topMargin = dp(8);
        body.addView(gotIt, fitParams);
        gotIt.setOnClickListener(v -> {
            // commit() is synchronous and returns whether the write succeeded. If it fails, the
            // dialog stays up and the intro would otherwise show again on the next launch.
            if (preferences.edit().putBoolean("introSeenV1", true).commit()) dialog.dismiss();
            else toast("Could not save. Please try again.");
        });
        // Clears the tracked dialog only if it is still this one, then resumes the idle motion
        // paused when the dialog was shown.
        dialog.setOnDismissListener(ignored -> {
            if (activeDialog == dialog) activeDialog = null;
            startAmbientMotion();
        });
        activeDialog = dialog;
        stopAmbientMotion();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The width is the smaller of 310dp and the screen width minus 44dp. For example, a
            // 360dp-wide screen gives min(310, 316) = 310dp, while a 320dp screen gives 276dp.
            window.setLayout(Math.min(dp(310), getResources().getDisplayMetrics().widthPixels - dp(44)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.72f);
        }
    }

    private void introFact(LinearLayout parent, String title, String body) {
        // Adds one bullet to the intro: a small dot beside a bold title and a muted body. The text
        // column takes the remaining width.
        LinearLayout factRow = row();
        factRow.setGravity(Gravity.TOP);
        View dot = new View(this);
        dot.setBackground(shape(0xFFFF3450, 4, 0xFFFF3450));
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(5), dp(5));
        dotParams.topMargin = dp(7);
        dotParams.rightMargin = dp(11);
        factRow.addView(dot, dotParams);
        LinearLayout factText = column();
        add(factText, text(title, 14, 0xFFFFF7ED, true), 0, 3);
        add(factText, text(body, 13, 0xFFC7BDC7, false), 0, 0);
        factRow.addView(factText, new LinearLayout.LayoutParams(0, -2, 1));
        add(parent, factRow, 0, 17);
    }

    private View iconButton(String imageName, String description, Runnable action) {
        // Builds a tappable icon with a spoken description. The click runs the action directly,
        // with no ripping or busy guard.
        LinearLayout button = column();
        button.setGravity(Gravity.CENTER);
        button.addView(new AppIconView(this, imageName, WHITE, true), new LinearLayout.LayoutParams(dp(33), dp(33)));
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void heading(String title, String subtitle) {
        // Adds a centred title to `content`, with a muted subtitle beneath it when one is given.
        TextView h1 = text(title, 31, WHITE, true);
        h1.setGravity(Gravity.CENTER);
        add(content, h1, 3, 12);
        if (subtitle != null) {
            TextView sub = text(subtitle, 14, MUTED, false);
            sub.setGravity(Gravity.CENTER);
            add(content, sub, 0, 20);
        }
    }

    // ---- Opening ----
    private void renderOpening() {
        // The stage always shows the booster. When an opening is already pending, its card is
        // loaded onto the stage too, so a resumed opening shows the same card.
        stage = new PackStageView(this, bitmap("booster.png"));
        if (store.pending() != null) stage.setCard(bitmap(card(store.pending()).asset), false);
        stage.setContentDescription("Sealed ObdaRa Pok\u00e9mon booster. Use the Rip button to open.");
        stage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        stage.setFocusable(false);
        stage.setClickable(false);
        // A 240dp base height with weight 1 lets the stage grow into any free space left in the
        // scroll area.
        content.addView(stage, new LinearLayout.LayoutParams(-1, dp(240), 1));
    }

    private void openOrBuy() {
        // The Rip action buys or opens only from the Open screen while idle. A pending opening is
        // resumed even when no packs are left; otherwise zero packs opens the pack picker.
        if (ripping || serverBusy || !screen.equals("Open")) return;
        if (store.packsLeft() <= 0 && store.pending() == null) choosePacks();
        else rip();
    }

    private void choosePacks() {
        // Refuses during an opening or while another dialog is showing, so pickers cannot stack.
        if (ripping || (activeDialog != null && activeDialog.isShowing())) return;
        LinearLayout body = column();
        body.setPadding(dp(18), dp(23), dp(18), dp(28));
        body.setBackground(shape(0xFF141116, 24, 0xFF49303C));
        LinearLayout choices = row();
        Dialog dialog = bottomSheet(body);
        dialog.setTitle("Choose your packs");
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.PackPickerAnimation);
        // Taps on the sheet background or the row outside a choice close the picker. The choice
        // buttons handle their own clicks.
        body.setOnClickListener(v -> dialog.dismiss());
        choices.setOnClickListener(v -> dialog.dismiss());
        // Each choice costs its pull count times CardStore.PRICE_PENCE, so the 10-pack is exactly
        // ten single-pack prices.
        int[] packCounts = {1, 5, 10};
        for (int i = 0; i < packCounts.length; i++) {
            int pulls = packCounts[i];
            ArcadeButton choice = new ArcadeButton(this, 2,
                    packs(pulls) + " for " + money(pulls * CardStore.PRICE_PENCE), null);
            choice.setNumber(pulls);
            choice.setRotation(pulls == 1 ? -3 : pulls == 5 ? 2 : -2);
            // `quantity` is set before checkout() runs, because checkout() copies it when it
            // builds its sheet.
            choice.setOnClickListener(v -> {
                quantity = pulls;
                dialog.dismiss();
                checkout();
            });
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(0, dp(140), 1);
            if (i > 0) choiceParams.leftMargin = dp(13);
            choices.addView(choice, choiceParams);
        }
        add(body, choices, 5, 4);
        activeDialog = dialog;
        dialog.show();
    }

    private void checkout() {
        if (ripping) return;
        // A copy of `quantity` so this sheet keeps its amount even if the field changes later. The
        // purchase id is generated once per sheet, so a retry after a failed save passes the same
        // id to recordDemoPurchase.
        int chosenQuantity = quantity;
        String purchaseId = "demo-" + UUID.randomUUID();
        LinearLayout body = column();
        body.setPadding(dp(20), dp(22), dp(20), dp(28));
        body.setBackground(shape(0xFFF6F8FC, 25, 0xFFF6F8FC));
        LinearLayout top = row();
        top.addView(text(remoteMode() ? "Test purchase" : "Google Pay", 25, 0xFF202124, false), new LinearLayout.LayoutParams(0, -2, 1));
        // The empty action is a placeholder; the real listener is attached once the dialog exists,
        // and setOnClickListener replaces the guarded wrapper that button() installed.
        Button close = button("\u00d7", false, () -> {});
        close.setTextColor(0xFF202124);
        close.setTextSize(23);
        close.setContentDescription("Cancel payment preview");
        close.setBackground(shape(0xFFE8ECF2, 22, 0xFFE8ECF2));
        top.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        add(body, top, 0, 22);
        LinearLayout purchase = row();
        purchase.addView(text("ObdaRa", 19, 0xFF202124, false), new LinearLayout.LayoutParams(0, -2, 1));
        int preview = chosenQuantity * CardStore.PRICE_PENCE;
        purchase.addView(text(money(preview), 22, 0xFF202124, true));
        add(body, purchase, 0, 9);
        add(body, text(packs(chosenQuantity) + " \u00b7 " + cards(chosenQuantity), 13, 0xFF5F6368, false), 0, 22);
        LinearLayout paymentMethod = column();
        paymentMethod.setPadding(0, dp(16), 0, dp(16));
        add(paymentMethod, text("Visa \u2022\u2022\u2022\u2022 1234", 15, 0xFF202124, false), 0, 7);
        add(paymentMethod, text("Example saved payment method", 11, 0xFF5F6368, false), 0, 0);
        add(body, paymentMethod, 0, 24);

        Dialog dialog = bottomSheet(body);
        close.setOnClickListener(v -> dialog.dismiss());
        Button confirm = button("Confirm demo \u00b7 " + money(preview), true, () -> {});
        confirm.setTextSize(15);
        confirm.setBackground(shape(0xFF0B57D0, 24, 0xFF0B57D0));
        // In remote mode the sample payment lines are replaced by a note that no card is charged.
        if (remoteMode()) {
            confirm.setText("Confirm test purchase \u00b7 " + money(preview));
            paymentMethod.removeAllViews();
            add(paymentMethod, text("Cloudflare test purchase", 15, 0xFF202124, false), 0, 7);
            add(paymentMethod, text("No bank card is charged", 12, 0xFF5F6368, false), 0, 0);
        }
        confirm.setOnClickListener(v -> {
            // The sheet closes before the request starts. The success path renders only in the
            // foreground; onResume otherwise redraws with the new store.
            if (remoteMode()) {
                dialog.dismiss();
                serverRequest("Saving test purchase\u2026", () -> backend.purchase(chosenQuantity), snapshot -> {
                    applyRemote(snapshot);
                    screen = "Open";
                    if (foreground) render();
                });
            } else {
                // Local mode disables the button so a double tap cannot record the purchase twice.
                // It is re-enabled only when mutate() reports failure.
                confirm.setEnabled(false);
                if (mutate(() -> store.recordDemoPurchase(purchaseId, chosenQuantity))) {
                    dialog.dismiss();
                    screen = "Open";
                    render();
                } else {
                    confirm.setEnabled(true);
                }
            }
        });
        add(body, confirm, 0, 13);
        TextView note = text(remoteMode() ? "Server test \u00b7 no payment is taken" : "Payment sheet preview \u00b7 no payment is taken", 11, 0xFF5F6368, false);
        note.setGravity(Gravity.CENTER);
        add(body, note, 0, 0);
        activeDialog = dialog;
        dialog.show();
    }

    private void rip() {
        // Remote openings follow their own path, where the server picks the card before the
        // animation starts.
        if (remoteMode()) { remoteRip(); return; }
        if (ripping) return;
        // A new opening is started only when none is pending, and a failed save aborts the rip. A
        // pending entry left by an interrupted opening is reused as it is.
        if (store.pending() == null && !mutate(() -> store.beginOpening())) return;
        CardStore.Entry entry = store.pending();
        if (entry == null) return;
        ripping = true;
        stage.setCard(bitmap(card(entry).asset), false);
        stopAmbientMotion();
        // The rip button is disabled and dimmed for the length of the animation; render() builds a
        // fresh enabled one afterwards.
        if (ripButton != null) { ripButton.setEnabled(false); ripButton.setAlpha(.65f); }
        updatePullBanner();
        // The sound plays only when it is enabled and system animations are on, matching the
        // animation it accompanies.
        if (soundEnabled && openingSound != null && ValueAnimator.areAnimatorsEnabled()) openingSound.play();
        stage.rip(() -> {
            if (openingSound != null) openingSound.stop();
            // The completion callback can fire after the activity is finishing, and then it
            // touches nothing.
            if (isFinishing() || isDestroyed()) return;
            ripping = false;
            // The opening is marked finished before the Reveal screen shows. If that save fails,
            // the entry stays pending and the Open screen is rebuilt around it.
            if (mutate(() -> store.finishOpening(entry.id))) { currentId = entry.id; screen = "Reveal"; }
            else screen = "Open";
            render();
        });
    }

    private void renderReveal() {
        // The card revealed is whichever entry `currentId` names. If it cannot be found, the Open
        // screen is built inline in this same pass.
        CardStore.Entry entry = store.find(currentId);
        if (entry == null) {
            screen = "Open";
            renderOpening();
            return;
        }
        PackStageView revealStage = new PackStageView(this, bitmap("booster.png"));
        revealStage.setCard(bitmap(card(entry).asset), true);
        revealStage.setContentDescription(card(entry).name + ". Return home now.");
        revealStage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        revealStage.setFocusable(true);
        // Tapping the card or the countdown button returns to Open early, without waiting for the
        // timer.
        revealStage.setOnClickListener(v -> go("Open"));
        content.addView(revealStage, new LinearLayout.LayoutParams(-1, dp(240), 1));
        cardIdentity(entry);
        // The button starts at 3, and the timer below lowers its number as seconds pass.
        nextCountdown = new ArcadeButton(this, 3, "Rip another in 3", null);
        nextCountdown.setNumber(3);
        nextCountdown.setRotation(-2);
        nextCountdown.setOnClickListener(v -> go("Open"));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dp(200), dp(50));
        nextParams.gravity = Gravity.CENTER_HORIZONTAL;
        nextParams.topMargin = dp(13);
        nextParams.bottomMargin = dp(17);
        content.addView(nextCountdown, nextParams);
        startRevealTimer(entry.id);
    }

    private void startRevealTimer(String entryId) {
        // No timer runs in the background, and onResume sends a backgrounded Reveal screen to Open
        // instead.
        if (!foreground) return;
        // start() returns a token for this run. A later start or cancel makes isCurrent return
        // false, so the old ticks stop.
        long startedAt = revealCountdown.start(SystemClock.uptimeMillis());
        revealTick = new Runnable() {
            @Override public void run() {
                // Each tick stops quietly if its run was replaced, the app went to the background,
                // the screen changed or a different card is shown.
                if (!revealCountdown.isCurrent(startedAt) || !foreground
                        || !screen.equals("Reveal") || !currentId.equals(entryId)) return;
                int seconds = revealCountdown.secondsLeft(startedAt, SystemClock.uptimeMillis());
                // Ticks every 100ms, so the shown number changes within a tenth of a second of
                // each whole second. Reaching 0 goes to Open.
                if (seconds == 0) go("Open");
                else {
                    if (nextCountdown != null) nextCountdown.setNumber(seconds);
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(revealTick);
    }

    private void cancelRevealTimer() {
        // Invalidates the countdown token before removing the queued tick, so a tick already
        // running also sees it is no longer current.
        revealCountdown.cancel();
        if (revealTick != null) {
            handler.removeCallbacks(revealTick);
            revealTick = null;
        }
    }

    private void updatePullBanner() {
        // Updates the banner immediately after a pull is used and always re-slides it while in the
        // foreground. Storing the count stops the next header from sliding it again.
        if (pullBanner == null) return;
        pullBanner.setNumber(store.packsLeft());
        lastBannerCount = store.packsLeft();
        if (foreground && ValueAnimator.areAnimatorsEnabled()) {
            pullBanner.setTranslationX(-dp(150));
            pullBanner.animate().translationX(0).setDuration(480).start();
        }
    }

    private void stopAmbientMotion() {
        // Stops the idle prompts, the stage's idle motion and the banner's slide-in.
        if (idlePrompts != null) idlePrompts.stop();
        if (stage != null) stage.stopIdleMotion();
        // A cancelled slide-in would leave the banner off screen, so it is put in place.
        if (pullBanner != null) { pullBanner.animate().cancel(); pullBanner.setTranslationX(0); }
    }

    private void startAmbientMotion() {
        // Motion resumes only in the foreground with nothing running and no dialog open.
        if (!foreground || isFinishing() || isDestroyed() || ripping || serverBusy
                || activeDialog != null && activeDialog.isShowing()) return;
        // Idle prompts run even with system animations off; only the stage's own idle motion also
        // needs animations enabled.
        if (screen.equals("Open") && idlePrompts != null) idlePrompts.start();
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        if (screen.equals("Open") && stage != null) stage.startIdleMotion();
    }

    private void cardStage(CardStore.Entry entry, int heightDp) {
        // Builds a card display for detail screens at the given height in dp. The local-mode
        // description marks the card as an example.
        PackStageView cardStage = new PackStageView(this, bitmap("booster.png"));
        cardStage.setCard(bitmap(card(entry).asset), true);
        cardStage.setContentDescription(card(entry).name + (remoteMode() ? "" : ", example card"));
        cardStage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        content.addView(cardStage, new LinearLayout.LayoutParams(-1, dp(heightDp)));
    }

    private CardCatalog.Card card(CardStore.Entry entry) {
        // Server cards are looked up by entry id in the snapshot. Everything else, including a
        // remote entry missing from the snapshot, uses the sample catalogue at the entry's index.
        if (remoteMode() && remoteSnapshot != null && remoteSnapshot.cards.containsKey(entry.id)) return remoteSnapshot.cards.get(entry.id);
        return CardCatalog.SAMPLES[entry.sampleIndex];
    }

    private void cardIdentity(CardStore.Entry entry) {
        // Adds the card's name and printing as centred lines below a stage.
        TextView title = text(card(entry).name, 22, WHITE, true);
        title.setGravity(Gravity.CENTER);
        add(content, title, 8, 5);
        TextView detail = text(card(entry).printing, 13, MUTED, false);
        detail.setGravity(Gravity.CENTER);
        add(content, detail, 0, 0);
    }

    // ---- Deck ----
    private void renderCollection() {
        LinearLayout top = row();
        top.addView(text("Deck", 31, WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
        // Select appears only when at least one card can still be sent.
        if (store.availableCount() > 0) {
            Button select = button(selecting ? "Done" : "Select", false, () -> { selecting = !selecting; render(); });
            select.setTextSize(13);
            top.addView(select, new LinearLayout.LayoutParams(dp(77), dp(44)));
        }
        add(pinned, top, 4, 4);
        LinearLayout prompt = row();
        prompt.addView(text(selecting ? "Choose the cards" : "Your pulls, together.", 14, MUTED, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        Button clear = textAction("Clear", () -> { if (mutate(() -> store.clearSelection())) render(); });
        // INVISIBLE rather than GONE keeps the Clear slot's width, so the prompt text does not
        // shift when a selection starts.
        clear.setVisibility(store.selectedIds().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        prompt.addView(clear, new LinearLayout.LayoutParams(dp(77), dp(44)));
        add(pinned, prompt, 0, 4);
        // The Send button shows while selecting or while anything is selected, and stays visible
        // but disabled at zero.
        if (selecting || !store.selectedIds().isEmpty()) {
            int n = store.selectedIds().size();
            Button send = button("Send selected (" + n + ")", true, () -> { if (!store.selectedIds().isEmpty()) go("Delivery"); });
            send.setEnabled(n > 0);
            send.setAlpha(n > 0 ? 1f : .5f);
            add(pinned, send, 0, 6);
            if (selecting) {
                LinearLayout selectionRow = row();
                selectionRow.addView(text(n + " selected", 13, MUTED, false), new LinearLayout.LayoutParams(0, -2, 1));
                Button all = textAction("Select all", () -> { if (mutate(() -> store.selectAll())) render(); });
                all.setTextSize(12);
                selectionRow.addView(all, new LinearLayout.LayoutParams(dp(95), dp(40)));
                add(pinned, selectionRow, 0, 0);
            }
        }
        if (store.owned().isEmpty()) {
            add(content, text("Your first pull is waiting.", 21, WHITE, true), 50, 20);
            add(content, button("Rip a card", true, () -> go("Open")), 0, 0);
            return;
        }
        List<CardStore.Entry> owned = store.owned();
        // Clamps the paging offset to the deck. For example, with 250 cards an offset of 300
        // becomes 249, which shows only the oldest card.
        deckOffset = Math.min(deckOffset, Math.max(0, owned.size() - 1));
        // Shows up to 100 cards, newest first, starting `deckOffset` cards from the end. For
        // example, 250 cards with offset 100 gives indices 149 down to 50, labelled 101–200 of
        // 250.
        int newestIndex = owned.size() - 1 - deckOffset;
        int firstVisible = Math.max(0, newestIndex - 99);
        // Cards go two per row: each row takes index i and i-1, stopping at firstVisible.
        for (int i = newestIndex; i >= firstVisible; i -= 2) {
            LinearLayout rowView = row();
            rowView.setGravity(Gravity.TOP);
            for (int j = i; j >= Math.max(firstVisible, i - 1); j--) {
                View tile = cardTile(owned.get(j));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (j != i) params.leftMargin = dp(12);
                rowView.addView(tile, params);
            }
            // A row with a single card gets an empty weighted spacer, so the lone tile keeps half
            // the width.
            if (rowView.getChildCount() == 1)
                rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            add(content, rowView, 0, 12);
        }
        if (owned.size() > 100) {
            add(content, text("Showing " + (deckOffset + 1) + "\u2013" + (owned.size() - firstVisible)
                    + " of " + owned.size() + " cards", 13, MUTED, false), 12, 10);
            // Newer moves the window 100 toward the newest card, down to 0. Older moves it 100
            // back, and the clamp above limits it on the next render.
            if (deckOffset > 0) add(content, button("Newer cards", false,
                    () -> { deckOffset = Math.max(0, deckOffset - 100); render(); }), 0, 8);
            if (firstVisible > 0) add(content, button("Older cards", false,
                    () -> { deckOffset += 100; render(); }), 0, 8);
        }
    }

    private View cardTile(CardStore.Entry entry) {
        LinearLayout tile = column();
        tile.setPadding(dp(8), dp(8), dp(8), dp(12));
        // A card counts as available only while the store says it can still be sent. Unavailable
        // cards stay visible but cannot be selected.
        boolean available = store.available(entry.id);
        boolean chosen = store.selectedIds().contains(entry.id);
        tile.setBackground(shape(chosen ? 0xFF231316 : PANEL, 12, chosen ? RED : LINE));
        ImageView image = new ImageView(this);
        image.setImageBitmap(thumbnail(card(entry).asset));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(card(entry).name);
        // The image height scales with screen width and stays within 145..220dp. For example, a
        // 360dp screen gives (360-70)*7/10 = 203dp, while 600dp would give 371 and is clamped to
        // 220.
        int tileHeight = Math.max(145, Math.min(220,
                (getResources().getConfiguration().screenWidthDp - 70) * 7 / 10));
        FrameLayout imageFrame = new FrameLayout(this);
        imageFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        if (selecting) {
            CheckBox check = new CheckBox(this);
            check.setButtonTintList(ColorStateList.valueOf(RED));
            // The box is checked before the listener is attached, so the initial state does not
            // fire a select.
            check.setChecked(chosen);
            check.setEnabled(available);
            check.setContentDescription("Select " + card(entry).name + ", " + card(entry).printing);
            check.setOnCheckedChangeListener((v, on) -> {
                if (mutate(() -> store.select(entry.id, on))) render();
            });
            imageFrame.addView(check, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.RIGHT));
        }
        tile.addView(imageFrame, new LinearLayout.LayoutParams(-1, dp(tileHeight)));
        add(tile, text(card(entry).name, 14, WHITE, true), 9, 4);
        add(tile, text(card(entry).printing, 11, MUTED, false), 0, 6);
        CardStore.Order order = store.orderForCard(entry.id);
        if (order != null) add(tile, text(order.method.equals("delivery") ? "Delivery requested" : "Collection requested", 11, MUTED, false), 0, 0);
        if (selecting) {
            // In selection mode a tap toggles only available cards, and others are dimmed with no
            // action. Outside it, a tap opens the card's detail screen.
            if (available) tile.setOnClickListener(v -> {
                if (mutate(() -> store.select(entry.id, !store.selectedIds().contains(entry.id)))) render();
            });
            else tile.setAlpha(.55f);
        } else {
            tile.setFocusable(true);
            tile.setOnClickListener(v -> { currentId = entry.id; go("Card"); });
        }
        return tile;
    }

    private void renderCard() {
        // A missing card sends the user back to Deck. The nested render then replaces this pass,
        // which render() detects.
        CardStore.Entry entry = store.find(currentId);
        if (entry == null) { go("My Cards"); return; }
        heading("Your card", null);
        cardStage(entry, 292);
        cardIdentity(entry);
        TextView status = text(store.available(entry.id) ? "Ready to send" : "Delivery requested", 12, MUTED, false);
        status.setGravity(Gravity.CENTER);
        add(content, status, 6, 16);
        add(content, button("Share this pull", true, () -> shareWin(entry)), 0, 8);
        if (store.available(entry.id)) {
            add(content, button("Select for delivery", false, () -> {
                // Selecting from here also turns on selection mode, so Deck opens with the
                // checkboxes showing.
                if (mutate(() -> store.select(entry.id, true))) { selecting = true; go("My Cards"); }
            }), 0, 8);
        }
    }

    private void thumbnails(List<CardStore.Entry> selected) {
        // Shows at most four thumbnails, followed by a "+n" count for the rest. For example, seven
        // cards show four images and "+3".
        LinearLayout strip = row();
        strip.setGravity(Gravity.CENTER);
        for (int i = 0; i < Math.min(4, selected.size()); i++) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(thumbnail(card(selected.get(i)).asset));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(card(selected.get(i)).name);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(62), dp(88));
            params.setMargins(dp(4), 0, dp(4), 0);
            strip.addView(image, params);
        }
        if (selected.size() > 4)
            strip.addView(text("+" + (selected.size() - 4), 14, MUTED, true));
        add(content, strip, 8, 10);
    }

    private List<CardStore.Entry> orderCards(CardStore.Order order) {
        // Ids that no longer match a card in the store are skipped, so the list can be shorter
        // than the order's id list.
        List<CardStore.Entry> cards = new ArrayList<>();
        for (String id : order.cardIds) {
            CardStore.Entry entry = store.find(id);
            if (entry != null) cards.add(entry);
        }
        return cards;
    }

    // ---- Delivery ----
    private void renderDelivery() {
        heading("Ship your cards", null);
        List<CardStore.Entry> selected = store.selectedCards();
        // With nothing selected, the form is replaced by a prompt that opens Deck in selection
        // mode.
        if (selected.isEmpty()) {
            add(content, text("Choose the cards you\u2019d like to send.", 16, MUTED, false), 35, 24);
            add(content, button("Choose cards", true, () -> { selecting = true; go("My Cards"); }), 0, 0);
            return;
        }
        thumbnails(selected);
        TextView summary = text(cards(selected.size()) + " selected \u00b7 one parcel", 13, MUTED, false);
        summary.setGravity(Gravity.CENTER);
        add(content, summary, 0, 8);
        add(content, textAction("Change selection", () -> { selecting = true; go("My Cards"); }), 0, 16);
        // With `remember` set, each keystroke saves a draft, and saved drafts override the stored
        // address when the form is rebuilt.
        AddressInputs address = new AddressInputs(content, true);
        LinearLayout wrapRow = row();
        wrapRow.setPadding(dp(12), dp(10), dp(12), dp(10));
        wrapRow.setBackground(shape(PANEL, 12, LINE));
        LinearLayout wrapText = column();
        add(wrapText, text("Gift wrap", 14, WHITE, true), 0, 4);
        add(wrapText, text("+50p per delivery", 12, MUTED, false), 0, 0);
        wrapRow.addView(wrapText, new LinearLayout.LayoutParams(0, -2, 1));
        Switch wrap = new Switch(this);
        wrap.setChecked(giftWrap);
        wrap.setContentDescription("Add gift wrap for 50 pence");
        wrapRow.addView(wrap);
        add(content, wrapRow, 18, 10);
        LinearLayout messageBox = column();
        // The gift message is stored on each change, so it survives rebuilds and restarts until a
        // delivery completes.
        field(messageBox, "Gift message (optional)", giftMessage, "gift-message", true, 240).addTextChangedListener(watcher(value -> {
            giftMessage = value;
            preferences.edit().putString("giftMessage", giftMessage).apply();
        }));
        messageBox.setVisibility(giftWrap ? View.VISIBLE : View.GONE);
        add(content, messageBox, 0, 0);
        LinearLayout totalRow = row();
        totalRow.addView(text("Delivery total", 14, MUTED, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView total = text(money(Pricing.deliveryTotal(giftWrap)), 18, WHITE, true);
        totalRow.addView(total);
        add(content, totalRow, 18, 18);
        // The listener is attached after the total label exists, so the price can update in place
        // without a re-render.
        wrap.setOnCheckedChangeListener((v, on) -> {
            giftWrap = on;
            preferences.edit().putBoolean("giftWrap", giftWrap).apply();
            messageBox.setVisibility(on ? View.VISIBLE : View.GONE);
            total.setText(money(Pricing.deliveryTotal(on)));
        });
        // Counts the available cards left out of this parcel. For example, 5 available with 2
        // selected reports 3 cards staying.
        int unused = store.availableCount() - selected.size();
        if (unused > 0) add(content, text(cards(unused) + " will stay in Deck for another delivery.", 12, MUTED, false), 0, 16);
        add(content, button("Review delivery", true, () -> {
            CardStore.Address saved = address.read();
            // read() returns null and focuses the first empty required field, so nothing is saved.
            // Drafts are cleared only after the address is stored.
            if (saved != null && mutate(() -> store.setAddress(saved))) {
                address.clearDraft();
                go("Review");
            }
        }), 0, 0);
    }

    private void renderAddress() {
        heading("Delivery address", "Where should this group go?");
        // This form starts from the stored address and does not save drafts. Clearing drafts
        // afterwards also removes any Delivery drafts, so that form reopens with the saved
        // address.
        AddressInputs address = new AddressInputs(content, false);
        add(content, button("Use this address", true, () -> {
            CardStore.Address saved = address.read();
            if (saved != null && mutate(() -> store.setAddress(saved))) {
                address.clearDraft();
                go(addressReturn);
            }
        }), 12, 0);
    }

    private void renderReview() {
        List<CardStore.Entry> selected = store.selectedCards();
        heading("Review delivery", "Just the cards you selected.");
        if (selected.isEmpty()) {
            add(content, button("Choose cards", true, () -> { selecting = true; go("My Cards"); }), 20, 0);
            return;
        }
        // The review needs a stored address; without one it sends the user back to Delivery to
        // enter it.
        if (store.address() == null) { go("Delivery"); return; }
        thumbnails(selected);
        add(content, menu("Deliver this group", store.address().display(), () -> { addressReturn = "Review"; go("Address"); }), 8, 14);
        summary(content, "Cards already purchased", cards(selected.size()));
        summary(content, "UK delivery", money(Pricing.DELIVERY_PENCE));
        summary(content, "Gift wrap", giftWrap ? "\u00a30.50" : "Not selected");
        summary(content, "Total", money(Pricing.deliveryTotal(giftWrap)));
        if (giftWrap && !giftMessage.trim().isEmpty()) add(content, text(giftMessage, 14, MUTED, false), 12, 12);
        add(content, text(remoteMode() ? "Test delivery \u00b7 saved to the owner portal. No real payment or postage is purchased."
                : "Test build \u00b7 no payment or delivery request is sent.", 12, MUTED, false), 20, 16);
        // One id per render of this screen, so repeated taps on the same screen pass the same id
        // to submitDemoOrder, while a re-render generates a new one.
        String requestId = UUID.randomUUID().toString();
        add(content, button(remoteMode() ? "Confirm test delivery" : "Confirm demo request", true, () -> {
            if (remoteMode()) {
                // The selection, address and gift options are copied on the main thread before the
                // request moves to the background thread.
                JSONArray ids = new JSONArray();
                for (CardStore.Entry entry : store.selectedCards()) ids.put(entry.id);
                CardStore.Address address = store.address();
                boolean wrap = giftWrap;
                String message = giftMessage;
                serverRequest("Saving test delivery\u2026", () -> backend.deliver(ids, address, wrap, message), snapshot -> {
                    applyRemote(snapshot);
                    // The server names the order it created, and finishDelivery() shows that
                    // order's confirmation.
                    orderId = snapshot.optString("completedOrderId");
                    finishDelivery();
                });
            } else if (mutate(() -> store.submitDemoOrder(requestId, giftWrap, giftMessage))) {
                orderId = requestId;
                finishDelivery();
            }
        }), 0, 8);
        add(content, button("Edit delivery", false, () -> go("Delivery")), 0, 0);
    }

    private void renderConfirmation() {
        // If the confirmed order cannot be found, the screen falls back to the order list.
        CardStore.Order order = store.order(orderId);
        if (order == null) { go("Orders"); return; }
        heading("You're all set", "Your selected cards, together.");
        add(content, text(orderReference(order), 22, WHITE, true), 30, 14);
        add(content, text(cards(order.cardIds.size()) + " \u00b7 delivery requested", 16, WHITE, false), 0, 14);
        orderCharges(order);
        add(content, text(remoteMode() ? "Test delivery saved to the owner portal. No real shipment is booked." : "Demo confirmation. No real order has been placed.", 13, MUTED, false), 20, 30);
        add(content, button("Choose more cards", true, () -> go("My Cards")), 0, 8);
        add(content, button("My orders", false, () -> go("Orders")), 0, 0);
    }

    private void renderOrders() {
        heading("My orders", "Each group has its own destination.");
        List<CardStore.Order> orders = store.orders();
        if (orders.isEmpty()) add(content, text("No deliveries requested yet.", 16, MUTED, false), 45, 0);
        // Lists orders newest first by walking the list backwards. Collection orders show a fixed
        // label instead of a postcode.
        for (int i = orders.size() - 1; i >= 0; i--) {
            CardStore.Order order = orders.get(i);
            add(content, menu(orderReference(order),
                    cards(order.cardIds.size()) + " \u00b7 " + (order.method.equals("delivery")
                            ? order.address.postcode : "Stall collection")
                            + "\n" + (remoteMode() ? remoteSnapshot.status(order.id) + " \u00b7 test" : "Requested \u00b7 demo"),
                    () -> { orderId = order.id; go("Order"); }), 0, 12);
        }
    }

    private void renderOrder() {
        // If the order is missing, the screen falls back to the list.
        CardStore.Order order = store.order(orderId);
        if (order == null) { go("Orders"); return; }
        heading("Order details", orderReference(order));
        thumbnails(orderCards(order));
        add(content, text(order.method.equals("delivery") ? "Delivery requested" : "Earlier collection request", 21, WHITE, true), 18, 12);
        add(content, text(order.method.equals("delivery") ? order.address.display() : "Collection request saved by an earlier preview", 15, MUTED, false), 0, 20);
        orderCharges(order);
        if (!order.message.isEmpty()) add(content, text(order.message, 14, MUTED, false), 14, 10);
        add(content, text(remoteMode() ? "Test order \u00b7 " + remoteSnapshot.status(order.id) + (remoteSnapshot.tracking(order.id).isEmpty() ? "" : " \u00b7 " + remoteSnapshot.tracking(order.id)) : "Demo order \u00b7 no real delivery has been requested.", 12, MUTED, false), 18, 20);
        // Remote tickets link an order by its server id; local tickets link it by its printed
        // reference.
        add(content, button("Get support for this order", true, () -> newTicket(remoteMode() ? order.id : order.reference())), 0, 0);
    }

    private void orderCharges(CardStore.Order order) {
        // Adds the order's delivery, gift wrap and total lines; zero gift wrap reads "Not
        // selected".
        summary(content, "Delivery", money(order.deliveryPence));
        summary(content, "Gift wrap", order.giftWrapPence > 0 ? money(order.giftWrapPence) : "Not selected");
        summary(content, "Total", money(order.totalPence()));
    }

    // ---- Support ----
    private void renderSupport() {
        heading("Support", "Your conversations with ObdaRa.");
        add(content, button("New support ticket", true, () -> newTicket("")), 0, 24);
        add(content, text("My tickets", 17, WHITE, true), 0, 12);
        List<CardStore.Ticket> tickets = store.tickets();
        if (tickets.isEmpty()) {
            add(content, text("No tickets yet", 21, WHITE, true), 45, 10);
            add(content, text("Need a hand? Start a ticket above.", 14, MUTED, false), 0, 0);
        }
        // Tickets appear newest first. Each row opens its own ticket by id.
        for (int i = tickets.size() - 1; i >= 0; i--) {
            CardStore.Ticket ticket = tickets.get(i);
            add(content, menu(ticket.subject, ticket.reference() + " \u00b7 Open\nAwaiting ObdaRa reply", () -> { ticketId = ticket.id; go("Ticket"); }), 0, 12);
        }
        add(content, text("Test build: tickets are saved only on this device and are not sent to ObdaRa.", 12, MUTED, false), 24, 0);
    }

    private void newTicket(String origin) {
        // Starts a fresh draft. The order field is prefilled with the origin, which is empty when
        // started from the Support screen.
        preferences.edit()
                .putString("ticket-draft-order", origin).putString("ticket-draft-subject", "")
                .putString("ticket-draft-message", "").apply();
        go("New ticket");
    }

    private void renderNewTicket() {
        heading("New ticket", null);
        add(content, text("Topic", 13, MUTED, false), 8, 7);
        Spinner spinner = new Spinner(this);
        String[] options = {"Delivery", "Pack opening", "Payment", "Something else"};
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
        spinner.setBackground(shape(PANEL, 10, LINE));
        content.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
        EditText order = field(content, "Order reference (optional)", preferences.getString("ticket-draft-order", ""), "ticket-order", false, 100);
        EditText subject = field(content, "Subject", preferences.getString("ticket-draft-subject", ""), "ticket-subject", false, 100);
        EditText body = field(content, "Message", preferences.getString("ticket-draft-message", ""), "ticket-message", true, 2000);
        // Each field saves its draft on every change, so a rebuilt or restarted form keeps its
        // text.
        order.addTextChangedListener(watcher(value -> preferences.edit().putString("ticket-draft-order", value).apply()));
        subject.addTextChangedListener(watcher(value -> preferences.edit().putString("ticket-draft-subject", value).apply()));
        body.addTextChangedListener(watcher(value -> preferences.edit().putString("ticket-draft-message", value).apply()));
        add(content, text(remoteMode() ? "Your test ticket will appear in the owner portal." : "Preview only \u00b7 tickets and messages stay on this device.", 12, MUTED, false), 15, 16);
        // One id per render, reused if Create is tapped again on the same screen after a failed
        // save.
        String ticketRequestId = UUID.randomUUID().toString();
        add(content, button(remoteMode() ? "Create test ticket" : "Create demo ticket", true, () -> {
            if (remoteMode()) {
                // The text is read on the main thread before the request runs; the remote call
                // takes the subject, message and order text.
                String subjectText = subject.getText().toString(), messageText = body.getText().toString(), orderText = order.getText().toString();
                serverRequest("Sending test ticket\u2026", () -> backend.ticket(subjectText, messageText, orderText), snapshot -> {
                    applyRemote(snapshot);
                    ticketId = snapshot.optString("completedTicketId");
                    // Only the subject and message drafts are removed. The order draft is
                    // overwritten the next time a ticket starts.
                    preferences.edit().remove("ticket-draft-subject").remove("ticket-draft-message").apply();
                    screen = "Ticket";
                    if (foreground) render();
                });
            } else if (mutate(() -> store.createTicket(ticketRequestId, subject.getText().toString(),
                    spinner.getSelectedItem().toString(), order.getText().toString(), body.getText().toString()))) {
                ticketId = ticketRequestId;
                preferences.edit().remove("ticket-draft-subject").remove("ticket-draft-message").apply();
                go("Ticket");
            }
        }), 0, 0);
    }

    private void renderTicket() {
        CardStore.Ticket ticket = store.ticket(ticketId);
        if (ticket == null) { go("Support"); return; }
        heading("Your ticket", ticket.reference() + " \u00b7 Open");
        add(content, text(ticket.subject, 23, WHITE, true), 6, 10);
        add(content, text(ticket.topic + (ticket.orderReference.isEmpty() ? "" : " \u00b7 " + ticket.orderReference), 13, MUTED, false), 0, 20);
        // In remote mode the sender label is looked up by the message's position in the list;
        // local messages are all shown as "You".
        int displayedMessageIndex = 0;
        for (CardStore.Message message : ticket.messages()) {
            String sender = remoteMode() && remoteSnapshot != null ? remoteSnapshot.sender(ticket.id, displayedMessageIndex++) : "You";
            LinearLayout entry = column();
            entry.setBackground(shape(0xFF24151B, 14, 0xFF4F252F));
            entry.setPadding(dp(15), dp(15), dp(15), dp(15));
            add(entry, text(sender, 11, 0xFFD29FA7, false), 0, 8);
            add(entry, text(message.body, 15, WHITE, false), 0, 0);
            add(content, entry, 0, 12);
        }
        // Remote tickets get a refresh button, and local tickets get a static waiting note.
        add(content, remoteMode() ? button("Refresh conversation", false, this::refreshRemote) : text("Awaiting a reply from ObdaRa", 12, MUTED, false), 8, 14);
        // A reply box with no saved draft, so unsent text is lost on rebuild unless
        // refreshRemote() restores it.
        EditText message = field(content, "Add a message", "", "ticket-reply", true, 2000);
        add(content, button(remoteMode() ? "Send message" : "Add demo message", true, () -> {
            if (remoteMode()) {
                String reply = message.getText().toString();
                serverRequest("Sending message\u2026", () -> backend.reply(ticket.id, reply), snapshot -> {
                    applyRemote(snapshot);
                    if (foreground) render();
                });
            } else if (mutate(() -> store.reply(ticket.id, message.getText().toString()))) render();
        }), 8, 14);
        add(content, text(remoteMode() ? "Test conversation \u00b7 latest 20 messages are synced." : "Preview conversation \u00b7 no message is sent.", 12, MUTED, false), 0, 0);
    }

    // ---- Account ----
    private void renderAccount() {
        // The first menu opens the connection sheet, showing the server address when connected.
        add(content, menu(remoteMode() ? "Cloudflare test server" : "Connect test server",
                remoteMode() ? backend.url() : "Use uploaded cards and synced test records", this::showConnection), 4, 14);
        if (remoteMode()) add(content, button("Refresh from server", false, this::refreshRemote), 0, 12);
        heading("Your account", "Collector");
        add(content, menu("Deck", "Your saved pulls", () -> go("My Cards")), 12, 10);
        add(content, menu("My orders", "Your deliveries", () -> go("Orders")), 0, 10);
        add(content, menu("My address", "Manage delivery details", () -> { addressReturn = "Account"; go("Address"); }), 0, 10);
        add(content, menu("Support tickets", "Messages with ObdaRa", () -> go("Support")), 0, 20);
        LinearLayout soundRow = row();
        soundRow.setPadding(dp(13), dp(12), dp(13), dp(12));
        soundRow.setBackground(shape(PANEL, 12, LINE));
        soundRow.addView(text("Opening sound", 15, WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
        Switch sound = new Switch(this);
        sound.setChecked(soundEnabled);
        sound.setContentDescription("Opening sound");
        // Turning the sound off also stops any sound already playing.
        sound.setOnCheckedChangeListener((toggle, enabled) -> {
            soundEnabled = enabled;
            preferences.edit().putBoolean("openingSound", enabled).apply();
            if (!enabled && openingSound != null) openingSound.stop();
        });
        soundRow.addView(sound);
        add(content, soundRow, 0, 10);
        add(content, text(remoteMode() ? "ObdaRa 0.4.0 \u00b7 " + backend.label()
                + "\nConnected to the test server. Card stock, Deck, deliveries and support sync with the owner portal. Test payments only; no bank card is charged."
                : "ObdaRa 0.4.0 test build\nOffline sample mode. Connect your Cloudflare test server above to use uploaded cards and synced deliveries/support. No real payment is taken.", 13, MUTED, false), 16, 0);
    }

    /**
     * Remote mode holds only while a backend exists and reports a connection; local mode is the
     * default.
     */
    private boolean remoteMode() { return backend != null && backend.connected(); }

    private void applyRemote(JSONObject snapshot) {
        try {
            // Pending local state carries into the new snapshot only when the previous snapshot
            // belongs to the same customer. A different account or the first sync passes null.
            RemoteSnapshot parsed = RemoteSnapshot.read(snapshot, remoteSnapshot != null
                    && remoteSnapshot.raw.getJSONObject("account").getString("customerId")
                    .equals(snapshot.getJSONObject("account").getString("customerId")) ? store : null);
            // Both the raw snapshot and the local store are committed synchronously before the
            // fields change, so a failed write leaves the shown data as it was.
            if (!preferences.edit().putString("serverSnapshot", snapshot.toString())
                    .putString("serverLocal", parsed.store.encode()).commit())
                throw new IOException("Could not save the display cache.");
            remoteSnapshot = parsed; store = parsed.store;
        } catch (Exception e) { throw new IllegalStateException("Could not update the server display. Refresh before trying again.", e); }
    }

    private void serverRequest(String label, Callable<JSONObject> request, Consumer<JSONObject> success) {
        // One request at a time, and never during an opening.
        if (serverBusy || ripping) return;
        serverBusy = true;
        stopAmbientMotion();
        if (ripButton != null) { ripButton.setEnabled(false); ripButton.setAlpha(.6f); }
        toast(label);
        // The generation is captured now, so a result that arrives after a disconnect or destroy
        // is dropped.
        int generation = serverGeneration;
        network.execute(() -> {
            try {
                JSONObject snapshot = request.call();
                handler.post(() -> {
                    if (generation != serverGeneration || isDestroyed()) return;
                    // `serverBusy` is cleared before the success handler runs, because handlers
                    // call go() and button actions that refuse while it is set.
                    serverBusy = false;
                    try { success.accept(snapshot); }
                    catch (RuntimeException e) {
                        toast(e.getMessage() == null ? "Could not update the app. Refresh and retry." : e.getMessage());
                        if (foreground) render();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (generation != serverGeneration || isDestroyed()) return;
                    serverBusy = false;
                    String message = e.getMessage();
                    // A 401 status gets a reconnect hint; other errors show their own message or a
                    // generic retry message.
                    if (e instanceof BackendClient.ApiError && ((BackendClient.ApiError) e).status == 401)
                        message = "Your test session expired or was revoked. Reconnect in Account.";
                    else if (message == null) message = "Connection failed. Retry the same action.";
                    toast(message);
                    if (foreground) render();
                });
            }
        });
    }

    private void refreshRemote() {
        if (!remoteMode()) return;
        serverRequest("Refreshing test records\u2026", () -> backend.refresh(), snapshot -> {
            // Text typed into the fields, such as an address or a reply, is put back into the
            // rebuilt fields by their ids.
            SparseArray<Parcelable> typed = new SparseArray<>();
            content.saveHierarchyState(typed);
            applyRemote(snapshot);
            // The restore runs only after a render, so the saved text goes back into the rebuilt
            // fields with matching ids.
            if (foreground) { render(); content.restoreHierarchyState(typed); }
        });
    }

    private void showConnection() {
        LinearLayout body = sheetContent("Cloudflare test server");
        add(body, text("Use the Worker address and tester code from your owner portal. This connects to test stock and cannot charge a real payment.", 14, MUTED, false), 0, 8);
        EditText url = field(body, "Server address", backend.url(), "server-url", false, 300);
        url.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        EditText code = field(body, "Tester code", "", "server-code", false, 150);
        code.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        Dialog dialog = bottomSheet(body);
        add(body, button(remoteMode() ? "Reconnect" : "Connect", true, () -> {
            String serverUrl = url.getText().toString(), serverCode = code.getText().toString();
            // An empty tester code keeps the sheet open with a hint instead of sending a request.
            if (serverCode.trim().isEmpty()) { toast("Paste the tester code from the owner portal."); return; }
            dialog.dismiss();
            serverRequest("Connecting to your test server\u2026", () -> backend.connect(serverUrl, serverCode), snapshot -> {
                // A successful connect leaves selection mode, returns to Open and drops every
                // cached bitmap, so photos are decoded again for the new connection.
                applyRemote(snapshot); screen = "Open"; selecting = false; images.evictAll();
                if (foreground) render();
            });
        }), 20, 8);
        if (remoteMode()) add(body, button("Disconnect test server", false, () -> {
            // Disconnecting bumps the generation to drop late results, deletes the cached snapshot
            // and reloads the local deck saved under "cards".
            serverGeneration++; backend.disconnect(); remoteSnapshot = null;
            preferences.edit().remove("serverSnapshot").remove("serverLocal").apply();
            store = CardStore.decode(preferences.getString("cards", "")); images.evictAll();
            selecting = false; screen = "Open"; dialog.dismiss(); render();
        }), 0, 8);
        activeDialog = dialog; dialog.show();
    }

    private void remoteRip() {
        // Only from Open and while idle. The server picks and records the card before any
        // animation plays.
        if (ripping || serverBusy || !screen.equals("Open")) return;
        serverRequest("Loading your pull\u2026", () -> backend.open(), snapshot -> {
            applyRemote(snapshot); currentId = snapshot.optString("openedCardId");
            CardStore.Entry entry = store.find(currentId);
            // A snapshot without the opened card throws, and serverRequest() shows the message as
            // a toast.
            if (entry == null) throw new IllegalStateException("Your pull is saved. Refresh Deck to view it.");
            // If the app went to the background or the stage is gone, the animation is skipped.
            // The pull is already saved on the server and appears in Deck.
            if (!foreground) { screen = "Open"; return; }
            if (stage == null) { screen = "My Cards"; render(); return; }
            stage.setCard(bitmap(card(entry).asset), false); ripping = true; stopAmbientMotion();
            if (ripButton != null) { ripButton.setEnabled(false); ripButton.setAlpha(.65f); }
            updatePullBanner();
            if (soundEnabled && openingSound != null && ValueAnimator.areAnimatorsEnabled()) openingSound.play();
            stage.rip(() -> {
                if (openingSound != null) openingSound.stop();
                if (isDestroyed() || isFinishing()) return;
                // The server has already recorded the opening, so completion only switches to
                // Reveal; nothing is saved here.
                ripping = false; screen = "Reveal"; render();
            });
        });
    }

    private void finishDelivery() {
        // Gift wrap and message reset after every completed delivery, so the next parcel starts
        // without them.
        giftWrap = false; giftMessage = ""; preferences.edit().putBoolean("giftWrap", false).putString("giftMessage", "").apply();
        selecting = false; screen = "Confirmation"; if (foreground) render();
    }

    private String orderReference(CardStore.Order order) {
        // Remote references use the last eight characters of the id in upper case. For example,
        // "abc123def456" becomes "RP-TEST-23DEF456", and shorter ids are used whole.
        return remoteMode() ? "RP-TEST-" + order.id.substring(Math.max(0, order.id.length() - 8)).toUpperCase(Locale.ROOT) : order.reference();
    }

    // ---- Navigation ----
    private View navigation() {
        // Maps each screen to the dock button it highlights; Support, Account and ticket screens
        // highlight none.
        String active = screen.equals("Open") || screen.equals("Reveal") ? "Open"
                : screen.equals("My Cards") || screen.equals("Card") ? "My Cards"
                : screen.equals("Delivery") || screen.equals("Address") || screen.equals("Review")
                || screen.equals("Orders") || screen.equals("Order") || screen.equals("Confirmation") ? "Delivery" : "";
        FrameLayout dock = new FrameLayout(this);
        dock.setBackgroundColor(BG);
        dock.setClipChildren(false);
        dock.setClipToPadding(false);
        View shelf = new View(this);
        shelf.setBackgroundColor(0xFF111014);
        dock.addView(shelf, new FrameLayout.LayoutParams(-1, dp(83), Gravity.BOTTOM));
        View shelfEdge = new View(this);
        shelfEdge.setBackgroundColor(0xFF30232A);
        FrameLayout.LayoutParams edgeParams = new FrameLayout.LayoutParams(-1, dp(1));
        edgeParams.topMargin = dp(42);
        dock.addView(shelfEdge, edgeParams);
        ArcadeButton left = new ArcadeButton(this, 1, "Deck", "layers");
        left.setActive(active.equals("My Cards"));
        // Opening Deck from the dock always leaves selection mode.
        left.setOnClickListener(v -> { selecting = false; go("My Cards"); });
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(dp(70), dp(58), Gravity.LEFT | Gravity.TOP);
        leftParams.leftMargin = dp(18); leftParams.topMargin = dp(54);
        dock.addView(left, leftParams);
        ArcadeButton right = new ArcadeButton(this, 1, "Ship", "truck");
        right.setActive(active.equals("Delivery"));
        right.setOnClickListener(v -> go("Delivery"));
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(dp(70), dp(58), Gravity.RIGHT | Gravity.TOP);
        rightParams.rightMargin = dp(18); rightParams.topMargin = dp(54);
        dock.addView(right, rightParams);
        // The rip button is enlarged 1.42 times around a pivot near its bottom, so it rises above
        // the shelf. On Reveal it is drawn latched and pushed down 4dp.
        ripButton = new ArcadeButton(this, 0, "Rip", "sparkles");
        ripButton.setActive(active.equals("Open"));
        ripButton.setLatched(screen.equals("Reveal"));
        ripButton.setPivotX(dp(41));
        ripButton.setPivotY(dp(67));
        ripButton.setScaleX(1.42f);
        ripButton.setScaleY(1.42f);
        ripButton.setRotation(-5f);
        ripButton.setTranslationY(screen.equals("Reveal") ? dp(4) : 0);
        if (Build.VERSION.SDK_INT >= 30) {
            ripButton.setStateDescription(screen.equals("Reveal") ? "Pressed" : "Ready");
        }
        // This listener is not wrapped by button(), so the ripping and busy checks happen in
        // openOrBuy() and go().
        ripButton.setOnClickListener(v -> {
            if (screen.equals("Open")) openOrBuy();
            else go("Open");
        });
        FrameLayout.LayoutParams ripParams = new FrameLayout.LayoutParams(dp(82), dp(67), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        ripParams.topMargin = dp(42);
        dock.addView(ripButton, ripParams);
        return dock;
    }

    private View menu(String title, String detail, Runnable action) {
        // Builds a tappable panel with a title, a muted detail and a chevron; the labels take the
        // remaining width.
        LinearLayout menu = row();
        menu.setPadding(dp(13), dp(15), dp(12), dp(15));
        menu.setBackground(shape(PANEL, 12, LINE));
        LinearLayout labels = column();
        add(labels, text(title, 15, WHITE, true), 0, 5);
        add(labels, text(detail, 12, MUTED, false), 0, 0);
        menu.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        menu.addView(new AppIconView(this, "chevron", MUTED, false), new LinearLayout.LayoutParams(dp(15), dp(15)));
        menu.setFocusable(true);
        menu.setOnClickListener(v -> action.run());
        return menu;
    }

    private void summary(LinearLayout parent, String label, String value) {
        // Adds a label and value row followed by a 1dp divider line.
        LinearLayout line = row();
        line.setPadding(0, dp(14), 0, dp(14));
        line.addView(text(label, 13, MUTED, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = text(value, 14, WHITE, true);
        amount.setGravity(Gravity.RIGHT);
        line.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        add(parent, line, 0, 0);
        View divider = new View(this);
        divider.setBackgroundColor(LINE);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    private interface TextChanged { void changed(String value); }

    private final class AddressInputs {
        /**
         * Reads and writes the five address fields. The draft keys keep the same order as the
         * labels and inputs arrays.
         */
        final EditText name, line, line2, town, postcode;
        final String[] draftKeys = {"name", "line", "line2", "town", "postcode"};
        AddressInputs(LinearLayout parent, boolean remember) {
            CardStore.Address address = store.address();
            String[] initial = address == null ? new String[] {"", "", "", "", ""}
                    : new String[] {address.name, address.line, address.line2, address.town, address.postcode};
            String[] labels = {"Full name", "Address line 1", "Address line 2 (optional)", "Town / city", "Postcode"};
            EditText[] inputs = new EditText[labels.length];
            for (int i = 0; i < labels.length; i++) {
                String key = "address-draft-" + draftKeys[i], value = initial[i];
                int maxLength = i == 0 || i == 3 ? 100 : i == 4 ? 20 : 180;
                // With `remember`, a saved draft wins over the stored address value, and each
                // change writes the draft back.
                inputs[i] = field(parent, labels[i], remember ? preferences.getString(key, value) : value,
                        "address-" + draftKeys[i], false, maxLength);
                if (remember) inputs[i].addTextChangedListener(watcher(changed ->
                        preferences.edit().putString(key, changed).apply()));
            }
            name = inputs[0]; line = inputs[1]; line2 = inputs[2]; town = inputs[3]; postcode = inputs[4];
            postcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            name.setAutofillHints("name"); line.setAutofillHints("postalAddress"); postcode.setAutofillHints("postalCode");
            // The country field is fixed and read-only, and read() ignores it.
            EditText country = field(parent, "Country", "United Kingdom", "address-country", false, 30);
            country.setKeyListener(null); country.setFocusable(false);
            country.setTextColor(0xFFC9C6CF);
            country.setBackground(shape(0xFF25232C, 10, LINE));
            country.setContentDescription("Country: United Kingdom, read only");
        }
        CardStore.Address read() {
            // The second address line is optional; the other four must contain more than
            // whitespace.
            EditText[] required = {name, line, town, postcode};
            for (EditText input : required) if (input.getText().toString().trim().isEmpty()) {
                input.requestFocus(); toast("Complete your delivery address."); return null;
            }
            return new CardStore.Address(name.getText().toString(), line.getText().toString(), line2.getText().toString(),
                    town.getText().toString(), postcode.getText().toString().toUpperCase(Locale.UK));
        }
        void clearDraft() {
            // Removes all five address drafts in one apply().
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : draftKeys) editor.remove("address-draft-" + key);
            editor.apply();
        }
    }

    private EditText field(LinearLayout parent, String label, String value, String fieldId,
                           boolean multiline, int maxLength) {
        TextView labelText = text(label, 13, MUTED, false);
        add(parent, labelText, 15, 7);
        EditText input = new EditText(this);
        // The id comes from the field name, masked to 24 bits so it is non-negative. The same name
        // gives the same id on every render, which lets saved view state be restored into rebuilt
        // fields.
        input.setId(fieldId.hashCode() & 0x00ffffff);
        labelText.setLabelFor(input.getId());
        input.setText(value);
        input.setTextSize(16);
        input.setTextColor(WHITE);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setBackground(shape(PANEL, 10, LINE));
        // Multi-line fields get line breaks, and single-line fields capitalise sentences.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiline
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        input.setSingleLine(!multiline);
        if (multiline) { input.setMinLines(2); input.setMaxLines(5); input.setGravity(Gravity.TOP); }
        // The length filter rejects typing or pasting beyond `maxLength` characters.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        add(parent, input, 0, 0);
        return input;
    }

    private TextWatcher watcher(TextChanged callback) {
        // Reports the field's full text on every change. Callers attach it after setText(), so the
        // initial value is not reported.
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                callback.changed(s.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        };
    }

    private boolean mutate(Runnable change) {
        // The encoded store is kept as a rollback copy, and the preference key matches the current
        // mode.
        String before = store.encode(), key = remoteMode() ? "serverLocal" : "cards";
        try {
            change.run();
            // commit() writes synchronously. On failure the store is rebuilt from the copy and the
            // old text is written back, so memory and disk agree.
            if (!preferences.edit().putString(key, store.encode()).commit()) {
                store = CardStore.decode(before); preferences.edit().putString(key, before).commit();
                toast("Could not save. Check device storage and try again.");
                return false;
            }
            return true;
        } catch (IllegalArgumentException | IllegalStateException e) {
            store = CardStore.decode(before); toast(e.getMessage()); return false;
        }
    }

    public static int giftWrapCharge(boolean available, boolean selected) {
        return Pricing.giftWrapCharge(available, selected);
    }

    /**
     * Formats pence as pounds with two decimals. For example, 250 becomes "£2.50" and 5 becomes
     * "£0.05".
     */
    private String money(int pence) { return String.format(Locale.UK, "\u00a3%.2f", pence / 100.0); }
    private String packs(int n) { return n + (n == 1 ? " pack" : " packs"); }
    private String cards(int n) { return n + (n == 1 ? " card" : " cards"); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void shareWin(CardStore.Entry entry) {
        if (entry == null) return;
        CardCatalog.Card card = card(entry);
        Bitmap image;
        // The image passes a flag for local mode, alongside a full-size photo.
        try { image = WinImage.render(this, bitmap(card.asset), card, !remoteMode()); }
        catch (IllegalStateException e) { toast(e.getMessage()); return; }
        File file;
        try {
            File folder = new File(getCacheDir(), "shares");
            if (!folder.exists() && !folder.mkdirs()) throw new IOException("Could not prepare image");
            // Each share gets a fresh random PNG name in the cache "shares" folder, so earlier
            // images are not overwritten.
            file = new File(folder, "obdara-" + UUID.randomUUID() + ".png");
            try (OutputStream stream = new FileOutputStream(file)) {
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("Could not create image");
            }
        } catch (IOException e) {
            Toast.makeText(this, "Could not create your image. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        LinearLayout body = sheetContent("Share your pull");
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(image);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("ObdaRa share image: " + card.name
                + (remoteMode() ? "." : ". Example card."));
        body.addView(preview, new LinearLayout.LayoutParams(-1, dp(325)));
        add(body, text("PNG \u00b7 ready to upload", 13, MUTED, false), 12, 18);
        Dialog dialog = bottomSheet(body);
        add(body, button("Share image", true, () -> {
            // The share uses a content URI under the package's ".shares" authority, which names
            // the cached file. Read permission is granted through both the flag and the clip data.
            Uri uri = new Uri.Builder().scheme("content")
                    .authority(getPackageName() + ".shares").appendPath(file.getName()).build();
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TITLE, "ObdaRa pull");
            send.putExtra(Intent.EXTRA_TEXT, "ObdaRa pull: " + card.name);
            send.setClipData(ClipData.newUri(getContentResolver(), "ObdaRa pull", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(Intent.createChooser(send, "Share your pull")); }
            catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, "Save the image to upload it from your photos.", Toast.LENGTH_LONG).show();
            }
        }), 0, 8);
        add(body, button("Save image", false, () -> saveWinImage(file)), 0, 8);
        add(body, textAction("Back to card", dialog::dismiss), 0, 0);
        dialog.show();
    }

    private void saveWinImage(File source) {
        // Before API 29 the user picks a destination, and the file name is stored in preferences
        // so the result handler can find the file even if the activity is recreated.
        if (Build.VERSION.SDK_INT < 29) {
            preferences.edit().putString("pendingShareSave", source.getName()).apply();
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png");
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.putExtra(Intent.EXTRA_TITLE, source.getName());
            startActivityForResult(create, 2201);
            return;
        }
        Uri saved = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ObdaRa");
            // The row is inserted as pending, so it is hidden from other apps while the bytes are
            // written, and it is published afterwards.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            saved = getContentResolver().insert(MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (saved == null) throw new IOException("Could not save image");
            writeImage(source, saved);
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(saved, values, null, null);
            Toast.makeText(this, "Saved to your photos", Toast.LENGTH_SHORT).show();
        } catch (IOException | SecurityException e) {
            // A failed save deletes the half-written row; a failure during that delete is ignored.
            if (saved != null) try { getContentResolver().delete(saved, null, null); } catch (RuntimeException ignored) {}
            Toast.makeText(this, "Could not save the image. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the save-image request is handled here. The stored name is read and removed
        // whatever the result, so it cannot leak into a later save.
        if (requestCode != 2201) return;
        String sourceName = preferences.getString("pendingShareSave", "");
        preferences.edit().remove("pendingShareSave").apply();
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The stored name is resolved inside the cache "shares" folder before its bytes
                // are copied to the chosen document.
                writeImage(ShareFiles.resolve(new File(getCacheDir(), "shares"), sourceName), data.getData());
                Toast.makeText(this, "Image saved", Toast.LENGTH_SHORT).show();
            } catch (IOException | SecurityException e) {
                Toast.makeText(this, "Could not save. Open Share this pull and try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void writeImage(File source, Uri destination) throws IOException {
        // Copies the file in 16 KiB chunks and closes both streams. A null output stream is
        // reported as an IOException.
        try (InputStream input = new FileInputStream(source);
             OutputStream output = getContentResolver().openOutputStream(destination)) {
            if (output == null) throw new IOException("Could not open the image destination");
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        }
    }

    /**
     * Full-size photos aim for a 1600px longest side.
     */
    private Bitmap bitmap(String asset) { return photoBitmap(asset, 1600); }

    /**
     * Thumbnails aim for a 512px longest side.
     */
    private Bitmap thumbnail(String asset) { return photoBitmap(asset, 512); }

    private Bitmap photoBitmap(String asset, int target) {
        // Remote photos are cached once per target size. Bundled assets are decoded at full size
        // whatever the target, so both calls share one cache entry.
        String cacheKey = asset + (asset.startsWith("remote/") ? ":" + target : "");
        Bitmap cached = images.get(cacheKey);
        if (cached != null) return cached;
        try {
            if (asset.startsWith("remote/")) {
                File local = new File(getFilesDir(), asset);
                // The canonical path must lie inside files/remote, so a name with ".." cannot read
                // outside it.
                if (!local.getCanonicalPath().startsWith(
                        new File(getFilesDir(), "remote").getCanonicalPath() + File.separator))
                    throw new IOException("Invalid photo path");
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(local.getPath(), bounds);
                int sampleSize = 1;
                // The sample size doubles until the decoded image has at most 4 million pixels and
                // its longest side fits the target. For example, 4000×3000 at target 1600 needs 4
                // (1000×750), and at target 512 it needs 8 (500×375).
                while ((long) bounds.outWidth * bounds.outHeight / ((long) sampleSize * sampleSize)
                        > 4_000_000L || Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > target)
                    sampleSize *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                cached = BitmapFactory.decodeFile(local.getPath(), options);
            } else try (InputStream in = getAssets().open(asset)) {
                cached = BitmapFactory.decodeStream(in);
            }
            // A null decode becomes an IllegalStateException carrying this message. mutate(),
            // render(), shareWin() and the serverRequest success path show that message as a toast.
            if (cached == null) throw new IOException("Card photo could not be loaded. Refresh the server connection.");
            images.put(cacheKey, cached);
            return cached;
        } catch (IOException e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    private LinearLayout sheetContent(String title) {
        // Creates the padded, rounded panel that bottomSheet() wraps, with the given title at the
        // top.
        LinearLayout body = column();
        body.setPadding(dp(22), dp(24), dp(22), dp(28));
        body.setBackground(shape(PANEL, 24, LINE));
        add(body, text(title, 24, WHITE, true), 0, 20);
        return body;
    }

    private Dialog bottomSheet(LinearLayout body) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.addView(body);
        dialog.setContentView(scroll);
        dialog.setOnDismissListener(ignored -> {
            if (activeDialog == dialog) activeDialog = null;
            startAmbientMotion();
        });
        // Layout is applied when the dialog shows: full width, at the bottom, dimmed behind and
        // resized for the keyboard. Showing also registers the sheet as active and pauses idle
        // motion.
        dialog.setOnShowListener(ignored -> {
            activeDialog = dialog;
            stopAmbientMotion();
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(.65f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
        return dialog;
    }

    /**
     * Vertical stack with default gravity.
     */
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    /**
     * Horizontal rows centre their children vertically by default.
     */
    private LinearLayout row() { LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); return h; }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(sp);
        label.setTextColor(color);
        // Bold text uses the black sans-serif family; the rest uses regular sans-serif.
        label.setTypeface(Typeface.create(bold ? "sans-serif-black" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(3), 1);
        return label;
    }

    private Button button(String labelText, boolean primary, Runnable action) {
        Button result = new Button(this);
        result.setText(labelText);
        result.setAllCaps(false);
        result.setTextSize(16);
        result.setTextColor(WHITE);
        result.setTypeface(Typeface.DEFAULT_BOLD);
        result.setMinHeight(dp(48));
        result.setMinimumHeight(dp(48));
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setPadding(dp(8), dp(10), dp(8), dp(10));
        result.setStateListAnimator(null);
        result.setBackground(shape(primary ? RED : PANEL, 14, primary ? RED : LINE));
        // Every button made here does nothing during an opening or a server request. Calling
        // setOnClickListener later replaces this guard.
        result.setOnClickListener(v -> { if (!ripping && !serverBusy) action.run(); });
        return result;
    }

    private Button textAction(String labelText, Runnable action) {
        // Keeps button()'s guarded click handling but shows as plain red text with a 40dp minimum
        // height.
        Button result = button(labelText, false, action);
        result.setTextColor(0xFFFF727A);
        result.setTextSize(13);
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setMinimumHeight(dp(40));
        result.setMinHeight(dp(40));
        return result;
    }

    private GradientDrawable shape(int background, int cornerDp, int borderColor) {
        // Rounded rectangle with a 1dp border; corners are given in dp.
        GradientDrawable value = new GradientDrawable();
        value.setColor(background);
        value.setCornerRadius(dp(cornerDp));
        value.setStroke(dp(1), borderColor);
        return value;
    }

    private void add(LinearLayout parent, View child, int topDp, int bottomDp) {
        // Children fill the parent's width and wrap their height, with margins in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        params.bottomMargin = dp(bottomDp);
        parent.addView(child, params);
    }

    /**
     * Converts dp to pixels, rounded. For example, density 2.75 turns dp(20) into 55 pixels.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
