// Stand-in for the vision library's Frame, which no registry here serves: it only carries a bitmap
// to the stand-in FaceDetector.
package com.google.android.gms.vision

import android.graphics.Bitmap

class Frame private constructor(val bitmap: Bitmap) {

    class Builder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap): Builder {
            this.bitmap = bitmap
            return this
        }

        fun build() = Frame(bitmap!!)
    }
}
