/*
 * Logging helpers. v writes an entry to logcat and also appends it to a per-day text file in the
 * app's external files directory. pLongLog splits long text into chunks so each logcat call stays
 * within 4000 characters.
 */
package com.jallaza.tool;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FLog {
    public static void v(Context context, String tag, String content) {
        Log.v(tag, content);
        writeLogtoFile(context, tag, content);
    }

    public static void pLongLog(String tag, String content) {
        // Runs length/4000 + 1 times. For 9000 characters it logs [0,4000), [4000,8000) and
        // [8000,9000). For exactly 8000 characters the third pass logs an empty chunk. Null
        // content throws NullPointerException.
        for (int i = 0; i <= content.length() / 4000; i++) {
            int start = i * 4000;
            int end = (i + 1) * 4000;
            end = end > content.length() ? content.length() : end;
            Log.d(tag, content.substring(start, end));
        }
    }

    private static void writeLogtoFile(Context context, String tag, String content) {
        String needWriteMessage = "";
        String needWriteFile = "";
        SimpleDateFormat formatter = new SimpleDateFormat
                ("MM-dd_HH:mm", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        // Each line starts with a month-day hour:minute stamp, while the file name uses the full
        // date, so all entries from one day go to one file.
        needWriteMessage = formatter.format(date);
        SimpleDateFormat formatter1 = new SimpleDateFormat
                ("yyyy-MM-dd", Locale.CHINA);
        needWriteFile = formatter1.format(date) + ".log";

        needWriteMessage += "--" + tag + "--" + content;
        // The same entry is also handed to MyLog.v before the file write.
        MyLog.v(context, tag, content);
        // getExternalFilesDir returns null when shared storage is unavailable; the file write is
        // then skipped after the logcat error.
        File cacheDir = context.getApplicationContext().getExternalFilesDir(null);
        if (cacheDir == null) {
            Log.e("FLog", "writeLogtoFile: getExternalFilesDir(null) returned null.");
            return;
        }

        // 下面开始创建日志文件
        String cachePath = cacheDir.getPath();
        File dir = new File(cachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File mylogfile = new File(dir.toString(), needWriteFile);

        if (!mylogfile.exists()) {
            try {
                // A creation failure is ignored here; the FileWriter below would then raise an
                // IOException, which is caught and printed.
                mylogfile.createNewFile();
            } catch (Exception ignored) {
            }
        }

        try (FileWriter filerWriter = new FileWriter(mylogfile, true);//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
             BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
