/*
 * Installs crash reporting first, then builds the one AppContainer that the rest of the app reads
 * through container.
 */
package de.evdavio.phone

import android.app.Application
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.util.CrashReporter

class CheckTvApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        container = AppContainer(this)
    }
}
