/*
 * Opens one device camera at a time through the legacy Camera API and sends its preview into a
 * GPUImageView, which must be set with setGpuImageView before openCamera runs. White balance and
 * exposure choices are kept per camera id, so switchCamera can release the current device, advance
 * the id and let openCamera reapply the stored settings. Parameter reads and writes are wrapped in
 * try/catch and fall back to null, 0 or false when no camera is open or the driver rejects the
 * call.
 */
package com.miterix.zombiecamera

import android.app.Activity
import android.hardware.Camera
import android.view.Surface
import android.widget.Toast
import jp.co.cyberagent.android.gpuimage.GPUImageView

/**
 * Helper class that manages the camera and feeds its preview to a GPUImageView.
 */

internal class CameraLoader(private val activity: Activity) {

    var camera: Camera? = null
        private set

    private var currentCameraId = 0

    private var gpuImageView: GPUImageView? = null
    private var whiteBalanceMode = Camera.Parameters.WHITE_BALANCE_AUTO
    /**
     * Both maps are keyed by camera id, so each camera keeps its own setting across switchCamera
     * and reopen cycles.
     */
    private val currentWhiteBalances = HashMap<Int, String>()
    private val currentExposures = HashMap<Int, Int>()

    val numberOfCameras: Int

    init {
        // Read once at construction; switchCamera uses this count and never refreshes it.
        numberOfCameras = Camera.getNumberOfCameras()
    }

    var currentExposure: Int
        get() {
            try {
                return currentExposures[currentCameraId]!!
            } catch (e: Exception) {
                return 0
            }

        }
        set(value) {
            currentExposures[currentCameraId] = value
        }

    internal var parameters: Camera.Parameters?
        get() {
            if (camera != null) {
                try {
                    return camera!!.parameters
                } catch (e: Exception) {

                }

            }
            return null
        }
        set(parameters) {
            // Write failures, including a null camera, are dropped silently, so callers cannot
            // tell whether the value was applied.
            try {
                camera!!.parameters = parameters
            } catch (ignored: Exception) {
            }

        }

    val supportedWhiteBalance: List<String>?
        get() = parameters?.supportedWhiteBalance

    val isCameraAvailable: Boolean
        get() = camera != null

    fun setGpuImageView(gpuImageView: GPUImageView) {
        this.gpuImageView = gpuImageView
    }

    fun releaseCamera() {
        if (camera != null) {
            camera!!.setPreviewCallback(null)
            camera!!.release()
            camera = null
        }
    }

    fun switchCamera() {
        if (numberOfCameras > 1) {
            releaseCamera()
            // Cycles through ids in order and wraps around: with 3 cameras, id 2 becomes (2 + 1) %
            // 3 = 0.
            currentCameraId = (currentCameraId + 1) % numberOfCameras
            openCamera()
        }
    }

    fun openCamera() {
        try {
            camera = Camera.open(currentCameraId)
        } catch (e: Exception) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show()
            return
        }

        val parameters = camera!!.parameters
        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        // Only a non-empty value stored through setCurrentWhiteBalance is reapplied; otherwise the
        // driver's default white balance remains.
        if (supportWhiteBalance() && currentWhiteBalances[currentCameraId] != null && currentWhiteBalances[currentCameraId]!!.isNotEmpty()) {
            parameters.whiteBalance = currentWhiteBalances[currentCameraId]
        }
        // A stored exposure of 0 is not written, which leaves the driver's current compensation in
        // place.
        if (supportExposure() && currentExposures[currentCameraId] != null && currentExposures[currentCameraId] != 0) {
            parameters.exposureCompensation = currentExposures[currentCameraId]!!
        }
        camera!!.parameters = parameters

        val orientation = getCameraDisplayOrientation(activity, currentCameraId)
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(currentCameraId, info)
        // Frames from a front-facing camera are flipped horizontally, so the preview is shown
        // mirrored.
        val flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        gpuImageView!!.gpuImage.setUpCamera(camera, orientation, flipHorizontal, false)
    }

    /**
     * Combines the sensor's mounting angle with the display rotation. Example: a back camera
     * mounted at 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and a front camera at 270
     * with ROTATION_90 gives (270 + 90) % 360 = 0.
     */
    fun getCameraDisplayOrientation(activity: Activity, cameraId: Int): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    /**
     * Switches focus to continuous video mode when the camera supports it; any failure, including
     * no open camera, is only logged.
     */
    fun changeToVideo() {
        try {
            val p = camera!!.parameters
            if (p.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }
            if (p.maxNumFocusAreas > 0) {
                p.focusAreas = null
            }
            camera!!.parameters = p
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun changeToPhoto() {
        try {
            val p = camera!!.parameters
            if (p.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            if (p.maxNumFocusAreas > 0) {
                p.focusAreas = null
            }
            camera!!.parameters = p
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * True only when an open camera reports a non-null, non-empty list of white balance modes.
     */
    fun supportWhiteBalance(): Boolean {
        if (camera != null) {
            try {
                val parameters = camera!!.parameters
                val whiteBalance = parameters.supportedWhiteBalance
                return !(whiteBalance == null || whiteBalance.isEmpty())
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }
        return false
    }

    fun supportExposure(): Boolean {
        if (camera != null) {
            try {
                val parameters = camera!!.parameters
                return !(parameters.minExposureCompensation == 0 || parameters.maxExposureCompensation == 0)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }
        return false
    }

    /**
     * Stored for the current camera only and applied the next time openCamera runs for that id.
     */
    fun setCurrentWhiteBalance(currentWhiteBalance: String) {
        currentWhiteBalances[currentCameraId] = currentWhiteBalance
    }

    /**
     * Applies the mode to the live camera at once but does not store it in currentWhiteBalances,
     * so it is not reapplied after switchCamera.
     */
    fun setWhiteBalanceMode(whiteBalanceMode: String) {
        this.whiteBalanceMode = whiteBalanceMode
        val param = parameters
        if (param != null) {
            param.whiteBalance = whiteBalanceMode
            parameters = param
        }
    }

    internal fun getSupportedWhiteBalance(): List<String>? {
        return parameters?.supportedWhiteBalance
    }
}
