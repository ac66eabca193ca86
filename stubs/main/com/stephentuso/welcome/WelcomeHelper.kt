// Stand-in for the welcome walkthrough library (com.stephentuso.welcome, not served by any
// registry): starts the walkthrough until it has once been completed.
package com.stephentuso.welcome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

class WelcomeHelper(private val activity: Activity, private val welcomeActivity: Class<out WelcomeActivity>) {

    /** Starts the walkthrough unless it was completed before; answers whether it started it. */
    fun show(savedInstanceState: Bundle?): Boolean {
        if (preferences(activity).getBoolean(welcomeActivity.name, false)) return false
        activity.startActivity(Intent(activity, welcomeActivity))
        return true
    }

    companion object {
        private fun preferences(context: Context) =
            context.getSharedPreferences("com.stephentuso.welcome", Context.MODE_PRIVATE)

        fun markCompleted(context: Context, welcomeActivity: Class<out WelcomeActivity>) {
            preferences(context).edit().putBoolean(welcomeActivity.name, true).apply()
        }
    }
}
