/*
 * Runs the camera screen: CameraLoader drives a GPUImageView preview, a horizontal filter list
 * picks the GPUImage filter, and a set of buttons picks the white balance mode. A capture takes
 * the filtered frame on the disk executor, rotates it by the last sensed device orientation, draws
 * a zombie mask over every face whose eyes were found, saves it through FileManager and registers
 * it with MediaStore. The preview view and camera are torn down in onPause and rebuilt in
 * onResume, which also redirects to PermissionActivity when camera access is missing. Info and
 * zombie-selection fragments are added to the back stack, and onFragmentDismiss clears the toggle
 * that opened them.
 */
package com.miterix.zombiecamera

import android.Manifest
import android.animation.Animator
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.hardware.Camera
import android.hardware.SensorManager
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.OrientationEventListener
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.FaceDetector
import com.google.android.gms.vision.face.Landmark
import com.nostra13.universalimageloader.core.ImageLoader
import io.fabric.sdk.android.Fabric
import java.io.File
import java.util.Locale
import java.util.Random
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageView
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_main.*

private const val EYE_DISTANCE_TO_WIDTH: Float = 0.45F
/**
 * Mask proportions used by drawMasks: the distance between the eyes spans 45% of the mask width,
 * and the mask point at 25% of its width and 38% of its height is placed on the eyes.
 */
private const val EYE_Y_TO_HEIGHT: Float = 0.38F
private const val EYE_X_TO_WIDTH: Float = 0.25F

/**
 * Receives dismissals from the fragments it opens and unselects the matching toolbar button.
 */
class MainActivity : AppCompatActivity(), DismissableFragment {
    override fun onFragmentDismiss(fragment: Fragment) {
        when (fragment) {
            is InfoFragment -> {
                infoBtn.isSelected = false
            }
            is ZombieFragment -> {
                selectZombieBtn.isSelected = false
            }
        }
    }


    private lateinit var filterAdapter: FilterRecyclerAdapter
    private lateinit var myOrientationEventListener: OrientationEventListener
    /**
     * White balance buttons the current camera supports; filled once in onResume and treated as a
     * single-choice group by cameraModeClick.
     */
    private val cameraModeButtons = ArrayList<View>()
    /**
     * Pool of mask drawable ids that getZombieBitmap draws from without replacement; refilled when
     * empty and reset at the start of each drawMasks call.
     */
    private val currentZombies = ArrayList<Int>()

    private var cameraLoader: CameraLoader? = null
    var mGPUImageView: GPUImageView? = null

    /**
     * Last device rotation bucket (0, 90 or 270) set by the orientation listener and read by the
     * capture worker to rotate the saved photo.
     */
    internal var screenDegree = 0


    // camera modes
    private val cameraModeClick = fun(view: View) {
        if (!view.isSelected && cameraLoader!!.isCameraAvailable) {
            for (item in cameraModeButtons) {
                item.isSelected = false
            }
            view.isSelected = true
            when (view.id) {
                R.id.autoModeBtn -> cameraLoader?.setWhiteBalanceMode(Camera.Parameters.WHITE_BALANCE_AUTO)
                R.id.dayLightBtn -> cameraLoader?.setWhiteBalanceMode(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)
                R.id.cloudyDayBtn -> cameraLoader?.setWhiteBalanceMode(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)
                R.id.fluorescentBtn -> cameraLoader?.setWhiteBalanceMode(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)
                R.id.twilightBtn -> cameraLoader?.setWhiteBalanceMode(Camera.Parameters.WHITE_BALANCE_TWILIGHT)
                else -> cameraLoader?.setWhiteBalanceMode(Camera.Parameters.WHITE_BALANCE_AUTO)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        Fabric.with(this, Crashlytics())
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)
        cameraLoader = CameraLoader(this)
        myOrientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return

                // Buckets the sensor angle: 45 to 134 gives 90, 225 to 314 gives 270, and every
                // other angle gives 0.
                screenDegree = when {
                    orientation >= 315 || orientation < 45 -> 0
                    orientation < 135 -> 90
                    orientation < 225 -> 0
                    orientation < 315 -> 270
                    else -> 0
                }
            }
        }
        // init
        filterAdapter = FilterRecyclerAdapter(this, object : FilterRecyclerAdapter.OnFilterItemSelectedListener {
            override fun onFilterItemSelected(filter: GPUImageFilter) {
                mGPUImageView?.setFilter(filter)
            }
        })
        filterRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        filterRecycler.adapter = filterAdapter

        captureBtn.setOnClickListener { capture() }
        // Turns the torch off first through toggleFlash so flashBtn ends up unselected, matching a
        // torch that is off when the other camera opens.
        swapBtn.setOnClickListener {
            if (cameraLoader?.camera != null) {
                if (flashBtn.isSelected) {
                    toggleFlash()
                }
                cameraLoader?.switchCamera()
            }
        }

        // The selected state is cleared again by onFragmentDismiss when the fragment detaches.
        infoBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            openFragment(InfoFragment.newInstance())
        }

        flashBtn.setOnClickListener { toggleFlash() }

        // Hiding waits for the slide-down animation to end before making the list invisible, so it
        // stays drawn while it slides out.
        effectsBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                filterRecycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up))
                filterRecycler.visibility = View.VISIBLE
            } else {
                val anim = AnimationUtils.loadAnimation(this, R.anim.slide_down)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        filterRecycler.visibility = View.INVISIBLE
                    }
                })

                filterRecycler.startAnimation(anim)
            }
        }

        selectZombieBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            openFragment(ZombieFragment.newInstance())
        }

        // Opens the gallery and, if there are files, stacks the viewer for the newest one on top,
        // e.g. 12 files open position 11, so Back from the viewer lands in the gallery.
        imgGallery.setOnClickListener {
            val intent = Intent(this, GalleryActivity::class.java)
            startActivity(intent)
            if (FileManager.getInstance().filesCount > 0) {
                val lastPhotoIntent = Intent(this, PhotoViewActivity::class.java)
                lastPhotoIntent.putExtra("pos", FileManager.getInstance().filesCount - 1)
                startActivity(lastPhotoIntent)
            }
        }
    }

    /**
     * Adds the fragment over the camera UI and records the transaction, so Back removes it and its
     * onDetach reaches onFragmentDismiss.
     */
    private fun openFragment(fragment: Fragment) {
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .addToBackStack("")
                .commit()
    }

    /**
     * The GPUImageView is detached from the layout here and a new one is created in onResume, so
     * each resume gets a fresh preview surface.
     */
    override fun onPause() {
        super.onPause()
        myOrientationEventListener.disable()
        cameraLoader?.releaseCamera()
        mGPUImageView?.let {
            it.onPause()
            layRoot.removeView(it)
        }
    }

    override fun onResume() {
        super.onResume()
        if (myOrientationEventListener.canDetectOrientation())
            myOrientationEventListener.enable()
        // Without camera permission the activity hands over to PermissionActivity and finishes
        // before touching the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            val permissionIntent = Intent(this, PermissionActivity::class.java)
            startActivity(permissionIntent)
            finish()
            return
        }
        // open camera
        try {
            initGpuImageView()
            cameraLoader?.openCamera()
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show()
            return
        }
        displayImage()
        // Runs once per activity instance: supported modes join the button group and unsupported
        // ones are hidden. If the camera reports no white balance list, nothing is added and the
        // check repeats on the next resume.
        if (cameraModeButtons.isEmpty()) {
            cameraLoader!!.supportedWhiteBalance?.run {
                if (contains(Camera.Parameters.WHITE_BALANCE_AUTO)) cameraModeButtons.add(autoModeBtn) else autoModeBtn.visibility = View.GONE
                if (contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) cameraModeButtons.add(dayLightBtn) else dayLightBtn.visibility = View.GONE
                if (contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) cameraModeButtons.add(cloudyDayBtn) else cloudyDayBtn.visibility = View.GONE
                if (contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) cameraModeButtons.add(fluorescentBtn) else fluorescentBtn.visibility = View.GONE
                if (contains(Camera.Parameters.WHITE_BALANCE_TWILIGHT)) cameraModeButtons.add(twilightBtn) else twilightBtn.visibility = View.GONE
                cameraModeButtons.forEach { button -> button.setOnClickListener(cameraModeClick) }
            }
        }
        // The new GPUImageView starts without a filter, so the filter selected in the list is
        // applied again.
        mGPUImageView?.setFilter(filterAdapter.getSelectedEffect())
        setDefaults()
    }

    /**
     * On every resume the effects list is shown and the first supported mode button is selected;
     * this only changes the buttons and does not call setWhiteBalanceMode.
     */
    private fun setDefaults() {
        effectsBtn.isSelected = true
        filterRecycler.visibility = View.VISIBLE
        // camera mode
        cameraModeButtons.firstOrNull()?.isSelected = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (grantedResult in grantResults) {
            if (grantedResult != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
    }

    /**
     * A capture needs storage permission; when it is missing the permission is requested and this
     * tap is dropped. With continuous-picture focus the photo is taken at once, otherwise after an
     * autofocus pass, and any exception, including a null camera, falls back to taking it
     * directly.
     */
    private fun capture() {
        if (checkPermissionsForCapture()) {
            val camera: Camera? = cameraLoader?.camera
            try {
                val parameters = camera!!.parameters
                if (parameters.focusMode == Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                    takePicture()
                } else
                    camera.autoFocus { _, _ ->
                        takePicture()
                    }
            } catch (e: Exception) {
                takePicture()
            }
        }
    }

    private fun takePicture() {
        // The button stays disabled until the save finishes on the worker, which prevents
        // overlapping captures.
        captureBtn.isEnabled = false
        loading.visibility = View.VISIBLE
        // do the animation
        viewAnim.animate().alpha(1f).setDuration(200).setInterpolator(AccelerateInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                viewAnim.alpha = 0F
            }
        }).start()
        // do the capture
        ZombieApplication.getInstance().getAppExecutors().diskIO().execute {
            // Runs on the disk executor. A non-zero screenDegree rotates the frame, e.g. 90 turns
            // a 1080x1920 capture into 1920x1080.
            var bitmap = mGPUImageView?.capture()
            if (screenDegree != 0) {
                val matrix = Matrix()
                matrix.postRotate(screenDegree.toFloat())
                bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            drawMasks(bitmap!!)
            // File names are the current millisecond timestamp with a jpg extension; FileManager's
            // list is updated only when saving returns a file.
            val file = FileManager.getInstance().saveImage(getString(R.string.folder_name), "${System.currentTimeMillis()}.jpg", bitmap)
            if (file != null) FileManager.getInstance().addPhoto(file)
            // UI updates are posted to the main thread; the capture button is re-enabled even when
            // saving failed.
            ZombieApplication.getInstance().getAppExecutors().mainThread().execute {
                displayImage()
                captureBtn.isEnabled = true
                if (file == null) Toast.makeText(this, "Failed to save the photo", Toast.LENGTH_LONG).show()
            }
            // adding to gallery, only a saved photo
            if (file == null) return@execute
            val values = ContentValues()
            values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name))
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name))
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
            // Bucket id is the hash code of the lower-cased file path, with the lower-cased file
            // name as the bucket's display name.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode())
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.name.toLowerCase(Locale.US))
            // The raw "_data" column gives MediaStore the file's absolute path.
            values.put("_data", file.absolutePath)
            addToGallery(file, values)
        }
    }

    // adding to the gallery
    internal fun addToGallery(file: File, values: ContentValues) {
        // add file first
        var inserted = false
        try {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            inserted = true
        } catch (e: Exception) {
        }
        // fall back to the media scanner
        if (!inserted) {
            try {
                MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null) { _, _ -> }
            } catch (e: Exception) {
            }
        }
    }

    private fun toggleFlash() {
        try {
            val parameters = cameraLoader!!.camera!!.parameters
            // The current selection chooses the mode: selected means the torch is on, so it is
            // turned off, otherwise it is turned on.
            parameters.flashMode = if (flashBtn.isSelected) Camera.Parameters.FLASH_MODE_OFF else Camera.Parameters.FLASH_MODE_TORCH
            cameraLoader!!.camera!!.parameters = parameters
            // The button flips only after the parameters were applied; any failure leaves both
            // torch and button unchanged.
            flashBtn.isSelected = !flashBtn.isSelected
        } catch (ex: Exception) {
        }
    }

    private fun saveDefaults() {

    }

    // check for permissions
    private fun checkPermissionsForCapture(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, permissions, 100)
            return false
        }
        return true
    }

    // show image
    internal fun displayImage() {
        FileManager.getInstance().lastPhotoUri?.let {
            ImageLoader.getInstance().displayImage(it, imgGallery)
        }
        loading.visibility = View.GONE
    }

    private fun initGpuImageView() {
        mGPUImageView = GPUImageView(this)
        // Inserted at child index 0 so the preview is drawn behind every other control in the root
        // layout.
        layRoot.addView(mGPUImageView, 0, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        cameraLoader?.setGpuImageView(mGPUImageView!!)
    }

    /**
     * Random mode draws from every available mask, otherwise only from the user's chosen ones.
     */
    private fun fillZombieFacesArray() {
        currentZombies.clear()
        if (AppManager.instance.isRandomSelected) {
            currentZombies.addAll(AppManager.instance.zombieFaces)
        } else {
            currentZombies.addAll(AppManager.instance.selectedZombies)
        }
    }

    // draw the masks
    internal fun drawMasks(bitmap: Bitmap) {
        // prepare the detector
        val detector = FaceDetector.Builder(applicationContext)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build()

        if (!detector.isOperational) {
            runOnUiThread { AlertDialog.Builder(this).setMessage("Could not set up the face detector!").show() }
            return
        }
        // fill out the zombie array
        fillZombieFacesArray()
        // continue and detect faces
        val faces = detector.detect(Frame.Builder().setBitmap(bitmap).build())
        val canvas = Canvas(bitmap)
        for (i in 0 until faces.size()) {
            val face = faces.valueAt(i)
            var leftEyeX = 0F
            var leftEyeY = 0F
            var rightEyeX = 0F
            var rightEyeY = 0F
            // Only the LEFT_EYE and RIGHT_EYE landmarks are used; a coordinate left at 0 counts as
            // not found, and such faces get no mask.
            for (landmark in face.landmarks) {
                if (landmark.type == Landmark.LEFT_EYE) {
                    leftEyeX = landmark.position.x
                    leftEyeY = landmark.position.y
                } else if (landmark.type == Landmark.RIGHT_EYE) {
                    rightEyeX = landmark.position.x
                    rightEyeY = landmark.position.y
                }
            }
            if (leftEyeX != 0F && leftEyeY != 0F && rightEyeX != 0F && rightEyeY != 0F) {
                val dY = abs(rightEyeY - leftEyeY)
                val dX = rightEyeX - leftEyeX
                // atan of |dY|/|dX| gives a tilt from 0 to 90 degrees, e.g. dX 100 and dY 10 give
                // about 5.71 degrees; the sign is fixed below.
                var angle = Math.toDegrees(Math.atan((dY / abs(dX)).toDouble()))
                var maskBitmap = getZombieBitmap()
                // apply filter effect
                if (filterAdapter.isEffectApplied()) {
                    val gpuImage = GPUImage(this)
                    gpuImage.setImage(maskBitmap)
                    gpuImage.setFilter(filterAdapter.getSelectedEffect())
                    maskBitmap = gpuImage.bitmapWithFilterApplied
                }
                // A right eye lower in the image (larger y) makes the rotation negative.
                if (rightEyeY > leftEyeY) angle = -angle
                // Eye distance sets the scale, e.g. dX 100 and dY 10 give about 100.5 px; with a
                // 400 px wide mask, scaleX is 100.5 / (400 × 0.45) ≈ 0.56.
                val distance = (Math.pow(Math.pow(dX.toDouble(), 2.0) + Math.pow(dY.toDouble(), 2.0), 0.5)).toFloat()
                val scaleX = distance / (maskBitmap.width * EYE_DISTANCE_TO_WIDTH)
                val matrix = Matrix()
                // Order matters: rotate about the mask centre, scale uniformly, then translate so
                // the point at 25% width and 38% height lands on the right eye's x and the left
                // eye's y.
                matrix.postRotate(angle.toFloat(), maskBitmap.width / 2F, maskBitmap.height / 2F)
                matrix.postScale(scaleX, scaleX)
                matrix.postTranslate(rightEyeX - (maskBitmap.width * scaleX * EYE_X_TO_WIDTH), leftEyeY - (maskBitmap.height * scaleX * EYE_Y_TO_HEIGHT))
                canvas.drawBitmap(maskBitmap, matrix, null)
            }
        }
    }

    // pick a random zombie bitmap
    private fun getZombieBitmap(): Bitmap {
        val bmOptions = BitmapFactory.Options()
        // Decoded mutable, so the bitmap can be changed after decoding.
        bmOptions.inMutable = true
        if (currentZombies.isEmpty()) fillZombieFacesArray()
        val random = Random()
        val index = random.nextInt(currentZombies.size)
        val resId = currentZombies[index]
        // Kotlin's remove here takes the element, so the first entry equal to this id leaves the
        // pool.
        currentZombies.remove(resId)
        return BitmapFactory.decodeResource(applicationContext.resources, resId, bmOptions)
    }

}
