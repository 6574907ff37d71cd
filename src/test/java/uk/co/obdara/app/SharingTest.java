/*
 * Checks how a pull is shared: the share sheet writes one PNG into the cache's shares folder, and
 * the app hands it to other apps through the content provider at SHARES, saves it to MediaStore,
 * or, below API 29, copies it to a document the user picked. The provider tests call it through
 * the ContentResolver with no activity, to check it serves existing images by name, refuses
 * missing files, other extensions, sub-paths and an encoded parent path, and rejects writes and
 * deletes. OfflineJobsTest.seed sets up the sample card the sheet needs.
 */
package uk.co.obdara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.obdara.app.AppDriver.preferences;
import static uk.co.obdara.app.AppDriver.toast;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private static final Uri SHARES = Uri.parse("content://uk.co.obdara.app.shares/");

    /** Opens the share sheet of the one sample card and returns the image that it wrote. */
    private static File shareSheet(AppDriver app) {
        app.tap("Deck");
        app.tapInside("Charizard ex");
        app.tap("Share this pull");
        assertTrue(app.shows("Share your pull"));
        // Exactly one file is expected, so a leftover image from an earlier share would fail here.
        File[] shares = new File(app.activity.getCacheDir(), "shares").listFiles();
        assertEquals(1, shares.length);
        return shares[0];
    }

    @Test public void shareImageSendsThePictureThroughTheProvider() throws Exception {
        OfflineJobsTest.seed(1, 0);
        AppDriver app = AppDriver.start();
        File image = shareSheet(app);
        app.tap("Share image");
        // The app starts a chooser; the ACTION_SEND intent is its EXTRA_INTENT and must carry the
        // read grant for the stream uri.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream input = app.activity.getContentResolver().openInputStream(uri)) {
            // The provider must return the same bytes the sheet wrote to the cache.
            assertArrayEquals(Files.readAllBytes(image.toPath()), input.readAllBytes());
        }
    }

    @Test public void saveImageGoesToThePhotos() {
        OfflineJobsTest.seed(1, 0);
        AppDriver app = AppDriver.start();
        shareSheet(app);
        app.tap("Save image");
        assertEquals("Saved to your photos", toast());
        ContentResolver resolver = app.activity.getContentResolver();
        // Only the first MediaStore insert is checked, by its RELATIVE_PATH, the column that names
        // the folder from API 29 on.
        assertEquals("Pictures/ObdaRa", shadowOf(resolver).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test public void thePickedDocumentGetsThePendingImageBelowApi29() throws Exception {
        OfflineJobsTest.seed(1, 0);
        AppDriver app = AppDriver.start();
        File image = shareSheet(app);
        // Sets up what the app keeps before asking the user for a document: the name of the cache
        // image to copy.
        preferences().edit().putString("pendingShareSave", image.getName()).commit();
        Uri picked = Uri.parse("content://documents/picked.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(picked, written);
        // onActivityResult is protected, so reflection calls it directly with request code 2201
        // and the picked uri; the shadow resolver collects what the app writes there.
        Method result = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(app.activity, 2201, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Image saved", toast());
        assertArrayEquals(Files.readAllBytes(image.toPath()), written.toByteArray());
        // The pending name is cleared once the copy succeeds, so the image is not written again
        // later.
        assertFalse(preferences().contains("pendingShareSave"));
    }

    @Test public void providerDescribesAndOpensShareImagesReadOnly() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shares");
        folder.mkdirs();
        Files.write(new File(folder, "obdara-1.png").toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = SHARES.buildUpon().appendPath("obdara-1.png").build();
        // The query must report DISPLAY_NAME and SIZE, here 3 for the three-byte file.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("obdara-1.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/png", resolver.getType(uri));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
        }
        try {
            // Opening for writing must fail with FileNotFoundException, the type openOutputStream
            // throws when a provider refuses the open.
            resolver.openOutputStream(uri);
            fail("A share image was opened for writing");
        } catch (FileNotFoundException expected) { }
    }

    @Test public void theWordmarkOfTheShareImageEndsInANarrowView() throws Exception {
        BrandView brand = new BrandView(RuntimeEnvironment.getApplication());
        brand.layout(0, 0, 20, 100);
        // Draws on a daemon thread so that a drawing loop that never ends fails the test after 10
        // seconds instead of hanging the run; 20 pixels wide is the narrow case.
        Thread drawing = new Thread(() -> brand.draw(new Canvas(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888))));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(10_000);
        assertFalse(drawing.isAlive());
    }

    @Test public void providerRefusesOtherNamesAndAnyChange() {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shares");
        folder.mkdirs();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each name must give an empty cursor and fail to open; the last one hides a ../ behind an
        // encoded slash.
        for (String path : new String[] {"missing.png", "notes.txt", "a/b.png", "..%2Fsecret.png"}) {
            Uri uri = Uri.parse(SHARES + path);
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                assertEquals(path, 0, cursor.getCount());
            }
            try {
                resolver.openInputStream(uri).close();
                fail("Opened " + path);
            } catch (Exception expected) { }
        }
        try {
            // Delete must throw UnsupportedOperationException whether or not the file exists.
            resolver.delete(SHARES.buildUpon().appendPath("obdara-1.png").build(), null, null);
            fail("Deleted through the provider");
        } catch (UnsupportedOperationException expected) { }
    }
}
