package com.miterix.zombiecamera

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import java.io.File
import java.time.Duration
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageView
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers

/**
 * The phone's part: OpenGL ES 2, cameras with white balance modes, granted permissions, and
 * photos already in the app's folder.
 */
object Phone {
    val app get() = RuntimeEnvironment.getApplication()
    val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.folder_name))

    fun setUp(vararg facings: Int = intArrayOf(Camera.CameraInfo.CAMERA_FACING_BACK), permissions: Array<String> = arrayOf(Manifest.permission.CAMERA), focusModes: String = "auto") {
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        facings.forEachIndexed { id, cameraFacing ->
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = cameraFacing; orientation = 90 })
            Camera.open(id).run {
                parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight")
                parameters.set("focus-mode-values", focusModes)
                release()
            }
        }
        shadowOf(app).grantPermissions(*permissions)
        // As on a phone, Pictures lies in external storage, and FileProvider's roots are this phone's.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        AppManager.instance.selectedZombies.clear()
        AppManager.instance.isRandomSelected = true
    }

    /** The parameters the app last set on camera [id]. */
    fun camera(id: Int): Camera.Parameters =
        ReflectionHelpers.getStaticField<Map<Int, Camera.Parameters>>(ShadowCamera::class.java, "cameraParameters")[id]!!

    /** Writes [names] into the app's folder, as photos taken earlier, and lists them as the app does at start. */
    fun files(vararg names: String): List<File> {
        folder.mkdirs()
        val files = names.map { File(folder, it) }
        files.forEach { file -> file.outputStream().use { bitmap(40, 30, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        FileManager.getInstance().initPhotosPaths()
        return FileManager.getInstance().let { fm -> (0 until fm.filesCount).map { File(fm.getPath(it)) } }
    }

    fun bitmap(width: Int, height: Int, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Lets a second of the main thread's work pass: posted tasks, layouts, animations. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits up to five seconds for [done], as for images that load on the image loader's own threads. */
    fun waitFor(done: () -> Boolean) {
        for (wait in 0..100) {
            if (done()) return
            Thread.sleep(50)
            idle()
        }
    }
}

/** Taps the view [id] and lets the main thread's work pass. */
fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    Phone.idle()
}

/** The view [id] in the list item at [position]. */
fun RecyclerView.item(position: Int, id: Int): View = findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)

/** Runs a test on the phone, with the GPU read-backs handed in by the test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGPUImageView::class, ShadowGPUImage::class], instrumentedPackages = ["jp.co.cyberagent.android.gpuimage"])
abstract class PhoneTest

/** The GPU read-back of the live preview, which Robolectric lacks: capture() hands back the test's frame. */
@Implements(GPUImageView::class)
class ShadowGPUImageView : ShadowViewGroup() {
    @Implementation
    fun capture(): Bitmap = frame.copy(Bitmap.Config.ARGB_8888, true)

    companion object {
        lateinit var frame: Bitmap
    }
}

/** The GPU read-back of a filtered image: hands back the test's bitmap. */
@Implements(GPUImage::class)
class ShadowGPUImage {
    @Implementation
    fun getBitmapWithFilterApplied(): Bitmap = filtered.copy(Bitmap.Config.ARGB_8888, true)

    companion object {
        lateinit var filtered: Bitmap
    }
}
