/*
 * Drives MainActivity and the screens it starts under Robolectric, checking the camera screen as a
 * user meets it. The tests cover app start, the permission round trip, the preview filter, the
 * filter strip, white balance, the torch, the camera swap, the zombie picker, the info panel and
 * the gallery thumbnail. open() builds and sets up MainActivity and calls Phone.idle before
 * returning. view() is a findViewById shortcut. Each test first calls Phone.setUp, passing camera
 * facings, permissions or focus modes where the case needs them.
 */
package com.miterix.zombiecamera

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.nostra13.universalimageloader.core.ImageLoader
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter
import jp.co.cyberagent.android.gpuimage.GPUImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

class CameraScreenTest : PhoneTest() {

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Phone.idle() }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    @Test
    fun appStartListsTheFolderAndOpensTheCameraScreen() {
        // The folder already holds old.jpg before ZombieApplication.onCreate is called directly,
        // so the start-up scan has a file to find.
        Phone.setUp()
        Phone.folder.mkdirs()
        java.io.File(Phone.folder, "old.jpg").writeBytes(byteArrayOf(1))
        (Phone.app as ZombieApplication).onCreate()

        // One file is listed, and the last photo URI points at it.
        assertEquals(1, FileManager.getInstance().filesCount)
        assertTrue(FileManager.getInstance().lastPhotoUri!!.endsWith("/old.jpg"))
        assertTrue(ImageLoader.getInstance().isInited)
        // A block posted to the main-thread executor is checked only after Phone.idle.
        var ran = false
        ZombieApplication.getInstance().getAppExecutors().mainThread().execute { ran = true }
        Phone.idle()
        assertTrue(ran)
        // The preview is the first child of layRoot.
        assertTrue(open().view(R.id.layRoot).let { it as ViewGroup }.getChildAt(0) is GPUImageView)
    }

    @Test
    fun withoutCameraPermissionThePermissionScreenAsksAndReturns() {
        // With no permissions granted, MainActivity finishes at once and starts
        // PermissionActivity.
        Phone.setUp(permissions = arrayOf())
        val main = open()
        assertTrue(main.isFinishing)
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, ask.component!!.className)

        // PermissionActivity is built from the intent MainActivity started, so the test follows
        // the real hand-off.
        val permission = Robolectric.buildActivity(PermissionActivity::class.java, ask).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(permission).lastRequestedPermission.requestedPermissions.single())
        // A grant for request 100 starts MainActivity again and finishes the permission screen.
        permission.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MainActivity::class.java.name, shadowOf(permission).nextStartedActivity.component!!.className)
        assertTrue(permission.isFinishing)
    }

    @Test
    fun refusedPermissionClosesWithoutReturning() {
        Phone.setUp(permissions = arrayOf())
        val permission = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        // Any pending started activity is taken off first, so the assertNull below can only see
        // what the denial starts.
        shadowOf(permission).nextStartedActivity
        permission.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(permission).nextStartedActivity)
        assertTrue(permission.isFinishing)
    }

    @Test
    fun previewShowsTheCameraThroughTheSelectedFilter() {
        // Both focus modes are offered, and continuous-picture is expected to be chosen over auto.
        Phone.setUp(focusModes = "auto,continuous-picture")
        val preview = (open().view(R.id.layRoot) as ViewGroup).getChildAt(0) as GPUImageView
        // Comparing javaClass rather than using is makes sure no subclass filter is active before
        // any effect is picked.
        assertEquals(GPUImageFilter::class.java, preview.filter.javaClass)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Phone.camera(0).focusMode)
    }

    @Test
    fun filterStripSelectsAFilterAndSlidesAway() {
        Phone.setUp()
        val main = open()
        val strip = main.view(R.id.filterRecycler) as RecyclerView
        // The strip holds 11 entries. Item 3 maps to a GPUImageToneCurveFilter.
        assertEquals(11, strip.adapter!!.itemCount)
        strip.item(3, R.id.filterImg).performClick()
        Phone.idle()
        // Only the tapped cell shows its selector, and item 0 shows none.
        assertEquals(View.VISIBLE, strip.item(3, R.id.filterImgSelector).visibility)
        assertEquals(View.INVISIBLE, strip.item(0, R.id.filterImgSelector).visibility)
        assertTrue(((main.view(R.id.layRoot) as ViewGroup).getChildAt(0) as GPUImageView).filter is GPUImageToneCurveFilter)

        // The effects button toggles the strip: the first click hides it and deselects the button,
        // and the second shows it again.
        main.click(R.id.effectsBtn)
        assertFalse(main.view(R.id.effectsBtn).isSelected)
        assertEquals(View.INVISIBLE, strip.visibility)
        main.click(R.id.effectsBtn)
        assertEquals(View.VISIBLE, strip.visibility)
    }

    @Test
    fun whiteBalanceShowsTheCameraModesAndAppliesTheTappedOne() {
        Phone.setUp()
        val main = open()
        // With this camera set-up the fluorescent and twilight buttons stay GONE, and auto starts
        // selected.
        assertEquals(View.GONE, main.view(R.id.fluorescentBtn).visibility)
        assertEquals(View.GONE, main.view(R.id.twilightBtn).visibility)
        assertTrue(main.view(R.id.autoModeBtn).isSelected)
        main.click(R.id.dayLightBtn)
        assertTrue(main.view(R.id.dayLightBtn).isSelected)
        assertFalse(main.view(R.id.autoModeBtn).isSelected)
        // Tapping daylight moves the selection and sets the same mode on camera 0.
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, Phone.camera(0).whiteBalance)
    }

    @Test
    fun flashTurnsTheTorchOnAndOff() {
        Phone.setUp()
        val main = open()
        main.click(R.id.flashBtn)
        assertTrue(main.view(R.id.flashBtn).isSelected)
        // The flash button drives the torch mode rather than a flash for the shot.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Phone.camera(0).flashMode)
        main.click(R.id.flashBtn)
        assertFalse(main.view(R.id.flashBtn).isSelected)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Phone.camera(0).flashMode)
    }

    @Test
    fun switchTurnsTheTorchOffAndOpensTheOtherCamera() {
        Phone.setUp(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT)
        val main = open()
        // The torch is turned on before swapping. The swap must switch it off on camera 0 and
        // deselect the button before camera 1 opens.
        main.click(R.id.flashBtn)
        main.click(R.id.swapBtn)
        assertFalse(main.view(R.id.flashBtn).isSelected)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Phone.camera(0).flashMode)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun zombiePickerSelectsFacesAndClosesOnATapOutside() {
        Phone.setUp()
        val main = open()
        main.click(R.id.selectZombieBtn)
        val random = main.view(R.id.useAllRandomBtn)
        val grid = main.view(R.id.zombieRecycler) as RecyclerView
        assertEquals(AppManager.instance.zombieFaces.size, grid.adapter!!.itemCount)
        // Random starts selected. Tapping it while no face is picked only shows a toast.
        assertTrue(random.isSelected)
        random.performClick()
        assertEquals("Select any zombie face", ShadowToast.getTextOfLatestToast())

        // Picking face 1 turns random off and leaves exactly that drawable in AppManager's set.
        grid.item(1, R.id.faceImg).performClick()
        Phone.idle()
        assertFalse(random.isSelected)
        assertEquals(View.VISIBLE, grid.item(1, R.id.selectorImg).visibility)
        assertEquals(setOf(AppManager.instance.zombieFaces[1]), AppManager.instance.selectedZombies)
        // Tapping the same face again empties the set, and random comes back on.
        grid.item(1, R.id.faceImg).performClick()
        assertTrue(random.isSelected)
        assertTrue(AppManager.instance.isRandomSelected)

        // A tap on rootView removes the picker's grid and deselects the picker button.
        main.click(R.id.rootView)
        assertNull(main.findViewById(R.id.zombieRecycler))
        assertFalse(main.view(R.id.selectZombieBtn).isSelected)
    }

    @Test
    fun infoOpensAndClosesOnATap() {
        Phone.setUp()
        val main = open()
        main.click(R.id.infoBtn)
        assertTrue(main.view(R.id.infoBtn).isSelected)
        main.click(R.id.rootView)
        // Here rootView belongs to the info panel, so after the tap it is gone and the info button
        // is deselected.
        assertNull(main.findViewById(R.id.rootView))
        assertFalse(main.view(R.id.infoBtn).isSelected)
    }

    @Test
    fun thumbnailOpensTheGalleryWithTheNewestPhotoOverIt() {
        Phone.setUp()
        // With two files, the thumbnail starts the viewer at index 1, the last listed file, and
        // also starts the gallery.
        Phone.files("1.jpg", "2.jpg")
        val main = open()
        main.click(R.id.imgGallery)
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, viewer.component!!.className)
        assertEquals(1, viewer.getIntExtra("pos", -1))
        assertEquals(GalleryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
