/*
 * Static file utilities that share one 8 KB copy loop: copyToFile, copy, unzip and addZipEntry all
 * move bytes through copyStream. The nested StreamUtils mostly forwards to the outer methods under
 * other names. None of the methods keep state between calls, so they can be called in any order. A
 * stream that a method opens itself is closed in a finally block. Streams handed in by the caller
 * are left open, except in readStream, which closes its input.
 */
package com.evsanor.pressreader.android.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import io.reactivex.CompletableEmitter;

/**
 * File helpers: copying, deleting, unzipping, sizes and checksums. {@link StreamUtils} holds the
 * stream helpers.
 */
public final class FileHelper {

    private static final int BUFFER_SIZE = 8192;

    private FileHelper() {
    }

    /**
     * Catches Throwable, so Errors thrown by close are swallowed too; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Writes the whole stream to the file at path, replacing what was there. The stream stays open. */
    public static void copyToFile(InputStream input, String path) throws IOException {
        // FileOutputStream truncates an existing file, so no old bytes remain past the new end.
        // The output is closed even if reading fails, but a partly written file stays.
        OutputStream output = new FileOutputStream(path);
        try {
            copyStream(input, output);
        } finally {
            output.close();
        }
    }

    /**
     * Reads until end of stream. On a ZipInputStream the end comes at the end of the current
     * entry, which lets unzip reuse this loop for each entry.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /** Copies source to destination; an existing destination is kept unless overwrite is set. */
    public static void copy(File source, File destination, boolean overwrite) throws IOException {
        // When the destination is missing, overwrite has no effect. When it exists and overwrite
        // is false, the method returns before opening the source, so a missing source raises
        // nothing in that case.
        if (destination.exists() && !overwrite) {
            return;
        }
        InputStream input = new FileInputStream(source);
        try {
            copyToFile(input, destination.getAbsolutePath());
        } finally {
            input.close();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles gives null for a plain file, so only folders recurse. Children go first
        // because a folder can only be deleted once it is empty. The result reflects only the top
        // file's delete, so a failure lower down shows up as false there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Extracts the zip into the folder: only the named entries, or all of them when the list is
     * empty. With flatten, entries go straight into the folder without their paths. Stops early
     * once the emitter is disposed.
     */
    public static void unzip(File zip, File directory, List<String> entries, boolean flatten, CompletableEmitter emitter) throws IOException {
        // The trailing separator keeps a sibling such as /data/out2 from passing the prefix test
        // against /data/out.
        String root = directory.getCanonicalPath() + File.separator;
        ZipInputStream input = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Checked only before each entry, so a disposal in the middle of an entry lets
                // that entry finish writing.
                if (emitter != null && emitter.isDisposed()) {
                    return;
                }
                String name = entry.getName();
                String fileName = new File(name).getName();
                // A filter item matches either the full entry path or its last name segment, so
                // "img/a.png" is taken when the list holds "img/a.png" or just "a.png".
                if (entries != null && !entries.isEmpty() && !entries.contains(name) && !entries.contains(fileName)) {
                    continue;
                }
                File target = new File(directory, flatten ? fileName : name);
                // Canonical paths resolve ".." segments, so an entry like "../x" lands outside
                // root. That aborts the whole unzip with an IOException, and files already written
                // stay.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the target folder: " + name);
                }
                // With flatten, directory entries are skipped because every file lands directly in
                // the folder. Two files with the same name then overwrite each other, and the
                // later one wins.
                if (entry.isDirectory()) {
                    if (!flatten) {
                        target.mkdirs();
                    }
                    continue;
                }
                // Parent folders are made here as well, because a zip need not list directory
                // entries before its files.
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream output = new FileOutputStream(target);
                try {
                    copyStream(input, output);
                } finally {
                    output.close();
                }
            }
        } finally {
            input.close();
        }
    }

    /** A size in bytes as people read it: "512 B", "1.5 KB", "12.3 MB". */
    public static String formatSize(long bytes) {
        // Counts below 1024 are shown whole. For example, 1536 is divided once to 1.5 and gives
        // "1.5 KB".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The CRC-32 of the text's UTF-8 bytes, in hexadecimal. */
    public static String computeCRC32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        // Long.toHexString drops leading zeros, so the result can be shorter than eight
        // characters.
        return Long.toHexString(crc.getValue());
    }

    /** Stream helpers: reading, writing, zipping, closing. */
    public static final class StreamUtils {

        private StreamUtils() {
        }

        public static void closeQuietly(Closeable closeable) {
            FileHelper.closeQuietly(closeable);
        }

        /** Reads the whole stream as UTF-8 text, lines joined with '\n', and closes it. */
        public static StringBuilder readStream(InputStream input) throws IOException {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The separator goes before every line except the first, so no trailing
                    // newline is kept and "\r\n" line ends come back as "\n". An empty stream
                    // gives an empty builder.
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(line);
                }
            } finally {
                reader.close();
            }
            return text;
        }

        public static void writeToFile(String text, File file) throws IOException {
            // The file is replaced, not appended to, and is written as UTF-8 whatever the platform
            // default is.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        }

        public static void copyToFile(InputStream input, String path) throws IOException {
            FileHelper.copyToFile(input, path);
        }

        public static void copyFile(File source, File destination, boolean overwrite) throws IOException {
            FileHelper.copy(source, destination, overwrite);
        }

        public static boolean deleteFile(File file) {
            return FileHelper.delete(file);
        }

        public static boolean deleteRecursively(File file) {
            // Same as deleteFile: both go through delete, which recurses into folders.
            return FileHelper.delete(file);
        }

        public static void unzip(File zip, File directory, List<String> entries, boolean flatten, CompletableEmitter emitter) throws IOException {
            FileHelper.unzip(zip, directory, entries, flatten, emitter);
        }

        public static String formatSize(long bytes) {
            return FileHelper.formatSize(bytes);
        }

        /** Adds the stream's content to the zip under the given name. */
        public static void addZipEntry(ZipOutputStream output, String name, InputStream input) throws IOException {
            // The entry is closed here, but the input is not; the caller still owns it.
            output.putNextEntry(new ZipEntry(name));
            copyStream(input, output);
            output.closeEntry();
        }

        /** The MD5 digest of the text's UTF-8 bytes, in hexadecimal. */
        public static String hash(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // For a byte, %02x prints its unsigned value, so -1 gives "ff". The 16-byte
                    // digest therefore becomes exactly 32 hex characters.
                    hex.append(String.format(Locale.US, "%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
