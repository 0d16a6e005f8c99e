/*
 * Wraps android.util.Log behind a static switch that is off by default. Every level method, with
 * or without a tag, funnels into printLog, which does nothing until setIsDebug(true) is called.
 * When logging is on, fromatMessage first rewrites each message to carry the calling frame's file
 * name, line number and thread id. The message is then appended with a timestamp to imlog.txt
 * under FileUtil.IM_FOLDER and sent to logcat at the matching level. Exceptions from formatting
 * and file writing are swallowed, so they do not reach the caller.
 */
package ctrip.android.imlib.sdk.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 日志处理工具类
 */
public class LogUtils {
    //默认不输出日志；开发模式，修改
    private static boolean DEBUG = false;

    /**
     * The flag is static and process-wide, so changing it affects every later call from any
     * thread.
     */
    public static void setIsDebug(boolean isDebug)
    {
        DEBUG = isDebug;
    }

    private static final String DEFAULT_TAG = "imsdk";
    /**
     * The overloads without a tag use DEFAULT_TAG and add one more stack frame. That changes which
     * frame fromatMessage's fixed index lands on.
     */
    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void e(String msg)
    {
        e(DEFAULT_TAG, msg);
    }

    public static void w(String msg)
    {
        w(DEFAULT_TAG, msg);
    }

    public static void v(String msg)
    {
        v(DEFAULT_TAG, msg);
    }

    public static void i(String msg)
    {
        i(DEFAULT_TAG, msg);
    }

    public static void d(String tag , String msg) {
        printLog(Log.DEBUG,tag,msg);
    }

    public static void e(String tag , String msg)
    {
        printLog(Log.ERROR,tag,msg);
    }

    public static void w(String tag , String msg)
    {
        printLog(Log.WARN,tag ,msg);
    }

    public static void v(String tag , String msg)
    {
        printLog(Log.VERBOSE,tag,msg);
    }

    public static void i(String tag , String msg)
    {
        printLog(Log.INFO,tag,msg);
    }

    private static final String FILE_NAME = "imlog.txt";

    private static void printLog(int level,String tag,String msg)
    {
        if(DEBUG){
            try {
                // Both the log file and logcat receive the decorated text. If formatting throws,
                // the error is ignored and logcat still gets the original msg.
                msg = fromatMessage(msg);
                writeFile(msg);
            }catch (Exception e){
            }

            switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;
                case Log.INFO:
                    Log.i(tag, msg);
                    break;
                case Log.WARN:
                    Log.w(tag, msg);
                    break;
                case Log.ERROR:
                    Log.e(tag, msg);
                    break;
                // An unknown level is logged as verbose rather than dropped.
                default:
                    Log.v(tag, msg);
                    break;
            }
        }

    }
    private static String fromatMessage(String srcMessage){
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        String message = "";
        // The location comes from a fixed depth, index 6, in the current thread's stack, and the
        // guard only checks that this frame exists. Adding or removing a wrapper layer shifts
        // which frame that index names.
        if(sts != null && sts.length-1 >= 6 && sts[6] != null){

            if(srcMessage == null || srcMessage.trim().length() == 0)
                srcMessage = " Information is not available ";
            srcMessage = " ThreadID:" + Thread.currentThread().getId() + " " + srcMessage;
            int lineNumber = sts[6].getLineNumber();
            if(lineNumber > 0){
                srcMessage = ":" + lineNumber +"] " + srcMessage;
            }else {
                srcMessage = "]" + srcMessage;
            }
            String callingFilename = sts[6].getFileName();
            if(!TextUtils.isEmpty(callingFilename)){
                callingFilename = callingFilename.replace(".java", "");
                message ="[" + callingFilename + srcMessage;
            }else {
                message = "[" + srcMessage;
            }
        }else {
            // When the stack is too shallow, the message is passed on without location or thread
            // id. An empty message is replaced by the placeholder text.
            message = TextUtils.isEmpty(srcMessage) ? " Information is not available ": srcMessage;
        }
        return message;
    }
    private static void writeFile(String msg){

        try {
            File temp = new File(FileUtil.IM_FOLDER);
            // The log folder and file are created on demand on each write, so deleting them while
            // the app runs is tolerated.
            if((temp!=null)&&(!temp.exists()))
            {
                temp.mkdirs();
            }
        String filePath = FileUtil.IM_FOLDER + File.separator +FILE_NAME;
            File fileIm = new File(filePath);
            if((fileIm!=null)&&(!fileIm.exists())){//不存在创建文件
                fileIm.createNewFile();//创建文件
            }
            // Each entry is one line: a formatted local timestamp, then the already decorated
            // message.
            String basicInfo = "time: "+ new DateFormat().format("EEEE, MMMM dd, yyyy kk:mm", System.currentTimeMillis()).toString() + ";  info:" + msg+"\n";
            // The file is reopened in append mode for every message, so entries accumulate across
            // calls and runs.
            FileOutputStream outputStream = new FileOutputStream(filePath, true);
            outputStream.write(basicInfo.getBytes());
            outputStream.close();
        }catch (Exception e){

        }

    }
}
