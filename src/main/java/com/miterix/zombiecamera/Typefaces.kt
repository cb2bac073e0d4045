/*
 * Loads fonts from the assets fonts folder once each and keeps them in a synchronized cache keyed
 * by file name.
 */
package com.miterix.zombiecamera

import android.content.Context
import android.graphics.Typeface
import android.util.Log

import java.util.Hashtable

object Typefaces {
    private var TAG = "Info"
    private val cache = Hashtable<String, Typeface>()

    operator fun get(c: Context, fontName: String?): Typeface? {
        // Null or empty names and load failures return null and are never cached, so a failing
        // name is retried on every call.
        if (fontName == null || fontName.isEmpty()) return null
        synchronized(cache) {
            if (!cache.containsKey(fontName)) {

                try {
                    val t = Typeface.createFromAsset(c.assets, "fonts/$fontName")
                    cache[fontName] = t
                } catch (e: Exception) {
                    Log.e(TAG, "Could not get typeface '$fontName' because " + e.message)
                    return null
                }

            }
            return cache[fontName]
        }
    }
}
