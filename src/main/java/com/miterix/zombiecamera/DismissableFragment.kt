package com.miterix.zombiecamera

import android.support.v4.app.Fragment

/**
 * Callback receiving notifications about Fragment dismissal
 */
interface DismissableFragment {
    /**
     * Receives the dismissed fragment itself, so the listener knows which one closed.
     */
    fun onFragmentDismiss(fragment: Fragment)
}
