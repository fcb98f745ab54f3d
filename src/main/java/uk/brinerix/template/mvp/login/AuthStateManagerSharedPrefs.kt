package uk.brinerix.template.mvp.login

import android.content.Context
import android.content.SharedPreferences

import uk.brinerix.template.App

/**
 * Each call reads App.getInstance(), so the application must exist before the first call.
 */
internal object AuthStateManagerSharedPrefs: () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        return App.getInstance().applicationContext.getSharedPreferences("AuthState", Context.MODE_PRIVATE)
    }
}
