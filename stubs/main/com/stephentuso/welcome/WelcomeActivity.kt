// Stand-in for the welcome walkthrough library (com.stephentuso.welcome, not served by any
// registry): pages through the configuration's fragments in a ViewPager, with Next and Done.
package com.stephentuso.welcome

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Builds a ViewPager over the pages from configuration(), which onCreate calls once before any
 * paging. Next shows until the last page and Done only there. Done records completion under the
 * concrete subclass's name through WelcomeHelper, then finishes.
 */
abstract class WelcomeActivity : AppCompatActivity() {
    lateinit var viewPager: ViewPager
    private lateinit var configuration: WelcomeConfiguration
    private lateinit var nextButton: Button
    private lateinit var doneButton: Button

    val nextPageIndex: Int
        get() = viewPager.currentItem + 1

    protected abstract fun configuration(): WelcomeConfiguration

    fun canScrollToNextPage() = nextPageIndex < configuration.pages.size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        configuration = configuration()

        viewPager = ViewPager(this).apply { id = View.generateViewId() }
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = configuration.pages[position].fragment()
            override fun getCount() = configuration.pages.size
        }
        nextButton = Button(this).apply { text = "Next" }
        nextButton.setOnClickListener { if (canScrollToNextPage()) viewPager.currentItem = nextPageIndex }
        doneButton = Button(this).apply { text = "Done" }
        doneButton.setOnClickListener {
            WelcomeHelper.markCompleted(this, javaClass)
            finish()
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(viewPager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = LinearLayout(this)
        buttons.addView(nextButton)
        buttons.addView(doneButton)
        root.addView(buttons)
        setContentView(root)

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showPage(position)
        })
        showPage(0)
    }

    private fun showPage(position: Int) {
        viewPager.setBackgroundColor(configuration.backgroundColorAt(position))
        nextButton.visibility = if (canScrollToNextPage()) View.VISIBLE else View.GONE
        doneButton.visibility = if (canScrollToNextPage()) View.GONE else View.VISIBLE
    }
}
