/*
 * A command-line harness that drives one plug-in entry point the way the Unity game would and
 * prints what the resulting screen shows, for a person to read rather than assert. run reads
 * system properties, optionally places an OBB file, and calls the chosen static entry. UnityHost
 * then starts the activity that the call queued, and that activity goes to a printer. printPages
 * walks every pager page and then checks bar toggling and sharing; printCells binds each grid
 * cell; pick plays the picking app and lists what landed in the request folder.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.GridViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Does Unity's part under Robolectric, calls the entry named on the command line, starts
 * the activity that the call asked for and prints what its screen shows. Not in the default run:
 * <pre>
 * mvn -q test -Dtest=Example -Dentry=FullImageActivity.ShowGallery -Dpath=DIR [-Dposition=N]
 * mvn -q test -Dtest=Example -Dentry=GridViewActivity.ShowGallery -Dpath=DIR
 * mvn -q test -Dtest=Example -Dentry=RequestDataActivity.RequestSharedFile -Daction=ACTION -DmimeType=TYPE -Dfile=FILE
 * </pre>
 * -Dobb=ZIP places that file as the app's OBB expansion file first; -Dassets=DIR builds the app's
 * assets from DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The game activity has to exist first, because the entry calls start their activities
        // from UnityPlayer.currentActivity.
        Activity game = UnityHost.startGame();
        String obb = System.getProperty("obb");
        if (obb != null) {
            // The copy happens before any entry call so the gallery finds the expansion file when
            // it lists or decodes; REPLACE_EXISTING lets the same run be repeated.
            Files.copy(new File(obb).toPath(), UnityHost.obbFile(game).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // An empty default falls into the default branch, whose message lists the accepted values.
        String entry = System.getProperty("entry", "");
        System.out.println("Unity calls " + entry);
        switch (entry) {
            case "FullImageActivity.ShowGallery":
                FullImageActivity.ShowGallery(System.getProperty("path"),
                        Integer.parseInt(System.getProperty("position", "0")));
                printPages(UnityHost.startNext(game, FullImageActivity.class));
                break;
            case "GridViewActivity.ShowGallery":
                GridViewActivity.ShowGallery(System.getProperty("path"));
                printCells(UnityHost.startNext(game, GridViewActivity.class));
                break;
            case "RequestDataActivity.RequestSharedFile":
                RequestDataActivity.RequestSharedFile(System.getProperty("action"),
                        System.getProperty("mimeType"));
                pick(UnityHost.startNext(game, RequestDataActivity.class), new File(System.getProperty("file")));
                break;
            default:
                throw new IllegalArgumentException("-Dentry: FullImageActivity.ShowGallery, "
                        + "GridViewActivity.ShowGallery or RequestDataActivity.RequestSharedFile");
        }
    }

    private static void printPages(FullImageActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView counter = activity.findViewById(R.id.fullImageTextCount);
        int count = pager.getAdapter().getCount();
        // The page number is printed one-based, so getCurrentItem 0 prints "page 1".
        System.out.println(count + " page(s), opened on page " + (pager.getCurrentItem() + 1)
                + ", counter " + shown(counter));
        for (int i = 0; i < count; i++) {
            // Jumping without smooth scroll and then idling the main looper lets the page change
            // and the counter update settle before either is read.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  page " + (i + 1) + ": " + image(UnityHost.currentImage(pager))
                    + ", counter " + shown(counter));
        }
        // With no pages there is no image to tap or share, so the rest is skipped.
        if (count == 0) return;
        View bars = activity.findViewById(R.id.fullImageTopLayout);
        System.out.println("info bars " + (bars.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        UnityHost.currentImage(pager).performClick();
        // Waiting one second lets a hide started by the tap finish before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("after a tap on the image, info bars "
                + (bars.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        activity.findViewById(R.id.fullImageShareBtn).performClick();
        // The share button starts a chooser wrapping the ACTION_SEND intent. The loop left the
        // pager on its last page, so the shared image is page count.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share of page " + count + ": " + send.getAction() + " "
                + send.getParcelableExtra(Intent.EXTRA_STREAM) + " (" + chooser.getAction() + ")");
    }

    private static void printCells(GridViewActivity activity) {
        GridView grid = activity.findViewById(R.id.grid_view);
        ListAdapter adapter = grid.getAdapter();
        // Column count and width are read after layout, so they are the values the grid actually
        // settled on.
        System.out.println(adapter.getCount() + " cell(s) in " + grid.getNumColumns()
                + " columns of " + grid.getColumnWidth() + " px");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  cell " + (i + 1) + ": " + adapter.getItem(i) + ", thumbnail "
                    + image((ImageView) adapter.getView(i, null, grid)));
        }
    }

    private static String shown(TextView view) {
        // Visible text is quoted, so an empty counter prints "" and is not confused with a hidden
        // one.
        return view.getVisibility() == View.VISIBLE ? "\"" + view.getText() + "\"" : "hidden";
    }

    private static String image(ImageView view) {
        String size = UnityHost.size(view);
        // A view with no bitmap drawable, or no view at all, prints "no image".
        return size == null ? "no image" : size + " image";
    }

    /** Plays the picking app: it hands back a content URI of the file, served by the FileProvider. */
    private static void pick(RequestDataActivity activity, File file) {
        // This takes the intent RequestDataActivity started for a result; its action and type come
        // from the entry's arguments.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("picker: action " + picker.intent.getAction() + ", type " + picker.intent.getType());
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".zdthplugin.fileprovider", file);
        System.out.println("picked: " + uri);
        // Delivers RESULT_OK with the URI as data, as a real picker would hand it back to
        // onActivityResult.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // This mirrors the activity's choice of storage: the external files dir when it is
        // writable, otherwise the internal one, with the request folder under it.
        File box = new File(activity.isExternalStorageWritable()
                ? activity.getExternalFilesDir(null) : activity.getFilesDir(),
                RequestDataActivity.RequestFolderName());
        File[] copies = box.listFiles();
        System.out.println("RequestBox/ (" + box + "):");
        // listFiles returns null when the folder doesn't exist, for instance when nothing was
        // copied; an empty array keeps the loop from failing.
        for (File copy : copies == null ? new File[0] : copies) {
            System.out.println("  " + copy.getName() + ", " + copy.length() + " bytes");
        }
        System.out.println("activity finished: " + activity.isFinishing());
    }
}
