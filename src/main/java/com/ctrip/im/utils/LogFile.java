/*
 * Sends SDK diagnostics either to logcat, gated by ChatSDK.isEnableLog, or to a daily text file
 * under ChatSDK.getLogPath. The file path ignores that flag and writes whenever external storage
 * is mounted, appending one formatted line per call.
 */
package com.ctrip.im.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.ChatSDK;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 输出信息到log文件
 */
public class LogFile {

    public static void d(String tag, String msg) {

        if (ChatSDK.isEnableLog()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (ChatSDK.isEnableLog()) {
            Log.e(tag, msg);
        }
    }

    public static void log(String tag, String msg) {

        // When storage is not mounted the message is dropped without notice.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            File saveDir = new File(ChatSDK.getLogPath());
            // 如果目录不中存在，创建这个目录
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            String threadName = Thread.currentThread().getName();
            // Falls back to the numeric thread ID when the thread name is empty.
            if (TextUtils.isEmpty(threadName)) {
                threadName = Long.toString(Thread.currentThread().getId());
            }

            Date nowTime = new Date();

            SimpleDateFormat fileSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String time = timeSdf.format(nowTime);
            // Each line looks like [14:03:09][tag][main]text followed by a newline.
            String msgString = String.format("[%s][%s][%s]%s\n", time, tag, threadName, msg);
            // One file per local calendar day, named by the yyyy-MM-dd pattern plus .txt, so every
            // line from that day accumulates in it.
            String fileName = String.format(ChatSDK.getLogPath() + File.separator + "%s.txt", fileSdf.format(nowTime));
            writeToFile(fileName, msgString);
        }
    }

    private static void writeToFile(String fileName, String msg) {

        BufferedWriter writer = null;

        try {
            // Append mode keeps earlier lines, and a new writer per call means no file handle
            // stays open between calls.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
            writer.write(msg);
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when write or flush fails; errors are only
            // printed and never reach the caller.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
