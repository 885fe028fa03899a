/*
 * Extracts a zip archive bundled in the app's assets onto disk. runUnzip opens the asset and
 * passes the stream to unzip. unzip walks the entries in order and writes each file entry below
 * the target directory. It skips directory entries and any entry whose path would resolve outside
 * that directory.
 */
package com.unity3d.player.util;

import android.util.Log;

import com.unity3d.player.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UNZip {

    public static void runUnzip(String fileName, String targetDir) {

        try {
            InputStream inputStream = MainActivity.activity.getAssets().open(fileName);
            Log.i("123", "runUnzip: folderPath=" + targetDir + "__File.separator=" + File.separator);
            // Files go into a fixed subfolder of targetDir rather than into targetDir itself. If
            // the asset cannot be opened, the stack trace is printed and nothing is extracted.
            unzip(inputStream, targetDir + File.separator + "xunbaotanmi");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator makes the prefix match exact: with base "/data/out",
        // "/data/out/a.txt" passes but "/data/outside/a.txt" fails. getCanonicalPath has already
        // resolved any "../" segments.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return targetPath.equals(base) || targetPath.startsWith(prefix);
    }

    public static void unzip(InputStream inputStream, String targetDir) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();
                File entryFile = new File(targetDir, entryName);
                if (entry.isDirectory() || !isInsideDir(new File(targetDir), entryFile)) {
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                } else {
                    // Parent folders are created from each file's own path, which is why directory
                    // entries can be skipped.
                    entryFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                        }
                    }
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }
        }
    }
}
