package uk.brinerix.template.repositories.local

import android.content.Context
import android.content.SharedPreferences
import uk.brinerix.template.App
import uk.brinerix.template.repositories.local.db.AppDatabase
import uk.brinerix.template.utils.AppUtils

/**
 * The app's database, in the file named after the app.
 */
fun localDatabase(): AppDatabase =
    App.getInstance().let { app -> AppDatabase.getInstance(app, AppUtils.getDatabaseName(app)) }

/**
 * The app's preferences of the local repositories, in the file named after the app and the suffix.
 */
fun localPreferences(suffix: String = ""): SharedPreferences =
    App.getInstance().let { app -> app.getSharedPreferences(AppUtils.getSharePrefsName(app) + suffix, Context.MODE_PRIVATE) }
