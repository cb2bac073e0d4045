/*
 * Tests CameraLoader against Robolectric's shadow cameras: how display orientation is worked out
 * for each lens, switching cameras while keeping each camera's white balance and exposure, and a
 * phone with a single camera. openLoader prepares the given facings, attaches a GPUImageView and
 * opens the camera before the test acts on it.
 */
package com.miterix.zombiecamera

import android.app.Activity
import android.hardware.Camera
import android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
import android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
import android.view.Surface
import jp.co.cyberagent.android.gpuimage.GPUImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

class CameraLoaderTest : PhoneTest() {

    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun openLoader(vararg facings: Int = intArrayOf(CAMERA_FACING_BACK)): CameraLoader {
        Phone.setUp(*facings)
        return CameraLoader(activity).apply {
            setGpuImageView(GPUImageView(activity))
            openCamera()
        }
    }

    @Test
    fun displayOrientationAddsTheRotationForTheFrontCameraAndSubtractsItForTheBack() {
        Phone.setUp(CAMERA_FACING_BACK, CAMERA_FACING_FRONT)
        // Camera 1 is registered as a front lens with sensor orientation 270.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = CAMERA_FACING_FRONT; orientation = 270 })
        val loader = CameraLoader(activity)
        val display = shadowOf(activity.windowManager.defaultDisplay)
        // Front values follow (270 + display degrees) mod 360, so ROTATION_270 gives 540 mod 360 =
        // 180. Back values follow 90 minus the degrees, wrapped into 0..359, so ROTATION_270 gives
        // 90 - 270 + 360 = 180.
        for ((rotation, back, front) in listOf(Triple(Surface.ROTATION_0, 90, 270), Triple(Surface.ROTATION_90, 0, 0), Triple(Surface.ROTATION_270, 180, 180))) {
            display.setRotation(rotation)
            assertEquals(back, loader.getCameraDisplayOrientation(activity, 0))
            assertEquals(front, loader.getCameraDisplayOrientation(activity, 1))
        }
    }

    @Test
    fun switchingCyclesTheCamerasAndReappliesEachOnesWhiteBalanceAndExposure() {
        val loader = openLoader(CAMERA_FACING_BACK, CAMERA_FACING_FRONT)
        loader.setCurrentWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)
        loader.currentExposure = 2

        // Camera 1 gets none of camera 0's settings. Its white balance stays unset and the
        // loader's exposure reads 0.
        loader.switchCamera()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertNull(Phone.camera(1).whiteBalance)
        assertEquals(0, loader.currentExposure)

        // Switching back reapplies daylight and exposure 2 to camera 0, so the loader remembers
        // settings for each camera.
        loader.switchCamera()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, Phone.camera(0).whiteBalance)
        assertEquals(2, Phone.camera(0).exposureCompensation)
    }

    @Test
    fun aSingleCameraStaysOpenOnSwitch() {
        val loader = openLoader()
        val camera = loader.camera
        // With only the back camera present, switching keeps the very same Camera instance open.
        loader.switchCamera()
        assertSame(camera, loader.camera)
    }
}
