/*
 * Inflates the walkthrough's title page and hands its get-started button to the hosting
 * RenmevioWelcomeActivity.
 */
package renmevio.flaremessaging.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import renmevio.flaremessaging.R
import renmevio.flaremessaging.activities.RenmevioWelcomeActivity

/**
 * The walkthrough's title page; its button moves on to the first setup page.
 */
class WelcomeTitleFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_welcome_title, container, false)
        // The fragment must be hosted by a RenmevioWelcomeActivity, or this cast throws on click.
        layout.findViewById<Button>(R.id.getStarted).setOnClickListener {
            (activity as RenmevioWelcomeActivity).getStartedClicked()
        }
        return layout
    }
}
