/*
 * Runs as a WorkManager job that shows a pushed alert only when the restored session belongs to
 * the addressed recipient. enqueue copies string values into input Data and schedules a unique,
 * network-constrained one-time request, and doWork reads that Data back. Source events are shown
 * only to admins, and only while the repository reports them current. Battery events are looked up
 * again in the notification list, shown, and then passed to NotificationAcknowledgement as
 * received. Client error statuses end the job, and other failures ask WorkManager to retry.
 */
package com.welnelor.batterymonitoring.alerts

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welnelor.batterymonitoring.BetaServer
import com.welnelor.batterymonitoring.data.ApiFailure
import com.welnelor.batterymonitoring.data.LiveRepository

/** Shows a delivered notification to its signed-in recipient; retries only transient failures. */
class NotificationDeliveryWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        return try {
            val repository = LiveRepository(BetaServer.url(applicationContext), applicationContext)
            val session = repository.restoreSession()
            val recipient = inputData.getString("recipient")
            // A mismatched recipient or a CHARGER role returns success rather than retry, so the
            // job is not rescheduled.
            if (session.username != recipient || session.role == "CHARGER") return Result.success()

            // Input without a kind is handled as a battery alert.
            if ((inputData.getString("kind") ?: "battery") == "source") {
                val groupEventId =
                    inputData.getString("group_event_id")?.toLongOrNull() ?: return Result.success()
                // The role check comes first, so non-admins never make the currency request.
                if (session.role == "ADMIN" && repository.sourceNotificationCurrent(groupEventId)) {
                    BatteryAlertNotifier.notifyEvent(
                        applicationContext,
                        groupEventId,
                        inputData.getString("title").orEmpty(),
                        inputData.getString("body").orEmpty(),
                        "",
                        "",
                        session.username,
                        "source",
                    )
                }
                // Success is returned whether or not the notification was shown.
                return Result.success()
            }

            val id = inputData.getString("notification_id")?.toLongOrNull() ?: return Result.success()
            // Title and body come from the fetched item, not from the input Data. An id missing
            // from the list ends the job with nothing shown.
            val item = repository.notifications().firstOrNull { it.id == id } ?: return Result.success()
            BatteryAlertNotifier.notifyEvent(
                applicationContext,
                id,
                item.title,
                item.body,
                item.battery,
                item.at,
                session.username,
                "battery",
            )
            // This is reached only if notifyEvent returned without throwing.
            NotificationAcknowledgement.enqueue(
                applicationContext,
                id,
                "received",
                session.username,
            )
            Result.success()
        } catch (failure: ApiFailure) {
            // Client errors will not succeed on retry.
            if (failure.status in listOf(400, 401, 403, 404)) Result.success() else Result.retry()
        } catch (_: Exception) {
            // Any other exception, for example a network error, is retried.
            Result.retry()
        }
    }

    companion object {
        fun enqueue(context: Context, values: Map<String, String>) {
            val builder = Data.Builder()
            for ((key, value) in values) {
                builder.putString(key, value)
            }
            val data = builder.build()
            // notification_id wins over group_event_id. With neither present, nothing is enqueued.
            val identifier =
                values["notification_id"] ?: values["group_event_id"] ?: return
            val request = OneTimeWorkRequest.Builder(NotificationDeliveryWorker::class.java)
                .setInputData(data)
                .apply {
                    // Expedited only on API 31+. When the expedited quota is used up, the request
                    // runs as ordinary work.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setExpedited(
                            OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST,
                        )
                    }
                }
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // KEEP drops a repeat enqueue while the same name is pending or running. For example,
            // kind battery and id 42 give display_battery_42, and a missing kind gives
            // display_null_42.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "display_${values["kind"]}_$identifier",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
