// Stand-in for Play services' common API types (com.google.android.gms:play-services-base, not
// served here): the status-code exception and the OAuth scope.
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int, message: String? = null) :
    Exception("$statusCode: ${message ?: CommonStatusCodes.getStatusCodeString(statusCode)}")

class Scope(val scopeUri: String) {
    override fun equals(other: Any?) = other is Scope && other.scopeUri == scopeUri
    override fun hashCode() = scopeUri.hashCode()
    override fun toString() = scopeUri
}

object CommonStatusCodes {
    const val SIGN_IN_REQUIRED = 4
    const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
        SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
        else -> "unknown status code: $statusCode"
    }
}
