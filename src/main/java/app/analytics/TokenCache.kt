package app.analytics

import app.prefs.AbstractSharedPref

/**
 * Stores the Firebase messaging token.
 */
object TokenCache : AbstractSharedPref("TokenCache")
