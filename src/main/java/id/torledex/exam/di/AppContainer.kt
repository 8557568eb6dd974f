/*
 * Builds the one ExamRepository from the application context, the server config and session
 * stores, the database, the API cache and the realtime client. It keeps only the application
 * context, so the container never holds an Activity that was passed in.
 */
package id.torledex.exam.di

import android.content.Context
import id.torledex.exam.data.config.ServerConfigStore
import id.torledex.exam.data.config.SessionStore
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.remote.ApiProvider
import id.torledex.exam.data.remote.RealtimeClient
import id.torledex.exam.data.repository.ExamRepository

/**
 * One per process: the stores, the database, the API and the realtime client behind the one
 * repository.
 */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val repository = ExamRepository(
        appContext = appContext,
        serverConfigStore = ServerConfigStore(appContext),
        sessionStore = SessionStore(appContext),
        database = AppDatabase.create(appContext),
        apiProvider = ApiProvider(),
        realtimeClient = RealtimeClient(),
    )
}
