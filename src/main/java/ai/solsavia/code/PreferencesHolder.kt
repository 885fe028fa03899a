/*
 * Opens the SDK's private SharedPreferences file through the Application that ApplicationHolder
 * finds.
 */
package ai.solsavia.code

import ai.solsavia.common.BaseConstants
import android.app.Application
import android.content.Context
import android.content.SharedPreferences

internal class PreferencesHolder {

    companion object SharedPreferencesProvider {

        /**
         * Never returns null: if no Application can be found, it throws NullPointerException
         * instead.
         */
        fun getPreferences(): SharedPreferences {
            val application: Application? = ApplicationHolder.getApplication()
            return application?.getSharedPreferences(
                BaseConstants.SP_NAME, Context.MODE_PRIVATE
            ) ?: throw NullPointerException("Context is null")
        }
    }
}
