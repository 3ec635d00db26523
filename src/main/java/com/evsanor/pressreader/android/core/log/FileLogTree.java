/*
 * Logger tree that writes each message as a java.util.logging record into rotating files in a
 * "logs" folder under internal storage. log() maps the Android priority to a Level and pushes a
 * record into a subject; the subscription made in the constructor opens the file handler as it
 * subscribes and writes records on the IO scheduler, so callers do not wait for disk writes.
 */
package com.evsanor.pressreader.android.core.log;

import android.content.Context;
import android.util.Log;

import com.evsanor.pressreader.android.core.DataStorageHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FileLogTree extends Logger.Tree {

    private final PublishSubject<LogRecord> recordSubject = PublishSubject.create();

    private FileHandler fileHandler;

    /**
     * Subscribing happens right here, so doOnSubscribe opens the log file on the constructing
     * thread before any record can be emitted.
     */
    public FileLogTree(Context context) {
        recordSubject
                .observeOn(Schedulers.io())
                .doOnSubscribe(d -> openLogFile(context, d))
                .subscribe(this::writeRecord, Throwable::printStackTrace);
    }

    private void openLogFile(Context context, Disposable d) {
        try {
            File logDir = new File(DataStorageHelper.getInternalDirectory(context), "logs");
            logDir.mkdir();
            // The %g pattern with a 5 MB limit and a count of 3 rotates through log0, log1 and
            // log2, appending to existing files instead of truncating them.
            fileHandler = new FileHandler(new File(logDir, "log%g").getAbsolutePath(),
                    5 * 1024 * 1024, 3, true);
            fileHandler.setFormatter(new SimpleFormatter());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void writeRecord(LogRecord record) {
        if (fileHandler != null) {
            fileHandler.publish(record);
        }
    }

    @Override
    protected void log(int priority, String tag, String msg) {
        Level level;
        switch (priority) {
            case Log.INFO:
                level = Level.INFO;
                break;
            case Log.WARN:
                level = Level.WARNING;
                break;
            case Log.ERROR:
                level = Level.SEVERE;
                break;
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.ASSERT:
            default:
                // Verbose, debug and assert messages all fall through to Level.ALL.
                level = Level.ALL;
                break;
        }

        // A subject's onNext must not be called from several threads at once, so locking on the
        // subject serializes log calls coming from different threads.
        synchronized (recordSubject) {
            recordSubject.onNext(new LogRecord(level, tag + ": " + msg));
        }
    }
}
