/*
 * Forwards each click to the wrapped lambda, turning a function into a View.OnClickListener.
 */
package com.miterix.zombiecamera

import android.view.View

internal class FunctionClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        function(view)
    }

}
