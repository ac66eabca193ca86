/*
 * Routes a PreferenceActivity's content views, menu inflater, options-menu invalidation and
 * lifecycle through an AppCompatDelegate, so subclasses get an AppCompat action bar through
 * supportActionBar. The delegate is built on first use, which is in onCreate. From then on, each
 * overridden lifecycle callback forwards to it after the platform call has run.
 */
package renmevio.flaremessaging.activities

import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

/**
 * A PreferenceActivity that carries an AppCompat delegate, for the AppCompat action bar and menu
 * inflater.
 */
@Suppress("DEPRECATION")
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Built lazily with no callback, so the first touch, in onCreate, binds it to this activity.
     */
    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompat needs its view factory and its onCreate in place before the platform onCreate
        // runs, so these two calls must stay ahead of super.onCreate.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    /**
     * Menus inflate through the delegate so AppCompat menu attributes are understood.
     */
    override fun getMenuInflater(): MenuInflater = delegate.menuInflater

    /**
     * All setContentView and addContentView overloads go through the delegate, so the content sits
     * under the AppCompat decor and its action bar.
     */
    override fun setContentView(layoutResID: Int) = delegate.setContentView(layoutResID)

    override fun setContentView(view: View) = delegate.setContentView(view)

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) = delegate.setContentView(view, params)

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) = delegate.addContentView(view, params)

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    override fun invalidateOptionsMenu() = delegate.invalidateOptionsMenu()
}
