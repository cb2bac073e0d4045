/*
 * Runs once per process: it publishes itself through a static instance, creates the shared
 * executors, configures the image loader and builds the initial media path list.
 */
package com.miterix.zombiecamera

import android.app.Application

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class ZombieApplication : Application() {

    private lateinit var mAppExecutors: AppExecutors
    val SHOW_AD = "showAd"

    override fun onCreate() {
        super.onCreate()
        // getInstance() throws until this line has run, because instance is lateinit.
        instance = this
        mAppExecutors = AppExecutors()

        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnLoading(R.drawable.ic_def)
            .showImageForEmptyUri(R.drawable.ic_def)
            .showImageOnFail(R.drawable.ic_def)
            .considerExifParams(true)
            .build()
        val imageLoaderConfiguration = ImageLoaderConfiguration.Builder(this)
            .defaultDisplayImageOptions(options)
            .diskCacheSize(50 * 1024 * 1024).build()

        ImageLoader.getInstance().init(imageLoaderConfiguration)
        FileManager.getInstance().initPhotosPaths()
    }

    fun getAppExecutors(): AppExecutors {
        return mAppExecutors
    }

    companion object {

        private lateinit var instance: ZombieApplication

        fun getInstance(): ZombieApplication {
            return instance
        }
    }

}
