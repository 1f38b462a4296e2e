package com.talderix

/**
 * A reported error of the ads, billing or survey code, with its cause when there is one.
 */
class MonetizeException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
