package com.norrifen.ads.application

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.norrifen.util.AndroidUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class FreeAdApp : Application() {

    /**
     * Lazily creates the [FreeAdManager] so that we can avoid initializing it unless it is actually
     * used.
     */
    @get:JvmName("getFreeAdManager2")
    val freeAdManager: FreeAdManager by lazy {
        // This reads appContext, so first access must come after onCreate. Earlier access throws
        // because the lateinit property is still unset.
        appContext.freeAdManager()
    }

    override fun onCreate() {
        super.onCreate()

        /**
         * Sets up the context for the application so it can be used whereever
         * flagged.  Initialization first, then make additional startup checks later
         */
        appContext = applicationContext

        // Check if Admod App ID is set
        val appInfo: ApplicationInfo = applicationContext.packageManager
            .getApplicationInfo(
                applicationContext.packageName,
                PackageManager.GET_META_DATA
            )
        val bundle = appInfo.metaData
        val appIdKey = bundle?.keySet()?.find { key ->
            key == "com.google.android.gms.ads.APPLICATION_ID"
        } ?: throw IllegalStateException("Admod App ID not found in the manifest!")
        // metaData cannot be null here because the lookup above already throws on a null bundle. A
        // missing or non-string value also aborts startup.
        val appIdValue = appInfo.metaData.getString(appIdKey) ?: throw IllegalStateException("Admod App ID not found in the manifest!")
        manifestAdMobAppID = appIdValue
        // The account is the part of the app ID before the '~'
        val appAccount = manifestAdMobAppID.substringBefore('~')
        // substringBefore returns the whole ID when it has no '~', so equality means the separator
        // is missing. For example, "ca-app-pub-1~2" gives the account "ca-app-pub-1".
        if (appAccount.equals(manifestAdMobAppID)) {
            throw IllegalStateException("Illegal Admod APP ID (no tidle)")
        } else {
            adModAccount = appAccount
        }

        /**
        * Start the Admod SDK
        */
        GlobalScope.launch(Dispatchers.Main) {
            val startTime = System.currentTimeMillis()
            MobileAds.initialize(
                this@FreeAdApp,
                manifestAdMobAppID
            )
            // This is set only after initialize returns on the main thread. Callers should check
            // this flag rather than assume the SDK is ready when onCreate finishes.
            sdkReady = true
            if (AndroidUtils.isAppDebug(appContext)) {
                val endTime = System.currentTimeMillis()
                Log.d("Northwind", "SDK initialization took ${endTime - startTime} ms")
            }
        }

        if (AndroidUtils.isAppDebug(appContext)) {
            Log.d("Northwind", "App Created")
        }

    }

    companion object {
        // Set only by FreeAdApp, readable from anywhere once the application is created
        lateinit var appContext: Context
            private set
        lateinit var manifestAdMobAppID: String
            private set
        lateinit var adModAccount: String
            private set

        @Volatile
        var sdkReady: Boolean = false
            private set
    }
}
