package com.jallaza.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plain file helpers on paths. Failures are logged and reported by the return value.
 */
public class FileUtils {

    public static boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Returns the file's text as UTF-8, or "" when it is missing or unreadable.
     */
    public static String readStr(String filePath) {
        try {
            return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Replaces the file's text, making its parent folders first. Returns whether it wrote.
     */
    public static boolean writeStr(String filePath, String content) {
        try {
            File file = new File(filePath);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String filePath) {
        return new File(filePath).delete();
    }

    /**
     * Returns true when the file exists afterwards, making its parent folders as needed.
     */
    public static boolean createNewFile(String filePath) {
        File file = new File(filePath);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.exists();
    }
}
