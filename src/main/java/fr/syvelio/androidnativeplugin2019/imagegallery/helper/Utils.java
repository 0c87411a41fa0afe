/*
 * Gallery helpers: list supported images from a directory, the public DCIM folder, the app's
 * assets or the APK expansion zip; decode bitmaps from files or streams with power-of-two
 * downsampling; map "…apk!/assets/" and "…obb!/assets/" paths to asset-relative names; copy assets
 * into the cache; and delete app data. Every listing keeps only names that IsSupportedImageFile
 * accepts and returns them in String order. Instance methods use the Context given to the
 * constructor for assets, toasts, dialogs and package info, while the decode, copy, trim and
 * delete helpers are static. The sized decoders first read only the bounds, pick a sample size and
 * then decode again.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Utils {

    private Context _context;
    private static final String TAG = "ZdthNativePlugin";

    // constructor
    public Utils(Context context) {
        this._context = context;
    }

    /**
     * Lists only the top level of the public DCIM folder, without subfolders. An empty folder
     * raises a toast, a missing one an alert dialog, and in both cases an empty list is returned.
     */
    public ArrayList<String> getFilePaths() {
        ArrayList<String> filePaths = new ArrayList<String>();

        File directory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        + File.separator);

        // check for directory
        Log.v(TAG, "directory is : " + directory.getAbsolutePath());

        if (directory.isDirectory()) {
            // getting list of file paths
            File[] listFiles = directory.listFiles();

            // listFiles gives null on an I/O error, and that case takes the same toast branch as
            // an empty folder.
            if (listFiles != null && listFiles.length > 0) {

                // loop through all files
                for (int i = 0; i < listFiles.length; i++) {

                    // get file path
                    String filePath = listFiles[i].getAbsolutePath();

                    if (IsSupportedImageFile(filePath)) {
                        // Add image path to array list
                        filePaths.add(filePath);
                    }
                }
            } else {
                // image directory is empty
                Log.v(TAG, "directory is empty");

                Toast.makeText(
                        _context,
                        " is empty. Please load some images in it !",
                        Toast.LENGTH_LONG).show();
            }


        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(_context);
            alert.setTitle("Error!");
            alert.setMessage(" directory path is not valid! Please set the image directory name AppConstant.java class");
            alert.setPositiveButton("OK", null);
            alert.show();
        }

        // Sort images by filename
        Collections.sort(filePaths, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        return filePaths;
    }

    /**
     * Same filtering, messages and order as getFilePaths, but for the given directory; the
     * returned entries are absolute paths.
     */
    public ArrayList<String> getImageFilesFromPaths(String pathFromSample) {
        ArrayList<String> filePaths = new ArrayList<String>();

        File directory = new File(pathFromSample);

        // check for directory
        Log.v(TAG, "directory is : " + directory.getAbsolutePath());

        if (directory.isDirectory()) {
            // getting list of file paths
            File[] listFiles = directory.listFiles();

            if (listFiles != null && listFiles.length > 0) {

                // loop through all files
                for (int i = 0; i < listFiles.length; i++) {

                    // get file path
                    String filePath = listFiles[i].getAbsolutePath();

                    if (IsSupportedImageFile(filePath)) {
                        // Add image path to array list
                        filePaths.add(filePath);
                    }
                }
            } else {
                // image directory is empty
                Log.v(TAG, "directory is empty");

                Toast.makeText(
                        _context,
                        " is empty. Please load some images in it !",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(_context);
            alert.setTitle("Error!");
            alert.setMessage(" directory path is not valid! Please set the image directory name AppConstant.java class");
            alert.setPositiveButton("OK", null);
            alert.show();
        }

        // Sort images by filename
        Collections.sort(filePaths, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        return filePaths;
    }

    /**
     * Returns paths relative to the asset root, such as "images/a.png", which is the form the
     * adapter's asset branch passes to AssetManager.open.
     */
    public ArrayList<String> getImageFilesFromAsset(String pathFromSample) {
        ArrayList<String> filePaths = new ArrayList<String>();

        // Trims at most one "/" and then one "\\": "dir\\/" becomes "dir", but "dir/\\" becomes
        // "dir/" because the "/" check runs first.
        String folderPathFromSample = TrimEnd(TrimEnd(pathFromSample,"/"),"\\");

        Log.v(Utils.TAG, "Asset directory is : " + folderPathFromSample);

        AssetManager assManager = _context.getAssets();
        String[] myFileList = null;

        try {
            // AssetManager.list returns bare names, so the folder is put back in front of each
            // kept name below.
            myFileList = assManager.list(folderPathFromSample);

            if(myFileList.length > 0){

                for (String filename : myFileList) {
                    if (IsSupportedImageFile(filename)) {
                        // Add filename to array list, need to add path in front
                        filePaths.add(folderPathFromSample + File.separator + filename);
                    }
                }

            }
            else {
                Log.w(Utils.TAG, "Asset directory as no files : " + folderPathFromSample);
                // Logs the asset root, the empty path, so the log shows which top-level folders
                // exist.
                DebugPrintAssetDirectoryContent("");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        Collections.sort(filePaths, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        return filePaths;
    }

    /**
     * Removes one trailing copy of suffix only: TrimEnd("a//", "/") gives "a/". A string without
     * the suffix comes back unchanged.
     */
    public static String TrimEnd(String s, String suffix) {
        return s.endsWith(suffix)
                ? s.substring(0, s.length() - suffix.length())
                : s;
    }

    public ArrayList<String> getImageFilesFromObb(String pathFromSample) {
        ArrayList<String> filePaths = new ArrayList<String>();

        // The trailing separator makes the argument a folder prefix for getEntriesAt: "img" and
        // "img/" both become "img/".
        String folderPathFromSample = TrimEnd(TrimEnd(pathFromSample,"/"),"\\")+ File.separator;

        Log.v(Utils.TAG, "obb directory is : " + folderPathFromSample);

        ZipResourceFile fileZip = null;

        try {
            // Opens the expansion zip with the app's version code as the main version and -1 as
            // the patch version. Any failure leaves fileZip null, and the method then returns an
            // empty list.
            fileZip = APKExpansionSupport.getAPKExpansionZipFile(_context,getVersionCode(_context) , -1);
        } catch (Throwable e) {
            Log.e(TAG,"APKExpansionSupport error : " + e.getMessage());
        }

        if(fileZip != null)
        {
            ZipResourceFile.ZipEntryRO[] entries = fileZip.getEntriesAt(folderPathFromSample);
            for (ZipResourceFile.ZipEntryRO ro : entries) {
                // mFileName is the entry's full name inside the zip, and GetObbStream takes that
                // same name.
                String filename = ro.mFileName;
                Log.v(Utils.TAG, "fileZip filename: "+filename);
                if (Utils.IsSupportedImageFile(filename))
                    filePaths.add(filename);
            }

        }else
        {
            Log.e(TAG,"APKExpansionSupport is null");
        }

        Collections.sort(filePaths, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });


        return filePaths;
    }

    /**
     * Logs each name directly under the given asset folder; errors are only printed.
     */
    public void DebugPrintAssetDirectoryContent(String pathFromSample) {
        AssetManager assManager = _context.getAssets();

        String[] myFileList;
        Log.v(Utils.TAG, "####### DebugPrintAssetDirectoryContent : " + pathFromSample);
        try {
            myFileList = assManager.list(pathFromSample);

            int length = myFileList.length;
            if (length > 0)
            {
                for (String filename : myFileList) {
                    Log.v(Utils.TAG, "found file : " + filename);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean IsSupportedImageFile(String filePath) {
        // lastIndexOf gives -1 when there is no dot, so the whole name is used: "photo.JPG" gives
        // "jpg", "README" gives "readme".
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1,
                filePath.length());

        // The lowercased extension is accepted when AppConstant.FILE_EXTN.contains reports it.
        if (AppConstant.FILE_EXTN.contains(extension.toLowerCase(Locale.getDefault())))
            return true;
        else
            return false;
    }

    /*
     * getting screen width
     */
    public int getScreenWidth() {
        // Returns the default display's width in pixels. Where Display.getSize doesn't exist, the
        // width comes from the older getWidth.
        WindowManager wm = (WindowManager) _context
                .getSystemService(Context.WINDOW_SERVICE);

        final Display display = wm.getDefaultDisplay();

        Point size = new Point();
        try {
            display.getSize(size);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size.x;
    }



    /**
     * Opens the file twice: once to read only its bounds, then again through
     * decodeBitmapFile(path, inSampleSize). A missing file is a FileNotFoundException, which is an
     * IOException, so the result is null.
     */
    public static Bitmap decodeBitmapFile(String path,int requiredWidth, int requiredHeight)
    {
        BufferedInputStream inputStream = null;
        int inSampleSize = 1;
        try {
            File realFile = new File(path);
            inputStream = new BufferedInputStream(new FileInputStream(realFile), 16384);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Doubles the sample size while halving once more still keeps both sides at or above
            // the target. For 4000x3000 and 1024x1024, the size 1 check passes (2000, 1500) and
            // the size 2 check fails (1000), so the result is 2. Images already below the target
            // stay at 1.
            while ((options.outWidth / inSampleSize/2 >= requiredWidth) &&
                    (options.outHeight / inSampleSize/2 >= requiredHeight)) {
                inSampleSize *= 2;
            }

            return decodeBitmapFile(path, inSampleSize);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the file at the given sample size, so each side is divided by roughly that factor;
     * returns null if the file can't be opened.
     */
    public static Bitmap decodeBitmapFile(String path, int inSampleSize)
    {

        BufferedInputStream inputStream = null;

        try {
            File realFile = new File(path);
            inputStream = new BufferedInputStream(new FileInputStream(realFile), 16384);

            Bitmap bitmap = decodeStream(inputStream, inSampleSize);
            inputStream.close();
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static Bitmap decodeBitmapFile(String path)
    {
        return decodeBitmapFile(path, 1);
    }

    /**
     * Same sample-size rule as decodeBitmapFile, applied to one stream. For 3000x3000 and a 1024
     * target, 1500 passes and 750 fails, so the image decodes at 1500x1500.
     */
    public static Bitmap decodeStream(InputStream inputStream,int requiredWidth, int requiredHeight)
    {
        int inSampleSize = 1;
        // Mark and reset let one stream serve both the bounds pass and the real decode. A stream
        // without mark support is buffered first, and the mark holds all the bounds pass reads.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream, 16384);
        }
        if (inputStream.markSupported()) {
            inputStream.mark(Integer.MAX_VALUE);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);

        while ((options.outWidth / inSampleSize/2 >= requiredWidth) &&
                (options.outHeight / inSampleSize/2 >= requiredHeight))
        {
            inSampleSize *= 2;
        }

        if (inputStream.markSupported()) {
            try {
                // If reset fails, the error is printed and the real decode reads on from wherever
                // the bounds pass stopped.
                inputStream.reset();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return decodeStream(inputStream, inSampleSize);

    }

    public static Bitmap decodeStream(InputStream inputStream, int inSampleSize)
    {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize; // decoder will return a bitmap at 1/inSampleSize the size

        // BitmapFactory returns null when the data can't be decoded as an image.
        return BitmapFactory.decodeStream(inputStream, null, options);

    }

    public static Bitmap decodeStream(InputStream inputStream)
    {
        return decodeStream(inputStream,1);
    }

    /**
     * Overwrites any earlier copy at the same cache path; copy closes the asset stream.
     */
    public File fileFromAsset(String asset) throws IOException {

        // The asset's relative path is kept under the cache dir, with its folders: "img/a.png"
        // goes to "<cache>/img/a.png".
        File destinationFile = new File(_context.getCacheDir(), asset);
        // Creates the intermediate folders the nested asset path needs before the copy writes the
        // file.
        destinationFile.getParentFile().mkdirs();
        copy(_context.getAssets().open(asset), destinationFile);
        return destinationFile;
    }

    /* if a file is in asset  */
    public boolean checkIfInAssets(String fileName) {

        Log.i(TAG,"checkIfInAssets - Path : " + fileName);

        if(!isAssetPath(fileName))
            return  false;

        String localPath = TransformToLocalAssetPath(fileName);

        File file = new File(localPath);
        String parent = file.getParent() == null ? "" : file.getParent();
        String filename = file.getName();

        Log.i(TAG,"checkIfInAssets - Parent Path : " + parent);
        Log.i(TAG,"checkIfInAssets - Name : " + filename);

        String[] list = null;
        try {
            list = _context.getAssets().list(parent);
            return Arrays.asList(list).contains(filename);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the installed APK's public path, or null on any failure; here it is only logged.
     */
    public static String getApkName(Context context)  {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            final ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return info.publicSourceDir;
        }catch (Throwable e)
        {
            return null;
        }
    }

    // get version code from manifest
    public static int getVersionCode(Context context)  {
        String packageName = context.getPackageName();
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable e) {
            return -1;
        }
    }

    public boolean isAssetPath(String fileName) {

        Log.i(TAG,"ASSET - Path : " + fileName);
        Log.i(TAG,"APK - Path : " + getApkName(_context));

        // A plain substring test, so the marker may appear anywhere in the string.
        boolean isInAsset =  fileName.contains(".apk!/assets/");

        Log.i(TAG,"isAssetPath : " + isInAsset);

        return isInAsset;
    }

    public boolean isObbPath(String str) {

        Log.i(TAG,"ASSET - Path : " + str);
        Log.i(TAG,"APK - Path : " + getApkName(_context));

        boolean isInObb = str.contains(".obb!/assets/");

        Log.i(TAG,"isObbPath : " + isInObb);

        return isInObb;

    }

    /**
     * Asset form: "x.apk!/assets/img/a.png" gives "img/a.png", with no "assets/" prefix. OBB form:
     * "main.obb!/assets/img/a.png" gives "assets/img/a.png", with the prefix kept. The asset check
     * runs first, so a string containing both markers takes the asset branch.
     */
    public String TransformToLocalAssetPath(String str) {
        Log.i(TAG, "TransformToLocalAssetPath : " + str);

        if(isAssetPath(str))
        {
            String[] localName = str.split("!/assets/");
            Log.i(TAG, "TransformToLocalAssetPath New Path : " + localName[1]);
            return localName[1];
        }

        if(isObbPath(str))
        {
            String[] localName = str.split(".obb!/assets/");
            String newName = "assets/"+localName[1];
            Log.i(TAG, "TransformToLocalAssetPath New Path : " + newName);
            return newName;
        }

        Log.i(TAG, "TransformToLocalAssetPath : No Change in path");

        return str;

    }

    /**
     * Opens the expansion zip again on every call. Returns null when the zip or the entry can't be
     * opened, and the caller closes a returned stream.
     */
    public InputStream GetObbStream(String entryName) {
        InputStream inputstream = null;

        Log.i(TAG,"GetObbStream : " + entryName);

        ZipResourceFile fileZip = null;

        try {
            fileZip = APKExpansionSupport.getAPKExpansionZipFile(_context, getVersionCode(_context), -1);
        } catch (Throwable e) {
            Log.i(TAG,"GetObbStream error getAPKExpansionZipFile : " + e.toString());
        }

        if(fileZip != null){
            try {
                inputstream = fileZip.getInputStream(entryName);
                if(inputstream == null){
                    Log.i(TAG,"GetObbStream error InputStream is null");
                }else{
                    Log.i(TAG,"GetObbStream InputStream is ok");
                }
            } catch (Throwable e) {
                Log.i(TAG,"GetObbStream error getInputStream : " + e.toString());
            }
        }

        return inputstream;
    }

    /**
     * Copies in 1 KB chunks. The nested finally blocks close the input first and still close the
     * output if closing the input throws.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Deletes everything under the parent of the cache dir, which is the app's data directory, not
     * just the cache. It then does the same for the parent of the external cache dir, when there
     * is one.
     */
    public void clearApplicationData() {
        Log.i("TAG", "clearApplicationData");
        File cacheDirectory = _context.getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                File f = new File(applicationDirectory, fileName);
                deleteDir(f);
                Log.i("TAG", "File " + f.getAbsolutePath() + " DELETED");
            }
        }

        cacheDirectory = _context.getExternalCacheDir();
        // Without an external cache directory, only the internal data directory is cleared.
        if (cacheDirectory == null) return;
        applicationDirectory = new File( cacheDirectory.getParent() );
        if(applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames)
            {
                File f = new File(applicationDirectory, fileName);
                deleteDir(f);
                Log.i("TAG", "File " + f.getAbsolutePath() + " DELETED");
            }
        }
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. The first
     * child that fails stops the walk and returns false, leaving the remaining entries in place. A
     * plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

}
