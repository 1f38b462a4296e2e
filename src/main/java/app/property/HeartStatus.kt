/*
 * Mutable holder for a heart count and the milliseconds until the next refill.
 */
package app.property

class HeartStatus{
    var count = 0
    var nextRefillMillis = 0L
}
