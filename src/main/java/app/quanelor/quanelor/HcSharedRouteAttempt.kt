package app.quanelor.quanelor

import kotlinx.coroutines.Job

/**
 * Ties one route read's identity to its reply callback; job holds the running coroutine.
 */
internal class HcSharedRouteAttempt(
    val identity: HcSharedRouteIdentity,
    val respond: (HcSharedRouteReply) -> Unit,
) {
    var job: Job? = null
}
