/*
 * Sets up the data-layer singletons once per process, before any activity is created, and gives
 * Coil the app-wide image loader. Because the class implements ImageLoaderFactory, Coil calls
 * newImageLoader lazily on the first image request.
 */
package gr.quaratra.tv

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.ResumeStore
import gr.quaratra.tv.data.Updater
import gr.quaratra.tv.data.WhisperStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class OffradioApplication : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Each store is initialised with the application context, in this order.
        OffApi.init(this)
        ResumeStore.init(this)
        WhisperStore.init(this)
        Updater.init(this)
    }

    // Image loader with a disk cache under cacheDir/images.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient {
                // Image fetches use their own client: 15 seconds to connect and 30 seconds per
                // read.
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
            }
            .diskCache {
                // The system may clear cacheDir, so cached images are disposable, and entries past
                // the cap are evicted.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("images"))
                    .maxSizeBytes(100L * 1024 * 1024)   // 100 MB
                    .build()
            }
            .crossfade(true)
            .build()
}
