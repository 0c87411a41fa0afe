/*
 * Robolectric test of the thumbnail grid. It writes three 40x30 images with differently sized
 * thumbnails in a Thumbs subfolder and opens the grid through GridViewActivity.ShowGallery. It
 * then checks the cell count, the column width, which thumbnail each cell shows, and that tapping
 * a cell opens FullImageActivity at that image.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.UnityHost;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GridViewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gridShowsEachImagesThumbnailAndATapOpensThatImageFullScreen() throws Exception {
        File folder = tmp.newFolder("photos");
        String[] names = {"a.png", "b.png", "c.png"};
        String[] thumbs = {"4x3", "6x2", "2x2"};
        for (int i = 0; i < names.length; i++) {
            UnityHost.writeImage(new File(folder, names[i]), 40, 30);
            String[] size = thumbs[i].split("x");
            // Each thumbnail has its image's name under Thumbs and a size of its own, so every
            // cell can be matched to its image.
            UnityHost.writeImage(new File(folder, "Thumbs/" + names[i]),
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        }
        Activity game = UnityHost.startGame();

        GridViewActivity.ShowGallery(folder.getPath());
        // Android may start the grid in a new process, where nothing static is left.
        Field path = GridViewActivity.class.getDeclaredField("mPath");
        // Clearing mPath leaves the activity to find the folder path in its intent alone.
        path.setAccessible(true);
        path.set(null, null);
        GridViewActivity activity = UnityHost.startNext(game, GridViewActivity.class);

        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        int columnWidth = grid.getColumnWidth();
        // Three columns plus the spacing have to fit in the screen width, so each column is
        // narrower than a third of it.
        assertTrue(columnWidth > 0 && 3 * columnWidth < new Utils(activity).getScreenWidth());
        for (int i = 0; i < names.length; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            assertEquals(thumbs[i], UnityHost.size(cell));
            // Each cell is as wide as the column the grid settled on.
            assertEquals(columnWidth, cell.getLayoutParams().width);
        }

        // The second cell, index 1, opens the gallery at b.png with counter "2 / 3".
        grid.getChildAt(1).performClick();
        FullImageActivity full = UnityHost.startNext(game, FullImageActivity.class);
        assertEquals("2 / 3", ((TextView) full.findViewById(R.id.fullImageTextCount)).getText().toString());
    }
}
