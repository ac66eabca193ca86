/*
 * Builds an eight-page welcome walkthrough: a title page followed by seven pages that each pair an
 * image, a title string, a step label and body text, all on a white page background over a default
 * screen color. The WelcomeActivity base class calls configuration() to get the page list, and
 * each anonymous page's fragment() builds its fragment when the library asks for it.
 * getStartedClicked moves the pager forward one page, using the base class's own page tracking.
 */
package renmevio.flaremessaging.activities

import androidx.fragment.app.Fragment
import com.stephentuso.welcome.FragmentWelcomePage
import com.stephentuso.welcome.WelcomeActivity
import com.stephentuso.welcome.WelcomeConfiguration
import renmevio.flaremessaging.R
import renmevio.flaremessaging.fragments.WelcomeBlurbFragment
import renmevio.flaremessaging.fragments.WelcomeTitleFragment

class RenmevioWelcomeActivity : WelcomeActivity() {

    override fun configuration(): WelcomeConfiguration {
        // The pages are shown in the order they are added to the builder, and swipe-to-dismiss is
        // switched off at the end of the chain.
        return WelcomeConfiguration.Builder(this)
            .defaultBackgroundColor(R.color.welcome_screen_color)
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    return WelcomeTitleFragment()
                }
            }.background(android.R.color.white))
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    // Only the three setup pages carry a step label, and it is written out by hand
                    // here, so adding or removing a setup page means changing "1 of 3", "2 of 3"
                    // and "3 of 3" too.
                    val title = getString(R.string.setup);
                    val body = getString(R.string.welcome_slide_one)
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_one_setup_one, title, "1 of 3", body)
                }
            }.background(android.R.color.white))
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    val title = getString(R.string.setup);
                    val body = getString(R.string.welcome_slide_two)
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_two_setup_two, title, "2 of 3", body)
                }
            }.background(android.R.color.white)).page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    val title = getString(R.string.setup);
                    val body = getString(R.string.welcome_slide_three)
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_three_setup_three, title, "3 of 3", body)
                }
            }.background(android.R.color.white))
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    val title = getString(R.string.messaging);
                    val body = getString(R.string.welcome_slide_four)
                    // The pages after setup pass an empty step label instead of a count.
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_four, title, "", body)
                }
            }.background(android.R.color.white))
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    val title = getString(R.string.status);
                    val body = getString(R.string.welcome_slide_five)
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_five, title, "", body)
                }
            }.background(android.R.color.white))
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    val title = getString(R.string.power_off);
                    val body = getString(R.string.welcome_slide_six)
                    // This page uses the same image as the second setup page.
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_two_setup_two, title, "", body)
                }
            }.background(android.R.color.white))
            .page(object : FragmentWelcomePage() {
                override fun fragment(): Fragment {
                    val title = getString(R.string.charging);
                    val body = getString(R.string.welcome_slide_seven)
                    return WelcomeBlurbFragment.newInstance(R.drawable.welcome_six, title, "", body)
                }
            }.background(android.R.color.white))
            .swipeToDismiss(false).build()
    }
    /**
     * Does nothing when the base class reports that no further page exists; otherwise it jumps to
     * nextPageIndex. For example, it moves from page 0 to page 1.
     */
    fun getStartedClicked() {
        if (!canScrollToNextPage()) return
        viewPager.currentItem = nextPageIndex
    }

}
