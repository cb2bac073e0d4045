package com.miterix.zombiecamera

/**
 * Fractions, not pixels: scale by the matching width or height.
 */
private const val EYE_DISTANCE_TO_WIDTH: Float = 0.45F
private const val EYE_Y_TO_HEIGHT: Float = 0.38F
private const val EYE_X_TO_WIDTH: Float = 0.25F
