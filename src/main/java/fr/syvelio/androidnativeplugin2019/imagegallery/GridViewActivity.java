/*
 * Shows a folder's images as a grid of thumbnails with a fixed number of columns, launched from
 * Unity through ShowGallery. onCreate reads the directory path from the intent and sizes the
 * columns from the screen width. It then lists the full images from the folder and the thumbnails
 * from its "Thumbs" subfolder, reading from assets, the OBB or the file system through Utils. Both
 * lists, the column width and the source flags go to GridViewImageAdapter.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.GridView;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.GridViewImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.AppConstant;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.util.ArrayList;

public class GridViewActivity extends Activity {

    private Utils utils;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ArrayList<String> thumbPaths = new ArrayList<String>();
    private GridViewImageAdapter adapter;
    private GridView gridView;
    private int columnWidth;

    /**
     * Set by the constructor, so it refers to the most recently created instance.
     */
    private static GridViewActivity INSTANCE;

    /**
     * Static copy of the folder path; ShowGallery sets it, and onCreate sets it again from the
     * intent.
     */
    private static String mPath;

    private boolean isFromAsset=false;
    private boolean isFromObb=false;

    private static final String TAG = "ImageGallery";

    public GridViewActivity()
    {
        INSTANCE=this;
    }

    public static Activity GetUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * The path goes in the intent, so an activity that Android recreates in a new process still
     * has it.
     */
    public static void ShowGallery(String assetDirectoryPath) {
        Log.v(TAG, "ShowGallery(Grid) : "+assetDirectoryPath);
        mPath = assetDirectoryPath;
        Intent intent = new Intent(GetUnityActivity(), GridViewActivity.class);
        intent.putExtra("assetDirPath", assetDirectoryPath);
        GetUnityActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.androidnativeplugin_gallery_gridviewactivity);
        // To set Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        gridView = findViewById(R.id.grid_view);

        utils = new Utils(this);
        // The intent extra is the source of truth here, so a recreated activity does not depend on
        // the static field.
        mPath = getIntent().getStringExtra("assetDirPath");

        // Initilizing Grid View
        InitilizeGridLayout();

        isFromAsset=utils.isAssetPath(mPath);
        isFromObb=utils.isObbPath(mPath);
        // The Thumbs lists come from the same source as the full images, so the two lists are
        // expected to line up by index.
        if(isFromAsset) {
            String path= utils.TransformToLocalAssetPath(mPath);
            imagePaths = utils.getImageFilesFromAsset(path);
            thumbPaths = utils.getImageFilesFromAsset(path+"/Thumbs");
        } else if(isFromObb) {
            String path= utils.TransformToLocalAssetPath(mPath);
            imagePaths = utils.getImageFilesFromObb(path);
            thumbPaths = utils.getImageFilesFromObb(path+"/Thumbs");
        } else {
            imagePaths = utils.getImageFilesFromPaths(mPath);
            thumbPaths = utils.getImageFilesFromPaths(mPath+"/Thumbs");
        }

        // Gridview adapter
        adapter = new GridViewImageAdapter(GridViewActivity.this, imagePaths,thumbPaths,
                256, columnWidth,mPath,isFromAsset,isFromObb);

        // setting grid view adapter
        gridView.setAdapter(adapter);
    }

    /**
     * Column width is the screen width minus N+1 padding gaps, divided by N columns. For example,
     * with 3 columns, 8 px of padding and a 1080 px screen, (1080 - 4*8) / 3 = 349.33, truncated
     * to 349 px. The same padding is then used around the grid and between cells to match that
     * formula, and NO_STRETCH keeps the computed width.
     */
    private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppConstant.GRID_PADDING, r.getDisplayMetrics());

        // The screen width is shared by the columns and the gaps around and between them.
        columnWidth = (int) ((utils.getScreenWidth() - ((AppConstant.NUM_OF_COLUMNS + 1) * padding))
                / AppConstant.NUM_OF_COLUMNS);

        gridView.setNumColumns(AppConstant.NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
    }
}
