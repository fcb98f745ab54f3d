/*
 * Supplies, when invoked as a function, the app-private SharedPreferences file named AuthState,
 * opened from the application context.
 */
package uk.brinerix.template.mvp.login

import android.content.Context
import android.content.SharedPreferences

import uk.brinerix.template.App

internal object AuthStateManagerSharedPrefs: () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        return App.instance.applicationContext.getSharedPreferences("AuthState", Context.MODE_PRIVATE)
    }
}
