package co.dalreren.native_

/**
 * This is a plain class, so two instances with the same fields are still unequal.
 */
class DGroup(val id: String, val name: String, val code: String, val hide: Boolean,
             val members: Long, val done: Long, val role: String)
