/*
 * Covers GalleryActivity's grid and PhotoViewActivity's pager: the grid's span count and video
 * badges, video length text, paging, toggling the bars, sharing and playing through the content
 * provider, and deleting after confirmation. The helpers build each activity, read texts and bar
 * visibilities, register video durations and send touch sequences. paths() lists FileManager's
 * entries in order so deletions can be checked file by file.
 */
package com.miterix.zombiecamera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.Surface
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class GalleryViewerTest : PhoneTest() {

    /**
     * Shared and played files are expected at this prefix followed by the file name.
     */
    private val provider = "content://com.miterix.zombiecamera.provider/photos/"

    private fun gallery() = Robolectric.buildActivity(GalleryActivity::class.java).setup().get().also { Phone.idle() }

    private fun viewer(pos: Int) =
        Robolectric.buildActivity(PhotoViewActivity::class.java, Intent(Phone.app, PhotoViewActivity::class.java).putExtra("pos", pos)).setup().get().also { Phone.idle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.bars() = listOf(R.id.layBar, R.id.bottomBar).map { findViewById<View>(it).visibility }

    private val Activity.pager get() = findViewById<ViewPager>(R.id.viewPager)

    private fun duration(file: File, millis: String) =
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Phone.app, Uri.parse("file:///" + file.absolutePath)), MediaMetadataRetriever.METADATA_KEY_DURATION, millis)

    private fun View.touch(y: Float, vararg moves: Pair<Int, Float>) {
        val t = SystemClock.uptimeMillis()
        // Each pair is an action and an x position, all at the given y. Event times step 10 ms
        // apart from one down time.
        moves.forEachIndexed { i, (action, x) -> dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0)) }
        Phone.idle()
    }

    /**
     * With no arguments, the tap lands at the view's centre.
     */
    private fun View.tap(x: Float = width / 2f, y: Float = height / 2f) = touch(y, ACTION_DOWN to x, ACTION_UP to x)

    private fun PhotoViewActivity.confirmDelete() {
        // The test taps Delete and then the dialog's positive button.
        click(R.id.btnDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The pager's smooth scroll ends in computeScroll, which a drawn frame would call.
        repeat(3) { Phone.idle(); pager.computeScroll() }
        Phone.idle()
    }

    private fun paths() = FileManager.getInstance().let { fm -> (0 until fm.filesCount).map { fm.getPath(it) } }

    @Test
    fun galleryGridsEveryFileAndATapOpensTheViewerThere() {
        // The clip lasts 125000 ms, which is 125 s, or 2 min 5 s, shown as "02:05". Only the
        // clip's cell shows the video icon.
        Phone.setUp()
        val files = Phone.files("a.jpg", "b.png", "clip.mp4")
        val clip = files.indexOfFirst { it.name == "clip.mp4" }
        duration(files[clip], "125000")
        val gallery = gallery()
        val grid = gallery.findViewById<RecyclerView>(R.id.recView)
        assertEquals(3, grid.adapter!!.itemCount)
        // Three columns in this orientation. At ROTATION_90 a newly built gallery uses five.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        files.indices.forEach { assertEquals(if (it == clip) View.VISIBLE else View.GONE, grid.item(it, R.id.iconVideo).visibility) }
        assertEquals("02:05", (grid.item(clip, R.id.txtLength) as TextView).text.toString())

        // Tapping a cell opens the viewer for a result, with pos set to that cell's index.
        grid.item(clip, R.id.img).performClick()
        val open = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(PhotoViewActivity::class.java.name, open.intent.component!!.className)
        assertEquals(clip, open.intent.getIntExtra("pos", -1))
        gallery.click(R.id.btnClose)
        assertTrue(gallery.isFinishing)

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        assertEquals(5, (gallery().findViewById<RecyclerView>(R.id.recView).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun videoLengthShowsHoursOnlyWhenThereAreAnyAndStaysZeroWithoutOne() {
        Phone.setUp()
        val files = Phone.files("long.mp4", "mid.mp4", "none.mp4")
        // 3725000 ms is 1 h 2 min 5 s and shows as "01:02:05". 754000 ms is 12 min 34 s and shows
        // without hours as "12:34". A file with no metadata shows "00:00".
        val shown = mapOf("long.mp4" to "01:02:05", "mid.mp4" to "12:34", "none.mp4" to "00:00")
        val millis = mapOf("long.mp4" to "3725000", "mid.mp4" to "754000")
        files.forEach { f -> millis[f.name]?.let { duration(f, it) } }
        val grid = gallery().findViewById<RecyclerView>(R.id.recView)
        files.forEachIndexed { i, file -> assertEquals(shown[file.name], (grid.item(i, R.id.txtLength) as TextView).text.toString()) }
    }

    @Test
    fun viewerPagesWithItsPlaceAndATapTogglesTheBars() {
        Phone.setUp()
        Phone.files("a.jpg", "b.jpg", "c.jpg")
        val viewer = viewer(1)
        // The title counts from 1, so pos 1 of three reads "2/3".
        assertEquals("2/3", viewer.text(R.id.txtTitle))
        // A swipe from 90% to 10% of the width moves one page forward, to item 2.
        viewer.pager.run { touch(height / 2f, ACTION_DOWN to width * 0.9f, ACTION_MOVE to width * 0.7f, ACTION_MOVE to width * 0.4f, ACTION_MOVE to width * 0.1f, ACTION_UP to width * 0.1f) }
        assertEquals(2, viewer.pager.currentItem)
        assertEquals("3/3", viewer.text(R.id.txtTitle))

        // A tap on the page hides both bars, and a second tap shows them again.
        viewer.pager.tap()
        assertEquals(listOf(View.GONE, View.GONE), viewer.bars())
        viewer.pager.tap()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), viewer.bars())
    }

    @Test
    fun shareSendsThePhotoOrVideoThroughTheProviderToTheChooser() {
        Phone.setUp()
        val files = Phone.files("a.jpg", "clip.mp4")
        // Each file is sent through a chooser as ACTION_SEND with a MIME type matching its kind
        // and the provider URI as the stream.
        listOf("a.jpg" to "image/*", "clip.mp4" to "video/*").forEach { (name, type) ->
            val viewer = viewer(files.indexOfFirst { it.name == name })
            viewer.click(R.id.btnShare)
            val chooser = shadowOf(viewer).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(type, send.type)
            assertEquals(Uri.parse(provider + name), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
    }

    @Test
    fun deleteAfterConfirmingRemovesTheLastFileAndClosesTheViewer() {
        Phone.setUp()
        val file = Phone.files("a.jpg").single()
        val viewer = viewer(0)
        viewer.confirmDelete()

        // One MediaStore delete is matched on the DATA column against the file's absolute path.
        // The file leaves the disk and the list, and with nothing left the viewer finishes.
        val row = shadowOf(viewer.contentResolver).deleteStatements.single()
        assertEquals(MediaStore.Files.getContentUri("external"), row.uri)
        assertEquals(MediaStore.MediaColumns.DATA + "=?", row.where)
        assertArrayEquals(arrayOf(file.absolutePath), row.selectionArgs)
        assertFalse(file.exists())
        assertEquals(0, FileManager.getInstance().filesCount)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun deleteAmongSeveralStepsToANeighbourThenRemovesTheOldFile() {
        Phone.setUp()
        val files = Phone.files("a.jpg", "b.jpg", "c.jpg")
        val viewer = viewer(1)
        // Deleting b at index 1 leaves a and c, and the viewer moves to c ("2/2"). The second
        // delete therefore removes c, leaving "1/1", and the viewer stays open.
        viewer.confirmDelete()
        assertFalse(files[1].exists())
        assertEquals(listOf(files[0].path, files[2].path), paths())
        assertEquals("2/2", viewer.text(R.id.txtTitle))

        viewer.confirmDelete()
        assertFalse(files[2].exists())
        assertEquals(listOf(files[0].path), paths())
        assertEquals("1/1", viewer.text(R.id.txtTitle))
        assertFalse(viewer.isFinishing)
    }

    @Test
    fun playOpensAnOutsidePlayerAndATapBesideItHidesTheBars() {
        Phone.setUp()
        Phone.files("clip.mp4")
        val viewer = viewer(0)
        // For a video, a tap at the pager's centre starts an outside ACTION_VIEW player. The
        // intent carries the provider URI and a read grant.
        viewer.pager.tap()
        val play = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/*", play.type)
        assertEquals(Uri.parse(provider + "clip.mp4"), play.data)
        assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A tap near the corner starts no player and hides both bars.
        viewer.pager.tap(5f, 5f)
        assertEquals(listOf(View.GONE, View.GONE), viewer.bars())
    }
}
