/*
 * Stand-in for the MiLink log library's logger, which can't be had here: each line goes to
 * android.util.Log and is appended to the logger's file.
 */
package com.mi.milink.log.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static final Object FILE_LOCK = new Object();

    private final File mFile;

    public Logger(File file) {
        this.mFile = file;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg, null);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        append("I", tag, msg, null);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        append("W", tag, msg, null);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        append("E", tag, msg, null);
    }

    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        append("E", tag, msg, t);
    }

    private void append(String level, String tag, String msg, Throwable t) {
        if (mFile == null) {
            return;
        }
        synchronized (FILE_LOCK) {
            mFile.getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(new FileWriter(mFile, true))) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                out.println(time + " " + level + "/" + tag + ": " + msg);
                if (t != null) {
                    t.printStackTrace(out);
                }
            } catch (IOException e) {
                Log.w("MiLinkLog", "append to " + mFile + " failed: " + e);
            }
        }
    }
}
