/*
 * Robolectric tests of RequestDataActivity. Each one starts the game host, asks for a shared file,
 * plays the picking app by delivering a result, and checks the copy in the RequestBox folder and
 * whether the activity finishes. The tests cover external versus internal storage, a cancelled
 * pick, the defaults used without extras, and a display name that holds a path. request, pick and
 * shared build each step, and NameProvider stands in for another app's content provider.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RequestDataActivityTest {

    /**
     * Shared files are written under a folder that JUnit creates and deletes for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Going through the static entry and startNext gives the activity exactly the intent that the
     * entry builds.
     */
    private RequestDataActivity request(String action, String mimeType) {
        Activity game = UnityHost.startGame();
        RequestDataActivity.RequestSharedFile(action, mimeType);
        return UnityHost.startNext(game, RequestDataActivity.class);
    }

    /** Plays the picking app: it hands back that URI, or cancels when it is null. */
    private static void pick(RequestDataActivity activity, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A null URI gives RESULT_CANCELED, and the result Intent itself is still non-null, only
        // its data is null.
        shadowOf(activity).receiveResult(picker.intent,
                uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(uri));
    }

    private Uri shared(RequestDataActivity activity, String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The activity reads this content URI through the ContentResolver, as it would from a real
        // picker, rather than touching the file directly.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".zdthplugin.fileprovider", file);
    }

    private static String read(File file) throws Exception {
        // Reads as UTF-8, matching the encoding shared uses when writing.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickedFileIsCopiedIntoExternalRequestBox() throws Exception {
        // MEDIA_MOUNTED makes external storage writable, which steers the copy to
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RequestDataActivity activity = request(Intent.ACTION_GET_CONTENT, "image/*");

        // peek leaves the intent queued, so pick can still take it afterwards.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        pick(activity, shared(activity, "photo.png", "picked bytes"));

        // The copy keeps the picked file's name, photo.png, under RequestBox.
        File copy = new File(activity.getExternalFilesDir(null), "RequestBox/photo.png");
        assertEquals("picked bytes", read(copy));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyGoesToInternalRequestBoxWhenExternalStorageIsNotWritable() throws Exception {
        // A read-only mount counts as not writable, so the copy goes to the internal files dir and
        // no external RequestBox appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        RequestDataActivity activity = request(Intent.ACTION_PICK, "*/*");

        pick(activity, shared(activity, "notes.txt", "kept inside"));

        assertEquals("kept inside", read(new File(activity.getFilesDir(), "RequestBox/notes.txt")));
        assertFalse(new File(activity.getExternalFilesDir(null), "RequestBox").exists());
    }

    @Test
    public void cancelledPickCopiesNothingAndFinishes() {
        RequestDataActivity activity = request(Intent.ACTION_GET_CONTENT, "*/*");

        pick(activity, null);

        // list() returns null for a folder that doesn't exist, so this also shows no RequestBox
        // was created there.
        assertNull(new File(activity.getFilesDir(), "RequestBox").list());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExtrasThePickerTakesAnyFileWithActionPick() {
        RequestDataActivity activity = Robolectric.buildActivity(RequestDataActivity.class).setup().get();

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("*/*", picker.getType());
    }

    @Test
    public void displayNameHoldingAPathIsCopiedUnderItsLastSegmentOnly() throws Exception {
        // The field is static because Robolectric creates the provider instance itself.
        NameProvider.file = tmp.newFile("content");
        Files.write(NameProvider.file.toPath(), new byte[] {1, 2, 3});
        Robolectric.setupContentProvider(NameProvider.class, "names");
        RequestDataActivity activity = request(Intent.ACTION_GET_CONTENT, "*/*");

        pick(activity, Uri.parse("content://names/any"));

        File box = new File(activity.getFilesDir(), "RequestBox");
        // The display name ../../evil.txt ends up as evil.txt inside the box, and nothing else is
        // there, so the copy never leaves the folder.
        assertArrayEquals(new String[] {"evil.txt"}, box.list());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(box, "evil.txt").toPath()));
    }

    /** A picking app's provider whose display name holds a path. */
    public static class NameProvider extends ContentProvider {
        /**
         * Content served for every URI; the test sets it before the provider is registered.
         */
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any query returns one row, whatever the projection, selection or sort.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"../../evil.txt", file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only is enough because the activity only copies from it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
