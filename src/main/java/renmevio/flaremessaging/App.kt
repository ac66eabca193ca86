package renmevio.flaremessaging

import android.content.Context

import com.orm.SugarApp

class App : SugarApp() {
    companion object {
        lateinit var context: Context
        var registrationCheckedOnServer = false
        const val SOS_INITIATE = "9999999990"
        const val SOS_MESSAGE_ADDRESS = "9999999999"
        const val SOS_END_MESSAGE_ADDRESS = "9999999995"
    }

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate, so reading App.context before the application starts throws
        // UninitializedPropertyAccessException.
        context = this
        // Creates the tables now, before MainActivity's background reads and the services' writes
        // open the database at once and race to create them.
        database.getDB()
    }
}
