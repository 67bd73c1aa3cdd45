/*
 * Robolectric tests of how MainActivity takes files shared by another app. A fake provider
 * registered under DOCUMENT's authority serves one row of display name and size, plus the bytes of
 * a temp file, and its static fields let each test change what it reports. The tests check that
 * SEND and VIEW intents end with a copy in the cache folder recus and its path in lastSource, that
 * oversized or endless content is rejected without leaving a file, that unusable URIs fail, and
 * that path-like display names stay inside recus.
 */
package com.syleza.sondafrik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.FileResult;
import unnamed.IntentOutcome;

@RunWith(RobolectricTestRunner.class)
public class SharedFileTest {
    private static final Uri DOCUMENT = Uri.parse("content://com.other.files/doc/7");
    private static final byte[] BYTES = {1, 2, 3, 4, 5};

    /** Another app's provider: one document with a display name, a reported size and bytes. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * These are static so the tests can set them while the framework creates the provider
         * instance; setup resets them before each test.
         */
        static String name;
        static Long size;
        static File content;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Exactly two columns must be requested, display name first and then size, or addRow
            // throws because the row length differs from the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{name, size});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores uri and mode, so every URI of this authority opens the same temp file.
            return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void registerProvider() throws Exception {
        OtherAppProvider.name = "chant.mp3";
        OtherAppProvider.size = (long) BYTES.length;
        OtherAppProvider.content = File.createTempFile("shared", ".mp3");
        Files.write(OtherAppProvider.content.toPath(), BYTES);
        // Registers the provider under DOCUMENT's authority so the activity's resolver reaches it.
        Robolectric.setupContentProvider(OtherAppProvider.class, DOCUMENT.getAuthority());
    }

    /**
     * Polls up to 500 times at 10 ms (about five seconds), running main-looper tasks each round so
     * the posted lastSource write can land; returns null if nothing arrives.
     */
    private static String awaitSource(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.lastSource == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.lastSource;
    }

    private static void assertCopied(MainActivity activity, String path) throws Exception {
        // The copy must sit directly in cacheDir/recus under the display name, with exactly the
        // provider's bytes.
        File expected = new File(new File(activity.getCacheDir(), "recus"), "chant.mp3");
        assertEquals(expected.getAbsolutePath(), path);
        assertArrayEquals(BYTES, Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void startWithSharedFileCopiesItIntoTheCache() throws Exception {
        // ACTION_SEND carries the URI in EXTRA_STREAM; the activity handles it during setup.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, DOCUMENT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertCopied(activity, awaitSource(activity));
    }

    @Test
    public void laterViewIntentCopiesItsData() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A later ACTION_VIEW carries the URI as its data and reaches the activity through
        // onNewIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, DOCUMENT));
        assertCopied(controller.get(), awaitSource(controller.get()));
    }

    private static MainActivity activity() {
        // The activity is only created, not started or resumed, so these tests call
        // resolveSharedFile directly on the test thread.
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @Test
    public void filesOverTwoHundredMebibytesAreRejectedAndLeaveNoFile() {
        MainActivity activity = activity();
        File copy = new File(new File(activity.getCacheDir(), "recus"), "chant.mp3");
        // 200 MiB is 209715200 bytes; one byte over must be rejected on the reported size alone.
        OtherAppProvider.size = 209715201L;
        assertEquals(IntentOutcome.REJECTED, activity.resolveSharedFile(new Intent(Intent.ACTION_VIEW, DOCUMENT)));
        assertFalse(copy.exists());

        // no size reported, and a stream that never ends
        OtherAppProvider.size = null;
        // This stream claims full reads forever without filling the buffer, so only a limit on
        // bytes copied can stop it; the copy must still be rejected and removed.
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT, new InputStream() {
            @Override
            public int read() {
                return 0;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return length;
            }
        });
        assertEquals(IntentOutcome.REJECTED, activity.resolveSharedFile(new Intent(Intent.ACTION_VIEW, DOCUMENT)));
        assertFalse(copy.exists());
    }

    @Test
    public void ownUrisAndMissingIntentsFail() {
        MainActivity activity = activity();
        // A null intent and a URI that is not a content URI both give FAILED.
        assertEquals(IntentOutcome.FAILED, activity.resolveSharedFile(null));
        assertEquals(IntentOutcome.FAILED, activity.resolveSharedFile(new Intent(Intent.ACTION_VIEW, Uri.parse("sondafrik://projet/1"))));
        Uri own = Uri.parse("content://com.syleza.sondafrik.files/doc/7");
        // A provider answers this authority too, so FAILED must come from refusing the app's own
        // authority, not from a failed read.
        Robolectric.setupContentProvider(OtherAppProvider.class, own.getAuthority());
        assertEquals(IntentOutcome.FAILED, activity.resolveSharedFile(new Intent(Intent.ACTION_VIEW, own)));
    }

    @Test
    public void displayNameStaysInsideTheCacheFolder() {
        MainActivity activity = activity();
        File folder = new File(activity.getCacheDir(), "recus");
        // Used raw, "../x" would land outside recus, "a/b" in a subfolder, and ".." would name the
        // cache folder itself.
        for (String name : new String[]{"../x", "a/b", ".."}) {
            OtherAppProvider.name = name;
            FileResult result = (FileResult) activity.resolveSharedFile(new Intent(Intent.ACTION_VIEW, DOCUMENT));
            assertEquals(folder, new File(result.path).getParentFile());
        }
    }
}
