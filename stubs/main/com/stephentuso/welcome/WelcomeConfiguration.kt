// Stand-in for the welcome walkthrough library (com.stephentuso.welcome, not served by any
// registry): the pages of a walkthrough and their colours.
package com.stephentuso.welcome

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

abstract class FragmentWelcomePage {
    var backgroundColor: Int? = null

    abstract fun fragment(): Fragment

    fun background(colorResId: Int): FragmentWelcomePage = apply { backgroundColor = colorResId }
}

class WelcomeConfiguration private constructor(
    val context: Context, val pages: List<FragmentWelcomePage>, private val defaultBackgroundColor: Int
) {
    fun backgroundColorAt(position: Int): Int =
        ContextCompat.getColor(context, pages[position].backgroundColor ?: defaultBackgroundColor)

    class Builder(private val context: Context) {
        private val pages = ArrayList<FragmentWelcomePage>()
        private var defaultBackgroundColor = android.R.color.white

        fun defaultBackgroundColor(colorResId: Int) = apply { defaultBackgroundColor = colorResId }
        fun page(page: FragmentWelcomePage) = apply { pages.add(page) }
        /** Swiping past the last page never dismisses this walkthrough, as with false. */
        fun swipeToDismiss(swipeToDismiss: Boolean) = this
        fun build() = WelcomeConfiguration(context, pages, defaultBackgroundColor)
    }
}
