package com.lemon.faceu.openglfilter.gpuimage.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a filter zip in two passes: first the list of its files grouped by top folder, then the
 * extraction of those files into a folder. Mac metadata (__MACOSX, .DS_Store, dot files) is left out
 * and no entry may leave the target folder.
 */
public class FilterZipReader {

    /**
     * One file of the zip: its path inside the zip and its size (-1 when the zip doesn't say).
     */
    public static class FilterZipEntry {
        public final String name;
        public final long size;

        public FilterZipEntry(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * Lists the files of the zip by top folder ("" for files at the root), in zip order. The stream
     * is read to its end but not closed.
     */
    public static Map<String, ArrayList<FilterZipEntry>> readEntries(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no zip stream");
        }
        Map<String, ArrayList<FilterZipEntry>> result = new LinkedHashMap<>();
        // The ZipInputStream is not closed, so the caller's stream stays open and remains the
        // caller's to close.
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            // Folder entries are not listed, since a file's folder follows from its path.
            if (entry.isDirectory() || isIgnored(name)) {
                continue;
            }
            // Grouping is by the first path segment: "a/b/c.png" goes under "a", "c.png" under "".
            int slash = name.indexOf('/');
            String folder = slash < 0 ? "" : name.substring(0, slash);
            ArrayList<FilterZipEntry> list = result.get(folder);
            if (list == null) {
                list = new ArrayList<>();
                result.put(folder, list);
            }
            list.add(new FilterZipEntry(name, entry.getSize()));
        }
        return result;
    }

    /**
     * Writes the listed files of the zip under destDir, keeping their paths. Files of the zip that
     * are not in the list are skipped.
     */
    public static void extractEntries(InputStream in, File destDir, Map<String, ArrayList<FilterZipEntry>> entries)
            throws IOException {
        // Only names are kept, so two listed files of the same name are both written, and the
        // later overwrites the earlier.
        List<String> wanted = new ArrayList<>();
        for (ArrayList<FilterZipEntry> list : entries.values()) {
            for (FilterZipEntry e : list) {
                wanted.add(e.name);
            }
        }
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("can't create " + destDir);
        }
        // The trailing separator keeps a sibling such as "dest2" from passing the prefix check for
        // "dest".
        String base = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory() || !wanted.contains(entry.getName())) {
                continue;
            }
            File target = new File(destDir, entry.getName());
            // Canonical paths resolve "..", so an entry like "../x" throws and stops extraction.
            // Files already written stay.
            if (!target.getCanonicalPath().startsWith(base)) {
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("can't create " + parent);
            }
            OutputStream out = new FileOutputStream(target);
            try {
                int read;
                // Reading stops at the end of the current entry, not the whole zip.
                while ((read = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        }
    }

    private static boolean isIgnored(String name) {
        if (name.contains("__MACOSX") || name.endsWith(".DS_Store")) {
            return true;
        }
        // Only the last segment is tested, so "a/.b" is skipped but "a/.c/d" is kept.
        int slash = name.lastIndexOf('/');
        return name.substring(slash + 1).startsWith(".");
    }
}
