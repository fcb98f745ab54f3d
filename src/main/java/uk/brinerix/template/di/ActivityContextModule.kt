package uk.brinerix.template.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.qualifiers.ActivityContext

/**
 * The plain Context that the injected classes of an activity take (ConnectivityWatcher): the
 * activity.
 */
@Module
@InstallIn(ActivityComponent::class)
object ActivityContextModule {

    @Provides
    fun provideContext(@ActivityContext context: Context): Context = context
}
