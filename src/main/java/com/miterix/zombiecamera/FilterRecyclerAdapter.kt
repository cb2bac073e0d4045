/*
 * Presents a fixed list of eleven image-effect thumbnails in a RecyclerView. Each thumbnail is
 * paired by index with a GPUImage filter that is built once when the adapter is constructed.
 * Tapping a row stores its index as the selection, hands that prebuilt filter to the listener, and
 * redraws every row so only the selected one shows its selector view. Callers can later ask for a
 * freshly built copy of the selected filter, or ask whether anything other than index 0, a plain
 * pass-through GPUImageFilter, is chosen.
 */
package com.miterix.zombiecamera

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter

class FilterRecyclerAdapter(private val context: Context, var selectedListener: OnFilterItemSelectedListener): RecyclerView.Adapter<FilterRecyclerAdapter.FilterHolder>() {


    /**
     * Parallel to drawables: index i of both lists describes the same effect. getItemCount uses
     * this list's size, so drawables must hold at least as many entries.
     */
    private val filters = ArrayList<GPUImageFilter>()
    private val drawables = ArrayList<Int>()
    /**
     * Starts at 0, the pass-through filter, so a new adapter reports no effect applied.
     */
    private var selectedPosition: Int = 0

    init{
        drawables.add(R.drawable.effect_00)
        drawables.add(R.drawable.effect_01)
        drawables.add(R.drawable.effect_02)
        drawables.add(R.drawable.effect_03)
        drawables.add(R.drawable.effect_04)
        drawables.add(R.drawable.effect_05)
        drawables.add(R.drawable.effect_06)
        drawables.add(R.drawable.effect_07)
        drawables.add(R.drawable.effect_08)
        drawables.add(R.drawable.effect_09)
        drawables.add(R.drawable.effect_10)

        filters.add(getFilter(0))
        filters.add(getFilter(1))
        filters.add(getFilter(2))
        filters.add(getFilter(3))
        filters.add(getFilter(4))
        filters.add(getFilter(5))
        filters.add(getFilter(6))
        filters.add(getFilter(7))
        filters.add(getFilter(8))
        filters.add(getFilter(9))
        filters.add(getFilter(10))
    }


    /**
     * Maps an index to a new filter instance on every call. Indices 1 to 8 load tone curves from
     * raw resources, 9 is contrast at 1.75, and 10 chains contrast with grayscale. Any other index
     * falls back to pass-through. The contrast filter is created on every call, even when the
     * chosen branch ignores it.
     */
    private fun getFilter(position: Int): GPUImageFilter {

        val contrast = GPUImageContrastFilter()
        contrast.setContrast(1.75f)

        return when(position){
            0 -> GPUImageFilter()
            1 -> {
                val stream = context.resources.openRawResource(R.raw.filter_01)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }

            }

            2 -> {
                val stream = context.resources.openRawResource(R.raw.filter_02)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }

            }
            3 -> {
                val stream = context.resources.openRawResource(R.raw.filter_03)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }
            }
            4 -> {
                val stream = context.resources.openRawResource(R.raw.aqua)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }
            }
            5 -> {
                val stream = context.resources.openRawResource(R.raw.yellow_red)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }
            }
            6 -> {
                val stream = context.resources.openRawResource(R.raw.crossprocess)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }
            }
            7 -> {
                val stream = context.resources.openRawResource(R.raw.purple_green)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }
            }
            8 -> {
                val stream = context.resources.openRawResource(R.raw.vintage)
                GPUImageToneCurveFilter().apply { setFromCurveFileInputStream(stream) }
            }

            9 ->{
                contrast
            }

            10 ->{
                val group = GPUImageFilterGroup()
                // Group order matters: contrast runs first, then grayscale works on the
                // contrast-boosted image.
                group.addFilter(contrast)
                group.addFilter(GPUImageGrayscaleFilter())
                group
            }


            else -> GPUImageFilter()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return FilterHolder(v)
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {
        // Thumbnail and selector state are looked up by adapter position, which must fall within 0
        // to 10 for drawables.
        holder.filterImg.setImageResource(drawables[holder.adapterPosition])
        holder.filterImgSelector.visibility = if(holder.adapterPosition == selectedPosition) View.VISIBLE else View.INVISIBLE

        holder.filterImg.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View) {
                // A click that arrives while the holder is detached or awaiting a layout update
                // has no position, so it is ignored rather than indexing the lists with -1.
                if(holder.adapterPosition == RecyclerView.NO_POSITION){
                   return
                }

                selectedPosition = holder.adapterPosition
                // The listener receives the shared instance created in init, not a fresh one like
                // getSelectedEffect returns.
                selectedListener.onFilterItemSelected(filters[selectedPosition])
                // Every row is rebound so the previously selected row hides its selector and the
                // new one shows it.
                notifyDataSetChanged()
            }
        })
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    // Builds a fresh instance of the selected filter
    fun getSelectedEffect(): GPUImageFilter{
        return getFilter(selectedPosition)
    }

    /**
     * Any index other than 0 counts as an effect. For example, after tapping row 9 (contrast
     * only), this returns true.
     */
    fun isEffectApplied(): Boolean {
        return selectedPosition != 0
    }


    inner class FilterHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var filterImg: ImageView = itemView.findViewById(R.id.filterImg)
        var filterImgSelector: View = itemView.findViewById(R.id.filterImgSelector)
    }

    /**
     * Invoked from a row click with the filter at the tapped index, after selectedPosition has
     * already been updated.
     */
    interface OnFilterItemSelectedListener{
        fun onFilterItemSelected(filter: GPUImageFilter)
    }
}
