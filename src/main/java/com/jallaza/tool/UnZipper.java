/*
 * Extracts each entry of a zip archive into outDir. Directory entries are created, and file
 * entries are copied in 1 KB chunks. An entry whose canonical path does not lie under outDir's
 * canonical path is skipped. The method returns false if the archive cannot be opened or if any
 * exception occurs during extraction. Files written before the failure remain on disk.
 */
package com.jallaza.tool;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZipper {
    private static String TAG = "UnZipper";

    /**
     * @param archive The zip file to be unzipped.
     * @param outDir The path of the unzipped file.
     * @return true if the archive was unpacked, false on error
     */
    public static boolean unZipFiles(File archive, File outDir) {
        ZipFile zipFile = null;
        try {
            // Opening the archive is done first, so a missing or corrupt file returns false
            // without creating outDir.
            zipFile = new ZipFile(archive);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // The trailing slash keeps a sibling such as "out2" from passing the startsWith check
            // for "out". The prefix is canonical, as the entry paths it is compared with are.
            String outPathPrefix = outDir.getCanonicalPath() + "/";
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
            while (zipEnum.hasMoreElements()) {
                ZipEntry zipEntry = zipEnum.nextElement();
                if (zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName();
                    // Directory entry names end in a slash, which is dropped here, so "img/"
                    // becomes "img".
                    String finalName = fileName.substring(0, fileName.length() - 1);
                    File fileItem = new File(outPathPrefix + finalName);// 创建文件夹
                    String canonicalPath = fileItem.getCanonicalPath();
                    // An entry such as "../x" canonicalizes outside the prefix and is skipped
                    // silently rather than failing the whole extraction.
                    if (!canonicalPath.startsWith(outPathPrefix)){
                        continue;
                    }
                    fileItem.mkdirs();
                } else {
                    File fileItem = new File(outPathPrefix + zipEntry.getName());
                    String canonicalPath = fileItem.getCanonicalPath();
                    if (!canonicalPath.startsWith(outPathPrefix)){
                        continue;
                    }
                    File parentFile = fileItem.getParentFile();
                    // Parent directories are created per file, since a file entry may arrive
                    // before its directory entry or without one.
                    parentFile.mkdirs();
                    fileItem.createNewFile();
                    inputStream = zipFile.getInputStream(zipEntry);
                    fileOutputStream = new FileOutputStream(fileItem);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buf, 0, 1024)) != -1) {
                        fileOutputStream.write(buf, 0, len);
                    }
                    inputStream.close();
                    // Streams are closed and cleared after each entry, so the finally block only
                    // closes streams left open by an exception.
                    inputStream = null;
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Runs on every path once the archive is open, including the early false return
                // from the catch.
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns true even if some entries were skipped by the path check.
        return true;
    }
}
