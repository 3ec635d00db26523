/*
 * Keeps a process-wide table from raw key codes to Android key codes, which loadKeyMap fills from
 * a text file and mapKeyCode consults for each key event; both lock the same static table.
 */
package com.evsanor.pressreader.android.util;

import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class KeyCodeMap {

    private static final SparseIntArray KEY_CODES = new SparseIntArray();

    public static int mapKeyCode(KeyEvent event) {
        synchronized (KEY_CODES) {
            int mapped = KEY_CODES.get(event.getKeyCode());
            // SparseIntArray returns 0 for an absent key, so 0 means unmapped and the event's own
            // code passes through.
            return mapped == 0 ? event.getKeyCode() : mapped;
        }
    }

    // Reads lines of the form "KEYCODE_NAME=rawCode;" mapping raw codes to key codes.
    public static void loadKeyMap(File src) {
        if (!src.exists() || src.length() <= 0) {
            return;
        }
        BufferedReader readed = null;
        try {
            readed = new BufferedReader(new FileReader(src));
            synchronized (KEY_CODES) {
                // The old table is cleared only after the file opened. A bad number later stops
                // the loop and keeps the entries read so far. Example: "KEYCODE_BACK=300;" maps
                // raw 300 to KEYCODE_BACK.
                KEY_CODES.clear();
                String line;
                while ((line = readed.readLine()) != null) {
                    String[] parts = line.replace(";", "").trim().split("=");
                    if (parts.length == 2) {
                        int key = KeyEvent.keyCodeFromString(parts[0].trim());
                        // Unknown names give 0 and are skipped.
                        if (key != 0) {
                            KEY_CODES.put(Integer.parseInt(parts[1].trim()), key);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(readed);
        }
    }
}
