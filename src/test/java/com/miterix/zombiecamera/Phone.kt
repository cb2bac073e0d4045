package com.miterix.zombiecamera

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.hardware.Camera
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * The phone's part: OpenGL ES 2, cameras with white balance modes, and the granted permissions.
 */
object Phone {
    val app get() = RuntimeEnvironment.getApplication()

    fun setUp(cameraFacings: List<Int> = listOf(Camera.CameraInfo.CAMERA_FACING_BACK), vararg permissions: String = arrayOf(Manifest.permission.CAMERA)) {
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        cameraFacings.forEachIndexed { id, cameraFacing ->
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = cameraFacing; orientation = 90 })
            Camera.open(id).run {
                parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight")
                release()
            }
        }
        shadowOf(app).grantPermissions(*permissions)
    }
}
