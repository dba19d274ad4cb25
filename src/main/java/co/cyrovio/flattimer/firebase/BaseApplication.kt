/*
 * Configures Firebase Remote Config when the application process starts, with a one-hour minimum
 * fetch interval and "1.0.0" as the default latest_version.
 */
package co.cyrovio.flattimer.firebase

import android.app.Application
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initRemoteConfig()
    }

    private fun initRemoteConfig() {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        val remoteConfigDefaults = HashMap<String, Any>()
        remoteConfigDefaults["latest_version"] = "1.0.0"
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults)
        // The 60-second cache expiration passed here applies to this fetch instead of the one-hour
        // setting; if the fetch fails nothing is activated, so the defaults stay in effect.
        firebaseRemoteConfig.fetch(60)
            .addOnCompleteListener(OnCompleteListener {
                if (it.isSuccessful) firebaseRemoteConfig.activate()
            })
    }
}
