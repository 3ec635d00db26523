/*
 * Static helpers for null-tolerant string comparison, lenient number and boolean parsing with
 * fallbacks, array membership checks, and lookups in Android resources and XML nodes.
 */
package com.evsanor.pressreader.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.evsanor.pressreader.android.util.xml.XmlNode;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Values {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public static boolean isEqual(String first, String second) {
        // Null and "" count as the same empty value, so isEqual(null, "") is true, while
        // isEqual("a", null) is false through String.equals.
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
            return true;
        } else if (TextUtils.isEmpty(first)) {
            return false;
        }

        return first.equals(second);
    }

    public static boolean isEqualIgnoreCase(String first, String second) {
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
            return true;
        } else if (TextUtils.isEmpty(first)) {
            return false;
        }

        return first.equalsIgnoreCase(second);
    }

    /**
     * Only subscribeOn is set: upstream work runs on the io scheduler, and the thread that
     * receives results is left unchanged.
     */
    public static <T> Single<T> observeOnIo(Single<T> observable) {
        return observable.subscribeOn(Schedulers.io());
    }

    public static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isOne(String s) {
        return !TextUtils.isEmpty(s) && s.equalsIgnoreCase("1");
    }

    public static float parseFloatOrDefault(String input, float defaultValue) {
        if (TextUtils.isEmpty(input)) {
            return defaultValue;
        }
        // parseFloatSafe already maps malformed text to 0, so parseFloatOrDefault("abc", 5f)
        // returns 0, not 5; the default applies only to empty or null input.
        try {
            return parseFloatSafe(input);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseIntRadixOrDefault(String input, int radix, int defaultValue) {
        if (TextUtils.isEmpty(input)) {
            return defaultValue;
        }
        try {
            // Example: ("ff", 16, -1) gives 255 and ("zz", 16, -1) gives -1; a radix outside
            // Character.MIN_RADIX..MAX_RADIX also throws and returns the default.
            return Integer.parseInt(input, radix);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Deprecated
    public static int getResourceId(Context context, String s, String res) {
        // s is the resource type and res the name; getIdentifier returns 0 when nothing matches.
        return context.getResources().getIdentifier(res, s, context.getPackageName());
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static <T> boolean containsObject(T object, T... array) {
        if (array == null)
            return false;
        for (T t : array) {
            // equals is called on each array element, so the elements must be non-null, while
            // object itself may be null.
            if (t.equals(object))
                return true;
        }
        return false;
    }

    public static boolean containsInt(int object, int... array) {
        if (array == null)
            return false;
        for (int t : array) {
            if (t == object)
                return true;
        }
        return false;
    }

    public static String getStringIfPresent(XmlNode node, String key, String defValue) {
        // A NullPointerException during the lookup, such as from a null node, leaves defValue as
        // the result.
        try {
            if (node.hasAttribute(key)) {
                defValue = node.getAttribute(key);
            }
        } catch (NullPointerException ignored) {
        }

        return defValue;
    }

    // Accepts both ',' and '.' as decimal separator; returns 0 on failure.
    public static float parseFloatSafe(String input) {
        if (TextUtils.isEmpty(input)) {
            return 0;
        }
        try {
            // "1,5" and "1.5" both give 1.5f.
            return Float.parseFloat(input.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDoubleOrDefault(String input, double defaultValue) {
        try {
            // Null input is not caught: Double.parseDouble throws NullPointerException for it,
            // whereas the int and long versions below get NumberFormatException and return the
            // default.
            return Double.parseDouble(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String input, int defaultValue) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String input, long defaultValue) {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        // Any non-empty value other than "true" in any case gives false rather than the default,
        // for example "yes" or "1".
        return Boolean.parseBoolean(value);
    }
}
