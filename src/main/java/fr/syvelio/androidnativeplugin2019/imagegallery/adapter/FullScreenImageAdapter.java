/*
 * Shows one zoomable image per ViewPager page from a list of paths, and loads each image from the
 * app's assets, from the APK expansion (OBB) zip or from the file system, depending on two flags.
 * The constructor sorts the path list, so a page's position is the path's index in String order.
 * instantiateItem inflates a page, decodes its bitmap, wires a tap to fiInstance.toogleInfo() and
 * adds the page to the container. destroyItem recycles that page's bitmap and removes the page.
 * fiInstance has to be set before the first tap.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.TouchImageView;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FullScreenImageAdapter extends PagerAdapter {

    private static final String TAG = "ImageGallery";

    /**
     * Position of the page most recently built by instantiateItem. ViewPager also builds
     * neighbouring pages, so this need not be the page on screen; only the click log reads it.
     */
    int currentPosition;
    private Activity _activity;
    private ArrayList<String> _imagePaths;
    private boolean _isFromAsset;
    private boolean _isFromObb;
    private LayoutInflater inflater;
    private Utils utils;

    /**
     * Assigned by the owner after construction; the click listener set up in instantiateItem calls
     * it directly on every tap.
     */
    public FullImageActivity fiInstance;


    // constructor
    public FullScreenImageAdapter(Activity activity,
                                  ArrayList<String> imagePaths, boolean isFromAsset,boolean isFromObb) {
        this._activity = activity;
        this._imagePaths = imagePaths;
        this._isFromAsset = isFromAsset;
        this._isFromObb = isFromObb;
        utils = new Utils(_activity);

        Log.v(TAG,"FullScreenImageAdapter constructeur");

        // Sorts the caller's list in place, since only the reference is stored: ["b.png", "a.png"]
        // becomes ["a.png", "b.png"], and page 0 shows "a.png".
        Collections.sort(_imagePaths, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view as the page key, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        TouchImageView imgDisplay;
        currentPosition = position;

        Log.v(TAG,"FullScreenImageAdapter instanciate item " + position);

        inflater = (LayoutInflater) _activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.androidnativeplugin_gallery_fullscreenimagelayout,
                container, false);

        imgDisplay = viewLayout.findViewById(R.id.imgDisplay);

        Bitmap bitmap = null;

        Log.v(TAG,"FullScreenImageAdapter getting stream item");

        // The asset flag is checked first, so when both flags are true the path is read from
        // assets, not from the OBB.
        if (_isFromAsset){
            Log.v(TAG,"FullScreenImageAdapter from asset");
            InputStream instr = null;
            try {
                instr = _activity.getAssets().open(_imagePaths.get(position));

                Log.v(TAG,"FullScreenImageAdapter decoding stream item");
                // Downsamples by a power of two while both sides stay at least 1024; a 4000x3000
                // asset decodes at 2000x1500.
                bitmap = Utils.decodeStream(instr, 1024, 1024);
                instr.close();

            } catch (IOException e) {
                // On an IOException bitmap stays null and the page shows no image.
                e.printStackTrace();
            }
        }
        else if (_isFromObb)
        {
            Log.v(TAG,"FullScreenImageAdapter from asset OBB");
            InputStream instr = null;
            try {
                instr = utils.GetObbStream(_imagePaths.get(position));

                Log.v(TAG,"FullScreenImageAdapter decoding stream item (obb)");
                // Decodes at sample size 1, so expansion images are kept at full resolution,
                // unlike the other two branches. GetObbStream returns null when the zip or the
                // entry can't be opened, so close is guarded.
                bitmap = Utils.decodeStream(instr , 1);
                if (instr != null) instr.close();

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        else {
            Log.v(TAG,"FullScreenImageAdapter not from asset");
            String filePath = _imagePaths.get(position);

            Log.v(TAG,"FullScreenImageAdapter decoding file item");
            // Same power-of-two bound as the asset branch; returns null if the file can't be read.
            bitmap = Utils.decodeBitmapFile(filePath, 1024, 1024);

        }
        // bitmap may be null from any branch; the page is then added with an empty image.
        imgDisplay.setImageBitmap(bitmap);

        imgDisplay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.v(TAG,"Toogle from adapter"+currentPosition);
                fiInstance.toogleInfo();
            }
        });

        Log.v(TAG,"FullScreenImageAdapter add layout");
        // The page is added here and the same view is returned as its key, which is what
        // isViewFromObject compares against.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Log.v(TAG,"FullScreenImageAdapter destroyItem " + position);

        View viewLayout = (View) object;

        TouchImageView imgDisplay;
        imgDisplay = viewLayout.findViewById(R.id.imgDisplay);
        // Recycling frees the pixels, so a recycled bitmap can't be drawn again. When the page
        // returns, instantiateItem decodes a new one.
        BitmapDrawable drawable = (BitmapDrawable) imgDisplay.getDrawable();

        if(drawable != null)
        if (drawable.getBitmap() != null)
        {
            Log.v(TAG,"FullScreenImageAdapter getBitmap().recycle() " + position);
            drawable.getBitmap().recycle();
        }

        container.removeView(viewLayout);

    }

}
