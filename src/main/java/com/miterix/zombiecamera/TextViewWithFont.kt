/*
 * A text view that applies the typeface named by its ttfName XML attribute, loaded through the
 * shared Typefaces cache.
 */
package com.miterix.zombiecamera

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class TextViewWithFont(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    private var ttfName: String? = null

    init {
        val a = this.context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont)
        try{
            ttfName = a.getString(R.styleable.TextViewWithFont_ttfName)
        }finally{
            // Recycling in finally frees the typed array even if reading the attribute fails.
            a.recycle()
        }
        setTypeface( Typefaces.get(context, ttfName) )
    }
}
