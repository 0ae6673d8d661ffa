/*
 * Holds a reciter's id, display name and folder as plain strings, with value-based equality.
 */
package co.dalreren.native_

data class Reciter(val id:String, val name:String, val folder:String)
