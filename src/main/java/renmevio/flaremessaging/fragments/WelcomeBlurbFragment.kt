/*
 * Shows one welcome page made of an image, a title, a subtitle and a body text. newInstance stores
 * the four values in the arguments bundle under fixed keys, and onCreateView reads them back by
 * the same keys into the inflated layout.
 */
package renmevio.flaremessaging.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import renmevio.flaremessaging.R

class WelcomeBlurbFragment : Fragment() {
    companion object {
        fun newInstance(imageResId: Int, title: String, subtitle: String, content: String): WelcomeBlurbFragment {
            val bundle = Bundle()

            bundle.putInt("resId", imageResId)
            bundle.putString("title", title)
            bundle.putString("subtitle", subtitle)
            bundle.putString("content", content)

            val fragment = WelcomeBlurbFragment()

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_welcome_blurb, container, false)

        // Arguments exist only when the fragment was built through newInstance; otherwise these !!
        // reads throw.
        layout.findViewById<TextView>(R.id.title).text = arguments!!.getString("title")
        layout.findViewById<TextView>(R.id.subtitle).text = arguments!!.getString("subtitle")
        layout.findViewById<TextView>(R.id.blurb).text = arguments!!.getString("content")
        layout.findViewById<ImageView>(R.id.image).setImageResource(arguments!!.getInt("resId"))

        return layout
    }

}
