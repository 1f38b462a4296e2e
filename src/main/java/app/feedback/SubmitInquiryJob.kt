/*
 * Packs the inquiry text, caller code, device details and identifiers into JSON and posts it to
 * the feedback endpoint. The calling thread is blocked until a reply arrives, and failures are
 * reported to the logger.
 */
package app.feedback

import android.os.Build
import app.web.HttpPostJson
import app.web.awaitPostResponse
import com.talderix.FirebaseLog
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

class SubmitInquiryJob(
    private val callerCode: String,
    private val codeMessage: String,
    private val feedback: String,
    private val token: String?,
    private val uuid: String,
    private val byEmail: Boolean
) {
    fun send() {
        val json = JSONObject()
        try {
            json.put("appID", "A_ESP1.1103")
            json.put("callerCode", callerCode)
            json.put("api", Build.VERSION.SDK_INT)
            json.put("device", Build.MANUFACTURER + " : " + Build.DEVICE)
            json.put("codeMessage", codeMessage)
            json.put("feedback", feedback)
            // A null token removes the key, so the server then gets no token field.
            json.put("token", token)
            json.put("uuid", uuid)
            json.put("byEmail", byEmail)
        } catch (e: JSONException) {
            // If a put fails, the remaining fields are skipped, but the partial object is still
            // posted.
            AppLogger.reportSolo(e)
        }
        val httpPostJson = HttpPostJson("https://www.puzzle-studio.example/apps/module/feedback.php", json)
        try {
            val response = runBlocking { httpPostJson.awaitPostResponse() }
            // Any reply other than the string 200 is reported together with the full payload.
            if ("200" != response) {
                AppLogger.reportSolo(FirebaseLog("response: $response / json: $json"))
            }
        } catch (e: Exception) {
            AppLogger.reportSolo(e)
        }
    }
}
