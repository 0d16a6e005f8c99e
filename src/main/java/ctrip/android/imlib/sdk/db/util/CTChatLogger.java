/*
 * Writes diagnostic messages to the Android log under one fixed tag through a shared instance.
 * Each level method checks a static threshold and a static enable flag that starts off. It then
 * formats the message with String.format and prefixes a timestamp, the calling frame's file, line
 * and method, and the thread ID. A ReentrantLock makes message building and output run one call at
 * a time and also guards the two setters.
 */
package ctrip.android.imlib.sdk.db.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * log打印类，用于实现Log打印以及控制台显示,实现单例模式。
 */
public class CTChatLogger {
    /**
     * Created on the first getLogger call; getLogger is synchronized, so only one instance is
     * made.
     */
    private static CTChatLogger instance = null;
    /**
     * Minimum priority printed, on the android.util.Log scale; VERBOSE lets every level through.
     */
    private static int logLevel = Log.VERBOSE;
    /**
     * While false, every level method returns without formatting anything; only setEnableLog(true)
     * turns output on.
     */
    private static boolean isDebug = false;
    private String tagName = "CTChatLogger";

    private Lock lock = null;

    private CTChatLogger() {
        lock = new ReentrantLock();
    }

    /**
     * Returns the one shared instance for every caller.
     */
    public synchronized static CTChatLogger getLogger(Class<?> c) {
        if (instance == null) {
            instance = new CTChatLogger();
        }
        return instance;
    }

    /**
     * Finds the logging caller by skipping native frames, Thread's own getStackTrace frame and
     * frames of this class. It formats that frame as "[File.java:42, method]" and returns null if
     * every frame is skipped.
     */
    private String getFunctionName() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return null;
        }
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }
            return "[" + st.getFileName() + ":" + st.getLineNumber() + ", " + st.getMethodName() + "]";
        }
        return null;
    }


    /**
     * to create log message.
     */
    private String createMessage(String msg) {
        String functionName = getFunctionName();
        long threadID = Thread.currentThread().getId();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        // Result shape: timestamp - [file:line, method] - threadId - msg; when no caller frame is
        // found, only the timestamp and message remain.
        return dateFormat.format(new Date()) + " - " + (functionName != null ? (functionName + " - " + String.valueOf(threadID) + " - " + msg) : msg);
    }

    public void i(String format, Object... args) {
        // Returns early when the threshold is above INFO, for example after setLevel(Log.WARN).
        if (logLevel > Log.INFO){
            return;
        }
        // Formatting errors inside are printed and swallowed, and finally always releases the
        // lock.
        if (isDebug) {
            lock.lock();
            try {
                String msg = createMessage(getInputString(format, args));
                Log.i(tagName, msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }


    public void v(String format, Object... args) {
        if (logLevel > Log.VERBOSE){
            return;
        }
        if (isDebug) {
            lock.lock();
            try {
                String msg = createMessage(getInputString(format, args));
                Log.v(tagName, msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    public void d(String format, Object... args) {
        if (logLevel > Log.DEBUG){
            return;
        }
        if (isDebug) {
            lock.lock();
            try {
                String msg = createMessage(getInputString(format, args));
                Log.d(tagName, msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    public void e(String format, Object... args) {
        if (logLevel > Log.ERROR){
            return;
        }
        if (isDebug) {
            lock.lock();
            try {
                String msg = createMessage(getInputString(format, args));
                Log.e(tagName, msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

    }

    private String getInputString(String format, Object... args) {
        // A null format gives placeholder text. Otherwise args fill the format, and a malformed
        // format throws, which the calling level method catches and prints.
        return (format == null ? "null log format" : String.format(format, args));
    }


    /**
     * Logs the exception's text plus one "[ File:line ]" line per stack frame as a single ERROR
     * entry, under the same level and enable checks as e().
     */
    public void error(Exception e) {
        if (logLevel > Log.ERROR){
            return;
        }
        if (isDebug) {
            StringBuffer sb = new StringBuffer();
            lock.lock();
            try {
                String functionName = getFunctionName();
                StackTraceElement[] sts = e.getStackTrace();
                if (functionName != null) {
                    sb.append(functionName + " - " + e + "\r\n");
                } else {
                    sb.append(e + "\r\n");
                }
                if (sts != null && sts.length > 0) {
                    for (StackTraceElement st : sts) {
                        if (st != null) {
                            sb.append("[ " + st.getFileName() + ":" + st.getLineNumber() + " ]\r\n");
                        }
                    }
                }
                Log.e(tagName, sb.toString());
            } catch (Exception e1) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }


    public void w(String format, Object... args) {
        if (logLevel > Log.WARN){
            return;
        }
        if (isDebug) {
            lock.lock();
            try {
                String msg = createMessage(getInputString(format, args));
                Log.w(tagName, msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * level of log, verbose:2 debug:3 info:4 warn:5 error:6
     */
    public void setLevel(int level) {
        // logLevel is static, so the new threshold applies to every caller at once.
        lock.lock();
        try {
            logLevel = level;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

    }


    /**
     * enable log
     */
    public void setEnableLog(boolean startDebug) {
        lock.lock();
        try {
            // isDebug is static too; enabling it turns on output for every level that passes the
            // threshold.
            isDebug = startDebug;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

}
