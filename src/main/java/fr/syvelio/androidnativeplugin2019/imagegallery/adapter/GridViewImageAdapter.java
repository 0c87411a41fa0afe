/*
 * Feeds a GridView with one square cell per image path, and fills each cell with the thumbnail at
 * the same index. Each thumbnail is decoded to the thumbnail size from the app's assets, the OBB
 * expansion file or a plain file. getCount and getItem go by the image list, so a shorter
 * thumbnail list leaves later cells blank instead of failing. Cells are reused when the grid hands
 * back a convertView, and every bind resets the bitmap, scale type, size and click listener. A tap
 * hands the gallery path and the cell's index to FullImageActivity.ShowGallery.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * One square cell per image, showing the thumbnail of the same index; a tap opens the full-screen
 * gallery of the same path at that image.
 */
public class GridViewImageAdapter extends BaseAdapter {

    private static final String TAG = "ImageGallery";

    private Activity _activity;
    private ArrayList<String> _imagePaths;
    private ArrayList<String> _thumbPaths;
    private int _thumbSize;
    private int _imageWidth;
    private String _path;
    private boolean _isFromAsset;
    private boolean _isFromObb;
    private Utils utils;

    public GridViewImageAdapter(Activity activity, ArrayList<String> imagePaths,
                                ArrayList<String> thumbPaths, int thumbSize, int imageWidth,
                                String path, boolean isFromAsset, boolean isFromObb) {
        this._activity = activity;
        this._imagePaths = imagePaths;
        this._thumbPaths = thumbPaths;
        this._thumbSize = thumbSize;
        this._imageWidth = imageWidth;
        this._path = path;
        this._isFromAsset = isFromAsset;
        this._isFromObb = isFromObb;
        utils = new Utils(activity);
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return this._imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(_activity);
        } else {
            imageView = (ImageView) convertView;
        }

        // An index past the end of the thumbnail list gives a null bitmap, which clears whatever a
        // recycled view showed before; a failed decode also yields null here.
        imageView.setImageBitmap(position < _thumbPaths.size() ? decodeThumb(_thumbPaths.get(position)) : null);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each cell is _imageWidth pixels square, and CENTER_CROP fills it by cropping the
        // thumbnail's longer side.
        imageView.setLayoutParams(new GridView.LayoutParams(_imageWidth, _imageWidth));

        // The listener is replaced on every bind, so a recycled view opens the position it now
        // shows and not the one it showed before.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullImageActivity.ShowGallery(_path, position);
            }
        });

        return imageView;
    }

    private Bitmap decodeThumb(String thumbPath) {
        try {
            // When both flags are set, assets win over the OBB; with neither set, the path is read
            // as an ordinary file.
            if (_isFromAsset || _isFromObb) {
                InputStream in = _isFromAsset ? _activity.getAssets().open(thumbPath) : utils.GetObbStream(thumbPath);
                try {
                    return Utils.decodeStream(in, _thumbSize, _thumbSize);
                } finally {
                    // The stream is closed whether the decode returns or throws.
                    if (in != null) in.close();
                }
            }
            return Utils.decodeBitmapFile(thumbPath, _thumbSize, _thumbSize);
        } catch (Exception e) {
            Log.e(TAG, "GridViewImageAdapter thumbnail error : " + e.toString());
            return null;
        }
    }
}
