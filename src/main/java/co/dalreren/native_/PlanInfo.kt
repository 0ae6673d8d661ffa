/*
 * Holds one plan's key, name, numeric limit, day count and feature set.
 */
package co.dalreren.native_

class PlanInfo(val key: String, val name: String, val limit: Int, val days: Int, val features: Set<String>)
