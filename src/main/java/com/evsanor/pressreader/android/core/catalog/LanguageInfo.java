/*
 * Models a language keyed by its lower-case ISO code. When the JDK lists the code, the constructor
 * replaces the given name with that language's display name in the default locale. Equality and
 * hashing use only the code, and toString reports just the code.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;

public class LanguageInfo implements Cloneable {

    /**
     * Lower-case codes from Locale.getISOLanguages, built once at class load.
     */
    private static final HashSet<String> languageCodes = new HashSet<>();

    static {
        for (final String l : Locale.getISOLanguages()) {
            if (!TextUtils.isEmpty(l)) {
                languageCodes.add(l.toLowerCase());
            }
        }
    }

    private String name;
    private final String isoCode;
    private int id;

    public LanguageInfo(final String name, final String isoCode) {
        this.name = name;
        // isoCode must be non-null, or toLowerCase throws NullPointerException.
        this.isoCode = isoCode.toLowerCase();
        if (!TextUtils.isEmpty(isoCode) && languageCodes.contains(isoCode)) {
            try {
                // For example "fr" under an English default locale yields "French"; on any
                // exception the passed name stays.
                this.name =  new java.util.Locale(isoCode).getDisplayLanguage(Locale.getDefault());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public LanguageInfo(String name, String isoCode, int id) {
        this(name, isoCode);
        // id stays 0 when the two-argument constructor is used.
        this.id = id;
    }

    /**
     * Maps the legacy Hebrew code "iw" to "he".
     * @param code language code
     * @return "he" for "iw", otherwise the given code
     */
    public static String normalizeLanguage(String code){
        return "iw".equals(code) ? "he" : code;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || LanguageInfo.class != obj.getClass()) {
            return false;
        }
        LanguageInfo other = (LanguageInfo) obj;
        // Names and ids are ignored, so entries differing only in those are equal.
        return isoCode.equals(other.isoCode);
    }

    @Override
    public int hashCode() {
        return isoCode.hashCode();
    }

    @Override
    public String toString() {
        return "Language{" +
                "mIso='" + isoCode + '\'' +
                '}';
    }
}
