/*
 * Full-screen pager for browsing the media list held by FileManager, with buttons to share, delete
 * or edit the current item and taps that toggle the toolbars. SamplePagerAdapter builds each page
 * from FileManager by position: a zoomable PhotoView for paths ending in jpg or png, and a
 * thumbnail with a play button for anything else. Deletion takes two steps: the confirm handler
 * records deletePos and scrolls to a neighbour, then the scroll-state listener removes the file
 * once the pager is idle. The pager count, the title and the pages all read the same list, so each
 * change ends with notifyDataSetChanged.
 */
package com.miterix.zombiecamera

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import uk.co.senab.photoview.PhotoView
import com.nostra13.universalimageloader.core.ImageLoader

import kotlinx.android.synthetic.main.activity_photo_view.*

import java.io.File
import java.util.Locale

class PhotoViewActivity : AppCompatActivity() {

    /**
     * Set by the delete confirmation and cleared by the scroll-state listener; true means
     * deletePos still has to be removed once scrolling stops.
     */
    private var needReload: Boolean = false
    /**
     * Position of the item waiting for removal; it only has meaning while needReload is true.
     */
    private var deletePos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, which would otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_photo_view)

        btnBack.setOnClickListener { onBackPressed() }
        btnShare.setOnClickListener { share() }
        btnDelete.setOnClickListener { delete() }
        btnEdit.setOnClickListener {
            val intent = Intent(this@PhotoViewActivity, EditActivity::class.java)
            intent.putExtra("pos", viewPager.currentItem)
            // onActivityResult does not check request code 100; any RESULT_OK from any request
            // resets the pager.
            startActivityForResult(intent, 100)
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                updateTitleText(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Remove the pending file once the pager has settled on a neighbour page
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (needReload) {
                        needReload = false
                        // Example with 5 items, deleting 2: the pager moved to 3. If the manager
                        // drops entry 2 here, the old item 3 now sits at index 2, so jumping to
                        // deletePos without animation keeps the same picture on screen. Deleting
                        // the last item, 4, moved the pager to 3; index 4 is then past the end and
                        // ViewPager clamps it to 3.
                        deleteFile(deletePos)
                        viewPager.setCurrentItem(deletePos, false)
                        // Refreshed because the total in the title has dropped, even when the page
                        // index stays the same.
                        updateTitleText(viewPager.currentItem)
                    }
                }
            }
        })
        viewPager.adapter = SamplePagerAdapter()

        var pos = 0
        if (intent != null && intent.extras != null) {
            pos = intent.getIntExtra("pos", 0)
        }
        // Set directly because onPageSelected does not fire when pos is 0 and the pager already
        // shows item 0.
        updateTitleText(pos)
        viewPager.currentItem = pos
    }

    private fun updateTitleText(pos: Int) {
        // One-based, so position 0 of 7 files shows "1/7"; Locale.US keeps the digits ASCII
        // whatever the device locale.
        txtTitle.text = String.format(Locale.US, "%d/%d", pos + 1, FileManager.getInstance().filesCount)
    }

    override fun onResume() {
        super.onResume()
        // Brings the bars back after returning from the share chooser, which hides them.
        showBars()
    }

    private fun share() {
        hideBars()

        val path = FileManager.getInstance().getPath(viewPager.currentItem)
        val imageFile = File(path)
        // The authority must match the provider declared for the app; getUriForFile throws
        // IllegalArgumentException when the file lies outside the provider's configured paths.
        val photoURI = FileProvider.getUriForFile(
            this,
            "com.miterix.zombiecamera.provider",
            imageFile
        )
        // The type comes from the path suffix only: jpg or png are shared as images, every other
        // path as video.
        if (path!!.endsWith("jpg") || path.endsWith("png")) {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "image/*"
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            startActivity(Intent.createChooser(sendIntent, "Share Image"))
        } else {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "video/*"
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            startActivity(Intent.createChooser(sendIntent, "Share Video"))

        }
    }

    private fun delete() {
        val path = FileManager.getInstance().getPath(viewPager.currentItem)
        val mediaName: String
        // Same suffix rule as share() and the adapter, used here only to word the dialog.
        if (path!!.endsWith("jpg") || path.endsWith("png")) {
            mediaName = "photo"
        } else {
            mediaName = "video"
        }
        AlertDialog.Builder(this)
            .setTitle("Delete $mediaName")
            .setMessage("Are you sure you want to delete this $mediaName?")
            .setPositiveButton(android.R.string.yes) { _, _ ->
                val pos = viewPager.currentItem
                // With a single item left there is no neighbour to scroll to, so the file is
                // removed at once and the viewer closes.
                if (FileManager.getInstance().filesCount == 1) {
                    deleteFile(pos)
                    finish()
                } else {
                    needReload = true
                    deletePos = pos
                    // The last item scrolls back one and any other scrolls forward; the removal
                    // itself waits for the idle scroll state in the page listener.
                    if (pos == FileManager.getInstance().filesCount - 1) {
                        viewPager.currentItem = pos - 1
                    } else {
                        viewPager.currentItem = pos + 1
                    }
                }
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    private fun deleteFile(pos: Int) {
        // The path must be read before FileManager.deleteFile(pos), after which this position may
        // refer to another entry.
        val path = FileManager.getInstance().getPath(pos)
        val file = File(path)
        deleteFromGallery(file)
        file.delete()
        FileManager.getInstance().deleteFile(pos)
        // Because getItemPosition returns POSITION_NONE, this rebuilds every live page from the
        // new list.
        viewPager.adapter!!.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Hands the last viewed position back to the caller; the back button reaches here too.
        intent.putExtra("newPosition", viewPager.currentItem)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Holds no state: count and content come from FileManager on every call, so pages follow the
     * list only through notifyDataSetChanged.
     */
    inner class SamplePagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return FileManager.getInstance().filesCount
        }

        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val uri = FileManager.getInstance().getUriForPosition(position)
            // The page type is chosen by the URI suffix, the same rule share() and delete() apply
            // to the path.
            if (uri!!.endsWith("jpg") || uri.endsWith("png")) {
                val photoView = PhotoView(container.context)
                ImageLoader.getInstance().displayImage(uri, photoView)
                // Tapping the photo toggles the toolbars, as the frame click does on video pages.
                photoView.setOnPhotoTapListener { _, _, _ -> toggleViewVisible() }

                // Now just add PhotoView to ViewPager and return it
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                return photoView
            } else {
                val frameLayout = FrameLayout(container.context)
                val imageView = ImageView(container.context)
                val playImageView = ImageView(container.context)
                playImageView.setImageResource(R.drawable.ic_play)

                frameLayout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                ImageLoader.getInstance().displayImage(uri, imageView)

                val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER
                playImageView.layoutParams = lp
                frameLayout.addView(playImageView)

                // The click handler reads the file path back from this tag.
                playImageView.tag = FileManager.getInstance().getPath(position)
                playImageView.setOnClickListener { v ->
                    try {
                        val path = v.tag as String
                        val sourceFile = File(path)
                        val fileUri = FileProvider.getUriForFile(
                            this@PhotoViewActivity,
                            "com.miterix.zombiecamera.provider",
                            sourceFile
                        )

                        val playIntent = Intent(Intent.ACTION_VIEW, fileUri)
                        playIntent.setDataAndType(fileUri, "video/*")
                        // Assigning flags replaces any others; the read grant lets the external
                        // player open the content URI.
                        playIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(playIntent)
                    } catch (e: Exception) {
                        // Failures, such as no app handling the intent or a path outside the
                        // provider, are logged and the tap does nothing.
                        e.printStackTrace()
                    }
                }

                frameLayout.setOnClickListener { _ -> toggleViewVisible() }

                // The returned view is the object that isViewFromObject compares against and
                // destroyItem removes.
                container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                return frameLayout
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun getItemPosition(`object`: Any): Int {
            // After a deletion a position can point to a different file, so every page is treated
            // as stale and recreated on notifyDataSetChanged.
            return PagerAdapter.POSITION_NONE
        }
    }

    internal fun toggleViewVisible() {

        // Only layBar is checked, since showBars and hideBars always change both bars together.
        if (layBar.visibility == View.VISIBLE) {
            hideBars()
        } else {
            showBars()
        }

    }

    private fun showBars() {
        layBar.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        // A white background goes with visible bars and black with hidden ones, as hideBars sets
        // it.
        viewPager.setBackgroundColor(Color.WHITE)
    }

    private fun hideBars() {
        layBar.visibility = View.GONE
        bottomBar.visibility = View.GONE
        viewPager.setBackgroundColor(Color.BLACK)
    }

    private fun deleteFromGallery(file: File) {
        try {
            // Deletes the MediaStore row, photo or video, whose DATA column equals the absolute
            // path. Errors are logged and the file deletion continues.
            contentResolver.delete(
                MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath)
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any RESULT_OK, whatever the request code, marks the list changed, rebuilds the pages and
        // returns to the first item. The title is set here, since onPageSelected does not fire
        // when item 0 is already current.
        if (resultCode == Activity.RESULT_OK) {
            FileManager.getInstance().fileDeleted = true
            viewPager.adapter!!.notifyDataSetChanged()
            viewPager.currentItem = 0
            updateTitleText(0)
        }
    }
}
