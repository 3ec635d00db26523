/*
 * Replaces literal occurrences of each parameter key with its value.
 */
package com.evsanor.pressreader.android.util;

import java.util.Map;

public final class StringTemplate {

    public static String substitute(String template, Map<String, String> parameters) {
        for (String key : parameters.keySet()) {
            // Keys apply in map iteration order, so a value containing another key may be replaced
            // again.
            template = template.replace(key, parameters.get(key));
        }

        return template;
    }
}
