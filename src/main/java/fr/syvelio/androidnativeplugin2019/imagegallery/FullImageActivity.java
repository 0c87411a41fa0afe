/*
 * Shows images full screen in a swipeable pager. It is launched from Unity through ShowGallery
 * with a directory path and a start index, or by an intent that carries a single file path.
 * onCreate turns the path into imagePaths, reading from assets, the OBB or the file system through
 * Utils, and hands that list and the source flags to FullScreenImageAdapter. A page listener keeps
 * currentImagePosition and the counter text in step with the pager. The top and bottom overlay
 * bars fade out five seconds after each time they are shown. ShareCurrentImage shares the image at
 * currentImagePosition, first copying packed images into a cache folder through readStream so
 * FileProvider can serve them.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.FullScreenImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FullImageActivity extends Activity {

    private Utils utils;

    // Adapter class object
    private PagerAdapter mPagerAdapter;

    /**
     * True while the overlay bars are shown or fading in; setInfoOn and setInfoOff check it so a
     * repeated call does nothing.
     */
    private boolean isInfoShown;
    /**
     * Duration taken from the platform's short animation time, used for both fade directions.
     */
    private int mShortAnimationDuration;

    // Images list
    private ArrayList<String> imagePaths=new ArrayList<String>();
    // Selected image position
    private int currentImagePosition = 0;

    /**
     * Set in onCreate from the kind of path received; they decide how the adapter and
     * ShareCurrentImage open each file.
     */
    private boolean isFromAsset=false;
    private boolean isFromObb=false;
    /**
     * Holds the last path extra read; when both extras are present, the directory path overwrites
     * the file path.
     */
    public String _assetDirectoryPath;

    private TextView imageTextCount;
    private TextView imageComment;

    private ViewPager mPager;
    private static final String TAG = "ImageGallery";
    View viewsTop, viewsBottom;

    public static Activity GetUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Static entry point called from Unity; the intent starts from Unity's current activity and
     * carries only the directory path and the page to show first.
     */
    public static void ShowGallery(String assetDirectoryPath, int position) {
        Log.v(TAG, "ShowGallery (fullscreen): " + assetDirectoryPath +" at Index "+position);
        Intent intent = new Intent(GetUnityActivity(), FullImageActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("assetDirPath", assetDirectoryPath);
        GetUnityActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "FullImageActivity Create");
        setContentView(R.layout.androidnativeplugin_gallery_fullscreenviewactivity);
        InitAnimation();
        imageTextCount=findViewById(R.id.fullImageTextCount);
        imageComment=findViewById(R.id.fullImageComment);
        Button backBtn=findViewById(R.id.fullImageBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullImageActivity.this.finish();
            }
        });
        ImageButton shareBtn=findViewById(R.id.fullImageShareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareCurrentImage();
            }
        });

        // To set Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent i = getIntent();
        utils=new Utils(FullImageActivity.this);

        isFromAsset=false;
        isFromObb=false;
        // A single-file request gives a one-element list; asset and OBB paths are first turned
        // into local paths by Utils.
        if(i.hasExtra("assetFilePath")) {
            _assetDirectoryPath = i.getExtras().getString("assetFilePath");
            isFromAsset = utils.isAssetPath(_assetDirectoryPath);

            isFromObb = utils.isObbPath(_assetDirectoryPath);
            if (isFromAsset || isFromObb) {
               String path= utils.TransformToLocalAssetPath(_assetDirectoryPath);
                imagePaths.add(path);

            } else {
                imagePaths.add(_assetDirectoryPath);
            }
        }

        // A directory request replaces imagePaths entirely, so a single-file extra sent alongside
        // it is dropped.
        if(i.hasExtra("assetDirPath")) {
            _assetDirectoryPath = i.getExtras().getString("assetDirPath");
            isFromAsset = utils.isAssetPath(_assetDirectoryPath);
            isFromObb = utils.isObbPath(_assetDirectoryPath);
            if (isFromAsset) {
                String path= utils.TransformToLocalAssetPath(_assetDirectoryPath);
                imagePaths = utils.getImageFilesFromAsset(path);
            } else if (isFromObb) {
                String path= utils.TransformToLocalAssetPath(_assetDirectoryPath);
                imagePaths = utils.getImageFilesFromObb(path);
            } else {
                imagePaths = utils.getImageFilesFromPaths(_assetDirectoryPath);
            }
        }

        Log.v(TAG, "new FullScreenImageAdapter Create");
        mPagerAdapter = new FullScreenImageAdapter(FullImageActivity.this,
                imagePaths,isFromAsset,isFromObb);
        ((FullScreenImageAdapter)mPagerAdapter).fiInstance=this;
        Log.v(TAG, "Set Pager");
        // The pager is found by resource name at runtime instead of through a generated id.
        mPager = findViewById(getResources().getIdentifier("pager", "id", getPackageName()));
        mPager.setAdapter(mPagerAdapter);


        // displaying selected image first
        mPager.setCurrentItem(i.getExtras().getInt("position"));

        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageItemchange(position);
            }
        };

        mPager.addOnPageChangeListener(pageChangeListener);
        // The listener is added after setCurrentItem, so the start page is never reported to it;
        // this call sets the counter and currentImagePosition for that page.
        onPageItemchange(i.getExtras().getInt("position"));
    }

    /**
     * The bars start visible and a delayed task hides them after 5000 ms.
     */
    void InitAnimation()
    {
        viewsTop = findViewById(R.id.fullImageTopLayout);
        viewsBottom=findViewById(R.id.fullImageBottomLayout);
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        isInfoShown=true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setInfoOff();
            }
        }, 5000);

    }


    /**
     * Fades the bars in from alpha 0 and restores the translation that setInfoOff moved. Passing a
     * null listener removes the one that sets the view to GONE, which would otherwise hide the bar
     * at the end of the fade-in. Then it schedules another hide after 5000 ms.
     */
    public void setInfoOn()
    {
        if(isInfoShown)return;
        viewsTop.setAlpha(0f);
        viewsTop.setVisibility(View.VISIBLE);
        viewsBottom.setAlpha(0f);
        viewsBottom.setVisibility(View.VISIBLE);
        viewsTop.animate()
                .setDuration(mShortAnimationDuration)
                .alpha(1f)
                .translationY(0)
                .setListener(null);
        viewsBottom.animate()
                .setDuration(mShortAnimationDuration)
                .alpha(1f)
                .translationY(0)
                .setListener(null);
        isInfoShown=true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setInfoOff();
            }
        }, 5000);
    }
    /**
     * Slides the top bar up and the bottom bar down, each by its own height, while fading it out.
     * Each bar is set to GONE once its animation ends.
     */
    public void setInfoOff()
    {
        if(!isInfoShown)return;

        viewsTop.animate()
                .setDuration(mShortAnimationDuration)
                .alpha(0f)
                .translationY(-viewsTop.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewsTop.setVisibility(View.GONE);
                    }
                });
        viewsBottom.animate()
                .setDuration(mShortAnimationDuration)
                .alpha(0f)
                .translationY(viewsBottom.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewsBottom.setVisibility(View.GONE);
                    }
                });
        isInfoShown=false;
    }
    /**
     * Switches the overlay bars to the state they are not in, for example when shown turning them
     * off.
     */
    public void toogleInfo()
    {
        if(isInfoShown)setInfoOff();
        else setInfoOn();}

    /**
     * Records the page for sharing and updates the counter: position 2 of 5 images reads "3 / 5".
     * The counter is hidden when there is only one image, and the comment view is always hidden.
     */
    public void onPageItemchange(int position)
    {
        currentImagePosition=position;

        if(imagePaths.size()==1)
            imageTextCount.setVisibility(View.GONE);
        else {
            imageTextCount.setVisibility(View.VISIBLE);
            imageTextCount.setText(String.format("%d / %d",position+1,imagePaths.size()));
        }
        imageComment.setVisibility(View.GONE);
    }

    /**
     * Nothing is shared when the list is empty.
     */
    public void ShareCurrentImage()
    {
        if(imagePaths.isEmpty())return;
        String finalPath=imagePaths.get(currentImagePosition);

        utils.clearApplicationData();

        // Keeps the original file name, used for the temporary copy and as the chooser title.
        File file = new File(finalPath);

        // Packed images are copied to a temporary file before sharing
        if(isFromAsset || isFromObb) {
            try {
                InputStream myInput;
                if(isFromAsset) myInput=getAssets().open(finalPath);
                else {
                    myInput=utils.GetObbStream(finalPath);
                }
                finalPath =  readStream(myInput,file.getName());
                if(finalPath.isEmpty())return;
            }
            catch (Exception e) {
                Log.e(TAG,"Error Sharing intent : "+e.toString());
            }
        }

        File fileWithinMyDir = new File(finalPath);
        Intent intentShare = new Intent();
        intentShare.setAction(Intent.ACTION_SEND);
        Uri imageUri;
        // FileProvider only builds a URI when a provider with this exact authority is declared,
        // and only for a file under one of its configured paths.
        String Authority=GetUnityActivity().getPackageName()+".zdthplugin.fileprovider";
        Log.e(TAG,"Current Authority :"+Authority);
        imageUri = FileProvider.getUriForFile(GetUnityActivity(),
                Authority,
                fileWithinMyDir);
        try {
            intentShare.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        catch (Exception e) {
            Log.e(TAG,"Error Sharing intent : "+e.toString());
        }
        intentShare.setType("image/*");
        // Lets the app the user picks read the content URI without holding storage permission.
        intentShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intentShare,file.getName()));

    }

    /**
     * Copies the stream into TempShareFolder in the external cache and returns the new file's
     * path. The folder is emptied first, so only the latest shared copy remains. Both streams are
     * closed in a finally block. Any exception is logged and turns into an empty string, which the
     * caller checks.
     */
    public  String readStream(InputStream is,String tmpName) {
        try{
            File tmpDir=GetUnityActivity().getExternalCacheDir();
            File workingDir = new File(tmpDir, "TempShareFolder/");
            workingDir.mkdirs();
            File[] old_files = workingDir.listFiles();
            for (File old_file : old_files) {
                old_file.delete();
            }

            File output = new File(workingDir, tmpName);


            // The stream is copied in 256-byte chunks, and only the count returned by each read is
            // written.
            byte[] buf = new byte[256];
            FileOutputStream outputStream = new FileOutputStream(output);
            try {
                while (true) {
                    int read = is.read(buf);
                    if (read == -1)
                        break;
                    outputStream.write(buf, 0, read);
                }
            } finally {
                outputStream.close();
                is.close();
            }

            return output.getPath();
        } catch (Exception e) {
            Log.e(TAG,"Error create Connexion : "+e.toString());
            return "";
        }
    }
}
