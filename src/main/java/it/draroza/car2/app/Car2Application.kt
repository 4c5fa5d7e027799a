/*
 * Creates the single `AppContainer` in `onCreate` and keeps it for the process lifetime.
 */
package it.draroza.car2.app

import android.app.Application

/**
 * Application: detiene l'unico [AppContainer] dell'app.
 */
class Car2Application : Application() {
    /**
     * Reading this before `onCreate` throws, and `private set` prevents replacement.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
