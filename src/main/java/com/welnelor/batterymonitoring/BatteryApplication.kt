/*
 * Sets up app language, installed-version observation and push registration, in that order, when
 * the application process starts.
 */
package com.welnelor.batterymonitoring

import android.app.Application
import android.content.Context
import com.welnelor.batterymonitoring.alerts.PushRegistration
import com.welnelor.batterymonitoring.i18n.AppLanguage
import com.welnelor.batterymonitoring.updates.InstalledVersion

class BatteryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        InstalledVersion.observe(this)
        PushRegistration.initialize(this)
    }
}
