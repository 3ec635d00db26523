/*
 * Turns URL parameter text into an ordered map of decoded names and values: parseQuery cuts the
 * parameter part out of a whole URL and hands it to parse, which splits it into pairs and decodes
 * each side.
 */
package com.evsanor.pressreader.android.util.url;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UrlQueryParser {

    private UrlQueryParser() {
    }

    /** Splits "a=1&b=two" into its decoded names and values; a name without '=' gets "". */
    public static Map<String, String> parse(String query) {
        // Insertion order is kept, and a repeated name keeps its first place but takes the last
        // value, so "a=1&a=2" gives {a=2}.
        Map<String, String> result = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "x=a=b" gives name "x" and value "a=b".
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            result.put(decode(name), decode(value));
        }
        return result;
    }

    /** The parameters of a whole URL: those after '?' and those in the '#' fragment. */
    public static Map<String, String> parseQuery(String url) {
        if (url == null) {
            return new LinkedHashMap<>();
        }
        // '#' is used only when there is no '?'. Either way every '#' after the start becomes '&',
        // so "p?a=1#b=2" gives {a=1, b=2}.
        int start = url.indexOf('?');
        if (start < 0) {
            start = url.indexOf('#');
        }
        return parse(start >= 0 ? url.substring(start + 1).replace('#', '&') : "");
    }

    /**
     * URLDecoder turns '+' into a space. A malformed escape such as "%G1" throws, and the raw text
     * is kept instead.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
