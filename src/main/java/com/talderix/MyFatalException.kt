package com.talderix

/**
 * A reported error that breaks the job at hand, with its cause when there is one.
 */
class MyFatalException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
