/*
 * Shows a foreground progress notification for one coach request, identified by a string key, and
 * reports its lifecycle to the static listener. onStartCommand sends start intents to start. start
 * builds the notification, enters the foreground with the short-service type and arms a self
 * deadline on the main-thread handler. Cancel taps, invalid intents, task removal and both
 * timeouts all end through stopNow. onDestroy then reports ended for the last key, so a caller
 * normally sees foreground, cancel or start_failed when they apply, and then ended.
 */
package app.quanelor.quanelor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * 코치 진행 알림을 띄우는 foreground 서비스(shortService 타입, API 34 이상).
 *
 * 상태 변화는 [listener] 로 (이벤트, 키) 형태로 알린다.
 * SELF_DEADLINE_MS 가 지나면 스스로 stopForeground + stopSelf 한다.
 */
class CoachInflightService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the key of the last accepted start. It stays null until then and is kept after
     * stopping so that onDestroy can still report it.
     */
    private var key: String? = null
    /**
     * Guards onDestroy so that ended fires at most once per service instance.
     */
    private var ended = false

    /**
     * Runs SELF_DEADLINE_MS after the latest successful start. A service that is not cancelled
     * ends after 150 s even if no one stops it.
     */
    private val selfDeadline = Runnable {
        CoachInflightTrace.SERVICE_SELF_DEADLINE.log(this)
        stopNow()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_CANCEL -> {
                // 알림의 취소 액션 — 현재 키와 같을 때만 cancel 을 알린다.
                val k = intent.getStringExtra(EXTRA_KEY)
                // A tap carrying a different key gets no cancel event, and so does a tap arriving
                // when key is null. Either way the service still stops.
                if (k != null && k == key) {
                    listener?.invoke("cancel", k)
                }
                stopNow()
            }
            else -> stopNow()
        }
        // The system will not restart this service with a null intent after killing it. Such an
        // intent would fall to the else branch and stop the service anyway.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        val k = intent.getStringExtra(EXTRA_KEY)
        val title = intent.getStringExtra(EXTRA_TITLE)
        val cancelLabel = intent.getStringExtra(EXTRA_CANCEL_LABEL) ?: ""
        // An invalid start reports nothing itself. If an earlier key is active, the stop leads
        // onDestroy to report ended for that key.
        if (k.isNullOrBlank() || title.isNullOrBlank() || Build.VERSION.SDK_INT < CoachInflightPolicy.MIN_SDK) {
            // 키/제목이 없거나 API 34 미만이면 시작하지 않는다.
            stopNow()
            return
        }
        // 다른 키로 다시 시작하면 이전 키는 ended 로 알린다.
        key?.let { prev ->
            if (prev != k) listener?.invoke("ended", prev)
        }
        // The new key is stored before startForeground. A failure therefore sends start_failed,
        // and later ended, for the new key.
        key = k
        val notification = buildNotification(k, title, cancelLabel)
        try {
            if (Build.VERSION.SDK_INT >= CoachInflightPolicy.MIN_SDK) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            } else {
                stopNow()
                return
            }
        } catch (e: Exception) {
            // Any exception from startForeground lands here. In that case the deadline is never
            // armed.
            CoachInflightTrace.SERVICE_START_FOREGROUND_FAILED.log(this)
            listener?.invoke("start_failed", k)
            stopNow()
            return
        }
        // Removing the callback before posting keeps exactly one pending deadline when start runs
        // again.
        handler.removeCallbacks(selfDeadline)
        handler.postDelayed(selfDeadline, SELF_DEADLINE_MS)
        listener?.invoke("foreground", k)
    }

    private fun buildNotification(k: String, title: String, cancelLabel: String): Notification {
        // With renameExisting false, an existing channel keeps its name. The title becomes the
        // channel name only when this call creates the channel.
        val channel = ensureChannel(this, title, false)
        // 탭 = 앱 런처 인텐트로 복귀.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        val builder = Notification.Builder(this, channel?.id ?: CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_quanelor)
            .setContentTitle(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        if (openIntent != null) {
            // Distinct request codes, NOTIFICATION_ID + 1 and + 2, keep the open and cancel
            // PendingIntents apart. FLAG_UPDATE_CURRENT replaces extras, so the cancel action
            // carries the newest key.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    this, NOTIFICATION_ID + 1, openIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        // A blank or missing label leaves the notification with no cancel action.
        if (cancelLabel.isNotBlank()) {
            val cancelPending = PendingIntent.getService(
                this,
                NOTIFICATION_ID + 2,
                Intent(this, CoachInflightService::class.java)
                    .setAction(ACTION_CANCEL)
                    .putExtra(EXTRA_KEY, k),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                Notification.Action.Builder(null, cancelLabel, cancelPending).build()
            )
        }
        return builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Swiping the app out of recents stops the service at once.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        CoachInflightTrace.SERVICE_TASK_REMOVED.log(this)
        stopNow()
        super.onTaskRemoved(rootIntent)
    }

    override fun onTimeout(startId: Int) {
        // 시스템의 foreground 서비스 시간 제한 도달 — 정리만 한다.
        CoachInflightTrace.SERVICE_TIMEOUT.log(this)
        stopNow()
    }

    /**
     * Both timeout overloads end the same way.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        CoachInflightTrace.SERVICE_TIMEOUT.log(this)
        stopNow()
    }

    /**
     * This is the one exit path. It drops the deadline and swallows errors from stopForeground, so
     * stopSelf always runs.
     */
    private fun stopNow() {
        handler.removeCallbacks(selfDeadline)
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(selfDeadline)
        // 아직 ended 를 알리지 않았으면 여기서 한 번 알린다.
        if (!ended && key != null) {
            ended = true
            listener?.invoke("ended", key!!)
        }
        super.onDestroy()
    }

    companion object {
        const val TAG = "RVCoachInflight"

        const val ACTION_START = "app.quanelor.quanelor.coach_inflight.START"
        const val ACTION_CANCEL = "app.quanelor.quanelor.coach_inflight.CANCEL"
        const val EXTRA_KEY = "key"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CANCEL_LABEL = "cancelLabel"

        const val CHANNEL_ID = "quanelor_coach_progress"
        const val NOTIFICATION_ID = 18501

        /** 서비스 자체 안전 종료 기한. */
        const val SELF_DEADLINE_MS = 150_000L

        /** 이벤트: foreground | cancel | ended | start_failed. 인자는 (이벤트, 키). */
        @Volatile
        var listener: ((event: String, key: String) -> Unit)? = null

        /** 진행 알림 채널을 만들거나, renameExisting 이면 기존 채널 이름을 갱신한다. */
        fun ensureChannel(context: Context, name: String, renameExisting: Boolean = true): NotificationChannel? {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val existing = manager.getNotificationChannel(CHANNEL_ID)
            if (existing != null) {
                // Example: an existing channel named "Coach", given "Coach run", is renamed and
                // re-registered. Given "" or "Coach", it is returned unchanged.
                if (renameExisting && name.isNotBlank() && existing.name?.toString() != name) {
                    existing.name = name
                    manager.createNotificationChannel(existing)
                    return manager.getNotificationChannel(CHANNEL_ID)
                }
                return existing
            }
            // A new channel is created at low importance with no sound, vibration or badge. It is
            // then read back from the manager.
            val channel = NotificationChannel(
                CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(channel)
            return manager.getNotificationChannel(CHANNEL_ID)
        }
    }
}
