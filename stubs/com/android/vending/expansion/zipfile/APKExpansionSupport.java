/*
 * Small working replacement for the APK expansion zip library, which no registry serves: it finds
 * the app's expansion files where a device keeps them. Only the members that the plug-in calls.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class APKExpansionSupport {

    /**
     * The main expansion file of that version, and the patch file unless patchVersion is -1, from
     * the app's OBB folder ({@code <external storage>/Android/obb/<package>/}); null when neither
     * exists or no storage is mounted.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = ctx.getObbDir();
        if (obbDir == null) return null;
        ArrayList<File> files = new ArrayList<File>();
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (main.isFile()) files.add(main);
        if (patchVersion != -1) {
            File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patch.isFile()) files.add(patch);
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
