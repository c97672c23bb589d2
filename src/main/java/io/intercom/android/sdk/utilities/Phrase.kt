/*
 * Builds text by filling named placeholders in a string resource pattern.
 */
package io.intercom.android.sdk.utilities

import android.content.Context
import androidx.annotation.StringRes

/** A string pattern whose `{key}` placeholders are replaced by the values put. */
class Phrase private constructor(private val pattern: CharSequence) {
    private val values = mutableMapOf<String, CharSequence>()

    fun put(key: String, value: CharSequence): Phrase = apply { values[key] = value }

    /**
     * Each stored pair is replaced across the whole text, in the order it was put. A placeholder
     * with no value stays as written: "{a} {b}" with only a=1 gives "1 {b}". The result is a plain
     * String, so styling is lost.
     */
    fun format(): CharSequence =
        values.entries.fold(pattern.toString()) { text, (key, value) -> text.replace("{$key}", value.toString()) }

    companion object {
        fun from(context: Context, @StringRes patternResourceId: Int) = Phrase(context.getText(patternResourceId))
    }
}
