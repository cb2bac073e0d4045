package com.miterix.zombiecamera

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter

object GPUImageFilterTools {

    /**
     * Maps a seek bar's 0 to 100 onto the filter's own range: brightness -1..1, contrast 0..4,
     * saturation 0..2 and hue 0..360 degrees, so the editor's reset values (50, 25, 50, 0) leave
     * the photo unchanged.
     */
    class FilterAdjuster(private val filter: GPUImageFilter) {

        fun adjust(percentage: Int) {
            when (filter) {
                is GPUImageBrightnessFilter -> filter.setBrightness(range(percentage, -1f, 1f))
                is GPUImageContrastFilter -> filter.setContrast(range(percentage, 0f, 4f))
                is GPUImageSaturationFilter -> filter.setSaturation(range(percentage, 0f, 2f))
                is GPUImageHueFilter -> filter.setHue(range(percentage, 0f, 360f))
            }
        }

        private fun range(percentage: Int, start: Float, end: Float) = (end - start) * percentage / 100f + start
    }
}
