/*
 * Field checks for forms that skip hidden or null TextViews, so only visible fields can fail
 * validation.
 */
package renmevio.flaremessaging.utils

import android.util.Patterns
import android.view.View
import android.widget.TextView

object ValidationHelper {
  /**
   * A null or hidden view counts as not empty.
   */
  fun isEmpty(textView: TextView?): Boolean {
    return if (textView != null && textView.visibility == View.VISIBLE) {
      isEmpty(textView.text.toString())
    } else false
  }

  /**
   * Only plain spaces are removed, so text made only of tabs or newlines counts as filled.
   */
  private fun isEmpty(text: String?): Boolean {
    return if(text==null || text.isEmpty()) {
      true
    } else text.replace(" ".toRegex(), "").isEmpty()
  }

  /**
   * A null or hidden view passes as valid, and an empty visible one fails.
   */
  fun isValidEmail(textView: TextView?): Boolean {
    return if (textView != null && textView.visibility == View.VISIBLE) {
      isValidEmail(textView.text.toString())
    } else true
  }

  /**
   * Matching uses Android's built-in Patterns.EMAIL_ADDRESS on the whole text.
   */
  private fun isValidEmail(text: String?): Boolean {
    return if(text==null || text.isEmpty()) {
      false
    } else Patterns.EMAIL_ADDRESS.matcher(text).matches()

  }
}
