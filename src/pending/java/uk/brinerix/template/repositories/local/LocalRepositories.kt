package uk.brinerix.template.repositories.local

import uk.brinerix.template.App
import uk.brinerix.template.repositories.local.db.AppDatabase
import uk.brinerix.template.utils.AppUtils

/**
 * The app's database, in the file named after the app.
 */
fun localDatabase(): AppDatabase =
    App.getInstance().let { app -> AppDatabase.getInstance(app, AppUtils.getDatabaseName(app)) }

// The presenters create their repositories without arguments: these give each the app's database.

fun CacheKeysRepositoryImpl() = CacheKeysRepositoryImpl(localDatabase())

fun OfflineFirebaseAnalyticsEventRepositoryImpl() = OfflineFirebaseAnalyticsEventRepositoryImpl(localDatabase())

fun LiveEventNotificationRepositoryImpl() = LiveEventNotificationRepositoryImpl(localDatabase())
