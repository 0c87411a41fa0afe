/*
 * Tests the Utils image-gallery helper under Robolectric, so Android classes such as Context,
 * Bitmap and Environment work on a plain JVM. Each test uses the same application Context and a
 * Utils built from it. The tests cover the image-extension filter, telling APK-asset, OBB and
 * plain storage paths apart, and decoding large images at a reduced size. The last test checks the
 * public file helpers against the emulated storage and assets. Test images come from
 * UnityHost.writeImage, or from ImageIO where the pixel content matters.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import fr.syvelio.androidnativeplugin2019.UnityHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The "!/" splits the archive path from the path inside it, so the local asset name is what
     * follows "assets/" in the APK.
     */
    private static final String APK = "/data/app/game/base.apk!/assets/";
    /**
     * For an OBB the "assets/" folder is part of the zip entry name, so it stays in the local
     * name, as the test below checks.
     */
    private static final String OBB = "/sdcard/Android/obb/game/main.257.game.obb!/assets/";

    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test method, so each test gets its own Utils over the
     * Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Utils utils = new Utils(context);

    @Test
    public void onlyJpgJpegAndPngFilesInAnyCaseAreImages() {
        // Upper or mixed case still counts, and a dot in a folder name does not decide the result.
        for (String image : new String[] {"a.jpg", "dir.x/b.JPEG", "c.Png"}) {
            assertTrue(image, Utils.IsSupportedImageFile(image));
        }
        // Only the last extension counts ("e.png.txt" is rejected), and a name with no extension
        // is rejected.
        for (String other : new String[] {"d.gif", "photo", "e.png.txt", "/x/Thumbs"}) {
            assertFalse(other, Utils.IsSupportedImageFile(other));
        }
    }

    @Test
    public void pathFormsAreToldApartAndTransformedToTheirLocalNames() {
        assertTrue(utils.isAssetPath(APK + "img/a.png"));
        assertFalse(utils.isObbPath(APK + "img/a.png"));
        assertEquals("img/a.png", utils.TransformToLocalAssetPath(APK + "img/a.png"));

        assertTrue(utils.isObbPath(OBB + "img"));
        assertFalse(utils.isAssetPath(OBB + "img"));
        assertEquals("assets/img", utils.TransformToLocalAssetPath(OBB + "img"));

        // A path on plain storage matches neither form and comes back from
        // TransformToLocalAssetPath unchanged.
        assertFalse(utils.isAssetPath("/sdcard/img") || utils.isObbPath("/sdcard/img"));
        assertEquals("/sdcard/img", utils.TransformToLocalAssetPath("/sdcard/img"));
    }

    @Test
    public void decodersHalveWhileBothSidesStayAtLeastTheRequestedSize() throws Exception {
        File big = UnityHost.writeImage(tmp.newFile("big.png"), 4000, 3000);
        File small = UnityHost.writeImage(tmp.newFile("small.png"), 2047, 3000);

        // 4000x3000 halves to 2000x1500, and both sides still reach 1024. One more halving would
        // give 1000x750, which is too small, so the decoder stops at 2000x1500.
        assertEquals("2000x1500", size(Utils.decodeBitmapFile(big.getPath(), 1024, 1024)));
        // decodeBitmapFile must have closed its file by the time it returns, so no descriptor
        // should remain.
        assertEquals(0, openDescriptors(big));
        // With a width of 2047, one halving would give 1023, which is below 1024, so the image is
        // decoded at full size.
        assertEquals("2047x3000", size(Utils.decodeBitmapFile(small.getPath(), 1024, 1024)));
        try (InputStream in = new BufferedInputStream(new FileInputStream(big), 1 << 20)) {
            assertEquals("2000x1500", size(Utils.decodeStream(in, 1024, 1024)));
        }
        try (InputStream in = new FileInputStream(big)) {
            // This overload takes the sample size directly: 4000/4 = 1000 and 3000/4 = 750.
            assertEquals("1000x750", size(Utils.decodeStream(in, 4)));
        }
    }

    @Test
    public void sizedStreamDecodeReadsAZipEntryLongerThanItsBuffer() throws Exception {
        File photo = tmp.newFile("photo.png");
        // Random noise compresses poorly, so the PNG entry stays long. The fixed seed makes every
        // run produce the same bytes.
        BufferedImage noise = new BufferedImage(256, 64, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < noise.getWidth(); x++) {
            for (int y = 0; y < noise.getHeight(); y++) noise.setRGB(x, y, random.nextInt());
        }
        ImageIO.write(noise, "png", photo);
        File zip = tmp.newFile("images.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/photo.png"));
            out.write(Files.readAllBytes(photo.toPath()));
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // ZipInputStream does not support mark/reset, so decodeStream has to size and decode
            // an entry it cannot rewind.
            in.getNextEntry();
            // 256x64 halves to 128x32, and both sides still reach 128x16. The next halving would
            // give 64x16, with a width under 128.
            assertEquals("128x32", size(Utils.decodeStream(in, 128, 16)));
        }
    }

    /** How many descriptors this process holds open on the file (Linux's /proc). */
    private static long openDescriptors(File file) throws IOException {
        // Each entry under /proc/self/fd is a symlink to whatever the descriptor has open, so this
        // only works on Linux.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (IOException gone) {
                    // A descriptor can close between listing and reading its link, and such a
                    // descriptor is not counted.
                    return false;
                }
            }).count();
        }
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void publicHelpersListCameraImagesFindAndCopyAssetsAndClearAppData() throws Exception {
        // Robolectric provides this folder in its emulated external storage.
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        UnityHost.writeImage(new File(camera, "2.jpg"), 2, 2);
        UnityHost.writeImage(new File(camera, "1.png"), 2, 2);
        new File(camera, "clip.mp4").createNewFile();
        // Only the jpg and png files are returned, as absolute paths in name order: 1.png comes
        // first even though 2.jpg was written first.
        assertEquals(Arrays.asList(new File(camera, "1.png").getAbsolutePath(),
                new File(camera, "2.jpg").getAbsolutePath()), utils.getFilePaths());

        // This holds only when the local name exists in the test assets. A missing name, or the
        // same name on plain storage, gives false.
        assertTrue(utils.checkIfInAssets(APK + "gallery/a.png"));
        assertFalse(utils.checkIfInAssets(APK + "gallery/z.png"));
        assertFalse(utils.checkIfInAssets("/sdcard/gallery/a.png"));

        File copy = utils.fileFromAsset("gallery/a.png");
        try (InputStream in = context.getAssets().open("gallery/a.png")) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        File kept = new File(context.getFilesDir(), "save.dat");
        kept.createNewFile();
        File cached = new File(context.getExternalCacheDir(), "old.png");
        cached.createNewFile();
        utils.clearApplicationData();
        // The app's files, its external cache and the copy made from the asset must all be gone.
        assertFalse(kept.exists() || cached.exists() || copy.exists());
    }
}
