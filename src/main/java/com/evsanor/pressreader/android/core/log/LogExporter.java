/*
 * Builds one encrypted archive of diagnostic logs. Inside a deferred Single that
 * Values.observeOnIo wraps, it zips a logcat dump together with the rotated log files into a
 * temporary file in internal storage. It then encrypts that zip with AES into the "logs"
 * subdirectory, deletes the temporary file and emits the encrypted file. The key is the MD5 of the
 * country setting plus a fixed suffix, so decrypting needs LogCipher in decrypt mode with the same
 * country value.
 */
package com.evsanor.pressreader.android.core.log;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.util.Values;

import io.reactivex.Single;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LogExporter {

    public static Single<File> exportLogs() {
        // fromCallable defers all of the work until subscription; an IOException or a
        // RuntimeException thrown by the cipher reaches the subscriber as onError.
        Single<File> logs = Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws IOException {
                // The temporary zip is named after the current time in milliseconds; deleteOnExit
                // removes it at JVM exit if the explicit delete after encryption is never reached.
                File logcat = new File(DataStorageHelper.getInternalDirectory(AppContainer.peekInstance().getAppContext()), "" + System.currentTimeMillis());
                logcat.deleteOnExit();

                ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(logcat)));
                InputStream input;
                try {
                    // "-d" dumps the current logcat buffer and exits, and "-v long" selects the
                    // long output format; any failure is printed and skipped, so the archive still
                    // receives the file logs.
                    input = new BufferedInputStream(Runtime.getRuntime().exec("logcat -d -v long").getInputStream());
                    try {
                        StreamUtils.addZipEntry(output, "logcat", input);
                    } finally {
                        input.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    File logDir = new File(DataStorageHelper.getInternalDirectory(AppContainer.peekInstance().getAppContext()), "logs");
                    String[] files = logDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Accepts the rotated files log0 to log2 and skips FileHandler's
                            // ".lck" lock files.
                            return name.startsWith("log") && !name.contains("lck");
                        }
                    });

                    // list() returns null when the directory is missing or unreadable; the archive
                    // then holds only the logcat entry.
                    if (files != null) {
                        for (String file : files) {
                            input = new FileInputStream(new File(logDir, file));
                            try {
                                StreamUtils.addZipEntry(output, file, input);
                            } finally {
                                input.close();
                            }
                        }
                    }
                } finally {
                    // The zip has to be closed before it is encrypted, because closing writes the
                    // zip's central directory; without it the encrypted copy would be an
                    // incomplete archive.
                    output.close();
                }

                // The name embeds Date.toString(), which has one-second precision, so two exports
                // within the same second write to the same file.
                File exportedLog = new File(DataStorageHelper.getSubDirectory("logs"), "Logs " + new Date());

                LogCipher cip = new LogCipher();
                try {
                    cip.processFile(logcat, exportedLog, true, AppContainer.peekInstance().getSettings().getCountry());
                } finally {
                    // The plaintext zip is deleted whether or not encryption succeeds.
                    logcat.delete();
                }

                exportedLog.deleteOnExit();
                return exportedLog;
            }
        });
        return Values.observeOnIo(logs);
    }

    private static class LogCipher {
        // The same bytes serve as the AES key and the IV.
        private Cipher createCipher(byte[] key, boolean isEncrypt) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The key is a 16-byte MD5 digest, so SecretKeySpec yields AES-128 and the IV spec
                // takes the whole array.
                IvParameterSpec ivSpec = new IvParameterSpec(key, 0, 16);
                cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivSpec);
                return cipher;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Hashes the country plus the fixed suffix as UTF-8 into the key, then streams in 10 KB
         * chunks. Encryption wraps the output and decryption wraps the input. Closing the
         * CipherOutputStream writes the final padded block, so the close in finally is required
         * for a complete ciphertext. A null country becomes the text "null" through string
         * concatenation.
         */
        private void transform(InputStream in, OutputStream out, boolean isEncrypt, String country) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            try {
                digest.update((country + "LOG_SALT_PLACEHOLDER").getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            Cipher cipher = createCipher(digest.digest(), isEncrypt);

            byte[] buffer = new byte[10240];
            int read;
            try {
                if (isEncrypt) {
                    CipherOutputStream chOut = new CipherOutputStream(out, cipher);
                    try {
                        while ((read = in.read(buffer)) > 0) {
                            chOut.write(buffer, 0, read);
                            chOut.flush();
                        }
                    } finally {
                        chOut.close();
                    }
                } else {
                    CipherInputStream chIn = new CipherInputStream(in, cipher);
                    try {
                        while ((read = chIn.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        chIn.close();
                    }
                }
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Opens both files and runs transform; any failure is printed and rethrown as a
         * RuntimeException so the export Single fails, and both streams are closed in finally,
         * where close errors are only printed.
         */
        public void processFile(File srcFile, File dstFile, boolean isEncrypt, String country) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(dstFile);

                transform(in, out, isEncrypt, country);

                out.flush();
            } catch (Throwable e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
