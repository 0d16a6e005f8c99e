/* Stand-in for org.jivesoftware.smackx.debugger.android.Logger, a class of the app maker's own Smack build that no published Smack holds:
 * appends connection log lines (with the stack trace of an exception) to a file under the path set by setFilePath. */
package org.jivesoftware.smackx.debugger.android;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final Logger INSTANCE = new Logger();
    private static String filePath;

    public static Logger getLogger() {
        return INSTANCE;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public synchronized void wirteLog(String message, Throwable throwable) {
        if (filePath == null) {
            return;
        }
        File dir = new File(filePath);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "xmpp_" + day + ".log"), true))) {
            writer.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message);
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }
        } catch (Exception e) {
            // logging never fails the caller
        }
    }
}
