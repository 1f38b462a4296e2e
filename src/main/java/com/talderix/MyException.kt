package com.talderix

/**
 * A reported error the app recovers from: a message with an optional detail.
 */
class MyException @JvmOverloads constructor(message: String, detail: String? = null) :
    Exception(if (detail == null) message else "$message $detail")
