/*
 * Builds square 100x100 letter avatars, coloured from the contact name, using the TextDrawable
 * library. getUserInitials supplies the letters and can also be used on its own.
 */
package renmevio.flaremessaging.utils

import android.content.Context

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator

import java.util.Locale

object UserAvatarUtils {
    fun fetchAvatarForUser(
        context: Context,
        contactName: String
    ): TextDrawable {
        // The colour is looked up from the name itself, so the same name always gets the same
        // colour.
        val color = ColorGenerator.MATERIAL.getColor(contactName)
        return TextDrawable.builder()
            .beginConfig()
            .width(100)
            .height(100)
            .endConfig()
            .rect()
            .build(getUserInitials(contactName), color)
    }

    /**
     * Returns up to two upper-cased initials: the first letters of the first two words. It returns
     * an empty string for null or blank input, and for three or more words only the first two
     * count.
     */
    fun getUserInitials(originalName: String?): String {
        if (originalName == null)
            return ""
        // The trim removes every character at or below a space, so leading and trailing tabs and
        // control characters go as well.
        val name = originalName.trim { it <= ' ' }
        if (name.isEmpty())
            return ""
        // Splits on runs of spaces. "ab cd" and "ab  cd" give "AB" and "ab" gives "A".
        val names = name.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (names.size == 1)
            return name.substring(0, 1).uppercase(Locale.getDefault())
        if (names[0].isNotEmpty() && names[1].isNotEmpty())
            return (names[0].substring(0, 1)
                .uppercase(Locale.getDefault()) +
                    names[1].substring(0, 1)
                .uppercase(Locale.getDefault()))
        return ""
    }
}
