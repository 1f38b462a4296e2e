package game.services.sync

/**
 * Only called when the failing operation was started with invokeCallback set.
 */
interface SyncErrorListener {

    /**
     * Sync operation has been stopped due to an exception.
     *
     * @param exceptionString description of the error
     * @param errorCode ApiException status code, otherwise 0.
     * @param exception exception occurred now. the value can be null for internally detected errors.
     */
    fun onSyncError(exceptionString: String, errorCode: Int, exception: Exception?)
}
