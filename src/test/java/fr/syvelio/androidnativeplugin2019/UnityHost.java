/*
 * Helpers shared by the Robolectric tests that stand in for the Unity side. startGame builds a
 * bare activity and publishes it as UnityPlayer.currentActivity, which the plug-in's static
 * entries start their activities from. startNext then takes the intent that such a call queued and
 * builds the target activity from it. The remaining helpers place the OBB file, write test images
 * and read which image the gallery displays.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.unity3d.player.UnityPlayer;

import fr.eltera.clavalvalves.BuildConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Does Unity's part under Robolectric: the game's activity, and the activities that the plug-in's
 * calls ask it to start.
 */
public final class UnityHost {

    /**
     * Where the store puts the app's main expansion file: the OBB folder of a mounted external
     * storage, which Robolectric has only once one is added.
     */
    public static File obbFile(Context context) {
        // Without an external storage dir getObbDir is null, and adding one makes it non-null for
        // the next call.
        if (context.getObbDir() == null) ShadowEnvironment.addExternalDir("sdcard");
        File dir = context.getObbDir();
        dir.mkdirs();
        // The name follows main.<version code>.<package>.obb, the main expansion file name for
        // this build.
        return new File(dir, "main." + BuildConfig.VERSION_CODE + "." + context.getPackageName() + ".obb");
    }

    public static Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        return game;
    }

    /** Writes a PNG image of that size: a user's image. */
    public static File writeImage(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        // A one-bit image keeps the file small; the tests only compare its width and height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", file);
        return file;
    }

    /** The image view of the page that the pager shows. */
    public static ImageView currentImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page is the child whose left edge matches the pager's scroll offset;
            // neighbouring pages the pager keeps sit at other offsets.
            if (page.getLeft() == pager.getScrollX()) return page.findViewById(R.id.imgDisplay);
        }
        return null;
    }

    /** "WxH" of the image that the view shows, or null. */
    public static String size(ImageView view) {
        Bitmap bitmap = view != null && view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** Starts, as Android would, the activity that the last call on {@code from} asked for. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when the call started a different activity than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs posted work, such as page setup, before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
