package com.lorvabex.zero27apps

import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * The app's Application as Robolectric runs it (robolectric.properties): Robolectric installs no content providers,
 * so this starts the manifest's androidx-startup provider (WorkManager) before the app's onCreate, as the device does.
 */
class RobolectricApplication : Zero27AppsApplication() {
    override fun onCreate() {
        // The lifecycle library keeps the first test's Application in a static factory; each test starts a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
