/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.talderix.sharedpref

class SharedPrefException(
    message: String
) : RuntimeException(message)
