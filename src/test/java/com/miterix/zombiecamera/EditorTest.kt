/*
 * Exercises EditActivity: the four adjust tabs and their shared seek bar, cropping through UCrop,
 * saving, the font on the buttons and the Typefaces cache. edit() builds and sets up the editor,
 * by default for pos 0, and calls Phone.idle. The extension properties read the seek bar, the
 * GPUImageView inside layRoot, and the bitmap GPUImage holds in mCurrentBitmap. They also read the
 * four filter values from the filter group.
 */
package com.miterix.zombiecamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class EditorTest : PhoneTest() {

    private fun edit(intent: Intent = Intent(Phone.app, EditActivity::class.java).putExtra("pos", 0)) =
        Robolectric.buildActivity(EditActivity::class.java, intent).setup().also { Phone.idle() }

    private val Activity.bar get() = findViewById<SeekBar>(R.id.seekBar)
    private val Activity.photo get() = findViewById<ViewGroup>(R.id.layRoot).getChildAt(0) as GPUImageView
    private val GPUImageView.shown get() = ReflectionHelpers.getField<Bitmap>(gpuImage, "mCurrentBitmap")
    /**
     * The zip relies on the group holding brightness, contrast, saturation and hue in that order.
     */
    private val Activity.filterValues
        get() = (photo.filter as GPUImageFilterGroup).filters.zip(listOf("mBrightness", "mContrast", "mSaturation", "mHue"))
            .map { (filter, field) -> ReflectionHelpers.getField<Float>(filter, field) }

    @Test
    fun adjustTabsKeepTheirProgressResetToNoChangeAndSurviveRecreation() {
        Phone.setUp()
        Phone.files("a.jpg")
        val editor = edit()
        var e = editor.get()
        // The photo from Phone.files is shown at its 40 px width, and brightness is the tab
        // selected at start.
        assertEquals(40, e.photo.shown.width)
        assertTrue(e.findViewById<View>(R.id.btnBrightness).isSelected)
        e.bar.progress = 75
        e.click(R.id.btnContrast)
        // A tab shows its own progress: contrast opens at 25 although brightness was left at 75.
        assertEquals(25, e.bar.progress)
        e.bar.progress = 75
        e.click(R.id.btnSaturation)
        e.bar.progress = 0
        e.click(R.id.btnHue)
        e.bar.progress = 50
        e.click(R.id.btnBrightness)
        assertEquals(75, e.bar.progress)
        // Through FilterAdjuster: brightness 75 gives 2·0.75 - 1 = 0.5; contrast 75 gives 4·0.75 =
        // 3; saturation 0 gives 0; hue 50 gives 360·0.5 = 180.
        assertEquals(listOf(0.5f, 3f, 0f, 180f), e.filterValues)

        e.click(R.id.btnSaturation)
        // Recreating the activity keeps the selected tab, its progress of 0 and all four filter
        // values.
        e = editor.recreate().get().also { Phone.idle() }
        assertTrue(e.findViewById<View>(R.id.btnSaturation).isSelected)
        assertEquals(0, e.bar.progress)
        assertEquals(listOf(0.5f, 3f, 0f, 180f), e.filterValues)

        // Refresh puts each tab back to 50, 25, 50 and 0, which FilterAdjuster maps to brightness
        // 0, contrast 1, saturation 1 and hue 0.
        mapOf(R.id.btnBrightness to 50, R.id.btnContrast to 25, R.id.btnSaturation to 50, R.id.btnHue to 0).forEach { (tab, reset) ->
            e.click(tab)
            e.click(R.id.btnRefresh)
            assertEquals(reset, e.bar.progress)
        }
        assertEquals(listOf(0f, 1f, 1f, 0f), e.filterValues)
    }

    @Test
    fun aPhotoThatCannotBeDecodedLeavesTheBarAndRecreationWorking() {
        Phone.setUp()
        // The file holds text, so decoding fails. The bar must still move and keep its progress
        // across recreation.
        Phone.files("a.jpg").single().writeText("not a photo")
        val editor = edit()
        editor.get().bar.progress = 75
        assertEquals(75, editor.recreate().get().bar.progress)
    }

    @Test
    fun cropStartsUCropOnThePhotoAndShowsTheCroppedImage() {
        Phone.setUp()
        Phone.files("a.jpg")
        val editor = edit()
        val e = editor.get()
        val before = e.photo
        e.click(R.id.btnCrop)
        val crop = shadowOf(e).nextStartedActivity
        assertEquals(UCropActivity::class.java.name, crop.component!!.className)
        // UCrop's input URI must open the same 40-wide photo.
        val input = crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!
        assertEquals(40, BitmapFactory.decodeStream(e.contentResolver.openInputStream(input)).width)

        // A 20×40 red JPEG in the cache is handed back as UCrop's output.
        val cropped = File(Phone.app.cacheDir, "cropped.jpg")
        cropped.outputStream().use { Phone.bitmap(20, 40, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(e).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)))
        Phone.idle()
        // The old GPUImageView is detached and a new one shows the cropped bitmap. Its layout
        // height is twice its width, matching 20:40.
        assertNull(before.parent)
        assertEquals(listOf(20, 40), e.photo.shown.let { listOf(it.width, it.height) })
        assertEquals(2 * e.photo.layoutParams.width, e.photo.layoutParams.height)

        // A second crop starts from the cropped file, and recreation keeps showing that 20-wide
        // image.
        e.click(R.id.btnCrop)
        assertEquals(Uri.fromFile(cropped), shadowOf(e).nextStartedActivity.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        assertEquals(20, editor.recreate().get().photo.shown.width)
    }

    @Test
    fun saveWritesTheEditedPhotoListsItAndTheViewerReloads() {
        Phone.setUp()
        val old = Phone.files("a.jpg", "b.jpg")
        // The viewer is opened at pos 0 and its Edit button starts the editor, so the result can
        // later be fed back to it.
        val viewerController = Robolectric.buildActivity(PhotoViewActivity::class.java, Intent(Phone.app, PhotoViewActivity::class.java).putExtra("pos", 0)).setup()
        val viewer = viewerController.get()
        // The photos load before Edit is tapped: a stopped viewer under Robolectric still lays out.
        val pages = viewer.findViewById<ViewGroup>(R.id.viewPager)
        Phone.waitFor { (0 until pages.childCount).all { (pages.getChildAt(it) as ImageView).drawable.intrinsicWidth == 40 } }
        viewer.click(R.id.btnEdit)
        val editIntent = shadowOf(viewer).nextStartedActivity
        // The viewer is paused and stopped as it would be under the editor.
        viewerController.pause().stop()
        val e = edit(editIntent).get()
        // The save writes the bitmap ShadowGPUImage returns, which is 20×10 red.
        ShadowGPUImage.filtered = Phone.bitmap(20, 10, Color.RED)
        e.click(R.id.btnSave)
        val progress = e.findViewById<View>(R.id.layProgress)
        // The test polls for up to 10 s, calling Phone.idle between naps, until layProgress is
        // GONE.
        val end = System.nanoTime() + 10_000_000_000
        while (progress.visibility != View.GONE && System.nanoTime() < end) {
            Thread.sleep(10)
            Phone.idle()
        }

        assertTrue(e.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        // The new file is the only one not among the two old ones. It is listed at index 2 and
        // gets one MediaStore insert.
        val saved = Phone.folder.listFiles()!!.single { it !in old }
        assertTrue(saved.name.endsWith(".jpg"))
        assertEquals(20, saved.inputStream().use { BitmapFactory.decodeStream(it) }.width)
        assertEquals(saved.path, FileManager.getInstance().getPath(2))
        val insert = shadowOf(e.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(saved.absolutePath, insert.contentValues.getAsString("_data"))

        // The editor's result is handed to the viewer, which then counts three files ("1/3").
        // FileManager's fileDeleted flag is expected to read true.
        shadowOf(viewer).receiveResult(editIntent, shadowOf(e).resultCode, shadowOf(e).resultIntent)
        Phone.idle()
        assertEquals("1/3", viewer.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertTrue(FileManager.getInstance().fileDeleted)
    }

    @Test
    fun buttonsShowTheFontTheLayoutNamesLoadedOnce() {
        Phone.setUp()
        Phone.files("a.jpg")
        val e = edit().get()
        // Every listed button shares this exact Typeface instance, so the font is loaded once and
        // cached.
        val font = Typefaces.get(Phone.app, "DejaVuSans.ttf")
        assertNotSame(Typeface.DEFAULT, font)
        listOf(R.id.btnBack, R.id.btnCrop, R.id.btnSave, R.id.btnBrightness, R.id.btnContrast, R.id.btnSaturation, R.id.btnHue)
            .forEach { assertSame(font, e.findViewById<TextView>(it).typeface) }
    }

    @Test
    fun typefacesGiveNullForNoNameOrAMissingFontAndDoNotCacheIt() {
        // A null name, an empty name and a missing asset all give null. The missing name leaves no
        // entry in the static cache.
        assertNull(Typefaces.get(Phone.app, null))
        assertNull(Typefaces.get(Phone.app, ""))
        assertNull(Typefaces.get(Phone.app, "Missing.ttf"))
        assertFalse(ReflectionHelpers.getStaticField<Map<String, Typeface>>(Typefaces::class.java, "cache").containsKey("Missing.ttf"))
    }
}
