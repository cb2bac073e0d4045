/*
 * Lets the user tune the brightness, contrast, saturation and hue of one stored photo, crop it,
 * and save the filtered result as a new JPEG. onCreate reads the photo index from the intent,
 * restores saved slider values, builds one GPU filter group and wires the buttons. initListeners
 * also loads the image, and setBitmap places a GPUImageView sized to fit the screen. One shared
 * seek bar drives whichever of the four adjustment buttons is selected, and each filter keeps its
 * own progress value, so switching buttons brings that value back. Saving renders the filtered
 * bitmap on a background task, writes it under the public Pictures folder, registers it with the
 * media store and closes the screen.
 */
package com.miterix.zombiecamera

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.GPUImageView

/**
 * Holds the edit state across the four adjustment tabs; only the progress values, the selected tab
 * and the source URI survive a configuration change, while the filters, the view and the bitmap
 * are rebuilt in onCreate.
 */
class EditActivity : AppCompatActivity() {
    /**
     * Index passed to FileManager.getPath to find the photo file when no source URI was restored;
     * it defaults to 0 when the intent has no "pos" extra.
     */
    private var position = 0
    /**
     * A single group instance is attached to every GPUImageView that setBitmap creates, so
     * adjustments carry over after a crop replaces the view.
     */
    private lateinit var mFilter: GPUImageFilterGroup
    /**
     * Replaced, not reused, on each setBitmap call; stays null if the first decode fails, and then
     * render requests are skipped through the safe calls.
     */
    private var img: GPUImageView? = null

    private var originalBitmap: Bitmap? = null

    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Progress value the refresh button puts back on the seek bar; each tab's click handler sets
     * it to that tab's starting value (50, 25, 50 or 0).
     */
    private var resetValue = 0

    /**
     * Per-filter slider positions, updated by the seek bar listener for the selected tab and fed
     * back to the adjusters on restore.
     */
    private var brightnessProgress = 50
    private var contrastProgress = 25
    private var saturationProgress = 50
    private var hueProgress = 0
    /**
     * 0 brightness, 1 contrast, 2 saturation, 3 hue; used on restore to click the matching button
     * again.
     */
    private var selectedButtonTag = 0

    /**
     * Points either at the original photo through the FileProvider or at the last crop output, and
     * is the input for the next crop.
     */
    private var sourceUri: Uri? = null

    /**
     * Each adjuster wraps one filter of the group and turns a slider progress value into that
     * filter's setting.
     */
    private lateinit var brightnessFilterAdjuster: GPUImageFilterTools.FilterAdjuster
    private lateinit var contrastFilterAdjuster: GPUImageFilterTools.FilterAdjuster
    private lateinit var saturationFilterAdjuster: GPUImageFilterTools.FilterAdjuster
    private lateinit var hueFilterAdjuster: GPUImageFilterTools.FilterAdjuster

    /**
     * Pixel size of the display as the activity sees it; setBitmap chooses its fitting axis by
     * comparing these two values.
     */
    private fun initScreenSize() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("brightnessProgress", brightnessProgress)
        outState.putInt("contrastProgress", contrastProgress)
        outState.putInt("saturationProgress", saturationProgress)
        outState.putInt("hueProgress", hueProgress)

        outState.putInt("selectedButtonTag", selectedButtonTag)

        // Bundle.getParcelable returns null for a missing key, so skipping the put keeps sourceUri
        // null on restore and lets initListeners rebuild it from position.
        if (sourceUri != null) {
            outState.putParcelable("sourceUri", sourceUri)
        }

        super.onSaveInstanceState(outState)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_edit)

        // sourceUri is restored before initListeners runs, so a cropped image is reloaded after
        // rotation instead of the original file.
        position = 0
        if (intent != null && intent.extras != null) {
            position = intent.getIntExtra("pos", 0)
        }

        if (savedInstanceState != null) {
            brightnessProgress = savedInstanceState.getInt("brightnessProgress", brightnessProgress)
            contrastProgress = savedInstanceState.getInt("contrastProgress", contrastProgress)
            saturationProgress = savedInstanceState.getInt("saturationProgress", saturationProgress)
            hueProgress = savedInstanceState.getInt("hueProgress", hueProgress)

            selectedButtonTag = savedInstanceState.getInt("selectedButtonTag", selectedButtonTag)

            sourceUri = savedInstanceState.getParcelable("sourceUri")
        }

        // Must run before initListeners, because that method calls setBitmap, which needs the
        // screen size.
        initScreenSize()

        val brightnessFilter = GPUImageBrightnessFilter()
        val contrastFilter = GPUImageContrastFilter(1.0f)
        val saturationFilter = GPUImageSaturationFilter()
        val hueFilter = GPUImageHueFilter(0.0f)

        brightnessFilterAdjuster = GPUImageFilterTools.FilterAdjuster(brightnessFilter)
        contrastFilterAdjuster = GPUImageFilterTools.FilterAdjuster(contrastFilter)
        saturationFilterAdjuster = GPUImageFilterTools.FilterAdjuster(saturationFilter)
        hueFilterAdjuster = GPUImageFilterTools.FilterAdjuster(hueFilter)

        // The group applies the filters in list order: brightness, then contrast, saturation and
        // hue.
        val filterList = LinkedList<GPUImageFilter>()
        filterList.add(brightnessFilter)
        filterList.add(contrastFilter)
        filterList.add(saturationFilter)
        filterList.add(hueFilter)
        mFilter = GPUImageFilterGroup(filterList)

        // Registers the tab click handlers and loads the bitmap; the performClick calls below
        // depend on those handlers being set.
        initListeners()

        // The seek bar listener is not attached yet, so setting progress through performClick does
        // not reach the filters; the adjusters are therefore called directly with every saved
        // value.
        if (savedInstanceState != null) {
            when (selectedButtonTag) {
                0 -> findViewById<TextView>(R.id.btnBrightness).performClick()
                1 -> findViewById<TextView>(R.id.btnContrast).performClick()
                2 -> findViewById<TextView>(R.id.btnSaturation).performClick()
                3 -> findViewById<TextView>(R.id.btnHue).performClick()
            }

            brightnessFilterAdjuster.adjust(brightnessProgress)
            contrastFilterAdjuster.adjust(contrastProgress)
            saturationFilterAdjuster.adjust(saturationProgress)
            hueFilterAdjuster.adjust(hueProgress)

            img?.requestRender()
        } else {
            // Selects the brightness tab and moves the slider to 50; with no listener attached
            // yet, the filters keep the values from their constructors.
            findViewById<TextView>(R.id.btnBrightness).performClick()
        }

        // Attached last so the programmatic progress changes made during setup do not overwrite
        // the stored progress fields.
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Routes the value to whichever button is selected; if none is selected, nothing
                // is adjusted, but a render is still requested.
                if (findViewById<TextView>(R.id.btnBrightness).isSelected) {
                    brightnessFilterAdjuster.adjust(progress)
                    brightnessProgress = progress
                } else if (findViewById<TextView>(R.id.btnContrast).isSelected) {
                    contrastFilterAdjuster.adjust(progress)
                    contrastProgress = progress
                } else if (findViewById<TextView>(R.id.btnSaturation).isSelected) {
                    saturationFilterAdjuster.adjust(progress)
                    saturationProgress = progress
                } else if (findViewById<TextView>(R.id.btnHue).isSelected) {
                    hueFilterAdjuster.adjust(progress)
                    hueProgress = progress
                }

                img?.requestRender()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Sends a local broadcast whose action comes from the application's SHOW_AD field;
        // onBackPressed sends the same one before leaving.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ZombieApplication.getInstance().SHOW_AD))
    }

    override fun onBackPressed() {
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ZombieApplication.getInstance().SHOW_AD))
        super.onBackPressed()
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.btnBack).setOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.btnSave).setOnClickListener {
            // Names the file by the current local time to the second, using a US locale so the
            // digits stay ASCII.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val fileName = "$timeStamp.jpg"

            // Rotation 0 means SaveTask writes the filtered bitmap unrotated; the listener runs on
            // the main thread through SaveTask's handler.
            saveToPictures(
                getString(R.string.folder_name),
                fileName,
                0,
                GPUImageView.OnPictureSavedListener { uri ->
                    val file = File(uri.path)
                    // The saved file is added to the app's own photo list before it is registered
                    // with the media store.
                    val fm = FileManager.getInstance()
                    fm.addPhoto(file)

                    // A failed media store insert is ignored, so the result is still set and the
                    // screen still closes.
                    try {
                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name))
                        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name))
                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                        // The bucket id is the hash of the lowercased full path, and the display
                        // name is the lowercased file name.
                        values.put(
                            MediaStore.Images.ImageColumns.BUCKET_ID,
                            file.toString().toLowerCase(Locale.US).hashCode()
                        )
                        values.put(
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                            file.name.toLowerCase(Locale.US)
                        )
                        values.put("_data", file.absolutePath)
                        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    } catch (e: Exception) {
                    }

                    // Set before onBackPressed so the caller receives RESULT_OK when this activity
                    // finishes.
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                })
        }

        // Changing the progress fires the seek bar listener, which applies resetValue to the
        // selected filter and stores it.
        findViewById<ImageView>(R.id.btnRefresh).setOnClickListener {
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            seekBar.progress = resetValue
        }

        if (sourceUri == null)
            sourceUri = FileProvider.getUriForFile(
                this,
                "com.miterix.zombiecamera.provider",
                File(FileManager.getInstance().getPath(position))
            )

        // A decode failure leaves originalBitmap null and no image view, but the screen stays
        // open.
        try {
            originalBitmap = decodeUri(sourceUri!!)
            setBitmap(originalBitmap)
        } catch (e: Exception) {
        }

        // Each tab handler sets isSelected before moving the slider, so the resulting progress
        // event goes to the newly chosen filter and reapplies its own stored value.
        findViewById<TextView>(R.id.btnBrightness).setOnClickListener {
            findViewById<TextView>(R.id.btnBrightness).isSelected = true
            findViewById<TextView>(R.id.btnContrast).isSelected = false
            findViewById<TextView>(R.id.btnSaturation).isSelected = false
            findViewById<TextView>(R.id.btnHue).isSelected = false

            resetValue = 50
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            seekBar.progress = brightnessProgress

            selectedButtonTag = 0
        }

        findViewById<TextView>(R.id.btnContrast).setOnClickListener {
            findViewById<TextView>(R.id.btnBrightness).isSelected = false
            findViewById<TextView>(R.id.btnContrast).isSelected = true
            findViewById<TextView>(R.id.btnSaturation).isSelected = false
            findViewById<TextView>(R.id.btnHue).isSelected = false

            resetValue = 25
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            seekBar.progress = contrastProgress

            selectedButtonTag = 1
        }

        findViewById<TextView>(R.id.btnSaturation).setOnClickListener {
            findViewById<TextView>(R.id.btnBrightness).isSelected = false
            findViewById<TextView>(R.id.btnContrast).isSelected = false
            findViewById<TextView>(R.id.btnSaturation).isSelected = true
            findViewById<TextView>(R.id.btnHue).isSelected = false

            resetValue = 50
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            seekBar.progress = saturationProgress

            selectedButtonTag = 2
        }

        findViewById<TextView>(R.id.btnHue).setOnClickListener {
            findViewById<TextView>(R.id.btnBrightness).isSelected = false
            findViewById<TextView>(R.id.btnContrast).isSelected = false
            findViewById<TextView>(R.id.btnSaturation).isSelected = false
            findViewById<TextView>(R.id.btnHue).isSelected = true

            resetValue = 0
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            seekBar.progress = hueProgress

            selectedButtonTag = 3
        }

        findViewById<TextView>(R.id.btnCrop).setOnClickListener {
            // Fixed file name, so each crop writes to the same file on external storage.
            val destinationUri =
                Uri.fromFile(File(Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg"))

            val options = UCrop.Options()
            options.setActiveWidgetColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.colorAccent
                )
            )
            options.setToolbarColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.colorAccent
                )
            )
            options.setStatusBarColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.colorAccent
                )
            )

            // UCrop starts its crop screen for a result; onActivityResult receives it under
            // UCrop.REQUEST_CROP.
            UCrop.of(sourceUri!!, destinationUri)
                .withOptions(options)
                .start(this@EditActivity)
        }
    }

    /**
     * Only a successful crop is handled; cancelled crops and other request codes leave the current
     * image unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                val selectedImage = UCrop.getOutput(data!!)

                try {
                    // sourceUri changes only if decoding does not throw; a null bitmap still
                    // updates it, while setBitmap leaves the old view in place.
                    originalBitmap = decodeUri(selectedImage!!)
                    setBitmap(originalBitmap)
                    sourceUri = selectedImage
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Decodes the whole image at full size, with no sampling; `use` closes the stream after
     * decoding.
     */
    private fun decodeUri(selectedImage: Uri): Bitmap? {

        return contentResolver.openInputStream(selectedImage).use {
            BitmapFactory.decodeStream(it, null, null)
        }
    }

    /**
     * Fits the bitmap to the screen while keeping its aspect ratio, then swaps in a fresh
     * GPUImageView. Example: a 4000x3000 image on a 1080x1920 portrait screen takes the else
     * branch, so sy becomes 1500 * (1080/2000) = 810, sx becomes 1080, and posy is (1920-810)/2 =
     * 555.
     */
    private fun setBitmap(bmp: Bitmap?) {

        if (bmp == null) return

        // Halving both sides keeps their ratio, and only that ratio reaches the final size.
        var sx = (bmp.width / 2).toFloat()
        var sy = (bmp.height / 2).toFloat()

        var posx = 0f
        var posy = 0f

        var param_width = 0f
        var param_height = 0f

        // Landscape screens fit to height. A 4000x3000 image on 1920x1080 gives sx = 2000 *
        // (1080/1500) = 1440 and posx = 240; a negative offset is clamped to 0, and the width is
        // kept even when it exceeds the screen.
        if (screenWidth > screenHeight) {

            sx *= screenHeight / sy
            sy = screenHeight.toFloat()

            posx = (screenWidth - sx) / 2

            if (posx < 0) posx = 0f

            param_width = sx
            param_height = sy

        } else {

            sy *= screenWidth / sx
            sx = screenWidth.toFloat()

            posy = (screenHeight - sy) / 2

            if (posy < 0) posy = 0f

            param_width = sx
            param_height = sy
        }

        // Removes the previous view so that only one image view stays in the layout after a crop.
        if (img != null)
            findViewById<RelativeLayout>(R.id.layRoot).removeView(img)

        val params = RelativeLayout.LayoutParams(param_width.toInt(), param_height.toInt())
        img = GPUImageView(this)
        // Index 0 draws the image beneath the layout's other children, such as the buttons and the
        // progress layer.
        findViewById<RelativeLayout>(R.id.layRoot).addView(img, 0, params)

        img!!.x = posx
        img!!.y = posy
        img!!.setImage(bmp)
        img!!.setFilter(mFilter)
    }

    fun saveToPictures(
        folderName: String,
        fileName: String,
        rotation: Int,
        listener: GPUImageView.OnPictureSavedListener
    ) {

        val layProg = findViewById<RelativeLayout>(R.id.layProgress)
        layProg.visibility = View.VISIBLE

        // Shows the progress layer first; SaveTask hides it in onPostExecute whether or not the
        // save worked.
        SaveTask(folderName, fileName, rotation, listener).execute()
    }

    /**
     * Renders and writes the image off the main thread and posts listener calls and toasts back
     * through a handler.
     */
    private inner class SaveTask constructor(
        private val mFolderName: String,
        private val mFileName: String,
        private val mWidth: Int,
        private val mHeight: Int,
        private val mRotation: Int,
        internal val mListener: GPUImageView.OnPictureSavedListener?
    ) : AsyncTask<Void, Void, Void>() {
        private val mHandler: Handler

        /**
         * Width and height are passed as 0 here.
         */
        constructor(
            folderName: String,
            fileName: String,
            rotation: Int,
            listener: GPUImageView.OnPictureSavedListener
        ) : this(folderName, fileName, 0, 0, rotation, listener) {
        }

        /**
         * The Handler binds to the looper of the constructing thread, the main thread when called
         * from saveToPictures, so posted work touches the UI safely.
         */
        init {
            this.mHandler = Handler()
        }

        /**
         * Any exception in rendering or rotation posts a toast; the listener is not called and the
         * activity stays open.
         */
        override fun doInBackground(vararg params: Void): Void? {
            try {
                // Renders the current filter group onto the loaded image, giving a new bitmap at
                // the image's size.
                var bitmap = img!!.gpuImage.bitmapWithFilterApplied

                // With a nonzero rotation, a rotated and filtered copy replaces the bitmap; 90 or
                // 270 degrees swap its width and height.
                if (mRotation != 0) {
                    val rotateMatrix = Matrix()
                    rotateMatrix.postRotate(mRotation.toFloat())
                    bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        rotateMatrix,
                        true
                    )
                }

                saveImage(mFolderName, mFileName, bitmap)

            } catch (e: Exception) {
                mHandler.post { Toast.makeText(this@EditActivity, "Failed to save the photo", Toast.LENGTH_LONG).show() }
            }
            return null
        }

        private fun saveImage(folderName: String, fileName: String, image: Bitmap) {
            val path =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // Writes to <public Pictures>/<folderName>/<fileName>; mkdirs creates the folder if it
            // is missing.
            val file = File(path, "$folderName/$fileName")
            try {
                file.parentFile.mkdirs()
                // JPEG at quality 100; `use` closes the stream even if compress throws.
                FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                // The listener runs only if compress did not throw; on failure the activity stays
                // open, the progress layer is hidden and a toast tells of it.
                if (mListener != null) {
                    mHandler.post { mListener.onPictureSaved(Uri.fromFile(file)) }
                }
            } catch (e: Exception) {
                mHandler.post { Toast.makeText(this@EditActivity, "Failed to save the photo", Toast.LENGTH_LONG).show() }
            }

        }

        // doInBackground always returns null, so the result must be nullable
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Runs on the main thread after doInBackground, so hiding the view here is allowed.
            val layProg = findViewById<RelativeLayout>(R.id.layProgress)
            layProg.visibility = View.GONE
        }
    }
}
