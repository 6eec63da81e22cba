package com.lorvabex.zero27apps

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder

import com.lorvabex.zero27apps.update.Updater
import com.lorvabex.zero27apps.widget.OweWidgetWorker

open class Zero27AppsApplication : Application(), ImageLoaderFactory {

    /**
     * Registers Coil's SVG decoder so image loads can render `.svg` sources.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(SvgDecoder.Factory()) }
        .build()

    override fun onCreate() {
        super.onCreate()
        // Uses the stored state, so startup waits on no network call.
        FcmRegistrar.initializeFromStorage(this)
        // Clear leftovers from a previous update, if any.
        Updater(this).cleanup()
        // Runs on every process start.
        OweWidgetWorker.schedule(this)
    }
}
