/*
 * Gives the whole process a single AppContainer, created on first read of container, so activities
 * and workers share one repository; WorkManager takes its default configuration from
 * workManagerConfiguration.
 */
package id.torledex.exam

import android.app.Application
import androidx.work.Configuration
import id.torledex.exam.di.AppContainer

/**
 * Holds the process's one AppContainer. WorkManager starts on demand with this configuration,
 * since library manifests (and so androidx.startup) are not merged here.
 */
class ExamApplication : Application(), Configuration.Provider {
    val container by lazy { AppContainer(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
