/*
 * Routes log calls of every level to a shared static list of destination trees. Each public
 * method, including the short and long aliases, ends in dispatch. Dispatch folds any throwable's
 * stack trace into the message and hands the result to each tree in planting order. Call init
 * first: until a tree is planted, messages reach no destination and are dropped.
 */
package com.evsanor.pressreader.android.core.log;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging facade: every message goes to each planted {@link Tree}.
 */
public final class Logger {

    /** A log destination: receives the priority ({@link Log#DEBUG}...), tag and message. */
    public abstract static class Tree {
        protected abstract void log(int priority, String tag, String msg);
    }

    /**
     * A copy-on-write list lets dispatch iterate while another thread plants trees or init clears
     * them, without a ConcurrentModificationException; each plant copies the backing array.
     */
    private static final List<Tree> trees = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    /** Logs to logcat and to the rotating files that LogExporter collects. */
    public static void init(Context context) {
        // Clearing first means a repeated init replaces the two default trees instead of adding
        // duplicates. Trees planted earlier by other callers are dropped too.
        trees.clear();
        plant(new LogcatTree(true));
        plant(new FileLogTree(context));
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    /**
     * For example, "load failed" with an IOException becomes "load failed", a newline and the
     * trace. A null or empty message gives the trace alone.
     */
    private static void dispatch(int priority, String tag, String msg, Throwable t) {
        if (t != null) {
            String trace = Log.getStackTraceString(t);
            msg = msg == null || msg.isEmpty() ? trace : msg + "\n" + trace;
        }
        // Trees never receive null: a null message without a throwable becomes the empty string.
        if (msg == null) {
            msg = "";
        }
        for (Tree tree : trees) {
            tree.log(priority, tag, msg);
        }
    }

    /**
     * Logs at INFO, the same level as info.
     */
    public static void log(String tag, String msg) {
        dispatch(Log.INFO, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        dispatch(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        dispatch(Log.DEBUG, tag, msg, null);
    }

    /**
     * The short and long aliases only forward, so the level comes from the method they call.
     */
    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        dispatch(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        dispatch(Log.WARN, tag, msg, null);
    }

    /**
     * Passing a null message makes dispatch send the stack trace alone.
     */
    public static void warn(String tag, Throwable t) {
        dispatch(Log.WARN, tag, null, t);
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warnException(String tag, Throwable t) {
        warn(tag, t);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        dispatch(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, Throwable t) {
        dispatch(Log.ERROR, tag, null, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        dispatch(Log.ERROR, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        error(tag, t);
    }

    public static void exception(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logException(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void logError(String tag, Throwable t) {
        error(tag, t);
    }
}
