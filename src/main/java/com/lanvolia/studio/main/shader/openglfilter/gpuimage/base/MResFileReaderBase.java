/*
 * Reads a zip package in two passes over separate streams, since a ZipInputStream can't rewind.
 * readFileList reads every entry through to measure it and groups the files by folder.
 * extractFiles then takes a fresh stream of the same package and writes out only the entries named
 * in that map. The map returned by the first pass is the contract between the two.
 */
package com.lanvolia.studio.main.shader.openglfilter.gpuimage.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads effect packages. A package is a zip archive; neither method closes the stream it reads.
 */
public class MResFileReaderBase {

    public static class FileItem {
        /** Path of the file inside the package, e.g. "face/mask.png". */
        public final String path;
        /** Size in bytes. */
        public final long size;

        public FileItem(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    /**
     * Reads the package through and returns its files grouped by the folder that holds them;
     * files at the top of the package are under "".
     */
    public static Map<String, ArrayList<FileItem>> readFileList(InputStream inputStream) throws IOException {
        // LinkedHashMap keeps the folders in the order they first appear in the archive.
        Map<String, ArrayList<FileItem>> fileList = new LinkedHashMap<>();
        ZipInputStream zip = new ZipInputStream(inputStream);
        byte[] buffer = new byte[8192];
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // Directory entries are skipped; folders come only from the file paths.
            if (entry.isDirectory()) {
                continue;
            }
            long size = 0;
            // Counts the decompressed bytes by reading them, because a streamed entry's header
            // size can be -1.
            for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                size += n;
            }
            String path = entry.getName();
            // Everything before the last slash: "a/b/c.png" goes under "a/b", and "icon.png" under
            // "".
            String folder = path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/'));
            fileList.computeIfAbsent(folder, key -> new ArrayList<>()).add(new FileItem(path, size));
        }
        return fileList;
    }

    /**
     * Reads the package again and writes each file that fileList holds under dir at its path,
     * making the folders it needs.
     */
    public static void extractFiles(InputStream inputStream, File dir, Map<String, ArrayList<FileItem>> fileList) throws IOException {
        // Flattened into a set so that each entry name is matched exactly, in constant time.
        Set<String> listed = new HashSet<>();
        for (ArrayList<FileItem> items : fileList.values()) {
            for (FileItem item : items) {
                listed.add(item.path);
            }
        }
        ZipInputStream zip = new ZipInputStream(inputStream);
        byte[] buffer = new byte[8192];
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // Entries missing from the map, directories among them, are passed over without being
            // read.
            if (!listed.contains(entry.getName())) {
                continue;
            }
            File file = new File(dir, entry.getName());
            file.getParentFile().mkdirs();
            // try-with-resources closes each output file even when a read fails; the zip stream
            // itself stays open.
            try (OutputStream out = new FileOutputStream(file)) {
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
