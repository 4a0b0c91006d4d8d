/*
 * Sets up push and analytics once per process, before any activity starts. It initializes
 * OneSignal with its app id, then AppMetrica with logging, its push module and automatic activity
 * tracking, reading the ids from string resources.
 */
package telrivan.aviator.betavialine

import android.app.Application
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.push.YandexMetricaPush

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this)
        OneSignal.setAppId(getString(R.string.onesignal_id))
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_id)).withLogs().build()
        YandexMetrica.activate(applicationContext,config)
        YandexMetricaPush.init(applicationContext)
        YandexMetrica.enableActivityAutoTracking(this)

    }
}
