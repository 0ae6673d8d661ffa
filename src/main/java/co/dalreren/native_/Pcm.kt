/*
 * Groups a byte array with two read-only Int values, rate and ch.
 */
package co.dalreren.native_

class Pcm(val data: ByteArray, val rate: Int, val ch: Int)
