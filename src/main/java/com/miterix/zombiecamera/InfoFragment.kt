/*
 * Full-screen info panel that closes when its root layout is tapped, by triggering the host's back
 * press so the transaction the host put on the back stack is popped. The host must implement
 * DismissableFragment; onAttach throws otherwise, and onDetach reports the dismissal so the host
 * can reset the button that opened the panel.
 */
package com.miterix.zombiecamera

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class InfoFragment : Fragment() {

    private var listener: DismissableFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any tap on the root layout acts as Back, which removes this fragment and leads to
        // onDetach.
        this.view!!.findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            activity?.onBackPressed()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DismissableFragment) {
            listener = context
        } else {
            throw RuntimeException("$context must implement DismissableFragment")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Notifies the host before dropping the reference, e.g. so it can clear its info button's
        // selected state.
        listener?.onFragmentDismiss(this)
        listener = null
    }

    companion object {

        @JvmStatic
        fun newInstance(): InfoFragment {
            return InfoFragment()
        }
    }
}
