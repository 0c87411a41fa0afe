/*
 * Small working replacement for the APK expansion zip library, which no registry serves: read
 * access to the entries of the expansion zip files over java.util.zip. Only the members that the
 * plug-in calls. An entry of a later file (the patch) hides the same name in an earlier one.
 */
package com.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;
        final File mZipFile;

        ZipEntryRO(String fileName, File zipFile) {
            mFileName = fileName;
            mZipFile = zipFile;
        }
    }

    private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(List<File> zipFiles) throws IOException {
        for (File zipFile : zipFiles) {
            try (ZipFile zip = new ZipFile(zipFile)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        mEntries.put(entry.getName(), new ZipEntryRO(entry.getName(), zipFile));
                    }
                }
            }
        }
    }

    /** The file entries directly in that folder, given with its trailing "/". */
    public ZipEntryRO[] getEntriesAt(String path) {
        ArrayList<ZipEntryRO> found = new ArrayList<ZipEntryRO>();
        for (ZipEntryRO entry : mEntries.values()) {
            String name = entry.mFileName;
            if (name.startsWith(path) && name.indexOf('/', path.length()) < 0) {
                found.add(entry);
            }
        }
        return found.toArray(new ZipEntryRO[0]);
    }

    /** The entry's bytes, or null when there is no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null) return null;
        try (ZipFile zip = new ZipFile(entry.mZipFile)) {
            try (InputStream in = zip.getInputStream(zip.getEntry(assetPath))) {
                // The whole entry is read into memory and the zip is closed before the stream is
                // returned. The library instead returns a stream that reads from the expansion
                // file itself.
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }
}
