package com.welnelor.batterymonitoring.alerts

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.welnelor.batterymonitoring.data.LiveSession
import com.welnelor.batterymonitoring.data.MobileRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Firebase Cloud Messaging registration of this device for the signed-in account. */
object PushRegistration {
    private const val PREFS = "battery_push"
    private var context: Context? = null

    /** True once a push token has been registered with the server. */
    @Volatile var configured = false; private set

    fun initialize(context: Context) {
        this.context = context.applicationContext
        // Without a project configuration Firebase stays off; the notification feed takes over.
        runCatching { FirebaseApp.initializeApp(context) }
    }

    fun token(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "").orEmpty()

    /** The push service hands over a new token; it is registered on the next registration. */
    fun onNewToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).commit()
    }

    suspend fun register(repository: MobileRepository, account: LiveSession) {
        val app = context ?: return
        val token = token(app).ifBlank { firebaseToken(app) }
        if (token.isBlank()) { configured = false; return }
        onNewToken(app, token)
        repository.pushToken("register", token, account.csrf)
        configured = true
    }

    suspend fun unregister(repository: MobileRepository, account: LiveSession) {
        val token = context?.let(::token).orEmpty()
        configured = false
        if (token.isNotBlank()) repository.pushToken("unregister", token, account.csrf)
    }

    private suspend fun firebaseToken(context: Context): String {
        if (FirebaseApp.getApps(context).isEmpty()) return ""
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { continuation.resume(it.orEmpty()) }
                .addOnFailureListener { continuation.resumeWithException(it) }
        }
    }
}
