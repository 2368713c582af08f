package com.welnelor.batterymonitoring.alerts

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.welnelor.batterymonitoring.BetaServer
import com.welnelor.batterymonitoring.data.ApiFailure
import com.welnelor.batterymonitoring.data.LiveRepository

/** Reports in the background that a notification was received or opened. */
object NotificationAcknowledgement {
    fun enqueue(context: Context, id: Long, action: String, username: String) {
        val request = OneTimeWorkRequestBuilder<NotificationAcknowledgementWorker>()
            .setInputData(workDataOf("id" to id, "action" to action, "username" to username))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}

class NotificationAcknowledgementWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        val repository = LiveRepository(BetaServer.url(applicationContext), applicationContext)
        val session = repository.restoreSession()
        // Only the account the notification was shown to acknowledges it.
        if (session.username == inputData.getString("username")) repository.acknowledge(
            inputData.getLong("id", 0L), inputData.getString("action").orEmpty(),
            PushRegistration.token(applicationContext), session.csrf,
        )
        Result.success()
    } catch (failure: ApiFailure) {
        if (failure.status in 400..499) Result.success() else Result.retry()
    } catch (_: Exception) {
        Result.retry()
    }
}
