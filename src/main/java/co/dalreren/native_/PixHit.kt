/*
 * Holds one result as an id plus three read-only strings.
 */
package co.dalreren.native_

class PixHit(val id: Long, val preview: String, val large: String, val tags: String)
