/*
 * Extends Throwable directly, so catch blocks for Exception do not catch it.
 */
package app.state

class StateException(state: String) : Throwable(state)
