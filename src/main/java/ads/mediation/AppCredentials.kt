/*
 * Holds an app id and signature, both reassignable after construction.
 */
package ads.mediation

class AppCredentials(
    var appId: String,
    var appSignature: String
)
