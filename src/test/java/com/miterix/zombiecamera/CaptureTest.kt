/*
 * Checks the capture path from a tap on captureBtn through the disk executor to the saved JPEG,
 * its MediaStore row and the thumbnail. Frames are 200×150 light-grey bitmaps with 7×7 black dots
 * as eyes, and ShadowGPUImageView.frame supplies the frame the preview gives up. capture() queues
 * a latch task on diskIO, waits up to 20 s for it, then calls Phone.idle. It returns null when the
 * file count did not grow; otherwise it decodes the new file.
 */
package com.miterix.zombiecamera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.OrientationEventListener
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class CaptureTest : PhoneTest() {

    private val ground = Color.rgb(220, 220, 220)

    /** A light frame with a dark dot at each of [xs], all at y 60. */
    private fun frame(vararg xs: Int) = Phone.bitmap(200, 150, ground).apply {
        // Each dot covers x-3..x+3 and 57..63, so frame(70, 130) puts two eyes 60 px apart with
        // their midpoint at x 100.
        for (x in xs) for (dx in -3..3) for (dy in -3..3) setPixel(x + dx, 60 + dy, Color.BLACK)
    }

    private fun open(vararg permissions: String = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)): MainActivity {
        Phone.setUp(permissions = arrayOf(*permissions), focusModes = "auto,continuous-picture")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Phone.idle() }
    }

    /** Taps capture and waits for the disk executor and then the main thread to finish its work. */
    private fun capture(main: MainActivity): Bitmap? {
        val before = FileManager.getInstance().filesCount
        main.findViewById<android.view.View>(R.id.captureBtn).performClick()
        val done = CountDownLatch(1)
        ZombieApplication.getInstance().getAppExecutors().diskIO().execute { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        Phone.idle()
        // A new photo is added at the index equal to the old count, so getPath(before) is the file
        // just written.
        if (FileManager.getInstance().filesCount == before) return null
        return BitmapFactory.decodeFile(FileManager.getInstance().getPath(before))
    }

    /**
     * The ±10 margin around 220 absorbs JPEG compression noise.
     */
    private fun isGround(color: Int) = listOf(Color.red(color), Color.green(color), Color.blue(color)).all { it in 210..230 }

    @Test
    fun captureSavesTheFrameWithAZombieMaskBetweenTheEyes() {
        ShadowGPUImageView.frame = frame(70, 130)
        val main = open()
        val photo = capture(main)!!

        val file = File(FileManager.getInstance().getPath(0))
        assertEquals(Phone.folder, file.parentFile)
        assertTrue(file.name.endsWith(".jpg"))
        assertEquals(200, photo.width)
        // The pixel at (100, 70), just below the midpoint between the eyes, has changed, so a mask
        // was drawn there. The corner at (5, 145) is untouched.
        assertFalse(isGround(photo.getPixel(100, 70)))
        assertTrue(isGround(photo.getPixel(5, 145)))
        // Exactly one MediaStore row is inserted, and its _data column holds the saved file's
        // path.
        val row = shadowOf(main.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals(file.absolutePath, row.contentValues.getAsString("_data"))
        assertTrue(main.findViewById<android.view.View>(R.id.captureBtn).isEnabled)
        val thumbnail = main.findViewById<android.widget.ImageView>(R.id.imgGallery)
        // The thumbnail loads asynchronously, so the test waits until its drawable stops being
        // square. Its ratio must then be near 200/150 = 4/3.
        Phone.waitFor { thumbnail.drawable.intrinsicWidth != thumbnail.drawable.intrinsicHeight }
        assertEquals(4f / 3, thumbnail.drawable.intrinsicWidth.toFloat() / thumbnail.drawable.intrinsicHeight, 0.05f)
    }

    @Test
    fun captureAsksForStorageFirst() {
        ShadowGPUImageView.frame = frame(70, 130)
        // With only the camera permission, no file is written and storage is requested instead.
        val main = open(Manifest.permission.CAMERA)
        assertEquals(null, capture(main))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun aPhotoThatCannotBeWrittenIsNotListedAndTheUserIsTold() {
        ShadowGPUImageView.frame = frame(70, 130)
        val main = open()
        // A plain file sits where the folder should be, so the write fails. Nothing is listed or
        // inserted, the button is enabled again, and a toast explains the failure.
        Phone.folder.writeText("a file where the folder should be")
        assertEquals(null, capture(main))
        assertEquals(0, FileManager.getInstance().filesCount)
        assertTrue(shadowOf(main.contentResolver).insertStatements.isEmpty())
        assertTrue(main.findViewById<android.view.View>(R.id.captureBtn).isEnabled)
        assertEquals("Failed to save the photo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLoneEyeGetsNoMask() {
        // A single dot at x 100 gives no pair of eyes, so the area above it at (100, 40) stays
        // ground.
        ShadowGPUImageView.frame = frame(100)
        val photo = capture(open())!!
        assertTrue(isGround(photo.getPixel(100, 40)))
    }

    @Test
    fun theMaskIsFilteredWhenAnEffectIsOn() {
        ShadowGPUImageView.frame = frame(70, 130)
        // ShadowGPUImage.filtered returns solid blue, so with effect 3 on, the mask area at (100,
        // 70) comes out strongly blue.
        ShadowGPUImage.filtered = Phone.bitmap(300, 200, Color.BLUE)
        val main = open()
        val strip = main.findViewById<RecyclerView>(R.id.filterRecycler)
        strip.item(3, R.id.filterImg).performClick()
        val pixel = capture(main)!!.getPixel(100, 70)
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60)
    }

    @Test
    fun orientationTurnsTheFrameUprightOnlyWhenHeldSideways() {
        val main = open()
        val listener = ReflectionHelpers.getField<OrientationEventListener>(main, "myOrientationEventListener")
        // Readings from 45 to 134 give 90 and from 225 to 314 give 270. Every other reading,
        // including the edges 44, 135, 224 and 315, gives 0.
        val expected = mapOf(0 to 0, 44 to 0, 45 to 90, 134 to 90, 135 to 0, 224 to 0, 225 to 270, 314 to 270, 315 to 0)
        for ((reading, degree) in expected) {
            listener.onOrientationChanged(reading)
            assertEquals("reading $reading", degree, main.screenDegree)
        }
        // ORIENTATION_UNKNOWN leaves the last value (90 from reading 100) in place.
        listener.onOrientationChanged(100)
        listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN)
        assertEquals(90, main.screenDegree)

        ShadowGPUImageView.frame = frame(70, 130)
        val photo = capture(main)!!
        // At 90 degrees, the 200×150 frame is saved turned upright as 150×200.
        assertEquals(150, photo.width)
        assertEquals(200, photo.height)
    }
}
