/*
 * Hilt module in the app-wide component that binds each repository interface to its
 * implementation. provideAppDatabase builds the database once, and Hilt passes that one instance
 * to the four repositories that take it, so they share one database. The two remote repositories
 * are built with no arguments, and two other repositories come from their own getInstance instead
 * of a constructor.
 */
package uk.brinerix.template.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.repositories.local.CacheKeysRepository
import uk.brinerix.template.repositories.local.CacheKeysRepositoryImpl
import uk.brinerix.template.repositories.local.DetailsViewDataRepository
import uk.brinerix.template.repositories.local.LiveEventNotificationRepository
import uk.brinerix.template.repositories.local.LiveEventNotificationRepositoryImpl
import uk.brinerix.template.repositories.local.OfflineFirebaseAnalyticsEventRepository
import uk.brinerix.template.repositories.local.OfflineFirebaseAnalyticsEventRepositoryImpl
import uk.brinerix.template.repositories.local.PushNotificationsTopicDataRepository
import uk.brinerix.template.repositories.local.PushNotificationsTopicDataRepositoryImpl
import uk.brinerix.template.repositories.local.UserRepository
import uk.brinerix.template.repositories.local.UserRepositoryImpl
import uk.brinerix.template.repositories.local.db.AppDatabase
import uk.brinerix.template.repositories.local.localDatabase

/**
 * The repositories for injection: the remote ones and those over the app's database, one each
 * for the app.
 */
@Module
@InstallIn(SingletonComponent::class)
object RepositoriesModule {

    @Provides
    @Singleton
    fun provideAppDatabase(): AppDatabase = localDatabase()

    @Provides
    @Singleton
    fun provideCmsRepository(): CmsRepository = CmsRepositoryImpl()

    @Provides
    @Singleton
    fun provideCrmRepository(): CrmRepository = CrmRepositoryImpl()

    @Provides
    @Singleton
    fun provideCacheKeysRepository(database: AppDatabase): CacheKeysRepository = CacheKeysRepositoryImpl(database)

    @Provides
    @Singleton
    fun provideOfflineFirebaseAnalyticsEventRepository(database: AppDatabase): OfflineFirebaseAnalyticsEventRepository =
        OfflineFirebaseAnalyticsEventRepositoryImpl(database)

    @Provides
    @Singleton
    fun provideLiveEventNotificationRepository(database: AppDatabase): LiveEventNotificationRepository =
        LiveEventNotificationRepositoryImpl(database)

    @Provides
    @Singleton
    fun providePushNotificationsTopicDataRepository(): PushNotificationsTopicDataRepository =
        PushNotificationsTopicDataRepositoryImpl.getInstance()

    @Provides
    @Singleton
    fun provideUserRepository(database: AppDatabase): UserRepository = UserRepositoryImpl(database)

    /**
     * Has no scope, so Hilt calls this for each injection; whether callers share one object
     * depends only on getInstance().
     */
    @Provides
    fun provideDetailsViewDataRepository(): DetailsViewDataRepository = DetailsViewDataRepository.getInstance()
}
