package app.quanelor.quanelor

/**
 * Identifies a route request by caller request id, session record id and origin package name.
 */
internal data class HcSharedRouteIdentity(
    val requestId: String,
    val sessionId: String,
    val origin: String,
)
