/*
 * Three consent states, each printing as its stored string value.
 */
package com.talderix.easysudokupro.core

enum class ConsentState constructor(val value: String) {
	NOT_YET("notYet"),
	ACCEPT("accept"),
	DECLINE("decline");

	override fun toString(): String {
		return value
	}
}
