/*
 * Robolectric tests of the full-screen gallery, opened as the game would open it through
 * ShowGallery. Images come from three sources: a temporary folder, the app's assets behind a path
 * containing base.apk!/assets, and zip entries of an OBB expansion file behind a .obb!/assets
 * path. The tests check page count and name order, the "n / total" counter, which image is shown,
 * errors for a bad or empty folder, the single-image extra, bar timing and tapping, and sharing
 * through the FileProvider.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.UnityHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FullImageActivityTest {

    /**
     * A path shaped like an APK entry that the gallery resolves to the asset folder gallery, which
     * holds two images here.
     */
    private static final String ASSETS = "/data/app/game/base.apk!/assets/gallery";
    /**
     * Resolves to the entries under assets/pics in the expansion file that writeObb creates.
     */
    private static final String OBB = "/storage/Android/obb/game/main.257.game.obb!/assets/pics";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity game;
    private File folder;

    @Before
    public void setUp() throws Exception {
        game = UnityHost.startGame();
        folder = tmp.newFolder("photos");
        // The distinct sizes tell pages apart; in name order the files are a.JPG, b.png, c.jpeg,
        // and the upper-case JPG must still be listed.
        UnityHost.writeImage(new File(folder, "b.png"), 6, 2);
        UnityHost.writeImage(new File(folder, "a.JPG"), 4, 3);
        UnityHost.writeImage(new File(folder, "c.jpeg"), 2, 2);
        // Not an image extension, so it must be left out of the three pages.
        new File(folder, "notes.txt").createNewFile();
    }

    private FullImageActivity show(String path, int position) {
        FullImageActivity.ShowGallery(path, position);
        return UnityHost.startNext(game, FullImageActivity.class);
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static String counter(Activity activity) {
        TextView count = activity.findViewById(R.id.fullImageTextCount);
        // Returns the text only when the counter is visible, otherwise "hidden".
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "hidden";
    }

    private static String shownImage(Activity activity) {
        return UnityHost.size(UnityHost.currentImage(pager(activity)));
    }

    /** An OBB holding assets/pics/{b,a}.png, a thumbnail in a subfolder and an image elsewhere. */
    private void writeObb(File obb) throws Exception {
        // Every entry holds the same 5x1 image, so entries differ only in whether they are
        // counted.
        File image = UnityHost.writeImage(tmp.newFile("obb.png"), 5, 1);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String name : new String[] {"assets/pics/b.png", "assets/pics/a.png",
                    "assets/pics/Thumbs/a.png", "assets/other.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(image.toPath()));
            }
        }
    }

    @Test
    public void folderGalleryOpensAtPositionInNameOrderAndCounterFollowsSwipes() {
        // Position 1 is the second image by name, b.png at 6x2, which shows as counter "2 / 3".
        FullImageActivity activity = show(folder.getPath(), 1);

        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals("2 / 3", counter(activity));
        assertEquals("6x2", shownImage(activity));

        // Jumping to index 2 shows c.jpeg at 2x2 and moves the counter to "3 / 3".
        pager(activity).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 / 3", counter(activity));
        assertEquals("2x2", shownImage(activity));
    }

    @Test
    public void pathThatIsNoFolderAlertsAndEmptyFolderToasts() throws Exception {
        // A path that doesn't exist gets an alert and an empty pager; an existing empty folder
        // below gets a toast instead.
        FullImageActivity activity = show(new File(folder, "missing").getPath(), 0);
        assertEquals(0, pager(activity).getAdapter().getCount());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("directory path is not valid!"));

        activity = show(tmp.newFolder("empty").getPath(), 0);
        assertEquals(0, pager(activity).getAdapter().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("is empty"));
        activity.findViewById(R.id.fullImageShareBtn).performClick();
        // With no pages the share button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void assetFolderGalleryShowsTheAppsAssets() {
        FullImageActivity activity = show(ASSETS, 1);

        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals("2 / 2", counter(activity));
        assertEquals("6x2", shownImage(activity));
    }

    @Test
    public void obbFolderGalleryShowsTheFolderEntriesAndNothingWithoutObb() throws Exception {
        File obb = UnityHost.obbFile(game);
        writeObb(obb);

        FullImageActivity activity = show(OBB, 0);
        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals("1 / 2", counter(activity));
        assertEquals("5x1", shownImage(activity));

        // With the OBB gone, the same path gives an empty pager instead of failing.
        obb.delete();
        assertEquals(0, pager(show(OBB, 0)).getAdapter().getCount());
    }

    @Test
    public void singleImageExtraGivesOnePageWithoutCounter() throws Exception {
        writeObb(UnityHost.obbFile(game));
        String[][] cases = {
                {new File(folder, "a.JPG").getPath(), "4x3"},
                {ASSETS + "/b.png", "6x2"},
                {OBB + "/a.png", "5x1"}};
        for (String[] c : cases) {
            // The assetFilePath extra names one image in any of the three sources; the pager then
            // has a single page and the counter stays hidden.
            Intent intent = new Intent(game, FullImageActivity.class).putExtra("assetFilePath", c[0]);
            FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(c[0], 1, pager(activity).getAdapter().getCount());
            assertEquals(c[0], "hidden", counter(activity));
            assertEquals(c[0], c[1], shownImage(activity));
        }
    }

    @Test
    public void tapTogglesTheBarsTheyHideAfterFiveSecondsAndBackCloses() {
        FullImageActivity activity = show(folder.getPath(), 0);
        View top = activity.findViewById(R.id.fullImageTopLayout);
        View bottom = activity.findViewById(R.id.fullImageBottomLayout);
        View image = UnityHost.currentImage(pager(activity));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.VISIBLE, top.getVisibility());
        // The bars are still visible at 4 s and gone by 5.5 s, so they hide on their own about
        // five seconds after opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());

        // A tap shows both bars again and starts the same five-second timer over.
        image.performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.VISIBLE, top.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, top.getVisibility());

        image.performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        // A tap while the bars are shown hides them, and that takes effect within a second.
        image.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());

        // The back button finishes the activity.
        activity.findViewById(R.id.fullImageBackBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    private Uri share(FullImageActivity activity) {
        activity.findViewById(R.id.fullImageShareBtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must come from the plug-in's FileProvider, whose authority is the app package
        // plus .zdthplugin.fileprovider.
        assertEquals("fr.eltera.clavalvalves.zdthplugin.fileprovider", uri.getAuthority());
        return uri;
    }

    private static byte[] read(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareSendsTheCurrentImageAsContentUri() throws Exception {
        FullImageActivity activity = show(folder.getPath(), 1);

        Uri uri = share(activity);

        // Folder images are shared in place: the URI reads back the exact bytes of b.png, the
        // image at position 1.
        assertArrayEquals(Files.readAllBytes(new File(folder, "b.png").toPath()), read(activity, uri));
    }

    @Test
    public void sharedAssetAndObbImagesAreCopiedIntoTempShareFolder() throws Exception {
        writeObb(UnityHost.obbFile(game));
        // writeObb left obb.png in the temporary root, and every OBB entry holds its bytes.
        byte[] obbImage = Files.readAllBytes(new File(tmp.getRoot(), "obb.png").toPath());
        byte[] assetImage;
        try (InputStream in = game.getAssets().open("gallery/a.png")) {
            assetImage = in.readAllBytes();
        }

        for (Object[] c : new Object[][] {{ASSETS, assetImage}, {OBB, obbImage}}) {
            // Both sources open at position 0, which is a.png in each.
            FullImageActivity activity = show((String) c[0], 0);
            Uri uri = share(activity);

            File copy = new File(activity.getExternalCacheDir(), "TempShareFolder/a.png");
            // Asset and OBB images have no file of their own, so sharing first copies the current
            // image into TempShareFolder under the external cache dir; the URI path after its
            // /root segment is that copy's canonical path.
            assertEquals(copy.getCanonicalPath(), uri.getPath().substring("/root".length()));
            assertArrayEquals((byte[]) c[1], Files.readAllBytes(copy.toPath()));
            assertArrayEquals((byte[]) c[1], read(activity, uri));
        }
    }
}
