/*
 * Declares an exception type that passes its state string straight to FirebaseLog.
 */
package com.talderix

class AnrException(state: String) : FirebaseLog(state)
