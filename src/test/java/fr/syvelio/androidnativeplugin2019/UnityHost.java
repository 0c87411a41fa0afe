package fr.syvelio.androidnativeplugin2019;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import fr.eltera.clavalvalves.BuildConfig;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Does Unity's part under Robolectric: the game's activity, and the activities that the plug-in's
 * calls ask it to start.
 */
public final class UnityHost {

    /** Where the store puts the app's main expansion file. */
    public static File obbFile(Context context) {
        String packageName = context.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        dir.mkdirs();
        return new File(dir, "main." + BuildConfig.VERSION_CODE + "." + packageName + ".obb");
    }

    public static Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        return game;
    }

    /** Starts, as Android would, the activity that the last call on {@code from} asked for. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
