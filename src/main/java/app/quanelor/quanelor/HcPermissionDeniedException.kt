/*
 * An exception with the fixed message "no_workout_read_permission" that can optionally wrap an
 * underlying cause.
 */
package app.quanelor.quanelor

class HcPermissionDeniedException(cause: Throwable? = null) :
    Exception("no_workout_read_permission", cause)
