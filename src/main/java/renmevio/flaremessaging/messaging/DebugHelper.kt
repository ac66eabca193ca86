/*
 * Turns a text string into a saved Message addressed to App.SOS_MESSAGE_ADDRESS, then broadcasts
 * "renmevio.refresh_messages" so receivers can reload.
 */
package renmevio.flaremessaging.messaging

import android.content.Context
import android.content.Intent
import renmevio.flaremessaging.App
import renmevio.flaremessaging.objects.Message

class DebugHelper {
	companion object {
		fun saveMessage(context: Context, message: String) {
			val currentTime = System.currentTimeMillis()
			// The same instant is passed twice, once as milliseconds and once as whole seconds by
			// integer division; for example, 12345 ms becomes 12.
			val newTime = currentTime / 1000

			Message(context,
					currentTime,
					newTime,
					message,
					10,
					App.SOS_MESSAGE_ADDRESS,
					App.SOS_MESSAGE_ADDRESS,
					0,
					1).save()
			val refreshMessages = Intent("renmevio.refresh_messages")
			context.sendBroadcast(refreshMessages)
		}
	}
}
