/*
 * Device admin receiver with no overrides; its component name identifies the admin in device
 * policy calls.
 */
package com.welnelor.batterymonitoring

import android.app.admin.DeviceAdminReceiver

class KioskAdminReceiver : DeviceAdminReceiver()
