/*
 * Logger tree that forwards messages to Android logcat and can split very long messages so that
 * logcat does not truncate them.
 */
package com.evsanor.pressreader.android.core.log;

import android.util.Log;

public class LogcatTree extends Logger.Tree {

    private final boolean chunkLongMessages;

    public LogcatTree(boolean chunkLongMessages) {
        this.chunkLongMessages = chunkLongMessages;
    }

    private void printLine(int priority, String tag, String msg) {
        // Assert priority goes through Log.wtf; every other priority is printed as given.
        if (priority == Log.ASSERT) {
            Log.wtf(tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }

    @Override
    protected void log(int priority, String tag, String msg) {
        // Split by line, then ensure each line can fit into Log's maximum length.
        if (chunkLongMessages && msg.length() >= 4000) {
            // With a 9000-character message and no newline, the pieces are [0,4000), [4000,8000)
            // and [8000,9000). With a newline at index 50, the first piece is [0,50), and the
            // loop's i++ then skips the newline character itself.
            for (int i = 0, length = msg.length(); i < length; i++) {
                int newLine = msg.indexOf('\n', i);
                newLine = newLine != -1 ? newLine : length;
                do {
                    int start = i;
                    int end = Math.min(newLine, i + 4000);
                    printLine(priority, tag, msg.substring(start, end));
                    i = end;
                } while (i < newLine);
            }

            return;
        }

        printLine(priority, tag, msg);
    }
}
