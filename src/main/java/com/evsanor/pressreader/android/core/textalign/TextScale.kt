/*
 * Three named text scale factors: 0.9, 1 and 1.3.
 */
package com.evsanor.pressreader.android.core.textalign

enum class TextScale(val value: Float) {
    SMALL(0.9f),
    MEDIUM(1f),
    LARGE(1.3f);

    companion object
}
