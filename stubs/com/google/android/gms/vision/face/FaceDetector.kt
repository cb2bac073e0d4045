// Stand-in for the vision library's face detector, which no registry here serves and which a real
// detector would outgrow. It still reads the frame: each blob of touching near-black pixels (red,
// green and blue below 64) is an eye; the blobs, ordered by their centre's x, are paired first
// with second, third with fourth, and each pair is a Face. The blob on the image's left is the
// person's RIGHT_EYE.
package com.google.android.gms.vision.face

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.util.SparseArray
import com.google.android.gms.vision.Frame

class Landmark(val position: PointF, val type: Int) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}

class Face(val landmarks: List<Landmark>)

class FaceDetector private constructor() {

    val isOperational = true

    fun detect(frame: Frame): SparseArray<Face> {
        val eyes = findDarkBlobs(frame).sortedBy { it.x }
        val faces = SparseArray<Face>()
        for (i in 0 until eyes.size / 2) {
            faces.put(i, Face(listOf(Landmark(eyes[2 * i], Landmark.RIGHT_EYE), Landmark(eyes[2 * i + 1], Landmark.LEFT_EYE))))
        }
        return faces
    }

    /** Centres of the 8-connected blobs of near-black pixels. */
    private fun findDarkBlobs(frame: Frame): List<PointF> {
        val width = frame.bitmap.width
        val height = frame.bitmap.height
        val pixels = IntArray(width * height)
        frame.bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val dark = BooleanArray(pixels.size) {
            Color.red(pixels[it]) < 64 && Color.green(pixels[it]) < 64 && Color.blue(pixels[it]) < 64
        }
        val centres = ArrayList<PointF>()
        val stack = IntArray(pixels.size)
        for (start in dark.indices) {
            if (!dark[start]) continue
            dark[start] = false
            var size = 1
            var count = 0
            var sumX = 0L
            var sumY = 0L
            stack[0] = start
            while (size > 0) {
                val p = stack[--size]
                val x = p % width
                val y = p / width
                count++
                sumX += x
                sumY += y
                for (ny in maxOf(y - 1, 0)..minOf(y + 1, height - 1)) {
                    for (nx in maxOf(x - 1, 0)..minOf(x + 1, width - 1)) {
                        val n = ny * width + nx
                        if (dark[n]) {
                            dark[n] = false
                            stack[size++] = n
                        }
                    }
                }
            }
            centres.add(PointF(sumX.toFloat() / count, sumY.toFloat() / count))
        }
        return centres
    }

    class Builder(context: Context) {
        fun setTrackingEnabled(enabled: Boolean) = this

        fun setLandmarkType(type: Int) = this

        fun build() = FaceDetector()
    }

    companion object {
        const val ALL_LANDMARKS = 1
    }
}
