package app.https

import app.http.HttpClient

/**
 * The same requests as HttpClient, for https addresses.
 */
object HttpsClient : HttpClient()
