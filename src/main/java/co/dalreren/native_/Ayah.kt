/*
 * Holds a number n with its text as an immutable data-class value.
 */
package co.dalreren.native_

data class Ayah(val n: Int, val text: String)
