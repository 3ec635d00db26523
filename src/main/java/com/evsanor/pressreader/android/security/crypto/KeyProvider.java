package com.evsanor.pressreader.android.security.crypto;

import java.util.zip.ZipFile;

/**
 * The key that decrypts the page tiles of an issue zip. Keys come with the licence, and
 * no licence key is made here: every zip is read as it is, which is right for the plain page
 * files of the local server and leaves encrypted tiles unreadable.
 */
public final class KeyProvider {

    public static byte[] getKey(ZipFile zipFile) {
        return null;
    }
}
