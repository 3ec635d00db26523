package com.evsanor.pressreader.android.core.mylibrary;

/**
 * Keys of encrypted issue PDFs, derived from the activation's certificate. The key derivation is
 * not available here: no key is ever made, so an encrypted PDF does not open. Plain PDFs (an
 * item's encryption mode 0) need none.
 */
public class Encryption {

    public static void init() {
    }

    /**
     * The open password of a password-protected PDF; null when it cannot be derived.
     */
    public static byte[] password(String certificate, int encryptionType, String p1, String p2, String parameter) {
        return null;
    }

    /**
     * The file key of a PDF encrypted with one; null when it cannot be derived.
     */
    public static byte[] decrypt(String certificate, int encryptionType, String p1, String p2) {
        return null;
    }
}
