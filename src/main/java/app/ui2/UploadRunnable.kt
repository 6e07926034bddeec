/*
 * Runs an upload request on whatever thread executes it. Every kind value, including unknown ones,
 * ends in the same ApiClient.sendUploadRequest call with the same base, token, upload id and
 * payload. Nullable id and payload are passed on unchanged.
 */
package app.ui2

class UploadRunnable(
    private val base: String,
    private val token: String,
    private val uploadId: String?,
    private val payload: String?,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ApiClient.sendUploadRequest(base, token, uploadId, payload)
            1 -> ApiClient.sendUploadRequest(base, token, uploadId, payload)
            2 -> ApiClient.sendUploadRequest(base, token, uploadId, payload)
            3 -> ApiClient.sendUploadRequest(base, token, uploadId, payload)
            4 -> ApiClient.sendUploadRequest(base, token, uploadId, payload)
            else -> ApiClient.sendUploadRequest(base, token, uploadId, payload)
        }
    }
}
