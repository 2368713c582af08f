package com.welnelor.batterymonitoring.alerts

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives push messages and tokens from Firebase Cloud Messaging. */
class BatteryPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PushRegistration.onNewToken(this, token)

    override fun onMessageReceived(message: RemoteMessage) =
        NotificationDeliveryWorker.enqueue(this, message.data)
}
