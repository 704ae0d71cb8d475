package com.quariro.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

// Crash reports: an uncaught exception is appended to crash.log in the app's files, behind the app tag.
public final class AppReporter implements Thread.UncaughtExceptionHandler {
    private static String appTag = "";
    private static AppReporter installed = null;

    private final File log;
    private final Thread.UncaughtExceptionHandler previous;

    private AppReporter(Context context, Thread.UncaughtExceptionHandler previous) {
        this.log = new File(context.getFilesDir(), "crash.log");
        this.previous = previous;
    }

    public static synchronized void init(Context context) {
        if (installed == null) {
            installed = new AppReporter(context.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    public static void setAppTag(Context context, String tag) {
        appTag = tag;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(log, true));
            out.println(appTag);
            ex.printStackTrace(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previous != null) previous.uncaughtException(thread, ex);
    }
}
