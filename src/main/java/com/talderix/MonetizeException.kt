package com.talderix

/**
 * A reported error of the ads, billing or survey code.
 */
class MonetizeException(message: String) : Exception(message)
