/*
 * Shows every file known to FileManager as a square-celled grid and opens PhotoViewActivity on a
 * tap. GalleryAdapter reads the item count and each item's uri by position from the FileManager
 * singleton, so the grid mirrors its list without copying it. The scroll position moves through
 * lastFirstVisiblePosition: it is saved in onSaveInstanceState, restored in onCreate, replaced in
 * onResume when none was saved, and overridden in onActivityReenter by the position
 * PhotoViewActivity returns. One MediaMetadataRetriever is shared by every bind to read video
 * durations and is released in onDestroy.
 */
package com.miterix.zombiecamera

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.activity_gallery.*
import java.util.Locale

class GalleryActivity : AppCompatActivity() {

    /**
     * Full display width in pixels, read once in onCreate and divided by spanCount to size each
     * cell.
     */
    private var screenWidth: Int = 0
    private val LASTPOS = "lastPos"
    /**
     * First visible grid position to restore; -1 means none is known yet, and onResume then picks
     * one near the end of the list.
     */
    private var lastFirstVisiblePosition = -1
    /**
     * Position returned by PhotoViewActivity in the "newPosition" extra; kept only to scroll
     * there.
     */
    private var newSharedPos = -1

    private var spanCount: Int = 3

    private var manager: GridLayoutManager? = null
    private var adapter: GalleryAdapter? = null
    /**
     * Single retriever reused by every onBindViewHolder call for video durations; its native
     * resources are freed in onDestroy.
     */
    private val retriever = MediaMetadataRetriever()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_gallery)

        initScreenWidth()

        btnClose.setOnClickListener { finish() }

        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1)
        }

        // Three columns in portrait; a display rotated by 90 or 270 degrees gets five, so cells
        // stay small on the wider screen.
        spanCount = 3
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> spanCount = 5
        }

        manager = GridLayoutManager(this, spanCount)

        adapter = GalleryAdapter()

        recView.setHasFixedSize(true)
        recView.layoutManager = manager
        recView.adapter = adapter
        recView.addItemDecoration(GridSpacingItemDecoration(spanCount, 10, false))

        // Restores the position saved before recreation; on a first launch it is still -1 here and
        // onResume chooses the real one.
        manager!!.scrollToPosition(lastFirstVisiblePosition)

    }

    override fun onResume() {
        super.onResume()

        // FileManager raises this flag when a file is removed elsewhere; clearing it before the
        // rebind makes each deletion trigger only one full refresh.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false
            adapter!!.notifyDataSetChanged()
        }

        // With no saved position the grid opens near the newest files, e.g. 20 files scroll to
        // position 17.
        if (lastFirstVisiblePosition == -1) {
            lastFirstVisiblePosition = FileManager.getInstance().filesCount - 3
            manager!!.scrollToPosition(lastFirstVisiblePosition)
        }
    }

    override fun onDestroy() {
        retriever.release()
        super.onDestroy()
    }

    /**
     * Called when returning from PhotoViewActivity through the shared-element transition; it
     * scrolls to the photo the user last viewed there, or stays at the saved position if no extra
     * was sent.
     */
    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition)

        manager!!.scrollToPosition(newSharedPos)

    }

    private fun initScreenWidth() {

        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)

        screenWidth = displaymetrics.widthPixels

    }

    /**
     * Stores the first fully visible cell so onCreate can scroll back to it after recreation, e.g.
     * on rotation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lastFirstVisiblePosition = manager!!.findFirstCompletelyVisibleItemPosition()
        outState.putInt(LASTPOS, lastFirstVisiblePosition)
    }

    /**
     * Binds FileManager's files by position; each cell shows a thumbnail and, for anything not
     * ending in jpg or png, a video icon and its duration.
     */
    internal inner class GalleryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery, parent, false)

            return RegularViewHolder(v)

        }

        override fun onBindViewHolder(hol: RecyclerView.ViewHolder, position: Int) {

            val holder = hol as RegularViewHolder

            val uri = FileManager.getInstance().getUriForPosition(position)

            ImageLoader.getInstance().displayImage(uri, holder.img)

            // Only the uri suffix decides the cell type: jpg and png are photos and everything
            // else is handled as a video.
            if (uri!!.endsWith("jpg") || uri.endsWith("png")) {
                holder.iconVideo.visibility = View.GONE
                holder.txtLength.visibility = View.GONE
            } else {
                holder.iconVideo.visibility = View.VISIBLE
                holder.txtLength.visibility = View.VISIBLE

                try {
                    val videoUri = Uri.parse(uri)
                    // Reads the duration on the UI thread during binding, using the shared
                    // retriever.
                    retriever.setDataSource(applicationContext, videoUri)

                    val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

                    // Default shown if the duration cannot be parsed, because the parse below runs
                    // after this assignment.
                    holder.txtLength.text = "00:00"

                    // Splits milliseconds into h:m:s, e.g. 3725000 ms gives 3725 s, hours 1,
                    // minutes 2, seconds 5 and the text "01:02:05"; 65000 ms gives "01:05".
                    val totalSeconds = java.lang.Long.parseLong(time) / 1000
                    val hours = totalSeconds / 3600
                    val minutes = (totalSeconds - hours * 3600) / 60
                    val seconds = totalSeconds - (hours * 3600 + minutes * 60)

                    val sMins: String
                    val sSecs: String

                    sMins = if (minutes < 10)
                        String.format(Locale.US, "0%d", minutes)
                    else
                        minutes.toString()

                    sSecs = if (seconds < 10)
                        String.format(Locale.US, "0%d", seconds)
                    else
                        seconds.toString()

                    // Hours appear only for clips of one hour or longer, with a single leading
                    // zero added.
                    if (hours == 0L)
                        holder.txtLength.text = "$sMins:$sSecs"
                    else
                        holder.txtLength.text = "0$hours:$sMins:$sSecs"

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // The tag carries the bound position into the click listener, which reads it at click
            // time instead of capturing the position parameter.
            holder.img.tag = position

            holder.img.setOnClickListener { v ->

                val i = Intent(this@GalleryActivity, PhotoViewActivity::class.java)
                i.putExtra("pos", v.tag as Int)

                // On Android M and later the thumbnail is shared under the transition name "photo"
                // and the result comes back through onActivityReenter; older versions open the
                // viewer without a transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@GalleryActivity, v, "photo")
                    startActivityForResult(i, 100, options.toBundle())
                } else {
                    startActivity(i)
                }
            }
        }

        override fun getItemCount(): Int {
            return FileManager.getInstance().filesCount
        }

        private inner class RegularViewHolder
            (itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var img: ImageView = itemView.findViewById(R.id.img)
            internal var iconVideo: ImageView
            internal var txtLength: TextView

            init {
                iconVideo = itemView.findViewById(R.id.iconVideo)
                txtLength = itemView.findViewById(R.id.txtLength)
                // square cells sized to fill one grid column
                img.layoutParams.width = screenWidth / spanCount
                // Height copies the width, e.g. a 1080-pixel-wide screen with 3 columns gives 360
                // by 360 pixel cells.
                img.layoutParams.height = img.layoutParams.width
            }
        }
    }


}
