/*
 * Shows a three-column grid of zombie faces that the user can pick, or can switch to using every
 * face at random. All selection state lives in the shared AppManager.instance (selectedZombies and
 * isRandomSelected), which both the fragment and its nested adapter read and write. The fragment
 * wires up the random button and a background tap, then hands the same button to the adapter so
 * face taps can change its look. The host activity must implement DismissableFragment, and it is
 * told when the fragment detaches.
 */
package com.miterix.zombiecamera

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

class ZombieFragment : Fragment() {

    /**
     * Set in onAttach from the host, then notified and cleared in onDetach.
     */
    private var listener: DismissableFragment? = null

    companion object {
        @JvmStatic
        fun newInstance() = ZombieFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_zombie, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This button is also passed to the adapter, so a face tap can switch random mode off or
        // on in the UI.
        val btnRandom = this.view!!.findViewById<ImageView>(R.id.useAllRandomBtn)

        val adapter = ZombieAdapter(btnRandom)

        this.view!!.findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            activity?.onBackPressed()
        }

        // Restores the button's look from shared state, because the fragment keeps no state of its
        // own.
        btnRandom.isSelected = AppManager.instance.isRandomSelected
        this.view!!.findViewById<ImageView>(R.id.useAllRandomBtn).apply {
            setOnClickListener {
                // Random mode can only be toggled once at least one face is chosen. Every row is
                // rebound because every overlay depends on the random flag.
                if (AppManager.instance.selectedZombies.isEmpty()) {
                    Toast.makeText(activity, "Select any zombie face", Toast.LENGTH_SHORT).show()
                } else {
                    this.isSelected = !this.isSelected
                    AppManager.instance.isRandomSelected = this.isSelected
                    adapter.notifyDataSetChanged()
                }
            }
        }

        this.view!!.findViewById<RecyclerView>(R.id.zombieRecycler).apply {
            layoutManager = GridLayoutManager(activity, 3)
        }.let {
            it.adapter = adapter
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here at attach lets onDetach assume the listener was set.
        if (context is DismissableFragment) {
            listener = context
        } else {
            throw RuntimeException("$context must implement DismissableFragment")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener?.onFragmentDismiss(this)
        listener = null
    }

    class ZombieAdapter(private val useAllRandomBtn : View) : RecyclerView.Adapter<ZombieAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val faceImg: ImageView = itemView.findViewById(R.id.faceImg)
            val selectorImg: ImageView = itemView.findViewById(R.id.selectorImg)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ZombieAdapter.Holder {
            val itemView =
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_zombie, viewGroup, false)
            return Holder(itemView)
        }

        override fun getItemCount(): Int {
            return AppManager.instance.zombieFaces.size
        }

        private fun getItem(position: Int): Int {
            return AppManager.instance.zombieFaces[position]
        }

        /**
         * Membership is checked by face value, not by position, so equal values in zombieFaces
         * share one selection state.
         */
        private fun isSelected(position: Int) =
            AppManager.instance.selectedZombies.contains(AppManager.instance.zombieFaces[position])

        private fun toggleSelection(position: Int) {
            if (isSelected(position)) {
                AppManager.instance.selectedZombies.remove(AppManager.instance.zombieFaces[position])
            } else {
                AppManager.instance.selectedZombies.add(AppManager.instance.zombieFaces[position])
            }
        }

        override fun onBindViewHolder(holder: ZombieAdapter.Holder, position: Int) {
            holder.faceImg.setImageResource(getItem(position))
            // The overlay shows only for a selected face while random mode is off; turning random
            // on hides every overlay but leaves selectedZombies unchanged.
            holder.selectorImg.visibility =
                if (AppManager.instance.isRandomSelected || !isSelected(position)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            holder.faceImg.setOnClickListener {
                toggleSelection(position)
                // The face is toggled before this check, so a tap in random mode both flips that
                // face and leaves random mode. The full refresh then reveals the overlays of all
                // selected faces.
                if (AppManager.instance.isRandomSelected) {
                    AppManager.instance.isRandomSelected = false
                    useAllRandomBtn.isSelected = false
                    notifyDataSetChanged()
                } else {
                    // With nothing picked, fall back to using all faces at random
                    if (AppManager.instance.selectedZombies.isEmpty()){
                        useAllRandomBtn.isSelected = true
                        AppManager.instance.isRandomSelected = true
                    }
                    // Only the tapped row can have changed. If its removal emptied the set, random
                    // mode is switched on and no other overlay was visible anyway.
                    notifyItemChanged(position)
                }
            }


        }
    }
}
