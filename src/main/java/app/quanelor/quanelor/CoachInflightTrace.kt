/*
 * Names each lifecycle step of the in-flight coach notification as a fixed stage and reason pair,
 * and writes it to logcat. Entries are grouped by stage: arm, disarm, leave, return, service and
 * host_gone. The service above emits the service-stage entries it uses, such as self_deadline,
 * system_timeout, start_foreground_failed and task_removed.
 */
package app.quanelor.quanelor

/**
 * 인플라이트 서비스 수명 단계(stage)와 사유(reason) trace.
 *
 * 게이팅: **debuggable** 빌드에서만 로그를 남긴다.
 */
enum class CoachInflightTrace(val stage: String, val reason: String) {
    ARM_ARMED("arm", "armed"),
    ARM_REFUSED_SDK("arm", "refused_sdk"),
    ARM_REFUSED_NOTIFY("arm", "refused_notify"),
    ARM_REFUSED_POLICY("arm", "refused_policy"),
    ARM_PREV_STOP_NOW("arm", "prev_stop_now"),
    ARM_PREV_STOP_DEFER("arm", "prev_stop_defer"),
    DISARM_NOW("disarm", "stop_now"),
    DISARM_DEFER("disarm", "stop_defer"),
    DISARM_NONE("disarm", "none"),
    LEAVE_START("leave", "start"),
    LEAVE_START_REFUSED("leave", "start_refused"),
    LEAVE_NONE_UNARMED("leave", "none_unarmed"),
    LEAVE_NONE_RUNNING("leave", "none_running"),
    LEAVE_NONE_PENDING("leave", "none_pending_stop"),
    RETURN_STOP_NOW("return", "stop_now"),
    RETURN_STOP_DEFER("return", "stop_defer"),
    SERVICE_FOREGROUND("service", "foreground"),
    SERVICE_CANCEL("service", "cancel"),
    SERVICE_START_FAILED("service", "start_failed"),
    SERVICE_ENDED("service", "ended"),
    SERVICE_SELF_DEADLINE("service", "self_deadline"),
    SERVICE_TIMEOUT("service", "system_timeout"),
    SERVICE_START_FOREGROUND_FAILED("service", "start_foreground_failed"),
    SERVICE_TASK_REMOVED("service", "task_removed"),
    HOST_GONE_STOP_NOW("host_gone", "stop_now"),
    HOST_GONE_STOP_DEFER("host_gone", "stop_defer"),
    HOST_GONE_NONE("host_gone", "none");

    fun log(context: android.content.Context) {
        // The check reads the debuggable flag from applicationInfo at each call, so non-debuggable
        // builds return without logging.
        if ((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        android.util.Log.i(CoachInflightService.TAG, "stage=$stage reason=$reason")
    }
}
