/*
 * Counts commas, periods, dashes, slashes and quote characters in a string. It splits the string
 * into words after turning punctuation followed by whitespace, quotes and slashes into spaces.
 */
package com.evsanor.pressreader.android.readaloud.pacing

class TextAnalyzer(string: String) {
    val commaCount: Int = string.count { it == ',' }
    val periodCount: Int = string.count { it == '.' }
    val dashCount: Int = string.count { it == '-' }
    private val slashCount: Int = string.count { it == '/' || it == '\\' }
    private val quoteCount: Int = string.count {
        it == '“' || it == '”' || it == '"' || it == '\''
    }

    /**
     * "Hi, there." gives "Hi" and "there."; a period with nothing after it stays, and leading
     * whitespace yields an empty first word.
     */
    val words: List<String> = string
        .replace(", ", " ")
        .replace(". ", " ")
        .replace(".\n", " ")
        .replace("“", " ")
        .replace("”", " ")
        .replace("\"", " ")
        .replace(".\t", " ")
        .replace("- ", " ")
        .replace("/", " ")
        .replace("\\", " ")
        .split(Regex("\\s+"))
}
